/*
 * Starts the emulator once for the class, then checks the scene script on canvases built by
 * Phone.fresh that are never shown. Each line is fed to the private handleCommand by reflection,
 * with the Graphics of an offscreen 176 by 204 image, and the canvas fields are read after each
 * step.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

/** The scene script's fixed columns and the nine-character line split of messages and /B. */
public class ScriptRulesTest {
	private static Graphics graphics;

	@BeforeClass
	public static void emulator() throws Exception {
		Phone.start();
		// Passed as handleCommand's first argument; invoke matches it to a non-primitive
		// parameter.
		graphics = Image.createImage(176, 204).getGraphics();
	}

	private static void run(GameCanvas game, String line) throws Exception {
		Phone.invoke(game, "handleCommand", graphics, line);
	}

	@Test
	public void messagesAndScrollingTextSplitIntoLinesOfNine() throws Exception {
		GameCanvas game = Phone.fresh();
		// Twenty characters split 9, 9 and 2 into three lines; the eighteen below fill exactly two
		// lines, with no empty third one.
		Phone.invoke(game, "setText", "一二三四五六七八九十一二三四五六七八九十");
		assertArrayEquals(new String[] {"一二三四五六七八九", "十一二三四五六七八", "九十"}, (String[]) Phone.field(game, "textLines"));
		assertEquals(9, game.menuSlide);
		Phone.invoke(game, "setText", "一二三四五六七八九十一二三四五六七八");
		assertEquals(2, ((String[]) Phone.field(game, "textLines")).length);
		// /B splits its text the same way, and also sets cartonState 7 and scrollY 100.
		run(game, "/B 一二三四五六七八九十");
		assertArrayEquals(new String[] {"一二三四五六七八九", "十"}, (String[]) Phone.field(game, "textLines"));
		assertEquals(7, Phone.field(game, "cartonState"));
		assertEquals(100, game.scrollY);
	}

	@Test
	public void commandsReadTheirFixedColumns() throws Exception {
		GameCanvas game = Phone.fresh();
		run(game, "/I 03 08 08");
		assertEquals(3, game.mode);
		// After "/I 03 08 08" the camera stands at 17 * 15 - 88 = 167 and 16 * 8 - 102 = 26.
		assertEquals(17 * 15 - 88, game.cameraX);
		assertEquals(16 * 8 - 102, game.cameraY);
		run(game, "/D 02 08 07 03");
		Actor actor = ((Actor[]) Phone.field(game, "cartonActors"))[2];
		assertEquals(8, actor.kind);
		assertEquals(12, actor.rows);
		assertEquals(11, actor.cols);
		run(game, "/M 02 05 05 3");
		assertEquals(11, actor.targetCol);
		assertEquals(16, actor.targetRow);
		assertEquals(3, actor.walkSpeed);
		assertEquals(4, Phone.field(game, "cartonState"));
		run(game, "/A 02 2 3");
		assertEquals(2, actor.anim);
		assertEquals(3, actor.repeats);
		assertEquals(5, Phone.field(game, "cartonState"));
		run(game, "/T 01 你好");
		assertEquals(1, Phone.field(game, "headIndex"));
		assertEquals("你好", Phone.field(game, "dialogText"));
		run(game, "/S 10 06");
		// /S moves only cameraY, to 12 * 8 - 102 = -6.
		assertEquals(17 * 15 - 88, game.cameraX);
		assertEquals(12 * 8 - 102, game.cameraY);
		run(game, "/D 03 04 05 05");
		run(game, "/H 02");
		Actor[] slots = (Actor[]) Phone.field(game, "cartonActors");
		assertNull(slots[2]);
		assertNotNull(slots[3]);
		// /H 15 empties the slot left after /H 02 and also clears actorSprites[4].
		run(game, "/H 15");
		assertNull(slots[3]);
		assertNull(game.actorSprites[4]);
	}

	@Test
	public void anActorFacingRightPlaysAnyRowWithoutStoppingTheOthers() throws Exception {
		GameCanvas game = Phone.fresh();
		run(game, "/I 03 08 08");
		run(game, "/D 00 00 06 06");
		run(game, "/D 01 03 08 08");
		run(game, "/M 01 09 08 3");
		Actor[] slots = (Actor[]) Phone.field(game, "cartonActors");
		slots[0].facing = 4;
		// Slot 1 is still walking from /M when slot 0 plays its row, and its tick still advances
		// to 1.
		run(game, "/A 00 3 1");
		assertEquals(1, slots[1].tick);
	}

	@Test
	public void endHandsOverToTheLevelOrTheNextRound() throws Exception {
		GameCanvas game = Phone.fresh();
		run(game, "/I 03 08 08");
		run(game, "/D 00 00 06 06");
		run(game, "/E 07");
		assertEquals(7, game.mode);
		assertEquals(2, game.gameState);
		assertNull(((Actor[]) Phone.field(game, "cartonActors"))[0]);
		// /E 99 goes to the next round instead of a level: mode 1, state 7, difficulty 2 and a
		// menu of ten entries.
		run(game, "/E 99");
		assertEquals(1, game.mode);
		assertEquals(7, game.gameState);
		assertEquals(2, game.difficulty);
		assertEquals(10, game.menuSize);
		assertTrue(game.nextRound);
	}
}
