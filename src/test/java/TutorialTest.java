import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** Level 3 asks for the tutorial; yes runs its messages, moved on by kills, pickups and the staff. */
public class TutorialTest {
	@Test
	public void tutorialStepsAdvanceByKillsPickupsAndTheStaff() throws Exception {
		Phone phone = Phone.atTutorialQuestion();
		assertEquals(50, phone.game.stateCode);
		phone.soft("SOFT2");	// yes
		phone.waitFor("the first message", () -> phone.game.tutorialOn && phone.game.tutorialStep == 1 && phone.game.message != null, 2000);
		phone.soft("SOFT1");
		// the first kill drops a red pickup and moves the tutorial on
		Actor enemy = phone.game.enemies[phone.fight(-1, 20000)];
		assertEquals(37, phone.game.map[0][enemy.rows][enemy.cols]);
		phone.waitFor("the pickup message", () -> phone.game.tutorialStep == 3 && phone.game.message != null, 2000);
		phone.soft("SOFT1");
		phone.pickUp(enemy.rows, enemy.cols, 10000);
		phone.waitFor("the staff message", () -> phone.game.tutorialStep == 5, 2000);
		phone.soft("SOFT1");
		phone.key(Phone.KEY_3);
		phone.waitFor("the staff", () -> (Integer) phone.get("staffPhase") > 0, 2000);
		enemy = phone.game.enemies[phone.fight(-1, 20000)];
		phone.waitFor("the magic pickup message", () -> phone.game.tutorialStep == 7, 2000);
		assertNotNull(phone.game.message);
		assertEquals(38, phone.game.map[0][enemy.rows][enemy.cols]);
	}
}
