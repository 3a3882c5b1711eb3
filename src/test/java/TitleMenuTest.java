import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** Up and down move the selection over the six title entries, and the title animates. */
public class TitleMenuTest {
	@Test
	public void arrowsMoveTheSelectionRoundTheSixEntries() throws Exception {
		Phone phone = Phone.atTitle();
		int frame = phone.game.animTimer;
		phone.key(Phone.DOWN);
		phone.waitFor("entry 1", () -> phone.game.menuIndex == 1, 2000);
		phone.key(Phone.UP);
		phone.key(Phone.UP);
		phone.waitFor("entry 5", () -> phone.game.menuIndex == 5, 2000);
		phone.key(Phone.DOWN);
		phone.waitFor("entry 0", () -> phone.game.menuIndex == 0, 2000);
		assertNotEquals(frame, phone.game.animTimer);
		assertEquals(1, phone.game.gameState);
	}
}
