/*
 * Checks the combat rules by calling GameCanvas's private methods through Phone's reflection
 * helpers on fresh canvases, with no key loop running. facingEnemy is the shared setup: it loads
 * level 3 and moves the hero onto the cell left of enemy 0, facing it. The tests then read health,
 * stagger, combo count, drops, magic and full health by difficulty straight from the canvas
 * fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import org.junit.BeforeClass;
import org.junit.Test;

/** Hits, staggers, kills and drops; skill costs; the combo window; enemy strength by difficulty. */
public class CombatRulesTest {
	@BeforeClass
	public static void emulator() throws Exception {
		// Runs once for the whole class; each test still builds its own canvas with Phone.fresh,
		// so no game state carries over between tests.
		Phone.start();
	}

	/** Level 3 with the hero facing enemy 0 from the cell beside it. */
	private static GameCanvas facingEnemy() throws Exception {
		GameCanvas game = Phone.fresh();
		Phone.invoke(game, "loadMap", 3);
		Actor hero = game.units[0], enemy = game.enemies[0];
		// Clears the 41 mark from the hero's start cell in layer 0, so the hero is not marked on
		// two cells after the move.
		game.map[0][hero.rows][hero.cols] = -1;
		hero.rows = enemy.rows;
		hero.cols = enemy.cols - 1;
		// Pixel position kept in step with the new cell by the same rule as Actor.setCell:
		// cols*15, rows*8.
		hero.pixelX = hero.cols * 15;
		hero.pixelY = hero.rows * 8;
		hero.facing = 4;
		// The new cell gets the hero's 41 mark, the value loadMap puts on the start cell.
		game.map[0][hero.rows][hero.cols] = 41;
		// updatePeople works out the hero's target cell from cell and facing; with facing 4
		// (right) that is the enemy's column, as checked below.
		Phone.invoke(game, "updatePeople");
		return game;
	}

	@Test
	public void hitsStaggerTheEnemyTargetedAndCountAsACombo() throws Exception {
		GameCanvas game = facingEnemy();
		Actor enemy = game.enemies[0];
		assertEquals(enemy.cols, game.units[0].targetCol);
		// Enemy 0 starts at 20 health on level 3, so a hit of 4 leaves 16 and is recorded in
		// damage.
		Phone.invoke(game, "hitEnemy", 4);
		assertEquals(16, enemy.health);
		assertEquals(4, enemy.damage);
		assertTrue(enemy.staggered);
		// The second hit, of 2, brings health to 14 and the combo count to 2; seven tickSkill
		// calls run out the window and reset it to 0.
		Phone.invoke(game, "hitEnemy", 2);
		assertEquals(2, Phone.field(game, "comboCount"));
		for (int i = 0; i < 7; i++)
			Phone.invoke(game, "tickSkill");
		assertEquals(0, Phone.field(game, "comboCount"));
		// facing away, nothing is hit
		game.units[0].facing = 3;
		Phone.invoke(game, "updatePeople");
		Phone.invoke(game, "hitEnemy", 4);
		// Still 14: facing left (3) moves the target cell away from the enemy, so the hit lands on
		// nobody.
		assertEquals(14, enemy.health);
	}

	@Test
	public void aStrikeWithNoTargetCellHitsNobodyAndStopsNoOtherEnemy() throws Exception {
		GameCanvas game = facingEnemy();
		Actor enemy = game.enemies[0], other = game.enemies[1];
		// enemy 0 stands just left of the view, so it strikes without taking the hero's cell
		game.cameraX = enemy.pixelX + 31;
		// stepDelay-1 frames here plus one more below gives stepDelay frames in all; with the
		// default of 8 that is 8 calls, after which attackTick is expected at 9.
		for (int frame = 1; frame < enemy.stepDelay; frame++)
			Phone.invoke(game, "updateMonsters");
		// A second enemy is put into a stagger with 5 ticks left; after the frame it is expected
		// out of the stagger, while the hero keeps all 30 health.
		other.staggered = true;
		other.staggerTick = 5;
		Phone.invoke(game, "updateMonsters");
		assertEquals(enemy.stepDelay + 1, enemy.attackTick);
		assertEquals(30, game.units[0].health);
		assertFalse(other.staggered);
	}

	@Test
	public void aKillClearsTheCellAndTheRollPicksTheDrop() throws Exception {
		// Expected layer-0 drop for each roll 0 to 9: rolls 0 and 1 give 39, 2 to 5 give 38, 6 to
		// 8 give 37, and 9 leaves the cell empty.
		int[] drops = {39, 39, 38, 38, 38, 38, 37, 37, 37, 0};
		for (int roll = 0; roll < 10; roll++) {
			GameCanvas game = facingEnemy();
			final int value = roll;
			// nextInt always returns the roll, so the drop is chosen by the loop value alone.
			game.random = new Random() {
				public int nextInt() {
					return value;
				}
			};
			Actor enemy = game.enemies[0];
			// A hit of 20 equals enemy 0's full health, so it is a kill.
			Phone.invoke(game, "hitEnemy", 20);
			assertEquals(drops[roll], game.map[0][enemy.rows][enemy.cols]);
			// Layer 1 back to 0 makes the fallen enemy's cell passable again.
			assertEquals(0, game.map[1][enemy.rows][enemy.cols]);
			assertTrue(enemy.killed);
			assertEquals(1, game.killCount);
		}
		// the airship levels drop nothing
		GameCanvas game = facingEnemy();
		// Mode 5 is an airship level; even with a real random source the cell must stay empty.
		game.mode = 5;
		game.random = new Random(0);
		Phone.invoke(game, "killEnemy", 45);
		assertEquals(0, game.map[0][game.enemies[0].rows][game.enemies[0].cols]);
	}

	@Test
	public void skillsNeedEnoughMagic() throws Exception {
		GameCanvas game = facingEnemy();
		Actor hero = game.units[0];
		// 11 magic is too little for skills 2 and 3, so magic is unchanged.
		hero.magic = 11;
		Phone.invoke(game, "useSkill", 2);
		Phone.invoke(game, "useSkill", 3);
		assertEquals(11, hero.magic);
		// Skill 1 needs 25: at 24 it does not start the talk, at 25 it does and takes all 25.
		hero.magic = 24;
		Phone.invoke(game, "useSkill", 1);
		assertFalse((Boolean) Phone.field(game, "talking"));
		hero.magic = 25;
		Phone.invoke(game, "useSkill", 1);
		assertTrue((Boolean) Phone.field(game, "talking"));
		assertEquals(0, hero.magic);
	}

	@Test
	public void enemiesGrowWithTheDifficulty() throws Exception {
		GameCanvas game = Phone.fresh();
		// Full health depends on the argument and the difficulty: 50 for 3 at the default, 100 for
		// 3 at difficulty 2, 1000 for 6 and 1 for 0.
		assertEquals(50, Phone.invoke(game, "getFullHealth", 3));
		game.difficulty = 2;
		assertEquals(100, Phone.invoke(game, "getFullHealth", 3));
		assertEquals(1000, Phone.invoke(game, "getFullHealth", 6));
		assertEquals(1, Phone.invoke(game, "getFullHealth", 0));
	}
}
