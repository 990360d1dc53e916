import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: makes the full-screen AppCanvas on the first start and hands the life cycle on to it.
 */
public final class Main extends MIDlet {

	static String version;

	private AppCanvas canvas;

	protected void startApp() {
		if(canvas != null) {
			canvas.resume();
			return;
		}
		version = getAppProperty("MIDlet-Version");
		canvas = new AppCanvas(this);
		canvas.setFullScreenMode(true);
		Display.getDisplay(this).setCurrent(canvas);
		canvas.start();
	}

	protected void pauseApp() {
		canvas.pause();
	}

	/**
	 * MicroEmulator answers notifyDestroyed by calling destroyApp again; the canvas is dropped first,
	 * so that second call finds nothing left to stop.
	 */
	public void destroyApp(boolean unconditional) {
		if(canvas == null) return;
		AppCanvas c = canvas;
		canvas = null;
		c.stop();
		notifyDestroyed();
	}
}
