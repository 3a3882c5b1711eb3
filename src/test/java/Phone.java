import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import javax.microedition.rms.RecordStore;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.impl.ButtonName;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDeviceButtonsHelper;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The game as a player has it: WuKong started in MicroEmulator inside the test's JVM, with the
 * device stand-in, played with key codes. Each test class runs in a JVM of its own.
 */
public class Phone {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
	public static final int KEY_0 = 48, KEY_1 = 49, KEY_3 = 51, KEY_5 = 53, STAR = 42, POUND = 35;

	public final GameCanvas game;
	/** Run on the emulator's event thread right after the next frame is painted. */
	private final AtomicReference<Runnable> afterFrame = new AtomicReference<>();

	private Phone(GameCanvas game) {
		this.game = game;
	}

	/** Starts the MIDlet; the lines are added to its attributes. */
	public static Phone start(String... attributes) throws Exception {
		File jad = File.createTempFile("wukong", ".jad");
		jad.deleteOnExit();
		try (FileWriter out = new FileWriter(jad)) {
			out.write("MIDlet-1: WuKong, , WuKong\nMIDlet-Name: WuKong\nMIDlet-Vendor: WuKong\nMIDlet-Version: 1.0\n");
			for (String line : attributes)
				out.write(line + "\n");
		}
		Headless.main(new String[] {"--appclassloader", "system", "--device", "org/microemu/device/default/wukong.xml", "--propertiesjad",
				jad.getPath(), "WuKong"});
		Phone phone = new Phone(null);
		phone.waitFor("the canvas shown", () -> MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() != null, 5000);
		Phone started = new Phone((GameCanvas) MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent());
		DeviceImpl.getEmulatorContext().getDisplayComponent().addDisplayRepaintListener(image -> {
			Runnable after = started.afterFrame.getAndSet(null);
			if (after != null)
				after.run();
		});
		return started;
	}

	/** Starts the MIDlet and waits for the title menu. */
	public static Phone atTitle() throws Exception {
		Phone phone = start();
		phone.key(FIRE);
		phone.waitFor("the title menu", () -> phone.game.gameState == 1, 5000);
		return phone;
	}

	/** New game: scene 1 skipped, level 3 asks for the tutorial. */
	public static Phone atTutorialQuestion() throws Exception {
		Phone phone = atTitle();
		phone.choose(0);
		phone.waitFor("the scene", () -> phone.game.gameState == 9, 8000);
		phone.soft("SOFT1");
		phone.waitFor("the tutorial question", () -> phone.game.gameState == 3 && phone.game.prompt != null, 15000);
		return phone;
	}

	/**
	 * Presses a key and holds it until the game has read it: the game reads keys only while it
	 * paints, on the event thread that also delivers them in order, so the key is released right
	 * after the first frame painted once the press has arrived.
	 */
	public void key(int code) {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(code);
		afterNextFrame("a frame that reads key " + code, () -> display.keyReleased(code));
	}

	/** Holds a key, as a player walking, until the condition holds; returns once a frame has seen it released. */
	public void hold(int code, String what, Callable<Boolean> condition, long millis) {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(code);
		waitFor(what, condition, millis);
		display.keyReleased(code);
		afterNextFrame("a frame after the release", () -> {});
	}

	/** Runs the action on the event thread right after the first frame painted once the events sent so far have arrived. */
	private void afterNextFrame(String what, Runnable action) {
		AtomicBoolean done = new AtomicBoolean();
		MIDletBridge.getMIDletAccess().getDisplayAccess().getDisplay().callSerially(() -> afterFrame.set(() -> {
			action.run();
			done.set(true);
		}));
		waitFor(what, done::get, 5000);
	}

	/** Presses a soft key with the code the device stand-in gives it: "SOFT1" the left, "SOFT2" the right. */
	public void soft(String name) {
		key(J2SEDeviceButtonsHelper.getButton(ButtonName.getButtonName(name)).getKeyCode());
	}

	public void waitFor(String what, Callable<Boolean> condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > end)
					throw new AssertionError("timed out waiting for " + what);
				sleep(20);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Title entry n, chosen with the arrows and confirmed. */
	public void choose(int entry) {
		while (game.menuIndex != entry)
			key(game.menuIndex < entry ? DOWN : UP);
		key(FIRE);
	}

	/** Saves progress up to the given scene, as the game's record store holds it. */
	public void saveProgress(int scene) throws Exception {
		RecordStore store = RecordStore.openRecordStore("DaHua", true);
		byte[] data = {(byte) scene};
		if (store.getNumRecords() == 0)
			store.addRecord(data, 0, 1);
		else
			store.setRecord(1, data, 0, 1);
		store.closeRecordStore();
	}

	/** From the title: the stage list, scene n started and skipped, its level loaded. */
	public void playLevelAfterScene(int scene) {
		choose(1);
		waitFor("the stage list", () -> game.gameState == 8, 3000);
		while (game.menuIndex != scene - 1)
			key(DOWN);
		key(FIRE);
		waitFor("the scene", () -> game.gameState == 9, 8000);
		soft("SOFT1");
		waitFor("the level", () -> game.gameState == 3 || game.gameState == 7, 15000);
	}

	/**
	 * Walks up to enemy i (-1: the nearest that stands) and strikes whatever enemy is in front with
	 * 5 until enemy i falls; returns the one that fell.
	 */
	public int fight(int i, long millis) {
		long end = System.currentTimeMillis() + millis;
		Actor hero = game.units[game.playerIndex];
		boolean[] fallen = new boolean[game.enemies.length];
		for (int j = 0; j < fallen.length; j++)
			fallen[j] = game.enemies[j].killed;
		while (game.gameState == 3) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("enemy " + i + " still stands");
			int target = i;
			for (int j = 0; j < game.enemies.length; j++) {
				if (game.enemies[j].killed && !fallen[j] && (i == -1 || i == j))
					return j;
				if (i == -1 && !fallen[j] && (target == -1 || distance(hero, game.enemies[j]) < distance(hero, game.enemies[target])))
					target = j;
			}
			Actor enemy = game.enemies[target];
			// the cell in front, which the game's own thread clears and sets again each frame
			int row = hero.targetRow, col = hero.targetCol;
			if (game.message != null || game.prompt != null) {
				soft("SOFT1");
			} else if (row != -1 && col != -1 && game.map[0][row][col] >= 45) {
				key(KEY_5);
			} else {
				stepToward(hero, enemy.rows, enemy.cols);
			}
		}
		return -1;
	}

	private boolean sideways;

	/** One step toward (row, col); after a step that did not move the hero, the next goes along the other axis. */
	private void stepToward(Actor hero, int row, int col) {
		int rows = row - hero.rows, cols = col - hero.cols;
		boolean vertical = Math.abs(rows) * 8 > Math.abs(cols) * 15 != sideways;
		int before = hero.pixelX * 1000 + hero.pixelY;
		key(vertical ? (rows < 0 ? UP : DOWN) : (cols < 0 ? LEFT : RIGHT));
		sideways = before == hero.pixelX * 1000 + hero.pixelY && !sideways;
	}

	private static int distance(Actor a, Actor b) {
		return Math.abs(a.pixelX - b.pixelX) + Math.abs(a.pixelY - b.pixelY);
	}

	/** Walks the hero with the arrows until its cell is within reach of (row, col), or the level ends. */
	public void walkTo(int row, int col, int reach, long millis) {
		Actor hero = game.units[game.playerIndex];
		walk(row, col, () -> Math.abs(hero.rows - row) <= reach && Math.abs(hero.cols - col) <= reach, millis);
	}

	/** Walks the hero over the pickup at (row, col). */
	public void pickUp(int row, int col, long millis) {
		walk(row, col, () -> game.map[0][row][col] < 37 || game.map[0][row][col] > 39, millis);
	}

	private void walk(int row, int col, Callable<Boolean> there, long millis) {
		Actor hero = game.units[game.playerIndex];
		long end = System.currentTimeMillis() + millis;
		try {
			while (game.gameState == 3 && !there.call()) {
				if (System.currentTimeMillis() > end)
					throw new AssertionError("the hero stands at " + hero.rows + "," + hero.cols + ", not at " + row + "," + col);
				if (game.message != null || game.prompt != null)
					soft("SOFT1");
				else
					stepToward(hero, row, col);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The airship steered up or down until it flies next to the given row. */
	public void steer(int row, long millis) {
		Actor ship = game.units[0];
		long end = System.currentTimeMillis() + millis;
		while (Math.abs(ship.rows - row) > 1 && game.outcome == 0 && game.gameState == 3) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("the ship flies in row " + ship.rows);
			if (game.message != null)
				soft("SOFT1");
			else
				key(ship.rows < row ? DOWN : UP);
		}
	}

	public Object get(String name) throws Exception {
		return field(game, name);
	}

	/** A canvas of its own, not shown, for the rules; the emulator must run. */
	public static GameCanvas fresh() {
		return new GameCanvas((WuKong) MIDletBridge.getCurrentMIDlet());
	}

	static Object field(GameCanvas game, String name) throws Exception {
		Field field = GameCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(game);
	}

	/** Calls a method of the canvas, the one whose parameters take the arguments. */
	static Object invoke(GameCanvas game, String name, Object... args) throws Exception {
		search: for (Method method : GameCanvas.class.getDeclaredMethods()) {
			Class<?>[] types = method.getParameterTypes();
			if (!method.getName().equals(name) || types.length != args.length)
				continue;
			for (int i = 0; i < args.length; i++)
				if (types[i].isPrimitive() != (args[i] instanceof Integer || args[i] instanceof Byte))
					continue search;
			method.setAccessible(true);
			try {
				return method.invoke(game, args);
			} catch (java.lang.reflect.InvocationTargetException e) {
				throw (Exception) e.getCause();
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** What the screen shows. */
	public BufferedImage screen() {
		return (BufferedImage) ((J2SEMutableImage) DeviceImpl.getEmulatorContext().getDisplayComponent().getDisplayImage()).getImage();
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
