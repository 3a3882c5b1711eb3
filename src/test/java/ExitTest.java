/*
 * Choosing title entry 5 must end the game loop, seen as running set to false.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Title entry 5 ends the MIDlet. */
public class ExitTest {
	@Test
	public void lastTitleEntryEndsTheMidlet() throws Exception {
		Phone phone = Phone.atTitle();
		phone.choose(5);
		assertFalse(phone.game.running);
	}
}
