import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the GameCanvas and runs its loop on a thread of its own.
 */
public class WuKong extends MIDlet {

	private GameCanvas canvas;
	private Thread thread;

	protected void startApp() {
		if (canvas == null) {
			canvas = new GameCanvas(this);
			thread = new Thread(canvas);
			thread.start();
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
		canvas.paused = true;
		// paint resumes the queued song when the game goes on
		if (canvas.currentSong != -1) {
			canvas.queuedSong = canvas.currentSong;
			canvas.stopMusic();
		}
	}

	protected void destroyApp(boolean unconditional) {
		canvas.running = false;
		canvas.stopMusic();
	}
}
