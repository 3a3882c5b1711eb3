import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Title entry 0 plays the loading animation and scene 1 line by line; dialog pages turn
 * with the right soft key or Enter, key 1 switches the music, the left soft key skips to /E,
 * which hands over to level 3.
 */
public class NewGameTest {
	@Test
	public void sceneOnePlaysLineByLineAndHandsOverToLevelThree() throws Exception {
		Phone phone = Phone.atTitle();
		phone.choose(0);
		phone.waitFor("the loading screen", () -> phone.game.gameState == 10, 2000);
		phone.waitFor("the scene", () -> phone.game.gameState == 9, 8000);
		assertEquals(1, phone.get("cartonNumber"));
		// the first dialog: a head in the bottom panel, seven characters a line
		phone.waitFor("the first dialog", () -> (Integer) phone.get("cartonState") == 6, 5000);
		assertEquals(0, phone.get("headIndex"));
		phone.waitFor("the dialog panel", () -> (phone.screen().getRGB(160, 185) & 0xffffff) == 0xffffff, 1000);
		phone.key(Phone.FIRE);
		phone.waitFor("the second page", () -> (Integer) phone.get("pageStart") == 14, 2000);
		phone.soft("SOFT2");
		phone.waitFor("the walk", () -> (Integer) phone.get("cartonIndex") > 4, 2000);
		// key 1 stops the scene's song and plays it again
		assertEquals(0, phone.game.currentSong);
		phone.key(Phone.KEY_1);
		phone.waitFor("the music off", () -> !phone.game.soundOn && phone.game.currentSong == -1, 2000);
		phone.key(Phone.KEY_1);
		phone.waitFor("the music on", () -> phone.game.soundOn && phone.game.currentSong == 0, 2000);
		phone.soft("SOFT1");
		phone.waitFor("the level and its question", () -> phone.game.gameState == 3 && phone.game.prompt != null, 15000);
		assertEquals(3, phone.game.mode);
		assertEquals("询问", phone.game.prompt);
	}
}
