/*
 * Checks that Options writes its choices to the Game_Options record store, that a new MIDlet on
 * file-backed stores reads them back, and that a record of the wrong size or leaving with the left
 * soft key keeps the earlier values.
 */
import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

/** Job 8: options are saved in RMS, read back on the next start and applied; back drops changes. */
public class OptionsTest {

	static void delete(File f) {
		File[] in = f.listFiles();
		if(in != null) for(int i = 0; i < in.length; i++) delete(in[i]);
		f.delete();
	}

	@Test
	public void savedOptionsAreAppliedAndReadBackAfterARestart() throws Exception {
		// Deleting MicroEmulator's folder under the home directory makes the file-backed stores
		// start empty.
		delete(new File(System.getProperty("user.home"), ".microemulator"));
		Phone p = Phone.start("file", "draughts.jad");
		MainMenu menu = p.toMainMenu();
		p.keys(Phone.DOWN, Phone.DOWN, 53);
		assertSame(menu.options, p.current());
		// music: medium to off; colour: white to black
		p.keys(Phone.DOWN, Phone.LEFT, Phone.LEFT, Phone.DOWN, Phone.RIGHT, Phone.RIGHT_SOFT);
		Phone.until("the main menu", () -> p.current() == menu);
		assertEquals(0, SoundManager.getVolumeLevel());
		assertFalse(menu.board.playerWhite);
		// The choices reach the sound level, the board's colour and the store at once.
		assertArrayEquals(new byte[] { 0, 0, 1, 2, 0 }, RecordStorage.read("Game_Options"));

		Phone again = Phone.start("file", "draughts.jad");
		MainMenu menu2 = again.toMainMenu();
		assertNotSame(menu, menu2);
		assertEquals(0, menu2.options.getMusicLevel());
		assertFalse(menu2.options.isPlayerWhite());
	}

	@Test
	public void backDropsChangesAndAWrongRecordIsIgnored() throws Exception {
		Phone p = Phone.start();
		MainMenu menu = p.toMainMenu();
		// The three-byte record is not taken, so music stays at level 2.
		RecordStorage.write("Game_Options", new byte[] { 1, 1, 1 });
		p.keys(Phone.DOWN, Phone.DOWN, 53);
		assertEquals(2, menu.options.getMusicLevel());
		// The music row is changed, then the left soft key leaves and the change is dropped.
		p.keys(Phone.DOWN, Phone.RIGHT, Phone.LEFT_SOFT);
		Phone.until("the main menu", () -> p.current() == menu);
		assertEquals(2, menu.options.getMusicLevel());
		assertEquals(2, menu.options.getDifficulty());
	}
}
