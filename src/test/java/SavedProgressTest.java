/*
 * Opens the stage list from the title twice: with no saved record it offers one scene, and after a
 * one-byte record of 2 is written to the store "DaHua" it offers two. The reached entry is drawn
 * blue and the next black; choosing the second entry starts scene 2. Winning level 4 by downing
 * enemy 0 moves on to scene 3, and the store's first record then holds 3.
 */
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** The stage list offers the scenes reached, as the record store "DaHua" keeps them. */
public class SavedProgressTest {
	@Test
	public void stageListOffersTheScenesReachedAndANewSceneIsSaved() throws Exception {
		Phone phone = Phone.atTitle();
		phone.choose(1);
		phone.waitFor("the stage list", () -> phone.game.gameState == 8, 3000);
		assertEquals(1, phone.game.menuSize);
		phone.soft("SOFT1");
		phone.waitFor("the title", () -> phone.game.gameState == 1, 3000);
		// Written while the title shows, so the list reads it when it is opened again.
		phone.saveProgress(2);
		phone.choose(1);
		phone.waitFor("the stage list", () -> phone.game.gameState == 8, 3000);
		assertEquals(2, phone.game.menuSize);
		// the scenes reached are blue, the rest black
		phone.waitFor("the list", () -> {
			BufferedImage screen = phone.screen();
			boolean blue = false, black = false;
			for (int x = 60; x < 120; x++) {
				for (int y = 0; y < 12; y++) {
					// The rows at y 30 and 50 sample the second and third entries; blue means a
					// blue channel above 150 with a red channel below 80.
					int second = screen.getRGB(x, 30 + y), third = screen.getRGB(x, 50 + y);
					blue |= (second & 0xff) > 150 && (second >> 16 & 0xff) < 80;
					black |= (third & 0xffffff) < 0x303030;
				}
			}
			return blue && black;
		}, 2000);
		phone.key(Phone.DOWN);
		phone.key(Phone.FIRE);
		phone.waitFor("scene 2", () -> phone.game.gameState == 9, 8000);
		assertEquals(2, phone.get("cartonNumber"));
		phone.soft("SOFT1");
		phone.waitFor("level 4", () -> phone.game.gameState == 3, 15000);
		phone.fight(0, 30000);
		phone.waitFor("scene 3", () -> phone.game.gameState == 9 && (Integer) phone.get("cartonNumber") == 3, 8000);
		RecordStore store = RecordStore.openRecordStore("DaHua", false);
		assertEquals(3, store.getRecord(1)[0]);
		store.closeRecordStore();
	}
}
