/*
 * Checks when the game's sounds play, using the SoundManager singleton and reading its private
 * players array and currentIndex through Phone.field instead of any public method. Each test
 * starts a fresh Phone, reaches the main menu, then drives menus, game moves or SoundManager.play
 * directly. Player state changes after a move or at the end of a sound are awaited with
 * Phone.until rather than asserted at once.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

/** Job 10: the intro loops in the menus, the game plays its sounds, the level "off" starts nothing. */
public class SoundTest {

	/**
	 * Returns the Player at slot i of the instance's players array, so an index outside the array
	 * throws.
	 */
	static Player player(int i) throws Exception {
		return ((Player[]) Phone.field(SoundManager.class, "players").get(SoundManager.instance))[i];
	}

	static int current() throws Exception {
		return Phone.field(SoundManager.class, "currentIndex").getInt(SoundManager.instance);
	}

	@Test
	public void introLoopsInTheMenuStopsForTheGameAndAMovePlaysSound1() throws Exception {
		Phone p = Phone.start();
		p.toMainMenu();
		assertEquals(Player.STARTED, player(0).getState());
		GameScreen g = GameTest.newGame(p, 1, false);
		assertTrue(g.soundEnabled);
		// Only requires player 0 not to be STARTED, so any stopped state passes.
		assertTrue(player(0).getState() != Player.STARTED);
		GameTest.move(p, g, 21, 28);
		// Both currentIndex and player 1's state must match inside the same poll.
		Phone.until("the move sound", () -> current() == 1 && player(1).getState() == Player.STARTED);
	}

	@Test
	public void levelOffStartsNothing() throws Exception {
		Phone p = Phone.start();
		MainMenu menu = p.toMainMenu();
		p.keys(Phone.DOWN, Phone.DOWN, 53, Phone.DOWN, Phone.LEFT, Phone.LEFT, Phone.RIGHT_SOFT);
		Phone.until("the main menu", () -> p.current() == menu);
		assertEquals(0, SoundManager.getVolumeLevel());
		assertEquals(0, current());
		assertTrue(player(0).getState() != Player.STARTED);
		// Read with a null instance, so volume is a static field.
		assertEquals(0, Phone.field(SoundManager.class, "volume").getInt(null));
		assertFalse(menu.board.soundEnabled);
	}

	@Test
	public void aSoundPlaysAgainAfterItHasEnded() throws Exception {
		Phone p = Phone.start();
		p.toMainMenu();
		SoundManager.play(1);
		assertEquals(Player.STARTED, player(1).getState());
		// The second play of index 1 is issued only after this wait, to show a finished player
		// starts again.
		Phone.until("the end of the sound", () -> player(1).getState() != Player.STARTED);
		SoundManager.play(1);
		assertEquals(1, current());
		assertEquals(Player.STARTED, player(1).getState());
	}
}
