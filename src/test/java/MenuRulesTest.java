/*
 * Drives GameCanvas's menu handlers directly on fresh canvases: handleMenuInput for moving,
 * changeState for the in-game menu, processState and handleSelectKey for number entry, saveRecord
 * with loadProgress, and playMusic. Portal-Host points at a port just freed, so sending a number
 * is expected to fail.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

/** Menu movement, the in-game menu's entries, number entry, the saved record, songs, the portal's failure. */
public class MenuRulesTest {
	@BeforeClass
	public static void emulator() throws Exception {
		int closed;
		// A port is taken and released at once, so in all likelihood nothing listens on it when
		// the game connects.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		Phone.start("Portal-Host: 127.0.0.1:" + closed);
	}

	private static void input(GameCanvas game, int action) throws Exception {
		// action picks the move handed to handleMenuInput: 0 up, 1 down, 2 also moves back.
		game.action = action;
		Phone.invoke(game, "handleMenuInput");
	}

	@Test
	public void menusWrapAndNumberEntrySwapsRows() throws Exception {
		GameCanvas game = Phone.fresh();
		game.gameState = 1;
		game.menuSize = 6;
		// With 6 entries, up from 0 wraps to 5 and down from 5 wraps to 0.
		input(game, 0);
		assertEquals(5, game.menuIndex);
		input(game, 1);
		assertEquals(0, game.menuIndex);
		input(game, 2);
		assertEquals(5, game.menuIndex);
		game.gameState = 7;
		game.menuSize = 10;
		game.menuIndex = 2;
		// Number entry has 10 digits in two rows of five, so up and down jump by 5: 2 to 7 and
		// back.
		input(game, 0);
		assertEquals(7, game.menuIndex);
		input(game, 1);
		assertEquals(2, game.menuIndex);
	}

	@Test
	public void inGameMenuEntriesLeadToTheirStates() throws Exception {
		GameCanvas game = Phone.fresh();
		Phone.invoke(game, "loadMap", 4);
		game.gameState = 3;
		// Opening the menu gives 5 entries; confirming entry 3 toggles the sound and stays in the
		// menu on the same entry.
		Phone.invoke(game, "changeState", 99, 0);
		assertEquals("菜单", game.prompt);
		assertEquals(5, game.menuSize);
		game.menuIndex = 3;
		Phone.invoke(game, "changeState", 99, 1);
		assertFalse(game.soundOn);
		assertEquals(99, game.stateCode);
		assertEquals(3, game.menuIndex);
		game.menuIndex = 2;
		Phone.invoke(game, "changeState", 99, 1);
		assertEquals(6, game.gameState);
		assertEquals(2, game.infoPage);
		game.gameState = 3;
		game.menuIndex = 4;
		// Entry 4 asks a question (stateCode 6); changeState(6, 2) returns to the menu with entry
		// 4 still selected.
		Phone.invoke(game, "changeState", 99, 1);
		assertEquals(6, game.stateCode);
		Phone.invoke(game, "changeState", 6, 2);
		assertEquals(99, game.stateCode);
		assertEquals(4, game.menuIndex);
	}

	@Test
	public void digitsFillFromTheThirdSlotAndDeleteStopsThere() throws Exception {
		GameCanvas game = Phone.fresh();
		Graphics graphics = Image.createImage(176, 204).getGraphics();
		game.gameState = 7;
		game.menuIndex = 8;
		// In state 7, processState with menuIndex 8 confirms digit 8 into slot 2.
		Phone.invoke(game, "processState", graphics);
		assertEquals(8, game.phoneDigits[2]);
		assertEquals(1, game.digitCount);
		game.action = 8;
		Phone.invoke(game, "handleSelectKey");
		// Two deletes: the first removes the digit, the second finds none and leaves the prefix 1,
		// 3 untouched.
		Phone.invoke(game, "handleSelectKey");
		assertEquals(0, game.digitCount);
		assertEquals(-1, game.phoneDigits[2]);
		assertEquals(1, game.phoneDigits[0]);
		assertEquals(3, game.phoneDigits[1]);
	}

	@Test
	public void unreachablePortalShowsTheFailureAndAllowsARetry() throws Exception {
		GameCanvas game = Phone.fresh();
		Image screen = Image.createImage(176, 204);
		game.gameState = 7;
		game.digitCount = 9;
		// Nine digits make processState try to send; the failed connection leaves numberSent false
		// and a black pixel at (5,5).
		Phone.invoke(game, "processState", screen.getGraphics());
		assertFalse(game.numberSent);
		int[] pixel = new int[1];
		screen.getRGB(pixel, 0, 1, 5, 5, 1, 1);
		assertEquals(0, pixel[0] & 0xffffff);
	}

	@Test
	public void savingKeepsTheHigherScene() throws Exception {
		GameCanvas game = Phone.fresh();
		Phone.invoke(game, "saveRecord", 5);
		// A lower scene does not replace a higher one; savedScene is zeroed so loadProgress has to
		// read the 5 back.
		Phone.invoke(game, "saveRecord", 3);
		game.savedScene = 0;
		Phone.invoke(game, "loadProgress");
		assertEquals(5, game.savedScene);
	}

	@Test
	public void songsWaitWhileTheSoundIsOff() throws Exception {
		GameCanvas game = Phone.fresh();
		game.soundOn = false;
		// With the sound off, the song is only queued.
		Phone.invoke(game, "playMusic", 2);
		assertEquals(-1, game.currentSong);
		assertEquals(2, game.queuedSong);
		game.soundOn = true;
		Phone.invoke(game, "playMusic", 2);
		assertEquals(2, game.currentSong);
		// Switching to song 0 is expected to leave slot 2 of songs empty.
		Phone.invoke(game, "playMusic", 0);
		assertEquals(0, game.currentSong);
		assertTrue(game.songs[2] == null);
		game.stopMusic();
		assertEquals(-1, game.currentSong);
	}
}
