import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The airship flies by itself, up and down steer it, a door turns it round, a wall ends the game. */
public class AirshipTest {
	@Test
	public void shipFliesTurnsAtTheDoorAndCrashesIntoTheWall() throws Exception {
		Phone phone = Phone.atTitle();
		phone.saveProgress(3);
		phone.playLevelAfterScene(3);
		assertEquals(5, phone.game.mode);
		Actor ship = phone.game.units[0];
		assertEquals(4, ship.facing);
		int col = ship.cols, row = ship.rows;
		phone.waitFor("the flight", () -> ship.cols > col + 2, 2000);
		phone.key(Phone.UP);
		phone.waitFor("the ship up", () -> ship.rows < row, 2000);
		phone.key(Phone.DOWN);
		phone.waitFor("the ship down again", () -> ship.rows == row, 2000);
		// near the first door a hint stops the flight until it is closed
		phone.waitFor("the hint", () -> phone.game.message != null, 5000);
		assertEquals(4, ship.facing);
		phone.soft("SOFT1");
		phone.waitFor("the turn", () -> ship.facing == 3, 5000);
		int[] doors = (int[]) phone.get("bossX");
		assertTrue(ship.cols >= doors[0]);
		// flying straight back misses the last door and hits the wall
		phone.waitFor("the crash", () -> phone.game.outcome == 2, 10000);
		assertEquals(3, phone.game.gameState);
		assertNotNull(phone.game.map);
		assertEquals(0, phone.game.map[1][ship.rows][ship.cols - 1]);
	}
}
