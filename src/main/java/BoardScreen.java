/*
 * Runs one draughts game on screen. A state machine in renderFrame moves play between the
 * computer's search in DraughtsSearch, cell-by-cell player input, move animation, dialogs and an
 * in-game menu, and paint draws whatever the current state needs. Each finished move becomes a
 * pixel track (pathPos/pathStyle) that advancePath plays frame by frame. It is also appended to
 * saveBuffer, which undo unwinds and onEnter compares against the move tree that loadGame decodes.
 * The int board mirrors the search engine's board after every move, and both drawBoard and the
 * capture marking work on it.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Calendar;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BoardScreen extends Screen {
	/**
	 * Filled from Strings.text[15] onward. Indices 0 and 1 title the end of the game, 2 to 12 are
	 * the messages for rejected moves, and 13 is the title of those dialogs.
	 */
	String[] labels = new String[14];
	/**
	 * Built into image paths as "objects/" + name + "_up" or "_down" for the two corner
	 * decorations chosen in reset.
	 */
	static String[] objectNames = {
		"ring", "truba", "trubka", "sabre", "pistol", "kompas"
	};
	Image pieceUpImage = null;
	Image pieceDownImage = null;
	/**
	 * Shared by every instance. renderFrame tells the chosen menu entry by reference identity with
	 * these elements, so menuSlots must hold these exact objects.
	 */
	static BitmapText[] menuItems = {
		new BitmapText(Strings.text[9]),	// take back
		new BitmapText(Strings.text[4]),	// new game
		new BitmapText(Strings.text[11]),	// save game
		new BitmapText(Strings.text[7]),	// main menu
	};
	/**
	 * Filled by setState on entering MENU_STATE with two to four entries. The take-back and save
	 * entries appear only when the menu opens from interactive play with a non-empty history.
	 */
	BitmapText[] menuSlots = new BitmapText[4];
	int menuCount = 0;

	static Image scrollImage;
	Image sideBorderV = null;
	Image sideBorder = null;
	Image tileImage = null;
	Image cursorImage = null;
	Image pieceImage = null;
	Image loseImage = null;
	Image clockImage = null;

	/**
	 * Toggled on every drawHint call, so the cells after the first in a move under construction
	 * blink between two cursor frames.
	 */
	boolean flipFlag = false;
	/**
	 * Index into objectNames for the top-left decoration. pieceKindBack is always a different
	 * index, as reset shows.
	 */
	int pieceKind;
	int pieceKindBack;

	DraughtsSearch logic;
	boolean hasHints = true;
	/**
	 * The board, one cell per value: side bits 2 and 4, king bit 1, capture mark 8
	 */
	int[] board = new int[64];
	/**
	 * Cells of the move being made, terminated by zero
	 */
	int[] moveCells = new int[12];
	int moveCount;
	/**
	 * Board value of the piece that makes the current move
	 */
	int moveFlags;
	/**
	 * Animation track: piece offset as (y << 8) + x for every frame
	 */
	int[] pathPos = new int[200];
	int pathIndex;
	/**
	 * Animation frame for every track step; 0xFFFFFF and 0xFFFFFE mark a landing and a crowning
	 */
	int[] pathStyle = new int[200];
	int pathLength;
	/**
	 * Pieces captured from the side whose moveFlags has bit 2. capturedLow holds the piece value
	 * and capturedHigh the square it stood on, and capturedCountA counts them; they are drawn
	 * along the bottom-left.
	 */
	int[] capturedLow = new int[12];
	/**
	 * Counterpart of capturedLow for the other side. It pairs with capturedSlotsB for squares and
	 * capturedCountB for the count, and its pieces are drawn along the top-right.
	 */
	int[] capturedSlots = new int[12];
	int capturedCountA;
	int capturedCountB;
	/**
	 * Pieces removed by the move just animated, each packed as square << 4 | value and filled by
	 * applyMove or copyUndoStack. replyCount is their number.
	 */
	int[] replyBuffer = new int[12];
	int replyCount = 0;
	/**
	 * Cycles from 0 to 6 in tick and selects the frame of the busy clock strip.
	 */
	int animFrame;
	long lastFrameTime;
	/**
	 * Move history: per move the piece, cell count, cells, cell count again and number of captured pieces
	 */
	byte[] saveBuffer = new byte[1200];
	int[] capturedHigh = new int[12];
	int[] capturedSlotsB = new int[12];
	int saveLength = 0;
	/**
	 * Decoded moves of the loaded game as a tree
	 */
	Object[] savedData;
	/**
	 * Taken from byte 14 of the loaded data. It is the reference total that onEnter grades the
	 * match count against.
	 */
	int savedCount;
	/**
	 * State to go back to once a dialog or the menu closes, and the state restored when the menu
	 * is dismissed.
	 */
	int returnState;
	BitmapText titleItem = new BitmapText();
	String message = "";
	int scrollIndex = -1;	// -1 - no scrolling
	BitmapText[] scrollItems = null;

	int boardSize;
	boolean playerWhite;
	boolean playerFirst;
	boolean soundOn;
	boolean needsRefresh;

	MainMenu settings;

	/**
	 * Cursor cell saved when the menu opens, because the menu reuses row as its item index.
	 */
	int savedY;
	int savedX;

	/**
	 * Forces the next animation frame to clear and redraw the whole screen instead of only the
	 * region around the moving piece. It is set on resume and when leaving a play state.
	 */
	private boolean skipClear = false;
	/**
	 * Set by resume. The dialog wait loop repeats while it is set, so a dialog is not closed by
	 * the same wake that ended a pause.
	 */
	private boolean repaintPending = false;

	static final String ERROR_TITLE = Strings.text[56];

	private static final int
		START_STATE = 0,
		COMPUTER_TURN_STATE = 1,
		INTERACTIVE_STATE = 2,
		COMPUTER_MOVE_STATE = 3,
		PLAYER_MOVE_STATE = 4,
		DIALOG_STATE = 5,
		FINISH_STATE = 7,
		MENU_STATE = 8;

	/**
	 * The labels are filled and the options are read before the search engine is built. The engine
	 * starts from an empty board, which is then copied into board so drawing has valid data before
	 * any game begins.
	 */
	public BoardScreen(AppCanvas mid, MainMenu settings) {
		super(mid);
		for (int i = 0; i < labels.length; ++i) {
			labels[i] = Strings.text[15 + i];
		}
		this.settings = settings;
		refresh();
		this.logic = new DraughtsSearch(settings.board);
		this.logic.clearBoard();
		this.logic.copyBoard(this.board);
	}

//##################################################################### initialization

	public final void reset() {
		super.reset();

		// Masking to 24 bits keeps the value non-negative before the modulo, so the index stays in
		// 0 to 5.
		pieceKind = (Screen.random.nextInt() & 0xFFFFFF) % 6;
		pieceKindBack = (Screen.random.nextInt() & 0xFFFFFF) % 5;
		// The back piece is the front index plus 1 to 5, modulo 6, so it can never match. For
		// example, front 5 with a random 0 gives 6 % 6 = 0.
		pieceKindBack += pieceKind + 1;
		pieceKindBack %= 6;
		pieceUpImage = AppCanvas.loadImage("objects/" + objectNames[pieceKind] + "_up");
		pieceDownImage = AppCanvas.loadImage("objects/" + objectNames[pieceKindBack] + "_down");
		sideBorder = AppCanvas.loadImage("bside");
		sideBorderV = AppCanvas.loadImage("bsidev");
		tileImage = AppCanvas.loadImage("btile");
		cursorImage = AppCanvas.loadImage("cursors");
		pieceImage = AppCanvas.loadImage("piece");
		loseImage = AppCanvas.loadImage("lose");
		clockImage = loadBusyImage();
	}

	/**
	 * Loads the scroll picture that drawMenu frames dialogs with and returns the busy clock strip
	 */
	static final Image loadBusyImage() {
		scrollImage = AppCanvas.loadImage("svitok");
		return AppCanvas.loadImage("clock");
	}

	public final void refresh() {
		this.playerWhite = this.settings.options.isPlayerWhite();
		// Difficulty 0 gives size 2, and size 2 turns hasHints off in resetGame and loadGame.
		this.boardSize = this.settings.options.getDifficulty() + 2;
		this.soundOn = this.settings.options.isMusicOn();
		this.playerFirst = this.settings.options.isPlayerFirst();
	}

	public final void release() {
		savedData = null;

		pieceUpImage = null;
		pieceDownImage = null;
		sideBorder = null;
		sideBorderV = null;
		tileImage = null;
		cursorImage = null;
		loseImage = null;
		clockImage = null;
		scrollImage = null;

		super.release();
	}

//##################################################################### visualize transitions

	public final void resetGame() {
		refresh();
		// When hasHints is false, advancePath flips the side after every move and returns to
		// input, so both sides are moved by hand and the computer never searches.
		hasHints = boardSize > 2;
		// The computer moves first only when the player does not and hints are on; the cursor is
		// shown only if the player starts.
		returnState = !playerFirst && hasHints ? COMPUTER_TURN_STATE : INTERACTIVE_STATE;

		// A null board starts a fresh position in the engine, and copyBoard then pulls it into the
		// display array.
		logic.startSearch(null, boardSize, playerWhite, playerFirst);
		logic.copyBoard(board);
		cursorVisible = returnState == INTERACTIVE_STATE ? 1 : 0;
		logic.aborted = false;
		// Assigned directly rather than through setState, so the soft keys and returnState stay
		// untouched. renderFrame's START_STATE branch then restarts the search on this board and
		// picks the real state.
		state = START_STATE;

		resetState();
		savedData = null;
	}

	private void resetState() {
		row = column = 4;
		moveCount = 0;
		capturedCountA = capturedCountB = 0;
		replyCount = 0;

		animFrame = 0;
		saveLength = 0;
	}

	public final void pause() {
		super.pause();
		// Setting aborted makes the computeMove loop in renderFrame yield instead of searching
		// until resume clears it.
		if (state == COMPUTER_TURN_STATE) logic.aborted = true;
	}

	public final void resume() {
		super.resume();
		if (state == COMPUTER_TURN_STATE) logic.aborted = false;
		skipClear = true;
		repaintPending = true;
	}

	public final void close() {
		super.close();
		if (state == COMPUTER_TURN_STATE) logic.aborted = true;
	}

	public final void paint(Graphics g) {
		// Read before the switch because in MENU_STATE row is the highlighted menu item, not a
		// board row.
		int cursorPos = row;

		// During an animation the board is normally redrawn only inside a small clip around the
		// moving piece further down. A full redraw happens outside animation, after the track
		// ends, or when skipClear asks for one.
		if (state != PLAYER_MOVE_STATE && state != COMPUTER_MOVE_STATE || pathIndex >= pathLength || skipClear) {
			g.setClip(0, 0, 132, 176);
			drawBoard(g);
		}

		switch (state) {
			case -1:
			case START_STATE:
			case COMPUTER_TURN_STATE:
			case INTERACTIVE_STATE:
			// clock while the computer thinks
			if (state == COMPUTER_TURN_STATE && hasHints && boardSize > 3) {
				g.setClip(33, 0, 14, 20);
				// The strip holds frames 14 pixels wide. Shifting it left by 14 times animFrame (0
				// to 6) shows one frame inside the 14-pixel clip.
				g.drawImage(clockImage, 33 - 14 * animFrame, 0, 20);
			}
			break;

			case COMPUTER_MOVE_STATE:
			case PLAYER_MOVE_STATE:
			{
				if (pathIndex < pathLength) {
					int cellPos = pathPos[pathIndex];
					int row = cellPos >> 8;
					// Track offsets grow with the cell coordinate, but the board is mirrored on
					// screen. An x offset of 84 (cell column 7) lands at screen x 18, the left
					// edge.
					int x = 18 + (84 - (cellPos & 0xFF));
					int y = 40 + (84 - row);
					// After the first frame only a 22-pixel square around the piece is repainted.
					// The first frame, or one after skipClear, repaints everything.
					if (!skipClear && pathIndex != 0) {
						g.setClip(x - 4, y - 4, 22, 22);
					} else {
						g.setClip(0, 0, 132, 176);
						skipClear = false;
					}
					drawBoard(g);
					g.setClip(x, y, 14, 14);
					int step = pathStyle[pathIndex];
					// Picks the 15-frame block for this piece's side the same way drawPiece does.
					// Style values of 5 or more are crowning frames; the king bit they set makes
					// later frames use the king images 5 further on.
					int offset = (moveFlags & 2) != 0 == playerFirst ? 0 : 15;
					if (step >= 5) {
						moveFlags |= 1;
					} else if ((moveFlags & 1) != 0) {
						offset += 5;
					}
					g.drawImage(pieceImage, x - 14 * (step + offset), y, 20);
					break;
				}
				// Runs from 0 to 3 for the frames after the track ends, as advancePath stops at
				// pathLength + 4. The board cell plays the fade forward while the capture slot
				// plays it backward (3 - frame).
				int frame = pathIndex - pathLength;
				for (int i = 0; i < replyCount; ++i) {
					int square = replyBuffer[i] >> 4;
					int row = square >> 3;
					int col = 7 - (square & 7);
					int line = 7 - row;
					int x = 18 + col * 12;
					int y = 40 + line * 12;
					g.setClip(x, y, 12, 12);
					g.drawImage(loseImage, x - 13 * frame, y, 20);
					if ((moveFlags & 2) != 0) {
						int slot = capturedCountA + i;
						// The first six slots run along one row. From slot 6 on they stack in
						// column 0, so slot 7 goes to column 0, row 2.
						boolean secondLine = slot >= 6;
						int slotX = secondLine ? 0 : slot;
						int slotY = secondLine ? slot - 5 : 0;
						g.setClip(slotX * 12, 176 - (slotY + 1) * 12, 13, 13);
						g.drawImage(loseImage, slotX * 12 - 13 * (3 - frame), 176 - (slotY + 1) * 12, 20);
					} else {
						int slot = capturedCountB + i;
						boolean secondLine = slot >= 6;
						int slotX = secondLine ? 0 : slot;
						int slotY = secondLine ? slot - 5 : 0;
						g.setClip(132 - (slotX + 1) * 12, slotY * 12, 13, 13);
						g.drawImage(loseImage, 132 - (slotX + 1) * 12 - 13 * (3 - frame), slotY * 12, 20);
					}
				}
				break;
			}

			case DIALOG_STATE:
			drawMenu(g, scrollItems, Math.min(scrollIndex, scrollItems.length));
			break;

			case FINISH_STATE:
			ListMenu.drawBackground(g);
			g.setColor(0);
			titleItem.draw(g, 66, 88, 33);
			break;

			case MENU_STATE:
			{
				ListMenu.drawBackground(g);

				int lineSize = BitmapText.lineHeight(0);
				int menuLength = (lineSize + 2) * menuCount;
				// Centres the item list in the area below the header. For example, with a line
				// height of 10 and 3 items, menuLength is 36 and y starts at 10 + 52 + 12 = 74.
				int y = lineSize + 28 + 24 + (72 - menuLength) / 3;

				for (int i = 0; i < menuCount; ++i, y += lineSize + 2) {
					ListMenu.drawItem(g, menuSlots[i], 66, y, menuSlots[i].getWidth(), lineSize, 0, 0, i == cursorPos, 1);
				}

				ListMenu.drawScrollArrows(g, cursorPos > 0, cursorPos < menuCount - 1, menuLength);
			}
			break;

			default:
			break;
		}
		g.setClip(0, 0, 132, 176);
		paintSoftKeys(g);
	}

	/**
	 * The current clip is saved first and restored after each border so that every border piece is
	 * clipped to its own strip while the caller's clip still holds afterwards.
	 */
	final void drawBoard(Graphics g) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipH = g.getClipHeight();
		int clipW = g.getClipWidth();
		int[] data = this.board;

		ListMenu.drawBoard(g);

		// top
		g.clipRect(11, 31, sideBorder.getWidth(), 9);
		g.drawImage(sideBorder, 11, 31, 20);
		g.setClip(clipX, clipY, clipW, clipH);

		// bottom
		g.clipRect(11, 136, sideBorder.getWidth(), sideBorder.getHeight());
		g.drawImage(sideBorder, 11, 127, 20);
		g.setClip(clipX, clipY, clipW, clipH);

		// left
		g.clipRect(10, 40, 8, sideBorderV.getHeight());
		g.drawImage(sideBorderV, 10, 40, 20);
		g.setClip(clipX, clipY, clipW, clipH);

		// right
		g.clipRect(114, 40, sideBorderV.getWidth() - 8, sideBorderV.getHeight());
		g.drawImage(sideBorderV, 106, 40, 20);
		g.setClip(clipX, clipY, clipW, clipH);

		for (int i = 0; i < 16; ++i) {
			// Sixteen tiles of 24 pixels cover the 96-pixel playing field as a 4 by 4 grid, each
			// tile spanning 2 by 2 cells.
			g.drawImage(tileImage, 18 + 24 * (i >> 2), 40 + 24 * (i & 3), 20);
		}

		if (!playerWhite) {
			g.setColor(0xFF0000);
			g.drawRect(17, 39, 97, 97);
			g.drawRect(16, 38, 99, 99);
		}

		g.drawImage(pieceUpImage, 0, 0, 20);
		// Anchor 40 is BOTTOM | RIGHT, pinning this image to the bottom-right corner. The anchor
		// 20 used elsewhere is TOP | LEFT.
		g.drawImage(pieceDownImage, 132, 176, 40);

		// pieces
		for (int i = 0; i < 8; ++i)
		for (int j = 0; j < 8; ++j) {
			// Empty cells are 0 and are skipped. Column j is mirrored, so j = 7 is drawn at the
			// left.
			if (data[j + 8 * i] > 0) {
				drawPiece(g, data[j + 8 * i], 18 + (7 - j) * 12, 40 + (7 - i) * 12);
			}
		}

		// captured
		for (int i = 0; i < capturedCountB; ++i) {
			boolean secondLine = i >= 6;
			int slotX = secondLine ? 0 : i;
			int slotY = secondLine ? i - 5 : 0;
			drawPiece(g, capturedSlots[i], 132 - (slotX + 1) * 12, slotY * 12);
		}
		for (int i = 0; i < capturedCountA; ++i) {
			boolean secondLine = i >= 6;
			int slotX = secondLine ? 0 : i;
			int slotY = secondLine ? i - 5 : 0;
			drawPiece(g, capturedLow[i], slotX * 12, 176 - (slotY + 1) * 12);
		}
		drawHint(g);

		g.setClip(clipX, clipY, clipW, clipH);
	}

	final void drawPiece(Graphics graphics, int value, int x, int y) {
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipH = graphics.getClipHeight();
		int clipW = graphics.getClipWidth();

		// The piece is skipped entirely unless its 14-pixel box overlaps the current clip. This
		// keeps partial animation repaints cheap.
		if (clipX <= x + 14 && clipY <= y + 14 && clipX + clipW >= x && clipY + clipH >= y) {
			boolean lit = (value & 8) != 0;
			if (lit) {
				// Bit 8 marks a piece already jumped in the move being entered. It is removed so
				// the remaining bits select the image, and it is added back as a separate offset
				// below.
				value ^= 8;
			}
			int k = 0;
			if (!playerFirst) {
				// When the player does not move first the side bits are swapped, so the sides use
				// each other's images.
				value ^= 6;
			}
			// k becomes a negative frame index in the piece strip. For example, an other-side king
			// that is marked gives k = -15 - 5 - 4 = -24, and drawing at 14 * k shows frame 24.
			if ((value & 2) == 0) k -= 15;
			if ((value & 1) != 0) k -= 5;
			if (lit) k -= 4;

			x++;
			y++;
			graphics.clipRect(x, y, 14, 14);
			graphics.drawImage(pieceImage, 14 * k + x, y, 20);
			graphics.setClip(clipX, clipY, clipW, clipH);
		}
	}

	final void drawHint(Graphics graphics) {
		if (this.cursorVisible == 0) return;

		// The cursor uses screen columns directly. renderFrame turns column c into board x 7 - c,
		// which matches the mirrored piece drawing.
		int xx = 18 + this.column * 12;
		int yy = 40 + this.row * 12;

		if (moveCount > 0) {
			for (int i = 0; i < moveCount; ++i) {
				// The first cell of the move shows cursor frame 1, and later cells alternate
				// between frames 2 and 3 with flipFlag. The cursor itself is frame 0.
				int d = (i == 0 ? 1 : flipFlag ? 2 : 3) * 16;
				int k = moveCells[i];
				int row = k >> 3;
				int col = 7 - (k & 7);
				int line = 7 - row;
				int cellX = 18 + col * 12 - 2;
				int cellY = 40 + line * 12 - 2;
				graphics.setClip(cellX, cellY, 16, 16);
				graphics.drawImage(cursorImage, cellX - d, cellY, 20);
			}
		}
		flipFlag = !flipFlag;

		graphics.setClip(xx + 6, yy + 6, 16, 16);
		graphics.drawImage(cursorImage, xx + 6, yy + 6, 20);
	}

	public static final void drawMenu(Graphics g, BitmapText[] items, int count) {
		int clipY = g.getClipY();
		int clipH = g.getClipHeight();
		int clipX = g.getClipX();
		int clipW = g.getClipWidth();

		// Height is each line plus one pixel, plus 4. For example, three lines of height 10 give
		// 37, so rows = 2, top = (176 - 48) / 2 = 64 and the text starts at 64 + 5 = 69.
		int height = 0;
		for (int i = 0; i < count; ++i) {
			if (items[i] instanceof BitmapText) {
				height += items[i].lineHeight() + 1;
			}
		}
		height += 4;
		int rows = height / 24 + 1;
		int top = (176 - rows * 24) / 2;
		ListMenu.drawTiledRow(g, null, 30, top, 3, rows);
		int y = top + (rows * 24 - height) / 2;
		for (int i = 0; i < count; ++i) {
			y = PagedText.drawBlock(g, items[i], y);
		}

		// scroll ends
		g.setClip(16, top - 16 + 4, 100, 16);
		g.drawImage(scrollImage, 66, top + 16 + 4, 33);
		// If more than half of the last 24-pixel row is used, the bottom scroll end sits at the
		// full height. Otherwise it moves up 12 pixels to hug the text.
		int tail = height % 24 > 12 ? 0 : 12;
		g.setClip(16, top + rows * 24 - tail, 100, 16);
		g.drawImage(scrollImage, 66, top + rows * 24 - tail - 16, 17);
		g.setClip(clipX, clipY, clipW, clipH);
	}

//##################################################################### state processing

	public final void tick() {
		// While paused this blocks in awaitResume. Afterwards the animation counter advances at
		// most once per 200 ms and each advance triggers a repaint.
		if (paused) awaitResume();
		long frameStamp = System.currentTimeMillis();
		if (frameStamp - lastFrameTime > 200L) {
			lastFrameTime = frameStamp;
			++animFrame;
			animFrame %= 7;
			repaintNow();
		}
	}

	public final void renderFrame() {
		switch (state) {
			case START_STATE:
			setSoftKeys(null, null);

			if (needsRefresh) resetGame();
			// Restarts the engine on the current display board, which resetGame or loadGame
			// prepared.
			logic.startSearch(board, boardSize, playerWhite, playerFirst);
			setState(!playerFirst && hasHints ? COMPUTER_TURN_STATE : INTERACTIVE_STATE);

			resetState();
			return;

			case COMPUTER_TURN_STATE:
			{
				repaintNow();
				int result = 0;
				while (true) {
					// While aborted the thread only yields. Once the abort ends, the loop returns
					// to searching unless the screen is closing or the menu is open.
					if (logic.aborted) Thread.yield();
					else result = logic.computeMove();

					if (logic.aborted) {
						if (!closing && state != MENU_STATE) {
							logic.aborted = false;
							awaitResume();
							continue;
						}
						return;
					}
					switch (result) {
						case 1:
						setState(COMPUTER_MOVE_STATE);

						// prepare track
						logic.copyBestLine(moveCells);
						moveCount = 0;
						pathIndex = 0;
						moveFlags = board[moveCells[0]];
						while (moveCells[moveCount] != 0) {
							++moveCount;
						}
						return;

						// The end-of-game branch copies the final position back and flips the
						// engine's side.
						case 5:
						titleItem.setText(labels[playerWhite ? 0 : 1]);
						setState(FINISH_STATE);
						if (soundOn) SoundManager.play(playerWhite ? 2 : 3);
						logic.copyBoard(board);
						logic.flipSide();
						return;

						// Any other result returns with the state unchanged, so the computer's
						// turn continues.
						default:
						return;
					}
				}
			}

			case INTERACTIVE_STATE:
			{
				column &= 7;
				row &= 7;
				// Screen coordinates are mirrored into board coordinates. For example, column 0,
				// row 0 gives cell 7 + 8 * 7 = 63.
				int cellX = 7 - column;
				int cellY = 7 - row;

				if (selected) {
					selected = false;
					int k = cellX + 8 * cellY;
					int mask;
					// Choosing one of the mover's own pieces always starts a new move. The
					// engine's move state and every capture mark are reset before the board is
					// handed back to it.
					if (((mask = logic.board[k]) & logic.side) != 0) {
						// new move started
						moveCount = 0;
						logic.jumpCount = 0;
						logic.moveBase = 0;
						logic.firstMove = true;
						logic.inJump = false;

						for (int i = 0; i < 64; ++i) {
							if ((board[i] & 8) != 0) board[i] ^= 8;
						}
						logic.setBoard(board);
					}

					int result;
					switch (result = logic.checkMove(k)) {
						// Result 0 accepts the cell as a step of an unfinished move. From the
						// second cell on, the jumped enemies are marked; the first cell only
						// records the moving piece.
						case 0:
						moveCells[moveCount++] = k;
						if (moveCount > 1) {
							markPath(moveCells[moveCount - 2], k);
							return;
						}
						moveFlags = mask;
						return;

						// Result 1 completes the move, and its animation starts at track index 0.
						case 1:
						moveCells[moveCount++] = k;
						markPath(moveCells[moveCount - 2], k);
						repaintNow();
						setState(PLAYER_MOVE_STATE);
						pathIndex = 0;
						return;

						case 11:
						titleItem.setText(labels[13]);
						message = labels[logic.inJump ? 11 : 12];
						returnState = state;
						setState(DIALOG_STATE);
						if (soundOn) SoundManager.play(4);
						repaintNow();
						return;

						default:
						// Results 2 to 10 index labels directly as the rejection message.
						if (result > 1 && result < 11) {
							titleItem.setText(labels[13]);
							message = labels[result];
							returnState = state;
							setState(DIALOG_STATE);
							if (soundOn) SoundManager.play(4);
							repaintNow();
						}
						return;
					}
				}

				repaintNow();
				// While a move is being entered the loop returns after 100 ms so the blinking
				// cells keep updating. Otherwise it sleeps until input arrives.
				if (moveCount > 1) {
					waitFor(100);
					return;
				}
				awaitResume();
				return;
			}

			case COMPUTER_MOVE_STATE:
			advancePath(false);
			return;

			case PLAYER_MOVE_STATE:
			advancePath(true);
			return;

			case DIALOG_STATE:
			// Reveals the dialog one item per repaint, because paint draws only the first
			// scrollIndex items.
			while (scrollIndex < scrollItems.length) {
				repaintNow();
				++scrollIndex;
			}
			repaintNow();

			// resume sets repaintPending, so input is handled again until nothing leaves the
			// screen in between.
			do {
				repaintPending = false;
				awaitResume();
			} while (repaintPending);

			if (selected) selected = false;
			setState(returnState);
			return;

			case FINISH_STATE:
			repaintNow();
			awaitResume();
			return;

			case MENU_STATE:
			repaintNow();

			// Wraps the item index both ways. For example, row -1 with 3 items gives -1 % 3 = -1,
			// then 2.
			row %= menuCount;
			if (row < 0) row += menuCount;

			if (selected) {
				cursorVisible = 1;
				selected = false;

				if (menuSlots[row] == menuItems[0]) {
					// In a game against the computer (hasHints true) this passes false and takes
					// back two moves, returning the turn to the player. In two-player mode it
					// takes back one.
					undo(!hasHints);
					setState(INTERACTIVE_STATE);
					column = savedX;
					row = savedY;
					return;
				}
				if (menuSlots[row] == menuItems[1]) {
					resetGame();
					return;
				}
				if (menuSlots[row] == menuItems[2]) {
					// The dialog title and text come from saveGame's result. The new dialog is
					// revealed at once here instead of waiting for the next frame.
					String[] resume = saveGame(logic.serialize());
					titleItem.setText(resume[0]);
					message = resume[1];

					setState(DIALOG_STATE);
					if (soundOn) SoundManager.play(6);
					scrollIndex = 0;
					while (scrollIndex < scrollItems.length) {
						repaintNow();
						++scrollIndex;
					}
					repaintNow();
					return;
				}
				host.setScreen(settings);
				return;
			}
			repaintNow();
			awaitResume();
			break;

			default:
			break;
		}
	}

	/**
	 * Appends the current move to the history and builds its animation track
	 */
	private void encodeMoves() {
		boolean crowned = false;

		// Each record is piece, cell count, the cells, the cell count again, and the capture count
		// that advancePath appends later, for count + 4 bytes. Both undo and countMatches walk
		// records by that size.
		byte[] data = this.saveBuffer;
		int[] moves = this.moveCells;
		int[] pos = this.pathPos;
		int[] style = this.pathStyle;

		data[this.saveLength++] = (byte) this.moveFlags;
		int startPos = this.saveLength++;	// move counter
		data[this.saveLength++] = (byte) moves[0];

		for (int i = 0; i < moveCount - 1; ++i) {
			int from = moves[i];
			int fromX = from & 7;
			int fromY = from >> 3;
			int step = moves[i + 1];
			data[this.saveLength++] = (byte) step;
			int toX = step & 7;
			int toY = step >> 3;

			int xx = toX > fromX ? 4 : -4;
			int yx = toY > fromY ? 4 : -4;
			// Each cell crossed takes 3 frames of 4 pixels (12 pixels). The per-frame style lifts
			// the piece over frames 0 to 3 and sets it down near the end; for example, a count of
			// 6 gives 0, 1, 2, 3, 1, 0.
			int count = Math.abs(toX - fromX) * 3;

			for (int j = 0; j < count; ++j) {
				pos[pathIndex + j] = fromX * 12 + j * xx + (fromY * 12 + j * yx << 8);
				style[pathIndex + j] = j < 4 ? j : j > count - 5 ? count - 1 - j : 3;
			}
			pathIndex += count;

			// moveFlags is exactly 2 or 4 only for an uncrowned piece, so a king never crowns
			// again, and crowning happens at most once per move.
			if (!crowned && (step > 55 && moveFlags == 2 || step < 8 && moveFlags == 4)) {
				// crowning on the last row
				pos[pathIndex] = 0;
				// The marker entry is never drawn: advancePath steps over it and plays the
				// crowning sound. Then come 4 lift frames, 7 crowning frames from 11 down to 5,
				// and 4 set-down frames, all at the landing point.
				style[pathIndex++] = 0xFFFFFE;
				int end = fromX * 12 + count * xx + (fromY * 12 + count * yx << 8);
				for (int j = 0; j < 4; ++j) {
					pos[pathIndex] = end;
					style[pathIndex++] = j;
				}
				for (int j = 0; j < 7; ++j) {
					pos[pathIndex + j] = end;
					style[pathIndex + j] = 5 + (6 - j);
				}
				pathIndex += 7;
				for (int j = 3; j >= 0; --j) {
					pos[pathIndex] = end;
					style[pathIndex++] = j;
				}
				crowned = true;
			} else {
				pos[pathIndex] = 0;
				// Landing marker after each step. advancePath skips it and plays the landing
				// sound.
				style[pathIndex++] = 0xFFFFFF;
			}
		}
		data[this.saveLength++] = data[startPos] = (byte) moveCount;

		pathLength = pathIndex;
		pathIndex = 0;
		// Emptying the start cell keeps the static board from drawing the piece twice while the
		// track moves it.
		board[moveCells[0]] = 0;
	}

	private void advancePath(boolean playerMove) {
		// The first call encodes the move and hides the cursor. Later calls each show one frame,
		// about 30 ms apart.
		if (pathIndex == 0) {
			cursorVisible = 0;
			encodeMoves();
		}

		repaintNow();
		waitFor(30);

		++pathIndex;
		int[] style = this.pathStyle;
		int[] moves = this.replyBuffer;
		if (pathIndex < pathLength && pathIndex > 0) {
			if (style[pathIndex] == 0xFFFFFF) {
				if (soundOn) SoundManager.play(1);
				++pathIndex;
			} else if (style[pathIndex] == 0xFFFFFE) {
				if (soundOn) SoundManager.play(5);
				++pathIndex;
			}
		}

		// When the track ends, the board is taken from the engine and the pieces removed by the
		// move fill replyBuffer. In hint mode the computer's move is applied through applyMove;
		// otherwise the captures come from the undo stack.
		if (pathIndex == pathLength) {
			if (!playerMove && hasHints) {
				replyCount = logic.applyMove(moves);
				logic.copyBoard(board);
			} else {
				logic.copyBoard(board);
				replyCount = logic.copyUndoStack(moves);
			}
			if (replyCount > 0 && soundOn) SoundManager.play(6);
		} else if (pathIndex == pathLength + 4) {
			moveCount = 0;

			logic.copyBoard(board);
			if ((moveFlags & 2) != 0) {
				for (int i = 0; i < replyCount; ++i) {
					this.capturedHigh[this.capturedCountA] = moves[i] >> 4;
					this.capturedLow[this.capturedCountA++] = moves[i] & 0xF;
				}
			} else {
				for (int i = 0; i < replyCount; ++i) {
					this.capturedSlotsB[this.capturedCountB] = moves[i] >> 4;
					this.capturedSlots[this.capturedCountB++] = moves[i] & 0xF;
				}
			}
			this.saveBuffer[saveLength++] = (byte) replyCount;
			replyCount = 0;

			if (hasHints) {
				if (playerMove) {
					setState(COMPUTER_TURN_STATE);
				} else {
					logic.generateMoves();
					// The next side to move has none, so the game ends.
					if (logic.jumpCount == 0) {	// end of game
						setState(FINISH_STATE);
						titleItem.setText(labels[playerWhite ? 1 : 0]);
						if (soundOn) SoundManager.play(!playerWhite ? 2 : 3);
					} else {
						// A piece that must keep jumping gets the cursor moved onto it, converted
						// back to mirrored screen coordinates.
						if (logic.inJump) {
							int k = logic.cursor;
							int cellX = k & 7, cellY = k >> 3;
							column = 7 - cellX;
							row = 7 - cellY;
						}
						setState(INTERACTIVE_STATE);
					}
				}
			} else {
				logic.flipSide();
				logic.generateMoves();

				if (logic.jumpCount == 0) {	// end of game
					setState(FINISH_STATE);
					boolean sideMatch = playerWhite == (logic.side == 2);
					titleItem.setText(labels[sideMatch ? 1 : 0]);
					if (soundOn) SoundManager.play(!sideMatch ? 2 : 3);
				} else {
					if (logic.inJump) {
						int k = logic.cursor;
						int cellX = k & 7, cellY = k >> 3;
						column = 7 - cellX;
						row = 7 - cellY;
					}
					setState(INTERACTIVE_STATE);
				}
			}
		}
		repaintNow();
	}

	/**
	 * Marks the opponent pieces on the diagonal between two cells
	 */
	private void markPath(int from, int to) {
		int diff = to - from;
		boolean forward = to > from;
		// Steps of 9 or 7 walk the diagonal. For example, from 10 to 28 the difference is 18, so
		// the step is 9 and cells 10 and 19 are checked; the destination itself is excluded.
		int step = diff % 9 == 0 ? forward ? 9 : -9 : forward ? 7 : -7;
		// XOR with 6 swaps the side bits 2 and 4 and gives the opponent.
		int enemy = logic.side ^ 6;
		for (; from != to; from += step) {
			if ((board[from] & enemy) != 0) {
				board[from] |= 8;
			}
		}
	}

	public final void onPointer(int x, int y) {
		if (!paused) {
			if (state == DIALOG_STATE) {
				wake();
				return;
			}
		}
	}

	protected final void onBack() {
		switch (state) {
			// Falls through on purpose, so the search is aborted and the menu opens.
			case COMPUTER_TURN_STATE:
			logic.aborted = true;
			default:
			setState(MENU_STATE);
			break;
			case DIALOG_STATE:
			break;
			case MENU_STATE:
			// In the menu this key confirms the highlighted item, and renderFrame handles it after
			// the wake.
			selected = true;
			break;
		}
		wake();
	}

	protected final void onEnter() {
		if (state == MENU_STATE) {
			setState(returnState);
			// Returning from the menu to the computer's turn lets the stopped search resume.
			if (state == COMPUTER_TURN_STATE) {
				logic.aborted = false;
			}
			wake();
			return;
		}

		// Six bytes is one record with two cells, the smallest complete move.
		if (this.saveLength < 6) return;
		int indicative = countMatches(this.savedData, this.saveBuffer, 0, this.saveLength);
		if (indicative < 0) return;
		String info = "\n" + indicative + ' ' + Strings.text[37] + ' ' + savedCount;
		int picture;
		if (indicative == 0) {
			titleItem.setText(Strings.text[29]);
			message = Strings.text[30];
			picture = 4;
		} else if (indicative >= savedCount) {
			titleItem.setText(Strings.text[33]);
			message = Strings.text[38];
			picture = 2;
		} else {
			int limit = 0;
			int i = 0;
			// Walks the history one record at a time to count moves. For example, a record at
			// offset 0 with 2 cells gives i = 1 + 2 + 3 = 6, the start of the next one.
			while (i < this.saveLength) {
				++i;
				i += saveBuffer[i] + 3;
				++limit;
			}
			int passed = limit - indicative;
			String prefix = null;
			int prefixIndex = 0, suffixIndex = 0;

			if (passed > 0) {
				// The phrase is built from strings chosen by the last digit of passed and by
				// whether it lies below 10, between 10 and 19, or above. Exactly 1 uses a single
				// string.
				switch (passed % 10) {
					case 1:
					if (passed == 1) {
						prefix = Strings.text[66];
						break;
					}
					if (passed == 11) {
						prefixIndex = 67;
						suffixIndex = 69;
					}
					break;
					case 2:
					case 3:
					case 4:
					if (passed < 10) {
						prefix = Strings.text[67] + ' ' + Strings.text[70 + passed - 2] + ' ' + Strings.text[68];
						break;
					}
					if (passed < 20) {
						prefixIndex = 67;
						suffixIndex = 69;
						break;
					}
					prefixIndex = 67;
					suffixIndex = 68;
					break;
					default:
					prefixIndex = 67;
					suffixIndex = 69;
					break;
				}
				if (prefix == null) {
					prefix = Strings.text[prefixIndex] + ' ' + passed + ' ' + Strings.text[suffixIndex];
				}
			}

			int comment, title;
			// Grades the match count in thirds of savedCount. For example, 5 of 12 gives 15 / 12 =
			// 1, which selects the middle strings.
			switch (indicative * 3 / savedCount) {
				case 0:
				title = 31;
				comment = 34;
				picture = 6;
				break;
				case 1:
				title = 32;
				comment = 35;
				picture = 5;
				break;
				default:
				title = 33;
				comment = 36;
				picture = 2;
				break;
			}
			titleItem.setText(Strings.text[title]);
			message = Strings.text[comment] + info;
			if (prefix != null) {
				message = message + prefix;
			}
		}
		setState(DIALOG_STATE);
		if (soundOn) {
			// The value stored in picture is passed to SoundManager as the sound to play.
			SoundManager.play(picture);
		}
		wake();
	}

	/**
	 * Takes back the last move, or the last two when the argument is false
	 */
	public final void undo(boolean teamColor) {
		// More than 11 bytes means at least two records of at least six bytes. Two-player mode
		// needs only one, as it takes back a single move.
		if (saveLength > 11 || saveLength >= 6 && !hasHints) {
			moveCount = 0;

			logic.jumpCount = 0;
			logic.moveBase = 0;
			logic.firstMove = true;
			logic.inJump = false;

			for (int i = 0; i < 64; ++i) {
				if ((board[i] & 8) != 0) board[i] ^= 8;
			}

			// Records are read backwards from the end: capture count, cell count, last cell, then
			// the start of the record for the piece and its first cell. saveLength ends at the
			// record start.
			do {
				byte captured = this.saveBuffer[--this.saveLength];
				byte count = this.saveBuffer[--this.saveLength];
				byte last = this.saveBuffer[--this.saveLength];
				this.saveLength -= count + 1;
				byte piece = this.saveBuffer[this.saveLength];
				byte first = this.saveBuffer[this.saveLength + 2];

				this.board[last] = 0;
				this.board[first] = piece;

				// restore captured pieces
				if (logic.side == 4) {
					int i = captured;
					while (i > 0) {
						this.board[this.capturedHigh[this.capturedCountA - 1]] = this.capturedLow[this.capturedCountA - 1];
						--i;
						--this.capturedCountA;
					}
				} else {
					int i = captured;
					while (i > 0) {
						this.board[this.capturedSlotsB[this.capturedCountB - 1]] = this.capturedSlots[this.capturedCountB - 1];
						--i;
						--this.capturedCountB;
					}
				}
				logic.flipSide();
			} while (teamColor = !teamColor);
		}

		cursorVisible = 1;
		moveCount = 0;
		logic.setBoard(board);
	}

	/**
	 * @return title and text describing the result of saving
	 */
	final String[] saveGame(byte[] contents) {
		String[] res = new String[2];
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream out2 = new DataOutputStream(out);
			Calendar cal = Calendar.getInstance();
			int day = cal.get(Calendar.DATE);
			int month = cal.get(Calendar.MONTH);
			int hours = cal.get(Calendar.HOUR);
			int minutes = cal.get(Calendar.MINUTE);
			int seconds = cal.get(Calendar.SECOND);

			res[0] = Strings.text[62];
			// Calendar.HOUR is the 12-hour hour, and the month is 0-based when it indexes the
			// month names from Strings.text[77].
			res[1] = "" + hours + (minutes > 9 ? ":" : ":0") + minutes + (seconds > 9 ? ":" : ":0") + seconds + ' ' + day + ' ' + Strings.text[77 + month];
			out2.writeUTF(res[1]);
			// The record holds the UTF-encoded time label followed by the engine's serialized
			// state.
			out2.write(contents);
			out2.close();
			RecordStorage.write("sav", out.toByteArray());
		} catch (Exception e) {
			res[0] = ERROR_TITLE;
			res[1] = e.getMessage();
			// An exception may have no message, which leaves the dialog text null; buildDialog
			// then shows only the title.
			if (res[1] != null && res[1].length() > 20) res[1] = res[1].substring(0, 20);
		}

		return res;
	}

	public final void loadGame(byte[] data) {
		needsRefresh = false;

		int firstSide = 0, secondSide = 0, kings = 0;
		for (int i = 0; i < 4; ++i) {
			// Bytes 0 to 3, 4 to 7 and 8 to 11 are little-endian 32-bit masks for the first side,
			// the second side and kings. Bit i - 1 belongs to playable square i, and squareIndex
			// maps it to a 64-cell index.
			firstSide |= (data[i] & 0xFF) << (i << 3);
			secondSide |= (data[4 + i] & 0xFF) << (i << 3);
			kings |= (data[8 + i] & 0xFF) << (i << 3);
		}

		saveLength = 0;
		int bit = 1;
		for (int i = 1; i < 33; ++i) {
			int mask = 0;
			if ((firstSide & bit) != 0) {
				mask = 2;
			} else if ((secondSide & bit) != 0) {
				mask = 4;
			}
			if ((kings & bit) != 0) {
				mask |= 1;
			}
			bit <<= 1;
			board[DraughtsSearch.squareIndex(i)] = mask;
		}

		// Byte 12 holds the size in its upper five bits and the side in its lower three. For
		// example 0x1A gives size 3 and side 2, so the player moves first.
		int header = 0xFF & data[12];
		int size = header >> 3;
		int side = header & 7;
		boardSize = size;
		playerFirst = side == 2;
		playerWhite = data[13] == 1;
		hasHints = boardSize > 2;
		returnState = !playerFirst && hasHints ? COMPUTER_TURN_STATE : INTERACTIVE_STATE;
		logic.startSearch(board, boardSize, playerWhite, playerFirst);
		logic.copyBoard(board);
		cursorVisible = returnState == INTERACTIVE_STATE ? 1 : 0;
		logic.aborted = false;
		state = START_STATE;

		resetState();

		// Any byte after 14 means a move tree follows: byte 14 is savedCount and the tree's root
		// node starts at 15.
		if (data.length > 14) {
			savedCount = data[14];
			savedData = decodeItems(data, 15);
			return;
		}
		savedData = null;
	}

	/**
	 * Decodes a node of the saved moves tree: its key and, if present, its children
	 */
	final Object[] decodeItems(byte[] src, int count) {
		// A node is a key length, the key bytes, a child count, then one two-byte little-endian
		// offset per child. Each offset is relative to this node's own start.
		byte width = src[count];
		byte[] key = new byte[width];
		System.arraycopy(src, count + 1, key, 0, width);

		byte len;
		if ((len = src[count + width + 1]) > 0) {
			Object[] one = new Object[2];
			one[0] = key;
			Object[] childs = new Object[len];
			for (int i = 0; i < len; ++i) {
				childs[i] = decodeItems(src, count + ((0xFF & src[count + width + i * 2 + 1 + 2]) << 8) + (src[count + width + i * 2 + 1 + 1] & 0xFF));
			}
			return new Object[]{key, childs};
		}
		return new Object[]{key};
	}

	/**
	 * Counts how many recorded moves follow the saved moves tree
	 */
	final int countMatches(Object[] map, byte[] previews, int ptr, int max) {
		byte[] bytes = (byte[]) map[0];
		int score = 0;
		int index = 0;
		// ptr is the start of a history record. next is set so that next + 2 is the offset just
		// past the record's cells.
		int pos = ptr + 1;
		int next = ptr + previews[pos++];

		while (pos < max && index < bytes.length) {
			byte expected = bytes[index];
			// A key byte of -1 accepts any recorded move: matching jumps to the next record, and
			// the key skips past its next zero. At the key's start two more key bytes are skipped.
			if (index == 0 && expected == -1) {
				pos = 4 + next + 1;
				next += previews[pos++] + 4;
				while (bytes[index++] != 0) {}
				index += 2;
				++score;
				continue;
			}

			byte actual = previews[pos];

			if (expected == -1) {
				pos = 4 + next + 1;
				next += previews[pos++] + 4;
				while (bytes[index++] != 0) {}
				++score;
				continue;
			}

			boolean atEnd = pos == 2 + next;
			// A zero in the key marks the end of a move, so the recorded move must end at exactly
			// the same point. Otherwise matching stops with the score so far.
			if (atEnd != (bytes[index] == 0)) return score;

			if (atEnd) {
				pos = 4 + next + 1;
				next += previews[pos++] + 4;
				while (bytes[index++] != 0) {}
				++score;
				continue;
			}
			if (actual != expected) return score;

			++index;
			++pos;
		}
		// Steps back from the first cell to the start of the record where matching stopped, which
		// is where each child's own matching begins.
		pos -= 2;

		if (map.length > 1 && pos < max) {
			Object[] children = (Object[]) map[1];
			for (int i = 0; i < children.length; ++i) {
				score += countMatches((Object[]) children[i], this.saveBuffer, pos, max);
			}
		}

		return score;
	}

	public final void setState(int newState) {
		// Work done when leaving the current state. The play states also fall through to store
		// themselves in returnState.
		switch (this.state) {
			case COMPUTER_TURN_STATE:
			case INTERACTIVE_STATE:
			case COMPUTER_MOVE_STATE:
			case PLAYER_MOVE_STATE:
			skipClear = true;
			case FINISH_STATE:
			returnState = this.state;
			break;
			case DIALOG_STATE:
			this.scrollIndex = -1;
			break;
			case MENU_STATE:
			column = savedX;
			row = savedY;
			break;
			default:
			break;
		}
		cursorVisible = newState == INTERACTIVE_STATE ? 1 : 0;
		String left = null;
		String right = null;
		switch (newState) {
			case INTERACTIVE_STATE:
			// The right soft key appears only when a loaded move tree and a non-empty history
			// exist, which are the conditions onEnter compares with. The case then falls through
			// to set the left key.
			right = savedData != null && saveLength > 0 ? Strings.text[57] : null;
			case COMPUTER_TURN_STATE:
			case COMPUTER_MOVE_STATE:
			case PLAYER_MOVE_STATE:
			case FINISH_STATE:
			left = Strings.text[54];
			break;
			case DIALOG_STATE:
			this.scrollIndex = 0;
			buildDialog();
			left = Strings.text[13];
			break;
			case MENU_STATE:
			menuCount = 0;
			// Take back and save are offered only from interactive play with at least one recorded
			// move.
			if (this.state == INTERACTIVE_STATE && saveLength > 0) {
				menuSlots[menuCount++] = menuItems[0];
			}
			menuSlots[menuCount++] = menuItems[1];
			if (this.state == INTERACTIVE_STATE && saveLength > 0) {
				menuSlots[menuCount++] = menuItems[2];
			}
			menuSlots[menuCount++] = menuItems[3];
			savedX = column;
			savedY = row;
			row = 0;
			left = Strings.text[3];
			right = Strings.text[13];
			returnState = this.state;
			break;
			default:
			break;
		}
		this.state = newState;
		setSoftKeys(left, right);
	}

	/**
	 * Builds the dialog lines from the title and the wrapped message
	 */
	private void buildDialog() {
		// The title always comes first, followed by the message wrapped to 72 pixels.
		BitmapText[] lines = message == null ? new BitmapText[0] : PagedText.wrapText(message, 72);
		BitmapText[] items = new BitmapText[lines.length + 1];
		items[0] = titleItem;
		System.arraycopy(lines, 0, items, 1, lines.length);
		scrollItems = items;
	}
}
