import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Root menu. The last entry is the exit prompt; while exitShown is set, render, fire and restore
 * serve the prompt instead of the list.
 */
public final class MainMenu extends ListMenu {

	private static boolean firstRun = true;

	PieceLayout dialog;

	OptionsScreen options;

	BoardScreen board;

	RecordStore game;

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

	public final void attach(GameCanvas c) {
		super.attach(c);

		options = new OptionsScreen(c, this);
		dialog = new PieceLayout(c);
		board = new BoardScreen(c, this);
		game = new RecordStore(c, this, board);

		// Indexed by menu entry. Entries 3 and 4 share one dialog. The null for exit makes the
		// generic open do nothing, so exit is handled in openSubScreen.
		setSubScreens(new GameScreen[] {
			board,

			game,
			options,
			dialog,
			dialog,
			null
		});
	}

	public final void render(Graphics g) {
		if(exitShown) {
			ListMenu.drawBoard(g);
			ListMenu.drawBackground(g);

			int ymenu = 66 - 8;
			new MenuItem(Strings.table[59]).draw(g, 88-22, ymenu, Graphics.BOTTOM|Graphics.HCENTER);
			ymenu += 2 + MenuItem.getLineHeight(0);

			new MenuItem(Strings.table[60]).draw(g, 88-22, ymenu, Graphics.BOTTOM|Graphics.HCENTER);
			ymenu += 2 + MenuItem.getLineHeight(0);

			new MenuItem(Strings.table[61]).draw(g, 88-22, ymenu, Graphics.BOTTOM|Graphics.HCENTER);
			drawOverlay(g);
			return;
		}

		super.render(g);
	}

	public final void openSubScreen(int index) {
		// While the exit prompt is up, selections are ignored until fire or restore.
		if(exitShown) return;

		if(index == itemCount - 1) {
			exitShown = true;
			showDialog(Strings.table[1], Strings.table[2]);
			requestRepaint();
			return;
		}

		if(index == 0) {
			board.needsRefresh = true;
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
			board.needsRefresh = false;
		} else if(index == 2) {
			firstRun = false;
			options.parent = this;
		} else if(index == 3) {
			showHelp();
		} else if(index == 4) {
			showAbout();
		}
		super.openSubScreen(index);
	}

	final void startGame() {
		if(board.needsRefresh) {
			Audio.pause();
		}

		// needsRefresh picks the fresh board; otherwise the stored game resumes.
		canvas.setScreen(board.needsRefresh ? board : game);
	}

	public final void onShow() {
		super.onShow();
		showDialog(Strings.table[3], null);
		Audio.enable(options.isSoundOn());
		Audio.playTrack(0);
		exitShown = false;
	}

	public final void onResume() {
		super.onResume();
		Audio.enable(options.isSoundOn());
		Audio.playTrack(0);
	}

	protected final void fire() {
		// Confirming the exit prompt ends the MIDlet.
		if(exitShown) {
			((Main) canvas.midlet).destroyApp(true);
		} else {
			super.fire();
		}
	}

	/**
	 * Cancelling the prompt brings back the normal dialog text and repaints.
	 */
	protected final void restore() {
		if(exitShown) {
			exitShown = false;
			showDialog(Strings.table[3], null);

			((Canvas) canvas).repaint();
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
