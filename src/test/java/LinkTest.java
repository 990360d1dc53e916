import static org.junit.Assert.*;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/** Job 12: two games joined by MoveSource ends on a port of this machine, in one JVM. */
public class LinkTest {

	/** A second context (main menu, options, board) on the running canvas, holding one end of the link. */
	static GameScreen side(Phone p, MoveSource link, boolean movesFirst) {
		MainMenu m = new MainMenu();
		m.attach(p.canvas);
		m.link = link;
		m.options.layout[1 * 6 + 4] = movesFirst ? 0 : 1;
		m.board.newGame = true;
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
		// the client starts first: its start signal is sent before anyone listens
		MoveSource calling = new MoveSource("socket://localhost:" + port);
		GameScreen b = side(p, calling, false);
		Thread tb = run(b);
		Phone.until("the waiting screen", () -> b.state == 9);
		Thread.sleep(300);
		MoveSource listening = new MoveSource("socket://:" + port);
		assertTrue(listening.isServer());
		assertFalse(calling.isServer());
		GameScreen a = side(p, listening, true);

		// state 0: start signal, colour, orientation and board agree without a question
		Thread ta = run(a);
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

	/** Presses back on its own thread, so a hang fails the test instead of stopping it, and waits up to 3 s for the menu. */
	static void backToMenu(Phone p, MainMenu menu) throws Exception {
		new Thread(() -> p.canvas.keyPressed(Phone.RIGHT_SOFT)).start();
		long end = System.currentTimeMillis() + 3000;
		while(p.current() != menu) {
			assertTrue("the main menu within 3 s", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
		assertNull(menu.link);
	}

	/** Connects to the game's port 7070 as soon as it listens. */
	static Socket partner() throws Exception {
		final Socket[] s = new Socket[1];
		Phone.until("the port listens", () -> {
			try {
				s[0] = new Socket("localhost", 7070);
				return true;
			} catch(IOException e) {
				return false;
			}
		});
		return s[0];
	}

	@Test
	public void aPartnerLeavingBeforeTheStartSignalEndsTheSetup() throws Exception {
		Phone p = Phone.start("memory", "link-server.jad");
		MainMenu menu = p.toMainMenu();
		p.keys(53, Phone.RIGHT_SOFT);
		try(Socket partner = partner()) {
			// the partner's back on its waiting screen sends 4
			partner.getOutputStream().write(new byte[] { 4, 0 });
			Phone.until("the game ends", () -> menu.board.state == 7);
		} finally {
			menu.link.close();
		}
	}

	@Test
	public void backWhileWaitingForThePartnerShowsTheMainMenuAndANewLinkGameStarts() throws Exception {
		Phone p = Phone.start("memory", "link-server.jad");
		MainMenu menu = p.toMainMenu();
		// new game, through Options the first time
		p.keys(53, Phone.RIGHT_SOFT);
		Phone.until("the waiting screen", () -> p.current() == menu.board && menu.board.state == 9);
		backToMenu(p, menu);

		// the next new game listens again, and a partner's start signal (2) is answered
		p.key(53);
		try(Socket partner = partner()) {
			partner.setSoTimeout(5000);
			partner.getOutputStream().write(2);
			assertEquals(2, partner.getInputStream().read());
			backToMenu(p, menu);
		}
		// the port is free again
		new ServerSocket(7070).close();
	}
}
