import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Title entry 2 scrolls the help and about text and returns to the title. */
public class HelpTest {
	@Test
	public void helpScrollsAndReturnsToTheTitle() throws Exception {
		Phone phone = Phone.atTitle();
		phone.choose(2);
		phone.waitFor("help", () -> phone.game.gameState == 6, 2000);
		assertEquals(0, phone.game.infoPage);
		int y = phone.game.scrollY;
		phone.waitFor("the scroll", () -> phone.game.scrollY < y - 5, 2000);
		// down speeds it up, three lines a press
		phone.key(Phone.DOWN);
		phone.key(Phone.DOWN);
		int line = phone.game.firstLine;
		phone.key(Phone.DOWN);
		phone.waitFor("three lines on", () -> phone.game.firstLine >= line + 3, 2000);
		while (phone.game.firstLine < 30)
			phone.key(Phone.DOWN);
		phone.waitFor("the end of the text, back at the help entry", () -> phone.game.gameState == 1 && phone.game.menuIndex == 2, 10000);
	}
}
