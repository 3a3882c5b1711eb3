import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Losing all health shows the result and a question: yes replays the level, no goes to the title. */
public class GameOverTest {
	private void die(Phone phone) {
		Actor enemy = phone.game.enemies[0];
		phone.waitFor("the hero's death", () -> {
			if (phone.game.message != null)
				phone.soft("SOFT1");
			else
				phone.walkTo(enemy.rows, enemy.cols, 1, 5000);
			return phone.game.outcome == 2;
		}, 40000);
		// the question's box size is set after its text
		phone.waitFor("the question", () -> phone.game.prompt != null && phone.game.menuSlide == 9, 5000);
		assertEquals("是否重新开始本关", phone.game.choices[0]);
		assertEquals(11, phone.game.stateCode);
	}

	@Test
	public void yesReplaysTheLevelAndNoReturnsToTheTitle() throws Exception {
		Phone phone = Phone.atTitle();
		phone.saveProgress(2);
		phone.playLevelAfterScene(2);
		die(phone);
		phone.soft("SOFT2");
		phone.waitFor("the level again", () -> phone.game.gameState == 3, 10000);
		assertEquals(4, phone.game.mode);
		assertEquals(0, phone.game.outcome);
		assertEquals(30, phone.game.units[0].health);
		die(phone);
		phone.soft("SOFT1");
		phone.waitFor("the title", () -> phone.game.gameState == 1, 5000);
		assertEquals(6, phone.game.menuSize);
	}
}
