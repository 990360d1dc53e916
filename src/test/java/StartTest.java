/*
 * Drives startup and the main menu through the Phone harness. Phone.start leaves no current
 * displayable until toMainMenu passes the title. Key codes go in with key or keys, and the tests
 * then read MainMenu fields directly: row, itemCount, exitShown, paused, and the dialog's texts,
 * types, blocks and row. The exit test waits with Phone.until for canvas.running to turn false.
 * The pause test calls pauseApp and startApp through MIDletBridge's MIDlet access.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 1, 2, 9 and 11: the title, the main menu with its exit question, help and about, pause and resume. */
public class StartTest {

	@Test
	public void titleThenKey5ShowsTheMainMenu() throws Exception {
		Phone p = Phone.start();
		assertNull(p.current());
		MainMenu menu = p.toMainMenu();
		assertSame(menu, p.current());
		assertEquals(6, menu.itemCount);
		// Starting on row 0, two DOWN presses land on row 2, and key 50 then steps back to row 1.
		p.keys(Phone.DOWN, Phone.DOWN);
		assertEquals(2, menu.row);
		p.key(50);
		assertEquals(1, menu.row);
	}

	@Test
	public void exitQuestionNoReturnsYesEnds() throws Exception {
		Phone p = Phone.start();
		MainMenu menu = p.toMainMenu();
		// up from the first entry wraps to exit
		p.keys(Phone.UP, Phone.FIRE);
		assertTrue(menu.exitShown);
		p.key(Phone.LEFT_SOFT);
		assertFalse(menu.exitShown);
		assertSame(menu, p.current());
		// Row still rests on the exit entry after the question is dismissed, so key 53 alone
		// reopens it.
		p.keys(53);
		assertTrue(menu.exitShown);
		p.key(Phone.RIGHT_SOFT);
		Phone.until("the MIDlet ends", () -> !p.canvas.running);
	}

	@Test
	public void helpAndAboutArePagesOfTheTable() throws Exception {
		Phone p = Phone.start();
		MainMenu menu = p.toMainMenu();
		p.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, 53);
		assertSame(menu.dialog, p.current());
		// assertSame requires the very table entry object, not just equal text.
		assertSame(Strings.table[89], menu.dialog.texts[0]);
		assertEquals(1, menu.dialog.types[0]);
		assertEquals(3, menu.dialog.blocks.length);
		// With three blocks, three presses of 56 end on row 2, the last block index.
		p.keys(56, 56, 56);
		assertEquals(2, menu.dialog.row);
		p.key(50);
		assertEquals(1, menu.dialog.row);
		p.key(Phone.RIGHT_SOFT);
		assertSame(menu, p.current());

		p.keys(Phone.DOWN, 53);
		assertSame(menu.dialog, p.current());
		// assertEquals is used here because the About text is built by concatenation, so it is a
		// new string.
		assertEquals(" " + Strings.table[73], menu.dialog.texts[0]);
		assertEquals(Strings.table[76] + "1.0.0", menu.dialog.texts[2]);
		assertEquals(1, menu.dialog.blocks.length);
		p.key(Phone.RIGHT_SOFT);
		assertSame(menu, p.current());
	}

	@Test
	public void keysWaitWhilePausedAndWorkAfterResume() throws Exception {
		Phone p = Phone.start();
		MainMenu menu = p.toMainMenu();
		MIDletBridge.getMIDletAccess(p.midlet).pauseApp();
		assertTrue(menu.paused);
		// This key is sent straight to canvas.keyPressed while paused, and row must stay 0.
		p.canvas.keyPressed(Phone.DOWN);
		assertEquals(0, menu.row);
		MIDletBridge.getMIDletAccess(p.midlet).startApp();
		assertFalse(menu.paused);
		// After startApp the same key moves the row, so the paused key was not queued and
		// replayed.
		p.key(Phone.DOWN);
		assertEquals(1, menu.row);
	}
}
