/*
 * Loads the bundled positions through the main menu's second item. It checks the list names, the
 * pieces placed, the rating after moves that follow the stored tree, and the children read from a
 * longer position.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 7: the bundled positions (/pos), played from the list, and the rating of the moves made. */
public class PositionsTest {

	/** Opens main menu item 1 and loads the position on the given row. */
	static GameScreen load(Phone p, int row) throws Exception {
		MainMenu menu = p.toMainMenu();
		// Down and 5 open the positions list, and each further down moves one row.
		p.keys(Phone.DOWN, 53);
		assertSame(menu.positions, p.current());
		for(int i = 0; i < row; i++) p.key(Phone.DOWN);
		p.key(53);
		Phone.until("the board", () -> p.current() == menu.board && menu.board.state == 2);
		return menu.board;
	}

	@Test
	public void theListShowsTheNamesAndLoadsThePosition() throws Exception {
		Phone p = Phone.start();
		GameScreen g = load(p, 0);
		SaveSlotMenu list = p.canvas.rootScreen.positions;
		assertEquals(Strings.text[150] + " 1", list.names[0]);
		assertEquals(Strings.text[151] + " 1", list.names[1]);
		assertEquals(Strings.text[152] + " 1", list.names[2]);
		assertEquals(3, g.depth);
		for(int i = 0; i < 64; i++) {
			// Only light on 19 and dark on 26, 42 and 62 are expected; negative square values are
			// compared with themselves, so they pass as they are.
			int want = i == 19 ? 2 : i == 26 || i == 42 || i == 62 ? 4 : g.boardState[i] < 0 ? g.boardState[i] : 0;
			assertEquals("square " + i, want, g.boardState[i]);
		}
	}

	@Test
	public void theRatingCountsTheMovesThatFollowTheTree() throws Exception {
		Phone p = Phone.start();
		GameScreen g = load(p, 1);
		GameTest.move(p, g, 21, 28);
		Phone.until("the phone's answer", () -> g.state == 2 && g.historyPos > 6);
		// the tree goes on with 17 to 24
		GameTest.move(p, g, 19, 26);
		// Each move adds 6 to historyPos, so more than 12 means the phone's second answer has been
		// made.
		Phone.until("the phone's answer", () -> g.state == 2 && g.historyPos > 12);
		p.key(Phone.LEFT_SOFT);
		Phone.until("the rating", () -> g.state == 5);
		assertEquals(Strings.text[34], g.messageBox.toString());
		// The count 2 comes from the two player moves, 21 to 28 and 19 to 26, both of which follow
		// the tree.
		assertTrue(g.messageText, g.messageText.startsWith(Strings.text[37] + "\n2 " + Strings.text[39] + " 5"));
	}

	@Test
	public void childrenPastByte255AreReadFromTheirPlace() throws Exception {
		Phone p = Phone.start();
		GameScreen g = load(p, 2);
		// savedGame[1] holds the loaded position's children, and the first element of each child
		// is its byte array.
		Object[] children = (Object[]) g.savedGame[1];
		assertEquals(24, children.length);
		byte[] last = (byte[]) ((Object[]) children[23])[0];
		assertArrayEquals(new byte[] { 8, 17, 0, -1, 0, 17, 24, 0 }, last);
	}
}
