/*
 * Runs the app's single loop thread and routes painting and keys. While no Screen is set, each
 * pass paints one splash frame paced to at least 80 ms, and paint() advances splashTimer: values
 * up to 0 show the logo centred on white, higher ones the title picture, with a blinking banner
 * after frame 20. When the timer reaches 2000, by counting or by key 5, the loop hands over to the
 * root menu. With a screen set, the loop calls its update() instead. setScreen parks the outgoing
 * screen in previous, and the loop thread releases it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class AppCanvas extends Canvas implements Runnable {

	public MIDlet midlet;

	/**
	 * previous holds the replaced screen until run() releases it on the loop thread.
	 */
	private Screen current, previous;
	private Thread loopThread;
	public boolean running;

	private Image splashImage;
	/**
	 * Starts at -20 and paint pre-increments it, so the logo shows for 20 frames, -19 through 0.
	 */
	private int splashTimer;
	private BitmapText titleBanner;

	/**
	 * Built and attached lazily by the splash loop, then reused as the hand-over target.
	 */
	MainMenu rootScreen = null;

	public AppCanvas(MIDlet midlet) {
		this.midlet = midlet;
		splashImage = loadImage("logo");
		splashTimer = -20;
	}

	/**
	 * Maps a name such as "logo" to the resource "/logo.png"; any failure is printed and yields
	 * null, which the painting code checks for.
	 */
	public static final Image loadImage(String filename) {
		try {
			return Image.createImage("/" + filename + ".png");
		} catch(Exception e) {
			System.out.println("ERR loadImage:" + filename);
			return null;
		}
	}

	/**
	 * The new screen gets reset before the old one gets close. The old one is released later by
	 * the loop thread, not here.
	 */
	public final void setScreen(Screen s) {
		Screen temp = current;

		if(s != null) s.reset();
		if(temp != null) temp.close();

		current = s;
		previous = temp;
	}

	public final void paint(Graphics g) {
		if(g == null) return;
		if(current != null) {
			current.paintFrame(g);
			return;
		}


		g.setClip(0, 0, 132, 176);

		// negative timer: logo on white, then the title picture
		if(++splashTimer <= 0) {
			g.setColor(0xffffff);
			g.fillRect(0, 0, 132, 176);

			if(splashImage != null) {
				g.drawImage(splashImage, 66, 88, Graphics.VCENTER | Graphics.HCENTER);
			}

			// Dropping the logo makes run() load the title picture and banner on its next pass.
			if(splashTimer == 0) {
				splashImage = null;
			}
		} else {
			if(splashImage != null) {
				g.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			}
			if(splashTimer > 20) {
				g.setColor(0x000000);
				g.fillRect(0, 164, 132, 12);

				// blinking banner
				if(splashTimer % 10 > 2) {
					g.setColor(0xffffff);
					titleBanner.draw(g, 66, 175, Graphics.BOTTOM | Graphics.HCENTER);
				}
			}
		}
	}

	public final void start() {
		running = true;
		loopThread = new Thread(this);
		loopThread.start();
	}

	public final void run() {

		while(running) {
			try {
		if(current != null)
				current.update();
		else {

				final long frameStart = System.currentTimeMillis();

				if(splashImage == null) {
					splashImage = loadImage("title");
					titleBanner = new BitmapText(Strings.table[0], 1);
					SoundManager.init();
				}

				// serviceRepaints makes paint, and with it the splashTimer step, happen before the
				// pacing wait.
				repaint();
				serviceRepaints();
				Thread.yield();

				while((System.currentTimeMillis() - frameStart) < 80L) {
					Thread.yield();
				}

				if(rootScreen == null) {
					rootScreen = new MainMenu();
					rootScreen.attach(this);
				}

				// After the switch the splash image and banner are freed; current is now set, so
				// this branch stops running.
				if(splashTimer >= 2000) {
					setScreen(rootScreen);

					splashImage = null;
					titleBanner.clear();
					titleBanner = null;
				}
		}

				// Release happens here, after the new screen is current, not inside setScreen.
				if(previous != null) {
					previous.release();
					previous = null;
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	public final void pause() {
		if(current != null) {
			current.pause();
		}
	}

	public final void resume() {
		if(current != null) {
			current.resume();
		}
	}

	public final void stop() {
		running = false;
		SoundManager.release();
		if(current != null) {
			current.close();
		}

		try {
			// Waits for the loop to finish the pass it was in when running was cleared.
			loopThread.join();
			loopThread = null;
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public final void keyRepeated(int keyCode) {
		// Codes -1 and -4 go to onBack and onEnter in keyPressed and are never repeated.
		if(current != null && keyCode != -1 && keyCode != -4)
			keyPressed(keyCode);
	}

	public final void keyPressed(int keyCode) {

		// key 5 skips the title screen
		if(splashTimer < 2000 && splashTimer > 30) {

			if(keyCode == KEY_NUM5) {
				splashTimer = 2000;
				return;
			}
		}

		if(current != null) {
			switch(keyCode) {
				case -1: {
					current.onBack();
					return;
				}

				case -4: {
					current.onEnter();
					return;
				}

				default: {
					current.keyPressed(keyCode, getGameAction(keyCode));
					return;
				}
			}
		} else
			repaint();
	}

	protected final void hideNotify() {

		if(current != null)
			current.pause();

		super.hideNotify();
	}

	protected final void showNotify() {

		// Reapplies the stored volume level when the canvas is shown again.
		SoundManager.setVolumeLevel(SoundManager.getVolumeLevel());
		if(current != null) {
			current.resume();
			if(current instanceof MainMenu) SoundManager.play(0);
		}

		super.showNotify();
	}
}
