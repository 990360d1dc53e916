import javax.microedition.lcdui.Graphics;

/**
 * Root menu. The last entry is the exit prompt; while exitShown is set, paint, onBack and onEnter
 * serve the prompt instead of the list.
 */
public final class MainMenu extends ListMenu {

	private static boolean firstRun = true;

	PagedText dialog;

	OptionsMenu options;

	GameScreen board;

	SaveSlotMenu positions;

	// The link to the partner phone, open only for a new game while Link-Url is set.
	MoveSource link;

	static boolean continueEnabled = false;

	static Object[] continueScreen = null;

	boolean exitShown = false;

	public MainMenu() {
		super(null);
		firstRun = true;
		addTextItem( Strings.table[ 4 ], 0 );
		addTextItem( Strings.table[ 44 ], 0 );
		addTextItem( Strings.table[ 5 ], 0 );
		addTextItem( Strings.table[ 6 ], 0 );
		addTextItem( Strings.table[ 73 ], 0 );
		addTextItem( Strings.table[ 7 ], 0 );
	}

	public final void attach(AppCanvas c) {
		super.setHost(c);

		options = new OptionsMenu(c, this);
		dialog = new PagedText(c);
		board = new GameScreen(c, this);
		positions = new SaveSlotMenu(c, this, board);

		// Indexed by menu entry. Entries 3 and 4 share one dialog. The null for exit makes the
		// generic open do nothing, so exit is handled in openSubScreen.
		setSubScreens(new Screen[] {
			board,

			positions,
			options,
			dialog,
			dialog,
			null
		});
	}

	public final void paint(Graphics g) {
		if(exitShown) {
			ListMenu.drawBoard(g);
			ListMenu.drawBackground(g);

			int ymenu = 66 - 8;
			new BitmapText(Strings.table[59]).draw(g, 88-22, ymenu, Graphics.BOTTOM|Graphics.HCENTER);
			ymenu += 2 + BitmapText.lineHeight(0);

			new BitmapText(Strings.table[60]).draw(g, 88-22, ymenu, Graphics.BOTTOM|Graphics.HCENTER);
			ymenu += 2 + BitmapText.lineHeight(0);

			new BitmapText(Strings.table[61]).draw(g, 88-22, ymenu, Graphics.BOTTOM|Graphics.HCENTER);
			paintSoftKeys(g);
			return;
		}

		super.paint(g);
	}

	public final void openSubScreen(int index) {
		// While the exit prompt is up, selections are ignored until onBack or onEnter.
		if(exitShown) return;

		if(index == itemCount - 1) {
			exitShown = true;
			setSoftKeys(Strings.table[1], Strings.table[2]);
			wake();
			return;
		}

		if(index == 0) {
			board.newGame = true;
			String url = host.midlet.getAppProperty("Link-Url");
			if(url != null) link = new MoveSource(url);
			// Only the first start after construction takes this path, and it is sent to the
			// options screen instead of the board.
			if(!firstRun) {
				startGame();
				return;
			}
			// the very first game goes through the options screen
			firstRun = false;
			index = 2;
		} else if(index == 1) {
			board.newGame = false;
		} else if(index == 2) {
			firstRun = false;
			options.returnScreen = this;
		} else if(index == 3) {
			showHelp();
		} else if(index == 4) {
			showAbout();
		}
		super.openSubScreen(index);
	}

	final void startGame() {
		if(board.newGame) {
			SoundManager.pause();
		}

		// newGame picks the fresh board; otherwise the positions list opens.
		host.setScreen(board.newGame ? board : positions);
	}

	public final void reset() {
		super.reset();
		setSoftKeys(Strings.table[3], null);
		SoundManager.setVolumeLevel(options.getMusicLevel());
		SoundManager.play(0);
		exitShown = false;
		if(link != null) {
			link.close();
			link = null;
		}
	}

	public final void resume() {
		super.resume();
		SoundManager.setVolumeLevel(options.getMusicLevel());
		SoundManager.play(0);
	}

	protected final void onBack() {
		// Confirming the exit prompt ends the MIDlet.
		if(exitShown) {
			((Main) host.midlet).destroyApp(true);
		} else {
			super.onBack();
		}
	}

	/**
	 * Cancelling the prompt brings back the normal dialog text and repaints.
	 */
	protected final void onEnter() {
		if(exitShown) {
			exitShown = false;
			setSoftKeys(Strings.table[3], null);

			host.repaint();
		}
	}

	final void showHelp() {
		dialog.show(Strings.table, 89, 50, this);
	}

	final void showAbout() {
		String str[] = new String[4];
		str[0] = " " + Strings.table[73];
		str[1] = Strings.table[75];
		str[2] = Strings.table[76] + Main.version;
		str[3] = Strings.table[74];

		dialog.show(str, 0, 4, this);
	}
}
