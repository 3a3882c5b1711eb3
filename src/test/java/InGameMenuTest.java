import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The right soft key slides the menu in; its entries work; the left soft key slides it out. */
public class InGameMenuTest {
	private Phone phone;

	private void open() {
		phone.soft("SOFT2");
		phone.waitFor("the menu", () -> phone.game.stateCode == 99 && phone.game.menuSlide >= 9, 3000);
		assertEquals("菜单", phone.game.prompt);
	}

	private void choose(int entry) {
		while (phone.game.menuIndex != entry)
			phone.key(Phone.DOWN);
		phone.waitFor("the bar in place", () -> phone.game.menuSlide >= 9, 3000);
		phone.key(Phone.FIRE);
	}

	@Test
	public void menuEntriesContinueListHelpSoundAndTitle() throws Exception {
		phone = Phone.atTitle();
		phone.saveProgress(2);
		phone.playLevelAfterScene(2);
		phone.soft("SOFT1");	// the level's hint
		open();
		phone.soft("SOFT1");
		phone.waitFor("the menu gone", () -> phone.game.stateCode == 0, 3000);
		assertNull(phone.game.prompt);
		open();
		choose(0);	// continue
		phone.waitFor("play", () -> phone.game.stateCode == 0 && phone.game.prompt == null, 3000);
		open();
		choose(1);	// the stage list, left soft key back to the menu
		phone.waitFor("the stage list", () -> phone.game.gameState == 8, 3000);
		phone.soft("SOFT1");
		phone.waitFor("the menu again", () -> phone.game.gameState == 3 && phone.game.stateCode == 99, 3000);
		choose(2);	// help, confirmed back to the menu
		phone.waitFor("help", () -> phone.game.gameState == 6, 3000);
		phone.key(Phone.FIRE);
		phone.waitFor("the menu again", () -> phone.game.gameState == 3 && phone.game.stateCode == 99, 3000);
		choose(3);	// sound
		phone.waitFor("the sound off", () -> !phone.game.soundOn, 2000);
		assertEquals(3, phone.game.menuIndex);
		choose(4);	// back to the title, after a question
		phone.waitFor("the question", () -> phone.game.stateCode == 6, 3000);
		assertEquals("是否返回首页？", phone.game.choices[0]);
		phone.soft("SOFT2");
		phone.waitFor("the title", () -> phone.game.gameState == 1, 3000);
	}
}
