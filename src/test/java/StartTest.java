import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The MIDlet shows the canvas, the intro plays its logos, a key skips it to the title. */
public class StartTest {
	@Test
	public void introIsSkippedByAKeyToTheTitleMenu() throws Exception {
		Phone phone = Phone.start();
		assertEquals(0, phone.game.gameState);
		phone.waitFor("the logos", () -> phone.get("introImages") != null, 3000);
		phone.key(Phone.KEY_5);
		phone.waitFor("the title menu", () -> phone.game.gameState == 1, 2000);
		assertEquals(6, phone.game.menuSize);
		// the title's images load on its first frame, and its backdrop fills the screen
		phone.waitFor("the title's backdrop", () -> phone.game.menuImages != null && (phone.screen().getRGB(5, 5) & 0xffffff) == 0x4060a0, 2000);
	}
}
