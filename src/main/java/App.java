/*
 * Runs the MIDlet: on first start it reads a checksummed link from a bundled resource, shows the
 * game canvas and starts a thread that repaints it roughly every half second until destroyed.
 * Other code calls wake to end a wait early, and exit to release the scene, save settings, open
 * the stored link if allowed, and notify the platform.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class App extends MIDlet implements Runnable {

	private static App instance;

	private GameCanvas canvas;

	private boolean stopped = false;

	private static String configUrl;

	public static boolean urlValid;

	public static boolean urlEnabled = false;

	public static boolean active = true;

	public static int exitCode;

	public static int loadStage = 0;

	public final void startApp() throws MIDletStateChangeException {
		// A later startApp after a pause does nothing, because instance stays set until exit
		// clears it.
		if (instance == null) {
			instance = this;
			loadConfig();
			canvas = new GameCanvas();
			Display.getDisplay(instance).setCurrent(canvas);
			new Thread(instance).start();
		}
	}

	public final void pauseApp() {
	}

	public final void destroyApp(boolean unconditional)
			throws MIDletStateChangeException {
		canvas.releaseScene();
		instance.canvas.saveSettings();
		stopped = true;
	}

	public static final void exit() {
		exitCode = 0;
		if (instance != null) {
			try {
				instance.destroyApp(true);
				// The link opens only when it decoded with a matching checksum and urlEnabled has
				// been set true.
				if (urlEnabled && urlValid)
					instance.platformRequest(configUrl);
			} catch (Exception e) {
			} finally {
				instance.notifyDestroyed();
			}
			instance = null;
		}
	}

	public final synchronized void run() {
		while (!stopped) {
			canvas.repaint();
			try {
				// A notify from wake ends only the wait in progress, so one repaint pass is cut
				// short rather than skipped.
				wait(500);
				wait(10);
			} catch (InterruptedException e) {
			}
		}
	}

	public static final void wake() {
		if (instance != null) {
			synchronized (instance) {
				instance.notify();
			}
		}
	}

	// Decodes the scrambled URL stored in the "/pku" resource and
	// accepts it only if the trailing checksum byte matches.
	private void loadConfig() {
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(getClass().getResourceAsStream("/pku"));
			int v1 = -dis.readInt();
			byte sum = 0;
			int seed = v1 * -v1;
			int a = seed ^ dis.readInt();
			int temp = seed * -seed;
			int m = temp ^ dis.readInt();
			int length = dis.readUnsignedShort();
			byte[] data = new byte[length & 1023];
			dis.readFully(data);
			// Walks the bytes from last to first, advancing temp as temp times a modulo m and
			// XORing it into each byte; sum adds the decoded bytes, wrapping at byte size.
			while (--length >= 0)
				sum += data[length] ^= (temp = (temp * a) % m);
			if (urlValid = (dis.readByte() == sum))
				configUrl = new String(data, "UTF-8");
		} catch (Exception e) {
			// Any read failure or missing resource leaves the link disabled.
			urlValid = false;
		} finally {
			try {
				if (dis != null)
					dis.close();
			} catch (Exception e) {
			}
		}
	}

}
