import static org.junit.Assert.*;

import java.net.ServerSocket;

import org.junit.Test;

/** Job 12: two games joined by MoveSource ends on a port of this machine, in one JVM. */
public class LinkTest {

	/** A second context (main menu, options, board) on the running canvas, holding one end of the link. */
	static GameScreen side(Phone p, MoveSource link, boolean movesFirst) {
		MainMenu m = new MainMenu();
		m.attach(p.canvas);
		m.link = link;
		m.options.layout[1 * 6 + 4] = movesFirst ? 0 : 1;
		m.board.restoredFlag = true;
		return m.board;
	}

	static Thread run(final GameScreen g) {
		Thread t = new Thread() {
			public void run() {
				g.renderFrame();
			}
		};
		t.start();
		return t;
	}

	static void pick(GameScreen g, int square) {
		g.column = 7 - (square & 7);
		g.row = 7 - (square >> 3);
		g.selected = true;
		g.renderFrame();
	}

	@Test
	public void handshakeMoveAndTakeBackRequestCrossTheLink() throws Exception {
		Phone p = Phone.start();
		p.toMainMenu();
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		MoveSource listening = new MoveSource("socket://:" + port);
		MoveSource calling = new MoveSource("socket://localhost:" + port);
		assertTrue(listening.isServer());
		assertFalse(calling.isServer());
		GameScreen a = side(p, listening, true), b = side(p, calling, false);

		// state 0: start signal, colour, orientation and board agree without a question
		Thread ta = run(a), tb = run(b);
		ta.join(20000);
		tb.join(20000);
		assertEquals(2, a.state);
		assertEquals(1, b.state);

		// a's move arrives at b as the same squares seen from the other side
		tb = run(b);
		pick(a, 21);
		pick(a, 28);
		assertEquals(4, a.state);
		tb.join(20000);
		assertEquals(3, b.state);
		assertEquals(63 - 21, b.moveSquares[0]);
		assertEquals(63 - 28, b.moveSquares[1]);

		// b asks to take back; a's engine gets request 3 and answers yes (7)
		final int[] got = new int[1];
		Thread answer = new Thread() {
			public void run() {
				got[0] = a.engine.computeMove();
				a.engine.setFlag(true);
			}
		};
		answer.start();
		assertEquals(7, b.engine.sendByte((byte) 3));
		answer.join(20000);
		assertEquals(3, got[0]);
		listening.close();
		calling.close();
	}
}
