import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Title entry 3 switches the sound; with it off a state's song waits, with it on it plays. */
public class SoundTest {
	@Test
	public void soundSwitchesOffAndOnAndEachStatePlaysItsSong() throws Exception {
		Phone phone = Phone.atTitle();
		phone.choose(3);
		phone.waitFor("the sound off", () -> !phone.game.soundOn, 2000);
		phone.choose(0);
		phone.waitFor("the scene", () -> phone.game.gameState == 9 && (Integer) phone.get("cartonIndex") > 1, 8000);
		// the scene's song is queued, not played
		assertEquals(-1, phone.game.currentSong);
		assertEquals(0, phone.game.queuedSong);
		phone.key(Phone.KEY_1);
		phone.waitFor("the scene's song", () -> phone.game.soundOn && phone.game.currentSong == 0, 2000);
		phone.soft("SOFT1");
		phone.waitFor("the level", () -> phone.game.gameState == 3, 15000);
		phone.soft("SOFT1");	// no tutorial
		phone.waitFor("the fight song", () -> phone.game.currentSong == 2, 3000);
	}
}
