import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** After the last scene the difficulty rises, number entry opens, leaving it shows a notice at the title. */
public class NextRoundTest {
	@Test
	public void lastSceneRaisesTheDifficultyAndLeadsToTheTitle() throws Exception {
		Phone phone = Phone.atTitle();
		phone.saveProgress(9);
		phone.playLevelAfterScene(9);
		phone.waitFor("number entry", () -> phone.game.gameState == 7, 5000);
		assertEquals(2, phone.game.difficulty);
		phone.soft("SOFT1");
		phone.waitFor("the title", () -> phone.game.gameState == 1, 2000);
		assertNotNull(phone.game.message);
		assertEquals(2, phone.game.difficulty);
		phone.key(Phone.DOWN);
		phone.waitFor("the notice closed", () -> phone.game.message == null, 2000);
	}
}
