/*
 * Drives whole games through Phone key presses and checks GameScreen's state, board and history
 * against DraughtsSearch's opening position. A game starts either through the main menu and
 * Options (newGame) or from a 14-byte position loaded straight into the board screen (position,
 * play). A move is made by steering the cursor to each of two board indexes and pressing 5 (pick,
 * move). Checks wait with Phone.until for a GameScreen state: 2 before input, 5 for the message
 * box, 7 for the game-over message.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/** Jobs 3 to 6: games against the phone and between two players, illegal moves, the in-game menu. */
public class GameTest {

	/** From the main menu: new game, which the first time goes through Options (difficulty row set to the given choice). */
	static GameScreen newGame(Phone p, int difficulty, boolean phoneFirst) throws Exception {
		MainMenu menu = p.toMainMenu();
		// Key 5 on the first main-menu row opens Options instead of the board the first time.
		p.key(53);
		assertSame(menu.options, p.current());
		// Down then 6 changes the second row, which makes the phone move first.
		if(phoneFirst) p.keys(Phone.DOWN, 54);
		// down to the difficulty row, then left to choice 0 and right to the wanted one
		p.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, 52, 52, 52);
		// The three presses of 4 above bring any choice up to 3 back to 0, so each 6 here counts
		// one choice from 0.
		for(int i = 0; i < difficulty; i++) p.key(54);
		p.key(Phone.RIGHT_SOFT);
		Phone.until("the board", () -> p.current() == menu.board);
		GameScreen g = menu.board;
		Phone.until("a game state", () -> g.state == 2 || g.state == 1 || g.state == 3);
		return g;
	}

	/** Moves the cursor onto a board index and presses 5. */
	static void pick(Phone p, GameScreen g, int square) throws Exception {
		Phone.until("input", () -> g.state == 2);
		// Board index and cursor run opposite ways: index 21 gives column 7 - 5 = 2 and row 7 - 2
		// = 5; keys 6 and 4 move the column, 8 and 2 the row.
		int column = 7 - (square & 7), row = 7 - (square >> 3);
		while(g.column != column) p.key(g.column < column ? 54 : 52);
		while(g.row != row) p.key(g.row < row ? 56 : 50);
		p.key(53);
	}

	static void move(Phone p, GameScreen g, int from, int to) throws Exception {
		pick(p, g, from);
		pick(p, g, to);
	}

	static int[] start() {
		DraughtsSearch e = new DraughtsSearch(null);
		e.startSearch(null, 3, true, true);
		// Without a board, startSearch sets up the opening position that the tests compare
		// against.
		return e.board;
	}

	@Test
	public void againstThePhoneItAnswersWithALegalMove() throws Exception {
		Phone p = Phone.start();
		GameScreen g = newGame(p, 3, false);
		// Difficulty choice 3 gives search depth 5.
		assertEquals(5, g.depth);
		move(p, g, 21, 28);
		// One move adds 6 to historyPos, so more than 6 means the phone has answered.
		Phone.until("the phone's answer", () -> g.state == 2 && g.historyPos > 6);
		int[] s = start();
		assertEquals(0, g.boardState[21]);
		assertEquals(2, g.boardState[28]);
		int gone = -1, came = -1;
		for(int i = 0; i < 64; i++) {
			if(s[i] == 4 && g.boardState[i] == 0) gone = i;
			if(s[i] == 0 && g.boardState[i] == 4) came = i;
		}
		// The dark man (4) moved one diagonal step, so the squares differ by 7 or 9, as in 42 to
		// 35 or 42 to 33.
		assertTrue(gone - came == 7 || gone - came == 9);
	}

	@Test
	public void phoneMovesFirstWhenRedIsChosen() throws Exception {
		Phone p = Phone.start();
		GameScreen g = newGame(p, 1, true);
		assertFalse(g.playerFirst);
		Phone.until("the phone's move", () -> g.state == 2);
		// Only the phone's move is in the history, and its first entry is 4, the dark piece value.
		assertEquals(6, g.historyPos);
		assertEquals(4, g.historyBuffer[0]);
	}

	@Test
	public void twoPlayersMoveInTurn() throws Exception {
		Phone p = Phone.start();
		GameScreen g = newGame(p, 0, false);
		// Difficulty choice 0 gives a game between two players, where side switches between 2 and
		// 4.
		assertFalse(g.versusPhone);
		move(p, g, 21, 28);
		Phone.until("the turn passes", () -> g.state == 2 && g.engine.side == 4);
		move(p, g, 42, 35);
		Phone.until("the turn passes back", () -> g.state == 2 && g.engine.side == 2);
		assertEquals(4, g.boardState[35]);
		assertEquals(0, g.boardState[42]);
	}

	@Test
	public void illegalMoveShowsItsErrorAndAnyKeyReturns() throws Exception {
		Phone p = Phone.start();
		GameScreen g = newGame(p, 1, false);
		pick(p, g, 42);
		Phone.until("the error box", () -> g.state == 5);
		// On light's turn, picking 42, a dark man, shows text 26; any key, here 2, closes the box.
		assertEquals(Strings.text[26], g.messageText);
		p.key(50);
		Phone.until("the board again", () -> g.state == 2);
		// 21 to 35 goes two rows forward with nothing to capture, which gives text 29.
		move(p, g, 21, 35);
		Phone.until("the error box", () -> g.state == 5);
		assertEquals(Strings.text[29], g.messageText);
	}

	@Test
	public void menuTakesBackSavesAndLeaves() throws Exception {
		Phone p = Phone.start();
		GameScreen g = newGame(p, 1, false);
		move(p, g, 21, 28);
		Phone.until("the phone's answer", () -> g.state == 2 && g.historyPos > 6);
		// save game: third row of the menu
		p.keys(Phone.RIGHT_SOFT, 56, 56, Phone.RIGHT_SOFT);
		Phone.until("the saved box", () -> g.state == 5);
		assertEquals(Strings.text[107], g.messageBox.toString());
		byte[] rec = RecordStorage.read("Saved_Games");
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(rec));
		// The record holds the message text as UTF, then the 14 bytes of engine.serialize().
		assertEquals(g.messageText, in.readUTF());
		byte[] state = new byte[14];
		in.readFully(state);
		assertArrayEquals(g.engine.serialize(), state);
		// 5 closes the saved box.
		p.key(53);
		// take back: both moves
		p.keys(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
		Phone.until("the board", () -> g.state == 2);
		// With both moves undone, the board matches the opening and the history is empty.
		assertArrayEquals(start(), g.boardState);
		assertEquals(0, g.historyPos);
		// main menu
		p.keys(Phone.RIGHT_SOFT, 50, Phone.RIGHT_SOFT);
		Phone.until("the main menu", () -> p.current() instanceof MainMenu);
	}

	/** A position as GameScreen.loadGame reads it: three masks, the header, the colour byte. */
	static byte[] position(int level, int... pieces) {
		int[] masks = new int[3];
		for(int i = 0; i < pieces.length; i += 2) {
			for(int cell = 1; cell <= 32; cell++) {
				if(DraughtsSearch.squareIndex(cell) != pieces[i]) continue;
				// Masks 0, 1 and 2 take bits 2, 4 and 1 of each piece, set at bit cell - 1 for the
				// 1-based cell whose squareIndex is that board index.
				if((pieces[i + 1] & 2) != 0) masks[0] |= 1 << cell - 1;
				if((pieces[i + 1] & 4) != 0) masks[1] |= 1 << cell - 1;
				if((pieces[i + 1] & 1) != 0) masks[2] |= 1 << cell - 1;
			}
		}
		byte[] b = new byte[14];
		// Each mask is stored low byte first. b[12] holds the level shifted by 3 with 2 in the low
		// bits, so level 2 gives 18, and b[13] is the colour byte.
		for(int m = 0; m < 3; m++) for(int k = 0; k < 4; k++) b[m * 4 + k] = (byte) (masks[m] >> 8 * k);
		b[12] = (byte) (level << 3 | 2);
		b[13] = 1;
		return b;
	}

	static GameScreen play(Phone p, byte[] position) throws Exception {
		MainMenu menu = p.toMainMenu();
		// loadGame followed by setScreen skips the menus, so play starts from the given position.
		menu.board.loadGame(position);
		p.canvas.setScreen(menu.board);
		return menu.board;
	}

	@Test
	public void takingBackACaptureRestoresThePiece() throws Exception {
		Phone p = Phone.start();
		GameScreen g = play(p, position(2, 19, 2, 26, 4, 60, 4));
		move(p, g, 19, 33);
		Phone.until("the turn passes", () -> g.state == 2 && g.engine.side == 4);
		assertEquals(0, g.boardState[26]);
		// Capturing the dark man on 26 raises capturedWhiteCount to 1, and the take back lowers it
		// to 0.
		assertEquals(1, g.capturedWhiteCount);
		p.keys(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
		Phone.until("the board", () -> g.state == 2 && g.engine.side == 2);
		assertEquals(4, g.boardState[26]);
		assertEquals(2, g.boardState[19]);
		assertEquals(0, g.boardState[33]);
		assertEquals(0, g.capturedWhiteCount);
	}

	@Test
	public void takingTheLastPieceEndsTheGame() throws Exception {
		Phone p = Phone.start();
		GameScreen g = play(p, position(3, 19, 2, 26, 4));
		move(p, g, 19, 33);
		// Once the only dark piece is taken, state 7 shows text 17.
		Phone.until("the game over message", () -> g.state == 7);
		assertEquals(Strings.text[17], g.messageBox.toString());
	}

	@Test
	public void losingAsBlackPlaysTheLostTune() throws Exception {
		Phone p = Phone.start();
		byte[] b = position(3, 19, 2, 35, 4);
		// Colour byte 0 replaces the 1 that position writes.
		b[13] = 0;
		GameScreen g = play(p, b);
		// the phone must take the man (35x17), the player's last piece
		move(p, g, 19, 26);
		Phone.until("the game over message", () -> g.state == 7);
		assertEquals(0, g.boardState[26]);
		// Sound 3 is awaited as the tune played for the loss.
		Phone.until("the lost tune", () -> SoundTest.current() == 3);
	}
}
