/*
 * Runs one draughts game on a 176 by 204 screen as a state machine. renderFrame acts on the
 * current state: 0 sets up the game and, over a link, agrees the settings; 1 lets DraughtsSearch
 * pick a move; 2 builds the player's move square by square; 3 and 4 animate a move; 5 to 9 show
 * messages, dialogs, the pause menu and link waits. paint draws whichever state is current, and
 * the key handlers change state or call wake to release a waiting renderFrame. boardState mirrors
 * the engine board and is refreshed from it after each move. historyBuffer logs every move so
 * moves can be undone and compared with a loaded game tree.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Calendar;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Screen {

    /**
     * The constructor copies texts 17 to 30 here in order. Index 0 or 1, chosen by playerWhite,
     * titles the end of a game; 2 to 12 are the bodies shown when checkMove rejects a square; 13
     * titles those messages.
     */
    String[] labels = new String[14];

    /**
     * reset picks one entry for the "_up" image drawn at the top left and another for the "_down"
     * image drawn at the bottom right.
     */
    static String[] objectNames = {"ring", "truba", "trubka", "sabre", "pistol", "kompas"};
    Image frameImage = null;
    Image bottomImage = null;
    /**
     * Shared by every instance. setState(8) copies some of these into menuButtons, and renderFrame
     * finds the chosen item by comparing references with them. Entry 0 undoes moves, 1 restarts
     * the game, 2 saves it and 3 leaves the screen.
     */
    static BitmapText[] menuOptions = {new BitmapText(Strings.text[ 11], 0), new BitmapText(Strings.text[ 4], 0), new BitmapText(Strings.text[ 13], 0), new BitmapText(Strings.text[ 8], 0)};
    /**
     * Only the first menuCount entries are valid. setState(8) always adds entries 1 and 3 of
     * menuOptions, so the menu has two to four items.
     */
    BitmapText[] menuButtons = new BitmapText[4];
    int menuCount = 0;
    Image boardBackground = null;
    Image cursorImage = null;
    Image pieceImage = null;
    Image loseImage = null;
    Image busyImage = null;
    /**
     * Flips on each drawCursor call that gets past the cursorVisible check. The path markers after
     * the first therefore alternate between cursor frames 2 and 3 from one paint to the next.
     */
    boolean blinkState = false;
    int objectType;
    /**
     * reset adds 1 to 5 to objectType modulo 6, so the two images never share a name. For example,
     * type 5 and a random value of 2 give (2 + 5 + 1) % 6 = 2.
     */
    int objectVariant;
    DraughtsSearch engine;

    /**
     * The answer to the last yes/no prompt: onBack in state 6 sets it true and onEnter in state 6
     * sets it false. showDialog callers and the engine-offer branch of state 1 read it after their
     * wait ends.
     */
    boolean userConfirmed;
    /**
     * Recomputed as depth > 2 in resetGame and loadGame. When it is false and there is no link,
     * this device moves both sides and stepAnimation passes the turn itself.
     */
    boolean versusPhone = true;
    /**
     * Square index is column + 8 * row, drawn mirrored so that index 0 appears at the bottom
     * right. A code of 0 means empty; bits 2 and 4 give the side, bit 1 comes from the kingMask in
     * loadGame, and bit 8 marks a piece jumped by the path being entered.
     */
    int[] boardState = new int[64];
    /**
     * Squares of the move being entered or animated. The engine's best line is read until its
     * first 0 entry, so moveCount is the number of squares before that 0.
     */
    int[] moveSquares = new int[12];

    int moveCount;

    /**
     * Piece code of the moving piece, taken before its start square is cleared. Bit 2 picks the
     * tally and sprite row. paint ORs in bit 1 once a promotion frame of 7 or more has been drawn,
     * so the rest of the move uses the sprites 5 further along.
     */
    int moveFlags;
    /**
     * Each step packs a pixel offset as y << 8 | x in unmirrored board pixels (16 per square).
     * Marker steps hold 0.
     */
    int[] animPositions = new int[200];

    int animIndex;
    /**
     * Sprite frame for each step of animPositions. 16777215 marks the end of a leg and 16777214
     * the start of a promotion; stepAnimation skips both after playing a sound.
     */
    int[] animFrames = new int[200];

    int animLength;
    /**
     * Piece codes captured by the side whose moving piece has bit 2, in capture order. The
     * matching entries in capturedIndexWhite hold the squares they stood on.
     */
    int[] capturedTypesWhite = new int[12];
    /**
     * Piece codes captured by the other side, in capture order, with their squares in
     * capturedIndexBlack.
     */
    int[] capturedTypesBlack = new int[12];

    int capturedWhiteCount;
    int capturedBlackCount;
    /**
     * Pieces removed by the move being animated. Each entry holds the square shifted left by 4
     * with the piece code in the low 4 bits.
     */
    int[] takenPieces = new int[12];
    int takenCount = 0;

    /**
     * Counts 0 to 6 and advances once every 200 ms in tick. It selects the 21-pixel frame of the
     * busy image shown while waiting.
     */
    int animTick;
    long lastTickTime;
    /**
     * A copy of the engine board taken whenever a game starts or a linked board is adopted.
     */
    int[] savedBoard = new int[64];

    /**
     * Move log. Each record is flags, square count, the squares, the square count again and the
     * captured count, so a move of n squares takes n + 4 bytes. The repeated count and the
     * trailing byte let undoMoves walk the log backwards.
     */
    byte[] historyBuffer = new byte[1200];
    /**
     * Squares the captured pieces stood on, parallel to capturedTypesWhite. undoMoves puts the
     * last entries back on the board.
     */
    int[] capturedIndexWhite = new int[12];
    int[] capturedIndexBlack = new int[12];

    /**
     * Index of the next free byte in historyBuffer. It is 0 when no move has been played.
     */
    int historyPos = 0;

    /**
     * Tree of expected moves parsed by loadGame: a node is an array holding its pattern bytes and,
     * if it has children, an array of child nodes. It is null when no tree was saved.
     */
    Object[] savedGame;
    int savedMoveCount;
    /**
     * State to go back to after a message, dialog or the menu. setState records it when leaving
     * states 1 to 4, 7 and when opening the menu.
     */
    int returnState;
    BitmapText messageBox = new BitmapText();
    /**
     * Body of the current message, word-wrapped by updateMessageBoxes below the messageBox title.
     * Null gives a title only.
     */
    String messageText = null;
    /**
     * Number of message boxes revealed so far. The display loops raise it one box per repaint,
     * paint caps it at the number of boxes, and leaving state 5 resets it to -1.
     */
    int messageStep = -1;
    BitmapText[] messageBoxes = null;
    /**
     * Search depth, set to the difficulty option plus 2 or read from a saved game. A depth of 2 or
     * less turns versusPhone off.
     */
    int depth = 3;
    boolean playerWhite = true;
    boolean playerFirst = true;
    boolean soundEnabled = false;
    boolean linked;
    boolean newGame;
    MainMenu context;
    /**
     * Cursor position saved when the menu opens and restored when it closes, because the menu
     * reuses row for its selection.
     */
    int savedCursorY;
    int savedCursorX;
    /**
     * Forces the next animation paint to redraw the whole screen instead of the small area around
     * the moving piece. It is set on resume and when leaving states 1 to 4.
     */
    private boolean repaintFull = false;
    /**
     * Set by resume. The state 5 wait loops while it is set, so a pause and resume does not
     * dismiss the message.
     */
    private boolean repaintPending = false;

    /**
     * Title returned by saveGame when writing the record throws.
     */
    static final String errorTitle = Strings.text[ 84];

    /**
     * context must be stored before loadSettings reads its options. The board is then cleared in
     * the engine and copied into boardState, so paint has a board to draw before any game starts.
     */
    public GameScreen(AppCanvas canvas, MainMenu context) {
        super(canvas);
        for (int i = 0; i < labels.length; i++) {
            labels[i] = Strings.text[ i + 17];
        }
        this.context = context;
        loadSettings();
        engine = new DraughtsSearch(this);
        engine.clearBoard();
        engine.copyBoard(boardState);
    }

    public final void reset() {
        super.reset();
        // The mask keeps the random value non-negative before the modulo, giving 0 to 5.
        objectType = (Screen.random.nextInt() & 0xffffff) % 6;
        objectVariant = (Screen.random.nextInt() & 0xffffff) % 5;
        objectVariant += objectType + 1;
        objectVariant %= 6;
        frameImage = AppCanvas.loadImage("objects/" + objectNames[objectType] + "_up");
        bottomImage = AppCanvas.loadImage("objects/" + objectNames[objectVariant] + "_down");
        // reset reloads every image that release drops, so the screen can be shown again after it
        // was released.
        boardBackground = AppCanvas.loadImage("game_bg");
        cursorImage = AppCanvas.loadImage("cursors");
        pieceImage = AppCanvas.loadImage("piece");
        loseImage = AppCanvas.loadImage("lose");
        busyImage = BoardScreen.loadBusyImage();
    }

    public final void loadSettings() {
        playerWhite = context.options.isPlayerWhite();
        // Difficulty 0 gives depth 2. resetGame then sets versusPhone to false, and both sides are
        // played on this device.
        depth = context.options.getDifficulty() + 2;
        soundEnabled = context.options.isMusicOn();
        playerFirst = context.options.isPlayerFirst();
    }

    public final void release() {
        // Dropping the parsed tree and the images here lets them be freed while the screen is not
        // shown.
        savedGame = null;
        frameImage = null;
        bottomImage = null;
        boardBackground = null;
        cursorImage = null;
        loseImage = null;
        busyImage = null;
        super.release();
    }

    public final void resetGame() {
        loadSettings();
        // The engine makes the first move only when the player does not go first and it is
        // playing, either locally or over the link. For example, playerFirst false with depth 3
        // gives returnState 1 and no cursor.
        versusPhone = depth > 2;
        returnState = !playerFirst && (versusPhone || linked) ? 1 : 2;
        // A null board appears to make the engine set up a new game. Both copies are taken after
        // it, so boardState and savedBoard start from the same position.
        engine.startSearch(null, depth, playerWhite, playerFirst);
        engine.copyBoard(boardState);
        engine.copyBoard(savedBoard);
        cursorVisible = returnState == 2 ? 1 : 0;
        engine.aborted = false;
        // Writing the state directly skips setState's soft-key and returnState handling. The next
        // renderFrame then runs the setup in state 0.
        super.state = 0;
        resetState();
        savedGame = null;
    }

    private void resetState() {
        // Puts the cursor in the middle of the board and empties the move path, both capture
        // tallies, the animation counter and the history.
        super.row = 4;
        column = 4;
        moveCount = 0;
        capturedWhiteCount = 0;
        capturedBlackCount = 0;
        takenCount = 0;
        animTick = 0;
        historyPos = 0;
    }

    public final void pause() {
        super.pause();
        if (super.state == 1) {
            // An aborted search makes computeMove return. The state 1 loop in renderFrame then
            // waits and restarts the search after resume.
            engine.aborted = true;
        }
    }

    public final void resume() {
        super.resume();
        if (super.state == 1) {
            engine.aborted = false;
        }
        // The screen may have been covered while paused, so the next animation paint must redraw
        // everything.
        repaintFull = true;
        repaintPending = true;
    }

    public final void close() {
        super.close();
        // Aborting lets a running search or link wait end, so the thread running renderFrame can
        // return.
        if (super.state == 1 || super.state == 9) {
            engine.aborted = true;
        }
    }

    public final void paint(Graphics g) {
        // Read before any drawing, so the menu highlight uses the row value from the start of this
        // paint.
        int selectedRow = super.row;
        if (super.state == 4 || super.state == 3) {
            // while a piece is moving only the area around it is redrawn
            if (animIndex >= animLength || repaintFull) {
                g.setClip(0, 0, 176, 204);
                drawBoard(g);
            }
        } else {
            g.setClip(0, 0, 176, 204);
            drawBoard(g);
        }
        switch (super.state) {
            case -1:
            case 0:
            case 1:
            case 2:
                // The busy image is shown only when the search may take a while (depth above 3
                // against the phone) or the reply comes over the link.
                if (super.state == 1 && (versusPhone && depth > 3 || linked)) {
                    g.setClip(44, 0, 21, 30);
                    // The image is a strip of 21-pixel frames, and animTick picks the one shown
                    // through the clip.
                    g.drawImage(busyImage, 44 - 21 * animTick, 0, 20);
                }
                break;
            case 3:
            case 4:
                if (animIndex < animLength) {
                    int position;
                    // Unpacks y from the high bits and x from the low 8 bits, then mirrors them by
                    // subtracting from 112 (7 squares of 16). For example, y 80 and x 96 give
                    // pieceX 24 + 16 = 40 and pieceY 38 + 32 = 70.
                    int positionY = (position = animPositions[animIndex]) >> 8;
                    int pieceX = 24 + (112 - (position & 0xff));
                    int pieceY = 38 + (112 - positionY);
                    if (repaintFull || animIndex == 0) {
                        g.setClip(0, 0, 176, 204);
                        repaintFull = false;
                    } else {
                        // The piece moves 4 pixels per step, so a 28-pixel box around the 20-pixel
                        // sprite also covers where it was drawn on the previous step.
                        g.setClip(pieceX - 4, pieceY - 4, 28, 28);
                    }
                    drawBoard(g);
                    g.setClip(pieceX, pieceY, 20, 20);
                    int frame = animFrames[animIndex];
                    // The sprite row follows the same colour swap drawPiece applies when
                    // playerFirst is false.
                    int frameBase = (moveFlags & 2) != 0 == playerFirst ? 0 : 17;
                    if (frame >= 7) {
                        moveFlags |= 1;
                    } else if ((moveFlags & 1) != 0) {
                        frameBase += 5;
                    }
                    // pieceImage is a strip of 20-pixel frames; frame + frameBase picks the frame
                    // shown through the clip.
                    g.drawImage(pieceImage, pieceX - 20 * (frame + frameBase), pieceY, 20);
                    break;
                }
                // stepAnimation runs four steps past animLength before leaving the state, so
                // fadeStep counts up from 0 while captures fade.
                int fadeStep = animIndex - animLength;
                for (int pending = 0; pending < takenCount; pending++) {
                    int square = takenPieces[pending] >> 4;
                    int squareRow = square >> 3;
                    int boardX = 7 - (square & 0x7);
                    int boardY = 7 - squareRow;
                    int cellX = 24 + boardX * 16;
                    int cellY = 38 + boardY * 16;
                    g.setClip(cellX, cellY, 16, 16);
                    // Each captured piece fades out of its cell using 15-pixel frames of
                    // loseImage. The same strip runs in reverse (3 - fadeStep) where the piece
                    // lands in the tally.
                    g.drawImage(loseImage, cellX - 15 * fadeStep + 1, cellY, 20);
                    // The tally of the moving side's captures; drawBoard puts it in the lower left
                    // corner when the side matches playerFirst, else in the upper right.
                    int tally = (moveFlags & 2) != 0 ? capturedWhiteCount : capturedBlackCount;
                    int slot = (tally + pending) % 6;
                    int slotRow = (tally + pending) / 6;
                    if ((moveFlags & 2) != 0 == playerFirst) {
                        g.setClip(slot * 16 + 2, 204 - (slotRow + 1) * 16 + 1, 15, 15);
                        g.drawImage(loseImage, slot * 16 + 2 - 15 * (3 - fadeStep), 204 - (slotRow + 1) * 16 + 1, 20);
                    } else {
                        g.setClip(176 - (slot + 1) * 16, slotRow * 16 + 1, 15, 15);
                        g.drawImage(loseImage, 176 - (slot + 1) * 16 + 2 - 15 * (3 - fadeStep), slotRow * 16 + 1, 20);
                    }
                }
                break;
            case 5:
            case 6:
            case 9:
                // Reveals only the boxes the display loops have reached, up to all of them.
                BoardScreen.drawMenu(g, messageBoxes, Math.min(messageStep, messageBoxes.length));
                if (super.state == 9) {
                    g.setClip(44, 0, 21, 30);
                    g.drawImage(busyImage, 44 - 21 * animTick, 0, 20);
                }
                break;
            case 7:
                MenuView.paintBackground(g);
                g.setColor(0);
                // Anchor 33 is HCENTER | BOTTOM, so the title sits centred just above the middle
                // of the screen.
                messageBox.draw(g, 88, 102, 33);
                break;
            case 8: {
                MenuView.paintBackground(g);
                int lineHeight = BitmapText.lineHeight(0);
                int listHeight = (lineHeight + 4) * menuCount;
                // Puts the list below the title area with a third of the spare height above it.
                // For example, 3 items with a line height of 12 give a list height of 48 and a
                // first item at y 12 + 38 + 80 / 3 = 76.
                int itemY = lineHeight + 22 + 16 + (128 - listHeight) / 3;
                for (int item = 0; item < menuCount; item++) {
                    MenuView.paintItem(g, menuButtons[item], 88, itemY,
                            menuButtons[item].getWidth(), lineHeight, 0, 0, item == selectedRow, 1);
                    itemY += lineHeight + 4;
                }
                MenuView.paintArrows(g, selectedRow > 0, selectedRow < menuCount - 1, listHeight);
                break;
            }
            default:
                break;
        }
        g.setClip(0, 0, 176, 204);
        paintSoftKeys(g);
    }

    final void drawBoard(Graphics g) {
        // Each part below narrows the clip, so the caller's clip is saved and restored after each
        // one and again at the end.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipHeight = g.getClipHeight();
        int clipWidth = g.getClipWidth();
        int[] board = boardState;
        MenuView.paintBoard(g);
        // The background image fills two 16-pixel strips: one above the board at y 22, and one
        // below it where the image is drawn from y 150 so its lower part shows.
        g.clipRect(8, 22, 160, 16);
        g.drawImage(boardBackground, 8, 22, 20);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        g.clipRect(8, 166, 160, 16);
        g.drawImage(boardBackground, 8, 150, 20);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        MenuView.fillTiled(g, boardBackground, 24, 38);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        // A double red frame around the board appears only when the player does not play the side
        // with bit 2.
        if (!playerWhite) {
            g.setColor(0xff0000);
            g.drawRect(23, 37, 129, 129);
            g.drawRect(22, 36, 131, 131);
        }
        g.drawImage(frameImage, 0, 0, 20);
        // Anchor 40 is BOTTOM | RIGHT, which pins this image to the bottom right corner.
        g.drawImage(bottomImage, 176, 204, 40);
        for (int boardRow = 0; boardRow < 8; boardRow++) {
            for (int boardColumn = 0; boardColumn < 8; boardColumn++) {
                // Codes of 0 or less are empty squares. Columns and rows are mirrored to match the
                // cursor coordinates used in renderFrame.
                if (board[boardColumn + 8 * boardRow] > 0) {
                    drawPiece(g, board[boardColumn + 8 * boardRow],
                            24 + (7 - boardColumn) * 16,
                            38 + (7 - boardRow) * 16);
                }
            }
        }
        // Tallies are laid six per row, and playerFirst picks which corner each side's tally
        // uses.
        for (int index = 0; index < capturedBlackCount; index++) {
            int slot = index % 6;
            int slotRow = index / 6;
            int x = playerFirst ? 176 - (slot + 1) * 16 : slot * 16;
            int y = (playerFirst ? slotRow * 16
                    : 204 - (slotRow + 1) * 16);
            // Tally pieces go through drawPiece, so they get the same colour swap as the board.
            drawPiece(g, capturedTypesBlack[index], x, y);
        }
        for (int index = 0; index < capturedWhiteCount; index++) {
            int slot = index % 6;
            int slotRow = index / 6;
            int x = (!playerFirst ? 176 - (slot + 1) * 16
                    : slot * 16);
            int y = (!playerFirst ? slotRow * 16
                    : 204 - (slotRow + 1) * 16);
            drawPiece(g, capturedTypesWhite[index], x, y);
        }
        drawCursor(g);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    final void drawPiece(Graphics g, int piece, int x, int y) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipHeight = g.getClipHeight();
        int clipWidth = g.getClipWidth();
        // Skips all work when the 20-pixel sprite box lies entirely outside the current clip,
        // which is usual during partial animation repaints.
        if (clipX <= x + 20 && clipY <= y + 20
                && clipX + clipWidth >= x && clipY + clipHeight >= y) {
            // Bit 8 is removed before the colour swap so the xor below only touches the side bits.
            // The removed bit is then used to pick the marked sprites.
            boolean marked = (piece & 8) != 0;
            if (marked) {
                piece ^= 8;
            }
            int frameOffset = 1;
            // When playerFirst is false, xor 6 swaps sides 2 and 4 so the colours swap.
            if (!playerFirst) {
                piece ^= 6;
            }
            if ((piece & 2) == 0) {
                // The sprite is chosen by a negative x offset into pieceImage. A code with bit 2
                // starts at 1, any other at -339; bit 1 takes 100 more and a marked piece 80 more.
                // For example, code 5 unmarked with playerFirst true gives -339 - 100 = -439.
                frameOffset = -339;
            }
            if ((piece & 1) != 0) {
                frameOffset -= 100;
            }
            if (marked) {
                frameOffset -= 80;
            }
            g.clipRect(x, y, 20, 20);
            g.drawImage(pieceImage, frameOffset + x, 1 + y, 20);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    final void drawCursor(Graphics g) {
        // cursorVisible 0 hides the cursor.
        if (cursorVisible == 0) {
            return;
        }
        int cursorX = 24 + column * 16;
        int cursorY = 38 + super.row * 16;
        // Every square already in the path gets a 23-pixel marker centred on its cell. The first
        // uses frame 1 and the others blink between frames 2 and 3.
        if (moveCount > 0) {
            for (int step = 0; step < moveCount; step++) {
                int frame = step == 0 ? 1
                        : (blinkState ? 2 : 3);
                int frameOffset = frame * 23;
                int square = moveSquares[step];
                int squareRow = square >> 3;
                int boardX = 7 - (square & 0x7);
                int boardY = 7 - squareRow;
                int markX = 24 + boardX * 16 - 4;
                int markY = 38 + boardY * 16 - 4;
                g.setClip(markX, markY, 23, 23);
                g.drawImage(cursorImage, markX - frameOffset, markY, 20);
            }
        }
        blinkState = !blinkState;
        // The main cursor is cursor frame 0, drawn offset by 8 pixels into the cell.
        g.setClip(cursorX + 8, cursorY + 8, 23, 23);
        g.drawImage(cursorImage, cursorX + 8, cursorY + 8, 20);
    }

    public final void tick() {
        if (paused) {
            // Blocks the calling thread until the screen is resumed.
            awaitResume();
        }
        long now;
        // Limits repaints to one every 200 ms, which sets the speed of the busy-image frames.
        if ((now = System.currentTimeMillis()) - lastTickTime > 200L) {
            lastTickTime = now;
            animTick++;
            animTick %= 7;
            repaintNow();
        }
    }

    public final void renderFrame() {
        switch (super.state) {
            case 0:
                setSoftKeys(null, null);
                // The engine reads its link from the menu context each time a game starts. A null
                // link means a local game.
                engine.source = context.link;
                linked = context.link != null;
                if (newGame) {
                    resetGame();
                }
                // With a link, the devices agree in turn on a start signal (2), colour (9),
                // first move (10) and then the board. The non-server side always sends first, and
                // the server answers after reading.
                if (linked) {
                    messageBox.layout(Strings.text[ 96], 0);
                    messageText = Strings.text[ 97];
                    setState(9);
                    messageStep = 0;
                    // Reveals the message boxes one repaint at a time, then paints once more with
                    // all of them shown.
                    while (messageStep < messageBoxes.length) {
                        repaintNow();
                        messageStep++;
                    }
                    repaintNow();
                    if (!engine.source.isServer()) {
                        engine.setReply((byte) 2, (byte) 0);
                    }
                    boolean waiting = true;
                    boolean remoteValue;
                    while (waiting) {
                        // Reply 2 ends this wait and leaving the screen ends it too; 4, -1 and 6
                        // end the setup as in the waits below.
                        switch (engine.awaitReply((byte) 2)) {
                            case 2:
                                if (engine.source.isServer()) {
                                    engine.setReply((byte) 2, (byte) 0);
                                }
                                waiting = false;
                                break;
                            case 4:
                            case -1:
                            case 6:
                                messageBox.layout(Strings.text[ 100], 0);
                                setState(7);
                                return;
                        }
                        if (closing) {
                            return;
                        }
                    }
                    messageBox.layout(Strings.text[ 94], 0);
                    if (!engine.source.isServer()) {
                        engine.setReply((byte) 9, (byte) (playerWhite ? 1 : 0));
                    }
                    messageText = Strings.text[ 98];
                    setState(9);
                    repaintNow();
                    byte colorReply;
                    switch (colorReply = engine.awaitReply((byte) 9)) {
                        case 4:
                        case -1:
                        case 6:
                            messageBox.layout(Strings.text[ 100], 0);
                            setState(7);
                            return;
                    }
                    remoteValue = colorReply == 1;
                    // The server echoes its colour only when the two colours already agree.
                    // Otherwise the dialog loop below sends its choice.
                    if (playerWhite == remoteValue && engine.source.isServer()) {
                        engine.setReply((byte) 9, (byte) (playerWhite ? 1 : 0));
                    }
                    // Accepting adopts the remote colour, saves it in the options and sends it,
                    // which ends the loop. Declining sends the local colour again and waits for a
                    // new remote value.
                    while (playerWhite != remoteValue) {
                        showDialog(Strings.text[95] + '\n' + Strings.text[53],
                                playerWhite ? Strings.text[ 54] : Strings.text[55],
                                remoteValue ? Strings.text[ 54]
                                        : Strings.text[55]);
                        if (userConfirmed) {
                            context.options.setPlayerWhite(playerWhite = remoteValue);
                            engine.setReply((byte) 9,
                                    (byte) (playerWhite ? 1 : 0));
                        } else {
                            messageText = Strings.text[ 98];
                            setState(9);
                            repaintNow();
                            engine.setReply((byte) 9, (byte) (playerWhite ? 1 : 0));
                            byte colorRetry;
                            switch (colorRetry = engine.awaitReply((byte) 9)) {
                                case 4:
                                case -1:
                                case 6:
                                    messageBox.layout(Strings.text[ 100], 0);
                                    setState(7);
                                    return;
                            }
                            remoteValue = colorRetry == 1;
                            if (closing) {
                                return;
                            }
                        }
                    }
                    if (!engine.source.isServer()) {
                        // The first-move flag goes out inverted (first sends 0) while the reply is
                        // read as-is. Agreement therefore means the remote holds the opposite
                        // flag, and equal flags keep the dialog below running.
                        engine.setReply((byte) 10, (byte) (playerFirst ? 0 : 1));
                    }
                    messageText = Strings.text[ 98];
                    setState(9);
                    repaintNow();
                    byte firstReply;
                    switch (firstReply = engine.awaitReply((byte) 10)) {
                        case 4:
                        case -1:
                        case 6:
                            messageBox.layout(Strings.text[ 100], 0);
                            setState(7);
                            return;
                    }
                    remoteValue = firstReply == 1;
                    // The server echoes the flag, in the same inverted form, only when the two
                    // agree under the rule above.
                    if ((playerFirst == remoteValue) && engine.source.isServer()) {
                        engine.setReply((byte) 10, (byte) (playerFirst ? 0 : 1));
                    }
                    while (playerFirst != remoteValue) {
                        showDialog(Strings.text[95] + '\n' + Strings.text[47],
                                playerFirst ? Strings.text[ 146]
                                        : Strings.text[147],
                                remoteValue ? Strings.text[ 146]
                                        : Strings.text[147]);
                        if (userConfirmed) {
                            context.options.setPlayerFirst(playerFirst = remoteValue);
                            engine.setReply((byte) 10, (byte) (playerFirst ? 0 : 1));
                        } else {
                            messageText = Strings.text[ 98];
                            setState(9);
                            repaintNow();
                            engine.setReply((byte) 10, (byte) (playerFirst ? 0 : 1));
                            byte firstRetry;
                            switch (firstRetry = engine.awaitReply((byte) 10)) {
                                case 4:
                                case -1:
                                case 6:
                                    messageBox.layout(Strings.text[ 100], 0);
                                    setState(7);
                                    return;
                            }
                            remoteValue = firstRetry == 1;
                            if (closing) {
                                return;
                            }
                        }
                    }
                    // The board comparison follows the same order: the non-server side calls
                    // packBoard first, and the server calls it after reading a board that matches
                    // its own.
                    if (!engine.source.isServer()) {
                        engine.packBoard();
                    }
                    messageText = Strings.text[ 98];
                    setState(9);
                    repaintNow();
                    byte[] bs;
                    if ((bs = engine.awaitBoard()) == null) {
                        messageBox.layout(Strings.text[ 100], 0);
                        setState(7);
                        return;
                    }
                    if (engine.matches(bs, boardState) && engine.source.isServer()) {
                        engine.packBoard();
                    }
                    // Accepting loads the remote board into the engine and copies it into
                    // boardState and savedBoard. Declining calls packBoard again and waits for
                    // another board.
                    while (!engine.matches(bs, boardState)) {
                        showDialog(Strings.text[ 101], null, null);
                        if (userConfirmed) {
                            engine.restoreBoard(bs);
                            engine.copyBoard(boardState);
                            engine.copyBoard(savedBoard);
                            engine.packBoard();
                        } else {
                            messageText = Strings.text[ 98];
                            setState(9);
                            repaintNow();
                            engine.packBoard();
                            if ((bs = engine.awaitBoard()) == null) {
                                messageBox.layout(Strings.text[ 100], 0);
                                setState(7);
                                return;
                            }
                            if (closing) {
                                return;
                            }
                        }
                    }
                    // Picks up any colour or first-move choice saved to the options during the
                    // handshake above.
                    loadSettings();
                }
                // Starts the search from the board now on screen: the default, a loaded game or
                // the board agreed over the link.
                engine.startSearch(boardState, depth, playerWhite,
                        playerFirst);
                setState((!playerFirst && (versusPhone || linked) ? 1
                        : 2));
                resetState();
                break;
            case 1: {
                repaintNow();
                int result = 0;
                // the search is restarted whenever it gets aborted by a pause
                while (true) {
                    if (engine.aborted) {
                        Thread.yield();
                    } else {
                        // While aborted, the loop only yields, so a search stopped by pause is not
                        // repeated until resume clears the flag.
                        result = engine.computeMove();
                    }
                    if (!engine.aborted) {
                        break;
                    }
                    // The menu (state 8) can be opened during the search. Returning here leaves it
                    // to the menu, which sets state 1 again when closed.
                    if (closing || super.state == 8) {
                        return;
                    }
                    engine.aborted = false;
                    awaitResume();
                }
                switch (result) {
                    case 1:
                        setState(3);
                        // moveFlags is read before encodeHistory clears the start square. The path
                        // is counted up to the first 0 entry.
                        engine.copyBestLine(moveSquares);
                        moveCount = 0;
                        animIndex = 0;
                        moveFlags = boardState[moveSquares[0]];
                        while (moveSquares[moveCount] != 0) {
                            moveCount++;
                        }
                        return;
                    case 3:
                        // Results 3 and 4 are engine offers shown as yes/no prompts in state 6.
                        // The user's answer is passed to the engine through setFlag.
                        messageBox.layout(Strings.text[ 102], 0);
                        messageText = Strings.text[104] + '\n' + Strings.text[105];
                        break;
                    case 4:
                        messageBox.layout(Strings.text[ 102], 0);
                        messageText = Strings.text[103] + '\n' + Strings.text[105];
                        break;
                    case 5:
                        // Result 5 ends the game with the title chosen by playerWhite. The
                        // engine's board is copied in first, and then the side is switched.
                        messageBox.layout(labels[playerWhite ? 0 : 1], 0);
                        setState(7);
                        if (soundEnabled) {
                            SoundManager.play(2);
                        }
                        engine.copyBoard(boardState);
                        engine.flipSide();
                        return;
                    case 6:
                        messageBox.layout(Strings.text[ 100], 0);
                        setState(7);
                        return;
                    default:
                        break;
                }
                setState(6);
                messageStep = 0;
                while (messageStep < messageBoxes.length) {
                    repaintNow();
                    messageStep++;
                }
                repaintNow();
                awaitResume();
                engine.setFlag(userConfirmed);
                if (userConfirmed) {
                    switch (result) {
                        case 3:
                            // A yes to offer 3 takes back two records, returning the player to
                            // their previous turn, and the engine searches again.
                            undoMoves(false);
                            setState(1);
                            break;
                        case 4:
                            // A yes to offer 4 starts a new game. State 2 or 1 depends on who
                            // moves first.
                            resetGame();
                            setState(playerFirst ? 2 : 1);
                            break;
                    }
                } else {
                    setState(1);
                }
                break;
            }
            case 2: {
                // The cursor may have moved off the board, so both coordinates wrap into 0 to 7.
                column &= 7;
                super.row &= 7;
                // Screen coordinates are mirrored relative to board squares: screen column 0 is
                // board column 7.
                int boardColumn = 7 - column;
                int boardRow = 7 - super.row;
                if (selected) {
                    selected = false;
                    int square = boardColumn + 8 * boardRow;
                    int piece;
                    // Selecting one of the moving side's own pieces starts the move again: the
                    // engine's partial move state is reset and every bit 8 mark is cleared.
                    if (((piece = engine.board[square])
                            & engine.side) != 0) {
                        moveCount = 0;
                        engine.jumpCount = 0;
                        engine.moveBase = 0;
                        engine.firstMove = true;
                        engine.inJump = false;
                        for (int index = 0; index < 64; index++) {
                            if ((boardState[index] & 8) != 0) {
                                boardState[index] ^= 8;
                            }
                        }
                        engine.setBoard(boardState);
                    }
                    int check;
                    // checkMove returns 0 when the square extends the path, 1 when it completes
                    // the move, 2 to 10 for rejections with their own labels, and 11 for a
                    // rejection whose label depends on inJump.
                    switch (check = engine.checkMove(square)) {
                        case 0:
                            moveSquares[moveCount++] = square;
                            if (moveCount > 1) {
                                // From the second square on, any opponent piece between the last
                                // two squares is marked with bit 8 so it is drawn as jumped.
                                markBlockedSquares(moveSquares[moveCount - 2], square);
                            } else {
                                moveFlags = piece;
                            }
                            break;
                        case 1:
                            moveSquares[moveCount++] = square;
                            markBlockedSquares(moveSquares[moveCount - 2], square);
                            repaintNow();
                            // A completed move is animated in state 4, which counts as the
                            // player's move in stepAnimation.
                            setState(4);
                            animIndex = 0;
                            break;
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                            // The rejection is shown in state 5, and returnState brings the player
                            // back to state 2 once a key dismisses it.
                            messageBox.layout(labels[13], 0);
                            messageText = labels[check];
                            returnState = super.state;
                            setState(5);
                            if (soundEnabled) {
                                SoundManager.play(4);
                            }
                            repaintNow();
                            break;
                        case 11:
                            messageBox.layout(labels[13], 0);
                            messageText = labels[engine.inJump ? 11 : 12];
                            returnState = super.state;
                            setState(5);
                            if (soundEnabled) {
                                SoundManager.play(4);
                            }
                            repaintNow();
                            break;
                    }
                } else {
                    repaintNow();
                    // While a path is being built, the thread repaints every 100 ms so the markers
                    // blink. Otherwise it sleeps until a key wakes it.
                    if (moveCount > 1) {
                        waitFor(100);
                    } else {
                        awaitResume();
                    }
                }
                break;
            }
            case 3:
                stepAnimation(false);
                break;
            case 4:
                stepAnimation(true);
                break;
            case 5:
                while (messageStep < messageBoxes.length) {
                    repaintNow();
                    messageStep++;
                }
                repaintNow();
                // A pause and resume sets repaintPending, so the wait starts again instead of
                // treating the resume as a key press.
                do {
                    repaintPending = false;
                    awaitResume();
                } while (repaintPending);
                if (selected) {
                    selected = false;
                }
                setState(returnState);
                break;
            case 6:
                break;
            case 7:
                repaintNow();
                awaitResume();
                break;
            case 8:
                repaintNow();
                // The Java % can be negative, so a row moved above the first item wraps to the
                // last one.
                super.row %= menuCount;
                if (super.row < 0) {
                    super.row += menuCount;
                }
                if (selected) {
                    cursorVisible = 1;
                    selected = false;
                    if (menuButtons[super.row] == menuOptions[0]) {
                        if (linked) {
                            // In a linked game, undo and restart are refused while it is the
                            // remote side's turn (state 1); after the message, the search wait
                            // starts again.
                            if (returnState == 1) {
                                messageBox.layout(Strings.text[ 30], 0);
                                messageText = Strings.text[ 106];
                                setState(5);
                                messageStep = 0;
                                while (messageStep < messageBoxes.length) {
                                    repaintNow();
                                    messageStep++;
                                }
                                repaintNow();
                                awaitResume();
                                engine.aborted = false;
                                setState(1);
                            } else {
                                messageBox.layout(Strings.text[ 96], 0);
                                messageText = Strings.text[ 99];
                                setState(9);
                                repaintNow();
                                // The remote answers the request: -1 means the link failed, 7
                                // means it agreed, so the moves are taken back, and 8 means it
                                // refused, so play carries on.
                                switch (engine.sendByte((byte) 3)) {
                                    case -1:
                                        messageBox.layout(Strings.text[ 30], 0);
                                        setState(7);
                                        break;
                                    case 7:
                                        undoMoves(false);
                                        setState(returnState == 7
                                                ? 2 : returnState);
                                        column = savedCursorX;
                                        super.row = savedCursorY;
                                        break;
                                    case 8:
                                        setState(returnState);
                                        column = savedCursorX;
                                        super.row = savedCursorY;
                                        break;
                                }
                            }
                        } else {
                            // Takes back one record when this device moves both sides, or two
                            // records when it plays the engine. This returns the player to their
                            // own previous turn.
                            undoMoves(!versusPhone && !linked);
                            setState(returnState == 7 ? 2 : returnState);
                            column = savedCursorX;
                            super.row = savedCursorY;
                        }
                    } else if (menuButtons[super.row] == menuOptions[1]) {
                        if (linked) {
                            if (returnState == 1) {
                                messageBox.layout(Strings.text[ 30], 0);
                                messageText = Strings.text[ 106];
                                setState(5);
                                messageStep = 0;
                                while (messageStep < messageBoxes.length) {
                                    repaintNow();
                                    messageStep++;
                                }
                                repaintNow();
                                awaitResume();
                                setState(1);
                                engine.aborted = false;
                            } else {
                                messageBox.layout(Strings.text[ 96], 0);
                                messageText = Strings.text[ 99];
                                setState(9);
                                repaintNow();
                                switch (engine.sendByte((byte) 4)) {
                                    case -1:
                                        messageBox.layout(Strings.text[ 30], 0);
                                        setState(7);
                                        break;
                                    case 7:
                                        resetGame();
                                        setState(playerFirst ? 2 : 1);
                                        break;
                                    case 8:
                                        setState(returnState);
                                        column = savedCursorX;
                                        super.row = savedCursorY;
                                        break;
                                }
                            }
                        } else {
                            resetGame();
                        }
                    } else if (menuButtons[super.row] == menuOptions[2]) {
                        // The engine's serialized game is written with a time stamp, and the
                        // returned pair becomes the message title and body.
                        String[] strings
                                = saveGame(engine.serialize());
                        messageBox.layout(strings[0], 0);
                        messageText = strings[1];
                        setState(5);
                        if (soundEnabled) {
                            SoundManager.play(6);
                        }
                        messageStep = 0;
                        while (messageStep < messageBoxes.length) {
                            repaintNow();
                            messageStep++;
                        }
                        repaintNow();
                    } else {
                        if (linked) {
                            // Reply 6 is one of the codes that end the remote side's waits.
                            engine.setReply((byte) 6, (byte) 0);
                        }
                        host.setScreen(context);
                    }
                    break;
                }
                repaintNow();
                awaitResume();
                break;
        }
    }

    // Appends the current move to the history (flags, square count, squares,
    // square count, captured count) and builds its animation frames.
    private void encodeHistory() {
        int step = 0;
        boolean promoted = false;
        // The square count is written into the reserved slot at countPos once the path is done,
        // and written again at the end of the record.
        historyBuffer[historyPos++] = (byte) moveFlags;
        int countPos = historyPos++;
        historyBuffer[historyPos++] = (byte) moveSquares[step];
        for (/**/; step < moveCount - 1; step++) {
            int from = moveSquares[step];
            int fromX = from & 0x7;
            int fromY = from >> 3;
            int to = moveSquares[step + 1];
            historyBuffer[historyPos++] = (byte) to;
            int toX = to & 0x7;
            int toY = to >> 3;
            // Each leg moves the piece diagonally by 4 pixels per frame, so a leg of d columns
            // takes 4d frames.
            int stepX = toX > fromX ? 4 : -4;
            int stepY = toY > fromY ? 4 : -4;
            int frames = Math.abs(toX - fromX) * 4;
            for (int frame = 0; frame < frames; frame++) {
                animPositions[animIndex + frame] = (fromX * 16 + frame * stepX + (fromY * 16 + frame * stepY << 8));
                // The frame rises 0 to 3, holds at 3 and falls back. For example, a leg from
                // square 9 to square 27 takes 8 frames: 0, 1, 2, 3, 3, 2, 1, 0.
                animFrames[animIndex + frame] = (frame < 4 ? frame : (frame > frames - 5 ? frames - 1 - frame : 3));
            }
            animIndex += frames;
            // Promotion is shown at most once per move: when a piece with a code of exactly 2
            // reaches a square above 55, or a code of exactly 4 reaches a square below 8.
            if (!promoted && (to > 55 && moveFlags == 2
                    || to < 8 && moveFlags == 4)) {
                animPositions[animIndex] = 0;
                // After the marker, the promotion runs as 16 steps at the landing point: frames 0
                // to 3, then 13 down to 7, then 3 down to 0.
                animFrames[animIndex++] = 16777214;
                int target = (fromX * 16 + frames * stepX
                        + (fromY * 16 + frames * stepY
                        << 8));
                for (int frame = 0; frame < 4; frame++) {
                    animPositions[animIndex] = target;
                    animFrames[animIndex++] = frame;
                }
                for (int frame = 0; frame < 7; frame++) {
                    animPositions[animIndex + frame] = target;
                    animFrames[animIndex + frame] = 7 + (6 - frame);
                }
                animIndex += 7;
                for (int frame = 3; frame >= 0; frame--) {
                    animPositions[animIndex] = target;
                    animFrames[animIndex++] = frame;
                }
                promoted = true;
            } else {
                animPositions[animIndex] = 0;
                animFrames[animIndex++] = 16777215;
            }
        }
        historyBuffer[historyPos++] = historyBuffer[countPos] = (byte) moveCount;
        animLength = animIndex;
        animIndex = 0;
        // The start square is emptied so the board does not show the piece while its sprite moves.
        // The real result is copied from the engine at the end of the animation.
        boardState[moveSquares[0]] = 0;
    }

    private void stepAnimation(boolean playerMove) {
        // The first step builds the history record and the animation, and hides the cursor for the
        // whole move.
        if (animIndex == 0) {
            cursorVisible = 0;
            encodeHistory();
        }
        repaintNow();
        // Each step lasts at least 30 ms, plus the repaint time.
        waitFor(30);
        animIndex++;
        // Marker steps are consumed here after their sound, so paint never draws them as frames.
        if (animIndex < animLength && animIndex > 0) {
            if (animFrames[animIndex] == 16777215) {
                if (soundEnabled) {
                    SoundManager.play(1);
                }
                animIndex++;
            } else if (animFrames[animIndex] == 16777214) {
                if (soundEnabled) {
                    SoundManager.play(5);
                }
                animIndex++;
            }
        }
        if (animIndex == animLength) {
            // After a player move, or when neither versusPhone nor linked holds, the
            // engine's board already has the result and captures come from its undo stack.
            // Otherwise the move is applied here first.
            if (playerMove || (!versusPhone && !linked)) {
                engine.copyBoard(boardState);
                // Each takenPieces entry packs the square shifted left by 4, with the piece code
                // in the low 4 bits.
                takenCount = engine.copyUndoStack(takenPieces);
            } else {
                takenCount = engine.applyMove(takenPieces);
                engine.copyBoard(boardState);
            }
            if (takenCount > 0 && soundEnabled) {
                SoundManager.play(6);
            }
        } else if (animIndex == animLength + 4) {
            moveCount = 0;
            engine.copyBoard(boardState);
            if ((moveFlags & 2) != 0) {
                for (int i = 0; i < takenCount; i++) {
                    capturedIndexWhite[capturedWhiteCount] = takenPieces[i] >> 4;
                    capturedTypesWhite[capturedWhiteCount++] = takenPieces[i] & 0xf;
                }

            } else {
                for (int i = 0; i < takenCount; i++) {
                    capturedIndexBlack[capturedBlackCount] = takenPieces[i] >> 4;
                    capturedTypesBlack[capturedBlackCount++] = takenPieces[i] & 0xf;
                }
            }
            historyBuffer[historyPos++] = (byte) takenCount;
            takenCount = 0;
            // Without versusPhone or linked both sides are moved here. The turn passes, and
            // a side left with no moves loses.
            if (!versusPhone && !linked) {
                engine.flipSide();
                engine.generateMoves();
                if (engine.jumpCount == 0) {
                    setState(7);
                    boolean sideMatches
                            = playerWhite == (engine.side == 2);
                    messageBox.layout(labels[sideMatches ? 1 : 0], 0);
                    if (soundEnabled) {
                        SoundManager.play(sideMatches ? 3 : 2);
                    }
                } else {
                    // While the engine reports inJump, the cursor jumps to the square the engine
                    // points at, mirrored to screen coordinates, so the player can go on from
                    // there.
                    if (engine.inJump) {
                        int cursor = engine.cursor;
                        int cursorX = cursor & 0x7;
                        int cursorY = cursor >> 3;
                        column = 7 - cursorX;
                        super.row = 7 - cursorY;
                    }
                    setState(2);
                }
            } else if (playerMove) {
                // After the player's move the engine searches. It reads its own board, so no board
                // copy is needed here.
                setState(1);
            } else {
                // After the engine's move the player's moves are generated. If there are none, the
                // game ends with the title chosen by playerWhite.
                engine.generateMoves();
                if (engine.jumpCount == 0) {
                    setState(7);
                    messageBox.layout(labels[playerWhite ? 1 : 0], 0);
                    if (soundEnabled) {
                        SoundManager.play(3);
                    }
                } else {
                    if (engine.inJump) {
                        int cursor = engine.cursor;
                        int cursorX = cursor & 0x7;
                        int cursorY = cursor >> 3;
                        column = 7 - cursorX;
                        super.row = 7 - cursorY;
                    }
                    setState(2);
                }
            }
        }
        repaintNow();
    }

    private void markBlockedSquares(int from, int to) {
        // A move along one diagonal changes the index by a multiple of 9, along the other by a
        // multiple of 7. For example, 9 to 27 gives +9 and visits squares 9 and 18.
        int distance = to - from;
        boolean forward = to > from;
        int direction = (distance % 9 == 0 ? forward ? 9 : -9
                : forward ? 7 : -7);
        // Xor with 6 turns side 2 into 4 and 4 into 2, giving the opponent of the side to move.
        int opponent = engine.side ^ 0x6;
        for (/**/; from != to; from += direction) {
            if ((boardState[from] & opponent) != 0) {
                boardState[from] |= 8;
            }
        }
    }

    public final void keyPressed(int key, int action) {
        if (!paused) {
            // In state 5 any key dismisses the message. Only the cursor state 2 and the menu state
            // 8 pass keys on to Screen.
            if (super.state == 5) {
                wake();
            } else if (super.state == 2 || super.state == 8) {
                super.keyPressed(key, action);
            }
        }
    }

    protected final void onBack() {
        switch (super.state) {
            // Falls through: a running search is aborted and the menu opens, as it does in every
            // state not listed.
            case 1:
                engine.aborted = true;
            default:
                setState(8);
                break;
            case 5:
                break;
            // In state 6 this soft key answers yes.
            case 6:
                userConfirmed = true;
                break;
            case 8:
                selected = true;
                break;
            case 9:
                // While waiting on the link, this sends reply 4, which the remote setup treats as
                // the end, and leaves the screen.
                engine.setReply((byte) 4, (byte) 0);
                host.setScreen(context);
                return;
        }
        wake();
    }

    protected final void onEnter() {
        if (leftSoftKey == null) {
            return;
        }
        // In state 6 this soft key answers no.
        if (super.state == 6) {
            userConfirmed = false;
            wake();
        } else if (super.state == 8) {
            setState(returnState);
            if (super.state == 1) {
                engine.aborted = false;
            }
            wake();
        } else {
            int matched;
            // At least one complete record (6 bytes) is needed before the history can be compared
            // with the saved tree.
            if (historyPos < 6) {
                return;
            }
            if ((matched = countMatches(savedGame, historyBuffer, 0,
                    historyPos)) < 0) {
                return;
            }
            String summary = "\n" + matched + ' ' + Strings.text[39] + ' ' + savedMoveCount;
            String remainder = null;
            int sound;
            // No matching moves, every expected move matched, or a grade by thirds with a count of
            // how many moves matched.
            if (matched == 0) {
                messageBox.layout(Strings.text[ 31], 0);
                messageText = Strings.text[ 32];
                sound = 4;
            } else if (matched >= savedMoveCount) {
                messageBox.layout(Strings.text[ 35], 0);
                messageText = Strings.text[ 40];
                sound = 2;
            } else {
                int played = 0;
                // Counts the records: each loop step moves pos by count + 3, and the loop adds 1
                // more. For example, a two-square record moves pos from 0 to 6.
                for (int pos = 0; pos < historyPos; pos++) {
                    pos += historyBuffer[pos + 1] + 3;
                    played++;
                }
                if (played - matched > 0) {
                    // The text after the count depends on the last digit and on 11 to 19. A count
                    // of 1 uses text 153 alone, 2 to 4 use texts 157 to 159, and other counts
                    // ending in 1 add no remainder.
                    switch ((played - matched) % 10) {
                        case 1:
                            if ((played - matched) == 1) {
                                remainder = Strings.text[ 153];
                            } else if ((played - matched) == 11) {
                                remainder = Strings.text[154] + ' ' + (played - matched) + ' ' + Strings.text[156];
                            }
                            break;
                        case 2:
                        case 3:
                        case 4:
                            if ((played - matched) < 10) {
                                remainder = Strings.text[154] + ' ' + Strings.text[157 + (played - matched) - 2] + ' ' + Strings.text[155];
                            } else if ((played - matched) < 20) {
                                remainder = Strings.text[154] + ' ' + (played - matched) + ' ' + Strings.text[156];
                            } else {
                                remainder = Strings.text[154] + ' ' + (played - matched) + ' ' + Strings.text[155];
                            }
                            break;
                        default:
                            remainder = Strings.text[154] + ' ' + (played - matched) + ' ' + Strings.text[156];
                            break;
                    }
                }
                // Splits the matched share into thirds. For example, 4 of 10 gives 12 / 10 = 1,
                // and 10 of 10 does not get here.
                switch (matched * 3 / savedMoveCount) {
                    case 0:
                        messageBox.layout(Strings.text[ 33], 0);
                        messageText = Strings.text[36] + summary;
                        sound = 6;
                        break;
                    case 1:
                        messageBox.layout(Strings.text[ 34], 0);
                        messageText = Strings.text[37] + summary;
                        sound = 5;
                        break;
                    default:
                    case 2:
                        messageBox.layout(Strings.text[ 35], 0);
                        messageText = Strings.text[38] + summary;
                        sound = 2;
                        break;
                }
                if (remainder != null) {
                    messageText = messageText + remainder;
                }
            }
            setState(5);
            if (soundEnabled) {
                SoundManager.play(sound);
            }
            wake();
        }
    }

    public final void undoMoves(boolean single) {
        // A record is at least 6 bytes (a two-square move), so more than 11 bytes guarantees two
        // records. Without versusPhone one record is enough.
        if (historyPos > 11 || (historyPos >= 6 && !versusPhone)) {
            // Clears any partial move in progress, both here and in the engine, before records are
            // taken back.
            moveCount = 0;
            engine.jumpCount = 0;
            engine.moveBase = 0;
            engine.firstMove = true;
            engine.inJump = false;
            for (int i = 0; i < 64; i++) {
                if ((boardState[i] & 0x8) != 0) {
                    boardState[i] ^= 0x8;
                }
            }
            do {
                // Reads a record from its end. With [flags, 2, s0, s1, 2, c] and historyPos 6, it
                // reads c, then 2, then s1 from index 3, steps back 3 to index 0 for the flags and
                // takes s0 from index 2.
                byte captured = historyBuffer[--historyPos];
                byte pathLength = historyBuffer[--historyPos];
                byte endSquare = historyBuffer[--historyPos];
                historyPos -= pathLength + 1;
                byte piece = historyBuffer[historyPos];
                byte startSquare = historyBuffer[historyPos + 2];
                boardState[endSquare] = 0;
                // The piece goes back with the code logged before the move, so a promotion during
                // the move is undone too.
                boardState[startSquare] = piece;
                // The side stored in the engine selects which tally the captured pieces are taken
                // back from, newest first, each onto the square it left.
                if (engine.side == 4) {
                    int i = captured;
                    while (i > 0) {
                        boardState[capturedIndexWhite[capturedWhiteCount - 1]]
                                = capturedTypesWhite[capturedWhiteCount - 1];
                        i--;
                        capturedWhiteCount--;
                    }
                } else {
                    int i = captured;
                    while (i > 0) {
                        boardState[capturedIndexBlack[capturedBlackCount - 1]]
                                = capturedTypesBlack[capturedBlackCount - 1];
                        i--;
                        capturedBlackCount--;
                    }
                }
                // The turn passes back once per record.
                engine.flipSide();
            } while (single = !single);
        }
        cursorVisible = 1;
        moveCount = 0;
        // The engine takes the restored board, and the cursor returns for the player's turn.
        engine.setBoard(boardState);
    }

    private void showDialog(String question, String current, String proposed) {
        messageBox.layout(Strings.text[ 94], 0);
        // Builds the question, then the current and proposed values when given, then a closing
        // line. The answer arrives in userConfirmed once a soft key wakes the wait.
        messageText = question + ":";
        if (current != null) {
            messageText = messageText + '\n' + Strings.text[108] + current;
        }
        if (proposed != null) {
            messageText = messageText + '\n' + Strings.text[109] + proposed;
        }
        messageText = messageText + '\n' + Strings.text[110];
        setState(6);
        messageStep = 0;
        while (messageStep < messageBoxes.length) {
            repaintNow();
            messageStep++;
        }
        repaintNow();
        awaitResume();
    }

    public final void setState(int state) {
        // Bookkeeping for the state being left: states 1 to 4 force a full repaint and, like 7,
        // become returnState; 5 resets the reveal counter; 8 restores the cursor.
        switch (super.state) {
            case 1:
            case 2:
            case 3:
            case 4:
                repaintFull = true;
            case 7:
                this.returnState = super.state;
                break;
            case 5:
                messageStep = -1;
                break;
            case 8:
                column = savedCursorX;
                super.row = savedCursorY;
                break;
        }
        cursorVisible = state == 2 ? 1 : 0;
        String command = null;
        String secondCommand = null;
        switch (state) {
            case 2:
                // The second soft key is offered only when a saved tree is loaded and moves have
                // been played. onEnter then uses it to compare them.
                secondCommand = savedGame == null || historyPos <= 0 ? null
                        : Strings.text[ 85];
            case 1:
            case 3:
            case 4:
            case 7:
                command = Strings.text[ 81];
                break;
            case 5:
                // Falls through to 9, so both states rebuild the boxes and share the same single
                // soft key. State 5 also starts its reveal from 0.
                messageStep = 0;
            case 9:
                updateMessageBoxes();
                command = Strings.text[ 15];
                break;
            case 6:
                updateMessageBoxes();
                command = Strings.text[ 1];
                secondCommand = Strings.text[ 2];
                break;
            case 8:
                menuCount = 0;
                // Undo and save are offered only when the menu opens from the player's turn with
                // history to act on.
                if (super.state == 2 && historyPos > 0) {
                    menuButtons[menuCount++] = menuOptions[0];
                }
                menuButtons[menuCount++] = menuOptions[1];
                if (super.state == 2 && historyPos > 0) {
                    menuButtons[menuCount++] = menuOptions[2];
                }
                menuButtons[menuCount++] = menuOptions[3];
                savedCursorX = column;
                savedCursorY = super.row;
                super.row = 0;
                command = Strings.text[ 3];
                secondCommand = Strings.text[ 15];
                // Returning from the menu goes back to whatever state it was opened from.
                this.returnState = super.state;
                break;
        }
        super.state = state;
        setSoftKeys(command, secondCommand);
    }

    private void updateMessageBoxes() {
        BitmapText[] texts = messageText == null
                ? new BitmapText[0] : PagedText.wrapText(messageText, 96);
        BitmapText[] boxes = new BitmapText[texts.length + 1];
        boxes[0] = messageBox;
        System.arraycopy(texts, 0, boxes, 1, texts.length);
        messageBoxes = boxes;
    }

    final String[] saveGame(byte[] bs) {
        String[] strings = new String[2];
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out
                    = new DataOutputStream(bytes);
            Calendar calendar = Calendar.getInstance();
            // The month counts from 0 (hence text 133 + month) and the hour is on a 12-hour clock.
            // Hour 9, minute 5, second 7 on day 14 gives "9:05:07 14 " followed by the month text.
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int month = calendar.get(Calendar.MONTH);
            int hour = calendar.get(Calendar.HOUR);
            int minute = calendar.get(Calendar.MINUTE);
            int second = calendar.get(Calendar.SECOND);
            strings[0] = Strings.text[ 107];
            strings[1] = hour + (minute > 9 ? ":" : ":0") + minute + (second > 9 ? ":" : ":0") + second + ' ' + day + ' ' + Strings.text[133 + month];
            // The record is the time stamp as a UTF string followed by the engine's bytes, stored
            // under the name "Saved_Games".
            out.writeUTF(strings[1]);
            out.write(bs);
            out.close();
            RecordStorage.write("Saved_Games", bytes.toByteArray());
        } catch (Exception exception) {
            // Any failure returns the error title and the exception message, cut to 20 characters.
            // The body is null when the exception has no message.
            strings[0] = errorTitle;
            strings[1] = exception.getMessage();
            if (strings[1] != null && strings[1].length() > 20) {
                strings[1] = strings[1].substring(0, 20);
            }
        }
        return strings;
    }

    public final void loadGame(byte[] bs) {
        newGame = false;
        // Bytes 0 to 11 are three little-endian masks with one bit per playable cell. Bit n - 1
        // belongs to cell n, so a 1 in bit 0 of the first mask puts code 2 on cell 1.
        int sideTwoMask = (bs[0] & 0xff | (bs[1] & 0xff) << 8 | (bs[2] & 0xff) << 16 | (bs[3] & 0xff) << 24);
        int sideFourMask = (bs[4] & 0xff | (bs[5] & 0xff) << 8 | (bs[6] & 0xff) << 16 | (bs[7] & 0xff) << 24);
        int kingMask = (bs[8] & 0xff | (bs[9] & 0xff) << 8 | (bs[10] & 0xff) << 16 | (bs[11] & 0xff) << 24);
        historyPos = 0;
        int bit = 1;
        for (int cell = 1; cell < 33; cell++) {
            int piece = 0;
            if ((sideTwoMask & bit) != 0) {
                piece = 2;
            }
            if ((sideFourMask & bit) != 0) {
                piece |= 4;
            }
            if ((kingMask & bit) != 0) {
                piece |= 0x1;
            }
            bit <<= 1;
            // squareIndex maps the 32 playable cells to indices of the 64-square board.
            boardState[DraughtsSearch.squareIndex(cell)] = piece;
        }
        // Byte 12 holds the depth in its upper 5 bits and the side to move in the lower 3. 0x22
        // gives depth 4 and side 2, so the player moves first.
        int header = bs[12] & 0xff;
        depth = header >> 3;
        playerFirst = (header & 0x7) == 2;
        // Byte 13 is 1 when the player plays the side playerWhite refers to. Byte 14 counts the
        // expected moves, and the move tree starts at byte 15.
        playerWhite = bs[13] == 1;
        versusPhone = depth > 2;
        // A loaded game is always local, and the rest mirrors resetGame using the loaded settings
        // instead of the options.
        linked = false;
        returnState = !playerFirst && (versusPhone || linked) ? 1 : 2;
        engine.startSearch(boardState, depth, playerWhite, playerFirst);
        engine.copyBoard(boardState);
        engine.copyBoard(savedBoard);
        cursorVisible = returnState == 2 ? 1 : 0;
        engine.aborted = false;
        super.state = 0;
        resetState();
        savedGame = null;
        if (bs.length > 14) {
            savedMoveCount = bs[14];
            savedGame = parseTree(bs, 15);
        }
    }

    final Object[] parseTree(byte[] bs, int start) {
        // A node is a length byte, that many pattern bytes, a child count and then two bytes per
        // child. For example, a length of 3 puts the count at start + 4 and the first child offset
        // at start + 5.
        byte[] node = new byte[bs[start]];
        System.arraycopy(bs, start + 1, node, 0, node.length);
        byte childCount;
        if ((childCount = bs[start + node.length + 1]) > 0) {
            Object[] objects = new Object[2];
            Object[] children = new Object[childCount];
            for (int child = 0; child < childCount; child++) {
                // Each child offset is little-endian (low byte first) and counted from this node's
                // start. Children are parsed recursively from there.
                children[child] = parseTree(bs, start + ((0xff & bs[start + node.length + child * 2 + 1 + 2]) << 8) + (bs[start + node.length + child * 2 + 1 + 1] & 0xff));
            }
            objects[0] = node;
            objects[1] = children;
            return objects;
        }
        // A leaf node is an array holding only its pattern bytes.
        return new Object[]{node};
    }

    /**
     * Walks the history from start against the node's patterns and returns how many moves matched.
     * A 0 pattern ends one move's squares, and a -1 pattern skips a whole move (at the first
     * pattern it also skips two more bytes). The counts of every child subtree are added for the
     * history that follows.
     */
    final int countMatches(Object[] objects, byte[] bs, int start, int end) {
        byte[] patterns = (byte[]) objects[0];
        int count = 0;
        int patternIndex = 0;
        int pos = start + 1;
        // pos points at the record's square count, so moveEnd is start plus that count, and pos
        // then moves to the first square.
        int moveEnd = start + bs[pos++];
        while (pos < end && patternIndex < patterns.length) {
            byte pattern;
            if ((pattern = patterns[patternIndex]) == -1 & patternIndex == 0) {
                // The next record begins 4 bytes past moveEnd, so moveEnd + 5 is its count byte.
                // moveEnd then advances to that record's last-square position.
                pos = 4 + moveEnd + 1;
                moveEnd += (bs[pos++] + 4);
                do {
                    if (patterns[patternIndex++] == 0) {
                        break;
                    }
                } while (true);
                patternIndex += 2;
                count++;
            } else {
                int current = bs[pos];
                if (pattern == -1) {
                    pos = 4 + moveEnd + 1;
                    moveEnd += (bs[pos++] + 4);
                    do {
                        if (patterns[patternIndex++] == 0) {
                            break;
                        }
                    } while (true);
                    count++;
                } else {
                    boolean atMoveEnd;
                    // A move matches only when the history's squares and the pattern bytes run out
                    // together. An early or late 0 stops the walk with the count so far.
                    if ((pos == moveEnd + 2)
                            != ((atMoveEnd = patterns[patternIndex] == 0))) {
                        return count;
                    }
                    if (atMoveEnd) {
                        pos = 4 + moveEnd + 1;
                        moveEnd += (bs[pos++] + 4);
                        do {
                            if (patterns[patternIndex++] == 0) {
                                break;
                            }
                        } while (true);
                        count++;
                    } else {
                        if (current != pattern) {
                            return count;
                        }
                        patternIndex++;
                        pos++;
                    }
                }
            }
        }
        // Steps back from the first square of the next record to its start, which is where the
        // child subtrees begin matching.
        pos -= 2;
        if (objects.length > 1 && pos < end) {
            Object[] children = (Object[]) objects[1];
            for (int child = 0; child < children.length; child++) {
                count += countMatches((Object[]) children[child], historyBuffer, pos, end);
            }
        }
        return count;
    }
}
