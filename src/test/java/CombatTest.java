import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import org.junit.Test;

/**
 * Enemies come and strike, 5 hits them until they fall, a fallen enemy drops a pickup,
 * and the skills on 0, * and 3 and # cost magic.
 */
public class CombatTest {
	@Test
	public void enemiesStrikeFallAndDropAndSkillsCostMagic() throws Exception {
		Phone phone = Phone.atTutorialQuestion();
		phone.soft("SOFT1");	// no tutorial
		Actor hero = phone.game.units[0];
		// magic: 0 and * cost 12, the staff on 3 costs 5
		phone.key(Phone.KEY_0);
		phone.waitFor("the skill on 0", () -> hero.magic == 18, 2000);
		phone.key(Phone.STAR);
		phone.waitFor("the skill on *", () -> hero.magic == 6, 2000);
		phone.key(Phone.KEY_3);
		phone.waitFor("the staff", () -> hero.magic == 1 && (Integer) phone.get("staffPhase") > 0, 2000);
		phone.key(Phone.KEY_3);
		Actor enemy = phone.game.enemies[0];
		phone.walkTo(enemy.rows, enemy.cols, 1, 10000);
		phone.waitFor("a strike", () -> hero.health < 30, 15000);
		// the roll of the drop: 0 is a purple pickup
		phone.game.random = new Random() {
			public int nextInt() {
				return 0;
			}
		};
		enemy = phone.game.enemies[phone.fight(-1, 20000)];
		assertEquals(1, phone.game.killCount);
		assertTrue(enemy.damage > 0);
		assertTrue(enemy.health <= 0);
		assertEquals(39, phone.game.map[0][enemy.rows][enemy.cols]);
		phone.pickUp(enemy.rows, enemy.cols, 10000);
		assertEquals(30, hero.health);
		assertEquals(30, hero.magic);
		phone.key(Phone.POUND);
		phone.waitFor("the skill on #", () -> hero.magic == 5 && (Boolean) phone.get("talking"), 2000);
	}
}
