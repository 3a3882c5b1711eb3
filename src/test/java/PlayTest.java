import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The level loads, the hero walks with the arrows, the camera follows, walls stop him, the HUD shows. */
public class PlayTest {
	@Test
	public void heroWalksTheCameraFollowsAndTheWallStopsHim() throws Exception {
		Phone phone = Phone.atTitle();
		phone.saveProgress(2);
		phone.playLevelAfterScene(2);
		assertEquals(4, phone.game.mode);
		phone.soft("SOFT1");	// the level's hint
		Actor hero = phone.game.units[0];
		assertEquals(41, phone.game.map[0][hero.rows][hero.cols]);
		int camera = phone.game.cameraX, col = hero.cols;
		phone.hold(Phone.RIGHT, "a step right", () -> hero.cols > col, 3000);
		assertEquals(4, hero.facing);
		assertTrue(phone.game.cameraX > camera);
		assertEquals(41, phone.game.map[0][hero.rows][hero.cols]);
		// the edge of the level is a row of obstacles
		phone.hold(Phone.LEFT, "the left edge", () -> phone.game.map[1][hero.rows][hero.cols - 1] == 2, 10000);
		int stop = hero.pixelX;
		phone.key(Phone.LEFT);
		assertEquals(stop, hero.pixelX);
		// the HUD: the full health bar is red, the magic bar blue
		phone.waitFor("the HUD", () -> (phone.screen().getRGB(110, 8) & 0xffffff) == 0xff0000
				&& (phone.screen().getRGB(90, 23) & 0xffffff) == 0x0040ff, 1000);
	}
}
