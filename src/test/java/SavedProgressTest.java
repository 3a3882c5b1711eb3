import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** Job 11: the stage list offers the scenes reached, as the record store "DaHua" holds them. */
public class SavedProgressTest {
	@Test
	public void stageListOffersTheScenesReachedAndKeepsTheHighest() throws Exception {
		Phone phone = Phone.atTitle();
		phone.choose(1);
		phone.waitFor("the stage list", () -> phone.game.gameState == 8, 3000);
		assertEquals(1, phone.game.menuSize);
		phone.soft("SOFT1");
		phone.waitFor("the title", () -> phone.game.gameState == 1, 3000);
		phone.saveProgress(4);
		phone.choose(1);
		phone.waitFor("the stage list", () -> phone.game.gameState == 8, 3000);
		assertEquals(4, phone.game.menuSize);
		// the scenes reached are blue, the rest black
		phone.waitFor("the list", () -> {
			java.awt.image.BufferedImage screen = phone.screen();
			boolean blue = false, black = false;
			for (int x = 60; x < 120; x++) {
				for (int y = 0; y < 12; y++) {
					int row4 = screen.getRGB(x, 70 + y), row5 = screen.getRGB(x, 90 + y);
					blue |= (row4 & 0xff) > 150 && (row4 >> 16 & 0xff) < 80;
					black |= (row5 & 0xffffff) < 0x303030;
				}
			}
			return blue && black;
		}, 2000);
		phone.key(Phone.DOWN);
		phone.key(Phone.FIRE);
		phone.waitFor("scene 2", () -> phone.game.gameState == 9, 8000);
		assertEquals(2, phone.get("cartonIndex2"));
		RecordStore store = RecordStore.openRecordStore("DaHua", false);
		assertEquals(4, store.getRecord(1)[0]);
		store.closeRecordStore();
	}
}
