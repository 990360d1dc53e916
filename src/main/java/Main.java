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

	public void destroyApp(boolean unconditional) {
		canvas.stop();
		notifyDestroyed();
	}
}
