import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** Job 1: the MIDlet shows the canvas, the intro plays its logos, a key skips it to the title. */
public class StartTest {
	@Test
	public void introIsSkippedByAKeyToTheTitleMenu() throws Exception {
		Phone phone = Phone.start();
		assertEquals(0, phone.game.gameState);
		phone.waitFor("the logos", () -> phone.get("introImages") != null, 3000);
		phone.key(Phone.KEY_5);
		phone.waitFor("the title menu", () -> phone.game.gameState == 1, 2000);
		assertEquals(6, phone.game.menuSize);
		assertNotNull(phone.game.menuImages);
		// the title's backdrop fills the screen
		assertEquals(0x4060a0, phone.screen().getRGB(5, 5) & 0xffffff);
	}
}
