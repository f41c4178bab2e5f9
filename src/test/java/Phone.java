import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

/**
 * Runs App in MicroEmulator's Headless host, as the phone's runtime would, and drives its
 * GameCanvas: keys go through the emulator's event queue, which also runs the paints, and setup
 * changes to the canvas's fields run on that queue between two paints.
 */
final class Phone {

	static GameCanvas canvas;

	private static Display display;

	static void start() throws Exception {
		freshStatics();
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "App" });
		awaitCanvas(null);
	}

	/** Starts App again in the same emulator, so it finds the record stores of the run before. */
	static void restart() throws Exception {
		freshStatics();
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		awaitCanvas(canvas);
	}

	/** A phone starts each run in a new VM; the system class loader keeps the statics instead. */
	private static void freshStatics() {
		App.loadStage = 0;
		App.urlEnabled = false;
		SoundManager.soundEnabled = true;
	}

	private static void awaitCanvas(GameCanvas old) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			Display d = running() ? Display.getDisplay(MIDletBridge.getCurrentMIDlet()) : null;
			Displayable current = d == null ? null : d.getCurrent();
			if (current instanceof GameCanvas && current != old) {
				canvas = (GameCanvas) current;
				display = d;
				return;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("the game did not start");
	}

	static boolean running() {
		return MIDletBridge.getCurrentMIDlet() instanceof App;
	}

	/** Exits as the game itself does, on the event queue between two paints. */
	static void stop() throws Exception {
		if (running())
			onPaintThread(new Runnable() {
				public void run() {
					App.exit();
				}
			});
	}

	static int key(int gameAction) {
		return canvas.getKeyCode(gameAction);
	}

	/** Presses a key, holds it until a paint has acted on it, and releases it. */
	static void press(int keyCode) throws Exception {
		down(keyCode);
		up(keyCode);
	}

	static void down(int keyCode) throws Exception {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
		onPaintThread(null);
		if (running())
			await("keyHandled", 1, 1, 2000);
	}

	/** Releases a key and waits for the paint that forgets it; a key that ended the game is left. */
	static void up(int keyCode) throws Exception {
		if (!running())
			return;
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
		await("lastKey", 0, 0, 2000);
	}

	/** Hides the canvas as an incoming screen would. */
	static void hide() {
		display.setCurrent(new Form("call"));
	}

	/** Sets a field, or an element as "name[i]", of the canvas between two paints. */
	static void set(final String field, final Object value) throws Exception {
		onPaintThread(new Runnable() {
			public void run() {
				try {
					int i = field.indexOf('[');
					if (i < 0)
						field(GameCanvas.class, field).set(canvas, value);
					else
						Array.set(read(canvas, field.substring(0, i)), index(field), value);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
	}

	/** Calls one of the canvas's own methods between two paints. */
	static void call(final String name, final Class[] types, final Object[] args) throws Exception {
		onPaintThread(new Runnable() {
			public void run() {
				try {
					Method m = GameCanvas.class.getDeclaredMethod(name, types);
					m.setAccessible(true);
					m.invoke(canvas, args);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
	}

	/** Moves the track clock to ms, through the canvas's own resetTimer. */
	static void track(int ms) throws Exception {
		call("resetTimer", new Class[] { int.class, int.class }, new Object[] { 0, ms });
	}

	static Object get(String field) throws Exception {
		return read(canvas, field);
	}

	static Object get(Object owner, String field) throws Exception {
		return read(owner, field);
	}

	/** The canvas's int, float or boolean field, or an element as "name[i]", as an int. */
	static int value(String field) throws Exception {
		return value(canvas, field);
	}

	static int value(Object owner, String field) throws Exception {
		Object v = read(owner, field);
		if (v instanceof Boolean)
			return ((Boolean) v).booleanValue() ? 1 : 0;
		return ((Number) v).intValue();
	}

	static void await(String field, int min, int max, long ms) throws Exception {
		await(canvas, field, min, max, ms);
	}

	/** Waits, at most ms, until the field's value lies in [min, max]. */
	static void await(Object owner, String field, int min, int max, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		int v = value(owner, field);
		while ((v < min || v > max) && System.currentTimeMillis() < end) {
			Thread.sleep(5);
			v = value(owner, field);
		}
		if (v < min || v > max)
			throw new AssertionError(field + " is " + v + ", not in [" + min + ", " + max + "] after "
					+ ms + " ms");
	}

	static void awaitState(int state, long ms) throws Exception {
		await("state", state, state, ms);
	}

	/** Waits until the game has ended and MicroEmulator has started its launcher, so a start can follow. */
	static void awaitExit(long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!exited() && System.currentTimeMillis() < end)
			Thread.sleep(5);
		if (!exited())
			throw new AssertionError("the MIDlet did not end");
	}

	private static boolean exited() {
		Launcher launcher = ((Common) MIDletBridge.getMicroEmulator()).getLauncher();
		return !running() && launcher != null && launcher.getCurrentMIDlet() == launcher;
	}

	/** Runs r on the game's event queue and waits for it, unless the game ends before r starts. */
	private static void onPaintThread(final Runnable r) throws Exception {
		final Object done = new Object();
		final Throwable[] failed = new Throwable[1];
		final boolean[] started = new boolean[1], ran = new boolean[1];
		display.callSerially(new Runnable() {
			public void run() {
				started[0] = true;
				try {
					if (r != null)
						r.run();
				} catch (Throwable t) {
					failed[0] = t;
				}
				synchronized (done) {
					ran[0] = true;
					done.notifyAll();
				}
			}
		});
		long end = System.currentTimeMillis() + 5000;
		synchronized (done) {
			while (!ran[0] && (started[0] || running()) && System.currentTimeMillis() < end)
				done.wait(20);
		}
		if (failed[0] != null)
			throw new AssertionError(failed[0]);
		if (!ran[0] && running())
			throw new AssertionError("the event queue did not run");
	}

	/** Reads a field of owner, or a static field where owner is a Class; "name[i]" reads one element. */
	private static Object read(Object owner, String field) throws Exception {
		Object target = owner instanceof Class ? null : owner;
		Class type = owner instanceof Class ? (Class) owner : owner.getClass();
		int i = field.indexOf('[');
		if (i < 0)
			return field(type, field).get(target);
		return Array.get(field(type, field.substring(0, i)).get(target), index(field));
	}

	private static Field field(Class type, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private static int index(String field) {
		return Integer.parseInt(field.substring(field.indexOf('[') + 1, field.indexOf(']')));
	}
}
