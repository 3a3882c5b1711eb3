/*
 * Plays a whole round from a new game, meeting each level's goal with keys through Phone's
 * helpers: walking to the boss point, beating enemies, or flying the airship to its last door.
 * After each goal the next scene must start; skipping it must load the following level, whose mode
 * is checked. The last scene leads to the next round and the saved record.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

/**
 * Each level's goal, met with the keys (the airship's doors too), starts the next scene,
 * whose end loads the following level; every scene is saved as reached.
 */
public class LevelGoalsTest {
	private Phone phone;

	private void nextScene(int scene) {
		// A scene shows as gameState 9 with cartonNumber equal to its number; after the skip, play
		// is state 3, or state 7 after the last scene.
		phone.waitFor("scene " + scene, () -> phone.game.gameState == 9 && (Integer) phone.get("cartonNumber") == scene, 15000);
		phone.soft("SOFT1");
		phone.waitFor("the level after scene " + scene, () -> phone.game.gameState == 3 || phone.game.gameState == 7, 15000);
	}

	/** The enemies are made weak: this test is about the goals, not the fights. */
	private void weaken() {
		for (Actor enemy : phone.game.enemies)
			enemy.health = 1;
	}

	private void flyToLastDoor(int row) {
		// Hints stop the flight until closed, so each poll closes any message; the turn shows as
		// facing 3 (left).
		phone.waitFor("the turn at the first door", () -> {
			if (phone.game.message != null)
				phone.soft("SOFT1");
			return phone.game.units[0].facing == 3;
		}, 15000);
		// Row 19 is steered to so that the flight back reaches the last door.
		phone.steer(row, 5000);
	}

	private int[] bossArea() throws Exception {
		// Row first, then column, matching walkTo's order; only the first boss point is used.
		return new int[] {((int[]) phone.get("bossY"))[0], ((int[]) phone.get("bossX"))[0]};
	}

	@Test
	public void everyGoalLeadsToTheNextSceneAndTheLastToTheNextRound() throws Exception {
		phone = Phone.atTitle();
		phone.choose(0);
		nextScene(1);
		assertEquals(3, phone.game.mode);
		phone.soft("SOFT1");	// no tutorial
		int[] area = bossArea();
		phone.walkTo(area[0], area[1], 1, 30000);
		nextScene(2);
		assertEquals(4, phone.game.mode);
		weaken();
		// fight(0) fights enemy 0; fight(-1) lets the helper pick an enemy and return its index.
		phone.fight(0, 20000);
		nextScene(3);
		assertEquals(5, phone.game.mode);
		flyToLastDoor(19);
		nextScene(4);
		assertEquals(6, phone.game.mode);
		flyToLastDoor(19);
		nextScene(5);
		assertEquals(7, phone.game.mode);
		weaken();
		phone.fight(0, 20000);
		// Level 7 is still in play after enemy 0 falls; enemy 1 is its goal.
		assertEquals(3, phone.game.gameState);
		phone.fight(1, 20000);
		nextScene(6);
		assertEquals(9, phone.game.mode);
		area = bossArea();
		phone.walkTo(area[0], area[1], 1, 30000);
		nextScene(7);
		assertEquals(10, phone.game.mode);
		weaken();
		phone.fight(0, 20000);
		assertEquals(6, phone.game.enemies[0].kind);
		nextScene(8);
		assertEquals(11, phone.game.mode);
		weaken();
		area = bossArea();
		// Nine kills are made before walking to the boss point, and the count is checked.
		for (int i = 0; i < 9; i++)
			phone.fight(-1, 20000);
		assertEquals(9, phone.game.killCount);
		phone.walkTo(area[0], area[1], 1, 30000);
		nextScene(9);
		phone.waitFor("the next round", () -> phone.game.nextRound, 2000);
		assertEquals(7, phone.game.gameState);
		RecordStore store = RecordStore.openRecordStore("DaHua", false);
		// Record 1's first byte must hold 9, the last scene reached.
		assertEquals(9, store.getRecord(1)[0]);
		store.closeRecordStore();
	}
}
