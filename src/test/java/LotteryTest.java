/*
 * Sends an entered number to a separate Java process that plays the portal's part. The test gives
 * that process a free port and a file path, starts the emulator with Portal-Host pointing at that
 * port, goes from the title to the about page and on to number entry, and enters nine digits. The
 * file must then hold the query that was sent.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;

/** Number entry from the about page sends the number to the portal, here its stand-in. */
public class LotteryTest {
	private Process portal;

	@After
	public void stopPortal() {
		// Runs after the test, pass or fail, so the helper process does not outlive it.
		portal.destroy();
	}

	@Test
	public void tenthConfirmSendsTheNumberToThePortal() throws Exception {
		int port;
		// Port 0 lets the system pick a free port; the socket is closed at once so the helper can
		// bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		File entries = File.createTempFile("portal", ".txt");
		// The file is removed so that its existence below shows the entry arrived.
		entries.delete();
		portal = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/PortalStandIn.java",
				"" + port, entries.getPath()).redirectErrorStream(true).start();
		// Blocks until the helper prints its first line, so the phone starts only after that.
		new BufferedReader(new InputStreamReader(portal.getInputStream())).readLine();
		Phone phone = Phone.start("Portal-Host: 127.0.0.1:" + port);
		phone.key(Phone.FIRE);
		phone.waitFor("the title menu", () -> phone.game.gameState == 1, 5000);
		phone.choose(4);
		phone.waitFor("the about page", () -> phone.game.gameState == 6 && phone.game.infoPage == 1, 2000);
		phone.soft("SOFT2");
		phone.waitFor("number entry", () -> phone.game.gameState == 7, 2000);
		// a digit chosen, confirmed, then deleted with the right soft key
		phone.key(Phone.RIGHT);
		phone.key(Phone.FIRE);
		// Digits fill from slot 2: the first two slots already hold the number's prefix.
		phone.waitFor("the digit 1", () -> phone.game.phoneDigits[2] == 1, 2000);
		phone.soft("SOFT2");
		phone.waitFor("the digit deleted", () -> phone.game.digitCount == 0 && phone.game.phoneDigits[2] == -1, 2000);
		// Each digit is chosen by moving right until menuIndex equals it; digits 1 to 9 after the
		// prefix give 13123456789.
		for (int digit = 1; digit <= 9; digit++) {
			while (phone.game.menuIndex != digit)
				phone.key(Phone.RIGHT);
			phone.key(Phone.FIRE);
		}
		phone.waitFor("nine digits", () -> phone.game.digitCount == 9, 2000);
		// The tenth confirm, with nine digits entered, sends the number.
		phone.key(Phone.FIRE);
		phone.waitFor("the number sent", () -> phone.game.numberSent && entries.exists(), 5000);
		assertEquals("number=13123456789&ua=E398&name=DaSheng", new String(Files.readAllBytes(entries.toPath())).trim());
		phone.soft("SOFT1");
		phone.waitFor("the about page", () -> phone.game.gameState == 6, 2000);
		// Going back to the about page resets numberSent.
		assertTrue(!phone.game.numberSent);
	}
}
