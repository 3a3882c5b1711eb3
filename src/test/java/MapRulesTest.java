/*
 * Calls GameCanvas's map and movement methods directly on fresh canvases. loadMap builds a full
 * level (tiles, hero, enemies, boss points) and loadMap2 a scene with the same tiles and no units.
 * The map has two layers: layer 0 holds tiles, markers and pickups, layer 1 what blocks a cell.
 * moveUnit, isBlocked per airship level, the door turn in updatePlayer and directionTo are then
 * checked against small hand-built cases.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.BeforeClass;
import org.junit.Test;

/** The map loaders' tile-to-cell mapping, passability and pickups, the airship's cells, directions. */
public class MapRulesTest {
	@BeforeClass
	public static void emulator() throws Exception {
		Phone.start();
	}

	@Test
	public void loadMapPutsTilesHeroEnemiesAndBossPointsOnTheDiamond() throws Exception {
		GameCanvas game = Phone.fresh();
		Phone.invoke(game, "loadMap", 3);
		assertEquals(32, game.mapRows);
		assertEquals(32, game.mapCols);
		// The hero's start cell is marked 41 in layer 0 and 4 in layer 1.
		assertEquals(41, game.map[0][16][6]);
		assertEquals(4, game.map[1][16][6]);
		// enemy 0 stands on tile (7,2): row 16-7+2, column 7+2+1; its waypoints go the same way
		Actor enemy = game.enemies[0];
		assertEquals(11, enemy.rows);
		assertEquals(10, enemy.cols);
		// An enemy's cell is marked 45 in layer 0 and 3 in layer 1.
		assertEquals(45, game.map[0][11][10]);
		assertEquals(3, game.map[1][11][10]);
		assertArrayEquals(new int[] {12, 11}, enemy.waypoints[1]);
		assertEquals(20, enemy.health);
		// the ring's tile (0,5) is an obstacle at row 21, column 6; outside the diamond is -2
		assertEquals(2, game.map[1][21][6]);
		assertTrue(game.map[0][21][6] >= 1 && game.map[0][21][6] <= 19);
		assertEquals(-2, game.map[0][0][0]);
		// The first boss point is column 25, row 16.
		assertEquals(25, ((int[]) Phone.field(game, "bossX"))[0]);
		assertEquals(16, ((int[]) Phone.field(game, "bossY"))[0]);
	}

	@Test
	public void trapsMarkTheirCellAndNeighboursAndSceneMapsPlaceNobody() throws Exception {
		GameCanvas game = Phone.fresh();
		Phone.invoke(game, "loadMap", 5);
		// tile (7,7) lies in the trap band, at row 16, column 15
		assertEquals(4, game.tileMap[7][7]);
		// The trap marks its own cell, the one above it (row 15) and the one left of it (column
		// 14) with 6; a far cell such as row 5, column 16 stays 0.
		assertEquals(6, game.map[1][16][15]);
		assertEquals(6, game.map[1][15][15]);
		assertEquals(6, game.map[1][16][14]);
		assertEquals(0, game.map[1][5][16]);
		GameCanvas scene = Phone.fresh();
		// loadMap2 sets mode to its argument and fills tileMap like loadMap, but places no hero.
		Phone.invoke(scene, "loadMap2", 5);
		assertEquals(5, scene.mode);
		assertEquals(4, scene.tileMap[7][7]);
		assertNull(scene.units[0]);
	}

	@Test
	public void mapsWiderThanHighAreReadRowByRow() throws Exception {
		// 3 by 2 tiles with an obstacle at tile (2,1), the hero, no enemies, no boss points
		File file = new File(new File(GameCanvas.class.getResource("/map3.dat").toURI()).getParentFile(), "map98.dat");
		// The extra map file is written next to map3.dat on the class path and removed when the
		// JVM exits.
		file.deleteOnExit();
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
			for (int value : new int[] {3, 2, 1, 1, 1, 1, 1, 33, 0, 2, 3, 0, 0})
				out.writeInt(value);
		}
		GameCanvas game = Phone.fresh();
		Phone.invoke(game, "loadMap", 98);
		assertEquals(1, game.map[0][1][4]);
		assertEquals(41, game.map[0][2][3]);
		GameCanvas scene = Phone.fresh();
		// loadMap2 must put the same tile on the same cell as loadMap.
		Phone.invoke(scene, "loadMap2", 98);
		assertEquals(1, scene.map[0][1][4]);
	}

	private static GameCanvas field(int hp, int magic) {
		GameCanvas game = Phone.fresh();
		game.map = new byte[2][6][6];
		// A 6 by 6 empty map with the hero built by the cell-given constructor at row 2, column 2
		// (pixels 30, 16).
		game.units[0] = new Actor(0, 2, 2, 4);
		game.units[0].health = hp;
		game.units[0].magic = magic;
		return game;
	}

	@Test
	public void onlyFreeCellsLetAUnitPassAndPickupsGoToTheHero() throws Exception {
		GameCanvas game = field(30, 30);
		// Layer-1 values tried on the cell above the hero (direction 1 moves up one row): 0, 1 and
		// 5 let it pass, the rest block.
		int[] free = {0, 1, 5}, blocked = {2, 3, 4, 6, 9};
		for (int value : free) {
			game.map[1][1][2] = (byte) value;
			assertTrue((Boolean) Phone.invoke(game, "moveUnit", game.units[0], 1));
		}
		for (int value : blocked) {
			game.map[1][1][2] = (byte) value;
			assertFalse((Boolean) Phone.invoke(game, "moveUnit", game.units[0], 1));
		}
		game = field(15, 5);
		// 37 below the hero (direction 2) heals 15 to 25 and is removed; 38 to its right
		// (direction 4) raises magic 5 to 15.
		game.map[0][3][2] = 37;
		Phone.invoke(game, "moveUnit", game.units[0], 2);
		assertEquals(25, game.units[0].health);
		assertEquals(0, game.map[0][3][2]);
		game.map[0][2][3] = 38;
		Phone.invoke(game, "moveUnit", game.units[0], 4);
		assertEquals(15, game.units[0].magic);
		// an enemy stepping on a pickup heals the hero too, and both values stop at 30
		Actor enemy = new Actor(8, 1, 1, 2, 4, new int[][] {{1, 1}});
		// The pixel position alone is set to column 3, row 4, so the step down lands on row 5,
		// column 3, where the 39 lies.
		enemy.pixelX = 45;
		enemy.pixelY = 32;
		game.map[0][5][3] = 39;
		assertTrue((Boolean) Phone.invoke(game, "moveUnit", enemy, 2));
		assertEquals(30, game.units[0].health);
		assertEquals(30, game.units[0].magic);
	}

	@Test
	public void airshipCellsDifferBetweenItsTwoLevels() throws Exception {
		GameCanvas game = field(30, 30);
		Actor ship = game.units[0];
		// Mode 5: an empty cell (0) blocks the ship, while 6 and 9 let it through.
		game.mode = 5;
		assertTrue((Boolean) Phone.invoke(game, "isBlocked", ship, 4));
		game.map[1][2][3] = 6;
		assertFalse((Boolean) Phone.invoke(game, "isBlocked", ship, 4));
		game.map[1][2][3] = 9;
		assertFalse((Boolean) Phone.invoke(game, "isBlocked", ship, 4));
		// Mode 6: 0 still blocks, 3 lets it through; in mode 3 the check is expected to return
		// false for 2.
		game.mode = 6;
		assertTrue((Boolean) Phone.invoke(game, "isBlocked", ship, 4));
		game.map[1][2][3] = 3;
		assertFalse((Boolean) Phone.invoke(game, "isBlocked", ship, 4));
		game.mode = 3;
		game.map[1][2][3] = 2;
		assertFalse((Boolean) Phone.invoke(game, "isBlocked", ship, 4));
	}

	@Test
	public void doorsTurnTheShipOnlyWithinTheirRows() throws Exception {
		GameCanvas game = Phone.fresh();
		game.mode = 5;
		Phone.invoke(game, "loadMap", 5);
		Actor ship = game.units[0];
		// door 0 covers columns 24 and 25 and rows 13 to 17
		ship.pixelX = 23 * 15 + 10;
		Phone.invoke(game, "updatePlayer");
		assertEquals(24, ship.cols);
		assertEquals(3, ship.facing);
		ship.facing = 4;
		ship.pixelX = 23 * 15 + 10;
		// Row 19 is outside door 0's rows 13 to 17, so the ship keeps facing right.
		ship.pixelY = 19 * 8;
		Phone.invoke(game, "updatePlayer");
		assertEquals(4, ship.facing);
	}

	@Test
	public void directionStepsAlongTheSmallerGap() throws Exception {
		// Each case is from-row/column, to-row/column, expected direction. The third value against
		// the first gives left or right, the fourth against the second up or down; when both gaps
		// are nonzero the smaller one wins (5,5 to 7,2: gaps 2 and 3, right), a tie goes vertical,
		// a zero gap leaves the other axis, and the same cell gives 4.
		int[][] cases = {{5, 5, 7, 2, 4}, {5, 5, 2, 7, 2}, {5, 5, 8, 8, 2}, {5, 5, 5, 1, 1}, {5, 5, 9, 5, 4},
				{5, 5, 1, 5, 3}, {5, 5, 5, 5, 4}};
		for (int[] c : cases)
			assertEquals(c[4], Phone.invoke(null, "directionTo", c[0], c[1], c[2], c[3]));
	}
}
