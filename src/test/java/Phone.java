import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the game in MicroEmulator (Headless, the device stand-in, the suite's JAD)
 * and presses its keys the way the player does.
 */
final class Phone {

	static final int RIGHT_SOFT = -1, LEFT_SOFT = -4, UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, FIRE = -26;

	final Main midlet;
	final AppCanvas canvas;

	private Phone(Main midlet, AppCanvas canvas) {
		this.midlet = midlet;
		this.canvas = canvas;
	}

	/** Starts a fresh MIDlet with record stores of the given kind ("memory" or "file"). */
	static Phone start(String rms, String jad) throws Exception {
		Headless.main(new String[] { "--rms", rms, "--appclassloader", "system", "--device", "device/device.xml",
				"--propertiesjad", jad, "Main" });
		final MIDlet[] m = new MIDlet[1];
		long end = System.currentTimeMillis() + 20000;
		while(System.currentTimeMillis() < end) {
			m[0] = MIDletBridge.getCurrentMIDlet();
			if(m[0] instanceof Main) {
				Object c = Display.getDisplay(m[0]).getCurrent();
				if(c instanceof AppCanvas && ((AppCanvas) c).isShown()) return new Phone((Main) m[0], (AppCanvas) c);
			}
			Thread.sleep(20);
		}
		throw new AssertionError("the game did not start");
	}

	static Phone start() throws Exception {
		return start("memory", "draughts.jad");
	}

	/** Presses key 5 on the title until the main menu is shown. */
	MainMenu toMainMenu() throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while(!(current() instanceof MainMenu)) {
			if(System.currentTimeMillis() > end) throw new AssertionError("no main menu");
			canvas.keyPressed(53);
			Thread.sleep(50);
		}
		idle();
		return canvas.rootScreen;
	}

	Screen current() throws Exception {
		return (Screen) field(AppCanvas.class, "current").get(canvas);
	}

	/** Waits until the screen thread waits for input, then presses the key. */
	void key(int code) throws Exception {
		idle();
		canvas.keyPressed(code);
		Thread.sleep(30);
		idle();
	}

	void keys(int... codes) throws Exception {
		for(int i = 0; i < codes.length; i++) key(codes[i]);
	}

	/** Waits until the loop thread blocks in a wait, or has ended. */
	void idle() throws Exception {
		Thread t = (Thread) field(AppCanvas.class, "loopThread").get(canvas);
		long end = System.currentTimeMillis() + 30000;
		while(t != null && t.isAlive()) {
			Thread.State s = t.getState();
			if(s == Thread.State.WAITING || s == Thread.State.TIMED_WAITING) {
				Thread.sleep(20);
				if(t.getState() == s) return;
			}
			if(System.currentTimeMillis() > end) throw new AssertionError("the game is busy");
			Thread.sleep(10);
		}
	}

	interface Check {
		boolean ok() throws Exception;
	}

	static void until(String what, Check c) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while(!c.ok()) {
			if(System.currentTimeMillis() > end) throw new AssertionError("timed out: " + what);
			Thread.sleep(10);
		}
	}

	static Field field(Class c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
