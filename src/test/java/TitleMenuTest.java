import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** Job 2: up and down move the selection over the six title entries, and the title animates. */
public class TitleMenuTest {
	@Test
	public void arrowsMoveTheSelectionRoundTheSixEntries() throws Exception {
		Phone phone = Phone.atTitle();
		int frame = phone.game.animTimer;
		phone.key(Phone.DOWN);
		assertEquals(1, phone.game.menuIndex);
		phone.key(Phone.UP);
		phone.key(Phone.UP);
		assertEquals(5, phone.game.menuIndex);
		phone.key(Phone.DOWN);
		assertEquals(0, phone.game.menuIndex);
		assertNotEquals(frame, phone.game.animTimer);
		assertEquals(1, phone.game.gameState);
	}
}
