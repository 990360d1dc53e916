import static org.junit.Assert.*;

import org.junit.Test;

/** The rules the games rest on, played through DraughtsSearch as GameScreen calls it. */
public class DraughtsSearchTest {

	static final int L = 2, D = 4, KING = 1;

	/** An engine on a board holding only the given pieces (index, piece pairs), light to move. */
	static DraughtsSearch board(int... pieces) {
		DraughtsSearch e = new DraughtsSearch(null);
		e.clearBoard();
		int[] b = new int[64];
		e.copyBoard(b);
		for(int i = 0; i < pieces.length; i += 2) b[pieces[i]] = pieces[i + 1];
		e.startSearch(b, 3, true, true);
		return e;
	}

	@Test
	public void checkMoveRefusesEachKindOfWrongMove() {
		assertEquals(9, board(19, L, 42, D).checkMove(42));
		// a blocked man while nothing can capture
		assertEquals(10, board(1, L, 8, L, 10, L, 60, D).checkMove(1));
		DraughtsSearch e = board(19, L, 42, D);
		assertEquals(0, e.checkMove(19));
		assertEquals(-1, e.checkMove(19));
		assertEquals(5, e.checkMove(27));
		assertEquals(11, e.checkMove(40));
		e = board(19, L, 26, L, 42, D);
		e.checkMove(19);
		assertEquals(6, e.checkMove(26));
		assertEquals(7, e.checkMove(33));
		// two pieces in a row cannot be jumped
		e = board(19, L, 26, D, 33, D);
		e.checkMove(19);
		assertEquals(4, e.checkMove(40));
	}

	@Test
	public void captureIsCompulsoryAndContinuesToTheEnd() {
		DraughtsSearch e = board(19, L, 26, D, 42, D, 1, L, 60, D);
		// the quiet man may not move while a capture exists
		assertEquals(2, e.checkMove(1));
		assertEquals(0, e.checkMove(19));
		assertEquals(0, e.checkMove(33));
		assertTrue(e.inJump);
		// the piece taken already cannot be jumped again
		assertEquals(3, e.checkMove(19));
		assertEquals(1, e.checkMove(51));
		int[] taken = new int[12];
		assertEquals(2, e.copyUndoStack(taken));
		assertEquals(0, e.board[26]);
		assertEquals(0, e.board[42]);
		assertEquals(L, e.board[51]);
		assertEquals(26 << 4 | D, taken[0]);
	}

	@Test
	public void aManReachingTheFarRowIsCrownedAndAKingFlies() {
		DraughtsSearch e = board(49, L, 10, D);
		e.checkMove(49);
		assertEquals(1, e.checkMove(56));
		assertEquals(L | KING, e.board[56]);
		// a refused step onto the far row crowns nothing
		e = board(40, L, 10, D);
		e.checkMove(40);
		assertEquals(11, e.checkMove(58));
		assertEquals(1, e.checkMove(49));
		assertEquals(L, e.board[49]);
		// a king captures from afar and lands on any free square behind
		e = board(1, L | KING, 28, D, 60, D);
		assertEquals(0, e.checkMove(1));
		assertEquals(1, e.checkMove(46));
		assertEquals(0, e.board[28]);
		assertEquals(L | KING, e.board[46]);
		// and moves any distance
		e = board(1, L | KING, 60, D);
		e.checkMove(1);
		assertEquals(1, e.checkMove(37));
	}

	@Test
	public void thePhonesMoveRemovesWhatItCaptures() {
		DraughtsSearch e = board(33, L, 40, D, 5, L);
		// the only move the phone has is the capture 40 to 26
		assertEquals(1, e.computeMove());
		int[] line = new int[12];
		e.copyBestLine(line);
		assertEquals(40, line[0]);
		assertEquals(26, line[1]);
		int[] taken = new int[12];
		assertEquals(1, e.applyMove(taken));
		assertEquals(33 << 4 | L, taken[0]);
		assertEquals(0, e.board[33]);
		assertEquals(D, e.board[26]);
		assertEquals(L, e.side);
	}

	@Test
	public void thePhonePlaysForDarkWhenThePlayerIsBlack() {
		DraughtsSearch e = board(42, D, 62, D, 24, L, 1, L);
		int[] b = new int[64];
		e.copyBoard(b);
		e.startSearch(b, 3, false, false);
		assertEquals(1, e.computeMove());
		int[] line = new int[12];
		e.copyBestLine(line);
		// 42 to 33 would give the man away (24x42)
		assertFalse(line[0] == 42 && line[1] == 33);
	}

	@Test
	public void aSideWithoutMovesHasLost() {
		DraughtsSearch e = board(19, L, 1, L);
		e.flipSide();
		assertEquals(5, e.computeMove());
		e = board(1, L, 8, D, 10, D, 19, D);
		e.generateMoves();
		assertEquals(0, e.jumpCount);
	}
}
