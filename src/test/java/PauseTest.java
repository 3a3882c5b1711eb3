/*
 * Pauses the MIDlet through the emulator, which reaches WuKong.pauseApp: it sets paused, queues
 * the playing song and stops it. A key press then resumes the game, and the queued song plays
 * again in the same scene.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** A paused MIDlet shows the pause screen with the music stopped; any key resumes. */
public class PauseTest {
	@Test
	public void pauseStopsTheSongAndAKeyResumesIt() throws Exception {
		Phone phone = Phone.atTitle();
		phone.choose(0);
		phone.waitFor("the scene's song", () -> phone.game.gameState == 9 && phone.game.currentSong == 0, 8000);
		MIDletBridge.getMIDletAccess().pauseApp();
		assertTrue(phone.game.paused);
		assertEquals(-1, phone.game.currentSong);
		phone.waitFor("the pause screen", () -> (phone.screen().getRGB(5, 5) & 0xffffff) == 4839419, 2000);
		// Any key resumes; RIGHT is used here.
		phone.key(Phone.RIGHT);
		phone.waitFor("the game again", () -> !phone.game.paused, 2000);
		assertEquals(0, phone.game.currentSong);
		assertEquals(9, phone.game.gameState);
	}
}
