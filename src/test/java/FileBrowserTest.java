/*
 * Runs the file browser and the file options through the Phone helper on folders under
 * Phone.cards, then checks Mp3Info and FileInfo directly. songs makes a/music with an empty sub
 * folder and one song of ten 417-byte frames per name, 4170 bytes each, and opens that folder;
 * option picks an entry and chooses a file option by its index; alertText waits for an alert and
 * answers its text. Because songs adds sub/, each list size checked counts it.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** The file browser and the file options, run in the emulator; then the rules of FileInfo and Mp3Info. */
public class FileBrowserTest
{
	static File music;

	@BeforeClass
	public static void start() throws Exception
	{
		Phone.start();
	}

	static void songs(String... names) throws Exception
	{
		music = Phone.folder("a/music");
		new File(music, "sub").mkdir();
		for (String name : names)
			Files.write(new File(music, name).toPath(), Phone.mp3(10, 0xFFFB9044));
		Phone.go("/a/music/");
	}

	/** Picks the entry and chooses the file option at index. */
	static void option(String entry, int index) throws Exception
	{
		Phone.pick(entry);
		Phone.press("Tu\u0300y cho\u0323n file");
		Phone.choose(index);
	}

	static String alertText() throws Exception
	{
		Phone.waitFor(() -> Phone.current() instanceof Alert);
		return ((Alert)Phone.current()).getString();
	}

	@Test
	public void browsesCardsAndFoldersAndGoesUp() throws Exception
	{
		songs("one.mp3");
		Phone.go("/a/");
		assertEquals("/a/", MP3Tools.songList.getTitle());
		Phone.open("music/");
		Phone.open("sub/");
		assertEquals("/a/music/sub/", Phone.app.currentPath);
		// In an empty folder the commands on an entry and the move to the bottom do nothing.
		for (String label : new String[] {"Tu\u0300y cho\u0323n file", "S\u01b0\u0309a th\u00f4ng tin ba\u0300i ha\u0301t", "Th\u00eam va\u0300o danh sa\u0301ch n\u00f4\u0301i", "Danh m\u1ee5c chi\u0301nh"})
			Phone.press(label);
		Phone.choose(1);
		// The cut command in an empty folder leaves the list as it is.
		Phone.press("C\u0103\u0301t Mp3");
		Phone.press("C\u0103\u0301t");
		Phone.press("Quay la\u0323i");
		assertSame(MP3Tools.songList, Phone.current());
		Phone.press("Quay la\u0323i");
		assertEquals("/a/music/", MP3Tools.songList.getTitle());
		Phone.press("Quay la\u0323i");
		Phone.press("Quay la\u0323i");
		assertEquals("MP3 C\u00f4ng c\u1ee5", MP3Tools.songList.getTitle());
		// The root lists each card as "/" + root, as FileInfo.listRoots builds it.
		assertTrue(java.util.Arrays.asList(Phone.app.fileNames).containsAll(java.util.Arrays.asList("/a/", "/c/")));
	}

	@Test
	public void mainMenuMovesSearchesAndBookmarks() throws Exception
	{
		songs("alpha.mp3", "beta.mp3", "Beta2.mp3");
		Phone.press("Danh m\u1ee5c chi\u0301nh");
		Phone.choose(1);
		// Main menu item 1 moves to the last entry, item 0 to the first.
		assertEquals(MP3Tools.songList.size() - 1, MP3Tools.songList.getSelectedIndex());
		Phone.press("Danh m\u1ee5c chi\u0301nh");
		Phone.choose(0);
		assertEquals(0, MP3Tools.songList.getSelectedIndex());
		Phone.press("Danh m\u1ee5c chi\u0301nh");
		Phone.choose(2);
		((TextBox)Phone.current()).setString("Be");
		Phone.press("Ok");
		// beta.mp3 differs from the search text only in case and is not the expected pick.
		assertEquals("Beta2.mp3", MP3Tools.songList.getString(MP3Tools.songList.getSelectedIndex()));
		Phone.press("Danh m\u1ee5c chi\u0301nh");
		// Item 4 saves the current folder as the bookmark; item 3, chosen from another card, goes
		// back to it.
		Phone.choose(4);
		assertEquals("\u0110a\u0303 l\u01b0u !!!", alertText());
		Phone.go("/c/");
		Phone.press("Danh m\u1ee5c chi\u0301nh");
		Phone.choose(3);
		assertEquals("/a/music/", Phone.app.currentPath);
		assertEquals("/a/music/", MP3Tools.songList.getTitle());
	}

	@Test
	public void deletesAfterTheWarningOrCancels() throws Exception
	{
		songs("keep.mp3", "gone.mp3");
		// Option 0 warns with an alert first; cancelling keeps the file and confirming deletes it.
		option("keep.mp3", 0);
		Phone.waitFor(() -> Phone.current() instanceof Alert);
		Phone.press("Hu\u0309y");
		assertTrue(new File(music, "keep.mp3").exists());
		option("gone.mp3", 0);
		Phone.waitFor(() -> Phone.current() instanceof Alert);
		Phone.press("Xo\u0301a");
		assertFalse(new File(music, "gone.mp3").exists());
		// The list keeps sub/ and keep.mp3.
		assertEquals(2, MP3Tools.songList.size());
	}

	@Test
	public void renamesAndRefusesATakenName() throws Exception
	{
		songs("old.mp3", "taken.mp3");
		option("old.mp3", 1);
		((TextBox)Phone.current()).setString("t\u00ean m\u1edbi.mp3");
		Phone.press("Ok");
		assertTrue(new File(music, "t\u00ean m\u1edbi.mp3").exists());
		assertEquals("t\u00ean m\u1edbi.mp3", MP3Tools.songList.getString(MP3Tools.songList.getSelectedIndex()));
		Phone.press("Tu\u0300y cho\u0323n file");
		Phone.choose(1);
		((TextBox)Phone.current()).setString("taken.mp3");
		Phone.press("Ok");
		// FileInfo.rename sees the name taken and answers false before renaming anything, so both
		// files stay, taken.mp3 with its ten frames.
		assertEquals("\"Unk chu\u1ed7i 78\"", alertText());
		assertTrue(new File(music, "t\u00ean m\u1edbi.mp3").exists());
		assertEquals(417 * 10, new File(music, "taken.mp3").length());
	}

	@Test
	public void showsProperties() throws Exception
	{
		songs();
		// 0xFFF380C4 decodes as MPEG 2 Layer III mono at 64 kbps, 208-byte frames, so ten frames
		// make 2080 bytes; the folder is opened again to list the file written after songs.
		Files.write(new File(music, "mono.mp3").toPath(), Phone.mp3(10, 0xFFF380C4));
		Phone.go("/a/music/");
		option("mono.mp3", 2);
		Form form = (Form)Phone.current();
		String shown = "";
		for (int i = 0; i < form.size(); i++)
			shown += ((StringItem)form.get(i)).getText() + ";";
		assertEquals("64 kbps;MPEG 2;Layer III;Mono;2 kb;", shown);
	}

	@Test
	public void movesToBothCardsAndSaysWhenTheFolderIsMissing() throws Exception
	{
		songs("a.mp3", "c.mp3");
		option("a.mp3", 3);
		// Option 3 moves the song whole, 4170 bytes, into /a/mobile/audio/ and drops it from the
		// list, which keeps sub/ and c.mp3.
		assertEquals(417 * 10, new File(Phone.cards, "a/mobile/audio/a.mp3").length());
		assertFalse(new File(music, "a.mp3").exists());
		assertEquals(2, MP3Tools.songList.size());
		Phone.press("Quay la\u0323i");
		option("c.mp3", 4);
		// Option 4 targets /c/mobile/audio/; while that folder is missing copyTo answers false,
		// the song stays and the alert ends with the folder's path.
		assertEquals("\"Unk chu\u1ed7i 80\" ? /c/mobile/audio/", alertText());
		assertTrue(new File(music, "c.mp3").exists());
		Phone.press("OK");
		new File(Phone.cards, "c/mobile/audio").mkdirs();
		option("c.mp3", 4);
		assertTrue(new File(Phone.cards, "c/mobile/audio/c.mp3").exists());
		assertFalse(new File(music, "c.mp3").exists());
	}

	@Test
	public void deletesTheToneDatabases() throws Exception
	{
		songs("x.mp3");
		File audio = new File(Phone.cards, "a/mobile/audio");
		new File(audio, "MyToneDB.db").createNewFile();
		new File(audio, "TempToneDB.db").createNewFile();
		Phone.press("Tu\u0300y cho\u0323n file");
		// Option 5 deletes both tone database files from /a/mobile/audio/ and leaves the songs; no
		// entry is picked first.
		Phone.choose(5);
		assertFalse(new File(audio, "MyToneDB.db").exists());
		assertFalse(new File(audio, "TempToneDB.db").exists());
		assertTrue(new File(music, "x.mp3").exists());
	}

	@Test
	public void showsAbout() throws Exception
	{
		songs();
		Phone.press("Ph\u00e2\u0300n m\u00ea\u0300m");
		assertEquals("Ph\u00e2\u0300n m\u00ea\u0300m", Phone.current().getTitle());
		Phone.press("Quay la\u0323i");
		Phone.waitFor(() -> Phone.current() == MP3Tools.songList);
	}

	@Test
	public void keepsSettingsForTheNextStart() throws Exception
	{
		songs();
		Phone.press("Ca\u0300i \u0111\u0103\u0323t");
		Form form = (Form)Phone.current();
		((TextField)form.get(1)).setString("4096");
		((javax.microedition.lcdui.ChoiceGroup)form.get(0)).setSelectedIndex(2, true);
		((javax.microedition.lcdui.ChoiceGroup)form.get(2)).setSelectedIndex(0, true);
		Phone.press("Ok");
		assertEquals("\u0110a\u0303 l\u01b0u !!!", alertText());
		Phone.press("OK");
		MP3Tools restarted = new MP3Tools();
		// Setting the read flag to 1 before the start shows that startApp loads it from the saved
		// settings, back to 0.
		MP3Tools.codingFlags[0] = 1;
		restarted.startApp();
		assertEquals(4096, restarted.cutBytes);
		assertEquals(2, restarted.model[0]);
		assertEquals(0, MP3Tools.codingFlags[0]);
		assertEquals(1, MP3Tools.codingFlags[1]);
		// A bookmark saved after the start keeps the loaded chunk size.
		restarted.writeSettings();
		MP3Tools again = new MP3Tools();
		again.startApp();
		assertEquals(4096, again.cutBytes);
		// Back to the MIDlet that the emulator runs.
		MP3Tools.display = javax.microedition.lcdui.Display.getDisplay(Phone.app);
		Phone.app.refreshList();
		Phone.go("/a/");
	}

	@Test
	public void decodesFrameHeaders()
	{
		Mp3Info frame = new Mp3Info();
		// header, kbps, sample rate, bytes, samples: MPEG 1 Layer I, then padded; MPEG 1 Layer II
		// at 32 kHz, padded; MPEG 2.5 Layer III.
		int[][] cases = {
			{0xFFFF9000, 288, 44100, 312, 384}, {0xFFFF9200, 288, 44100, 316, 384},
			{0xFFFDEA80, 384, 32000, 1729, 1152}, {0xFFE380C0, 64, 11025, 417, 576}};
		// Layer I: 12000 * 288 / 44100 = 78 slots of 4 bytes, 312, and padding adds a slot, 316.
		// Layer II: 144 * 1000 * 384 / 32000 + 1 = 1729. MPEG 2.5: 44100 >> 2 = 11025 Hz, 576
		// samples, 72 * 1000 * 64 / 11025 = 417.
		for (int[] c : cases)
		{
			assertTrue(frame.decode(c[0]));
			assertArrayEquals(c, new int[] {c[0], frame.bitrate, frame.sampleRate, frame.length, frame.samples});
		}
		// The names come from the last header decoded, whose mode bits in 0xC0 are 3.
		assertEquals("MPEG 2.5;Layer III;Mono", frame.versionName() + ";" + frame.layerName() + ";" + frame.modeName());
		assertTrue(frame.decode(0xFFFDEA80));
		// Mode bits 2 in the low byte 0x80.
		assertEquals("MPEG 1;Layer II;Dual channel", frame.versionName() + ";" + frame.layerName() + ";" + frame.modeName());
		// No sync, reserved version, reserved layer, bad bitrate, reserved sample rate: unchanged.
		for (int bad : new int[] {0x7FFB9000, 0xFFEB9000, 0xFFF99000, 0xFFFBF000, 0xFFFB9C00})
			assertFalse(frame.decode(bad));
		// The refused headers leave the fields of the last accepted one, the padded Layer II
		// frame.
		assertEquals(1729, frame.length);
	}

	@Test
	public void leavesANonMp3UnsetAndFailsSoftly() throws Exception
	{
		songs();
		Files.write(new File(music, "notes.txt").toPath(), "no frames here".getBytes());
		Mp3Info info = new Mp3Info();
		// No four bytes of the text form a header, so version stays 1 and layer 0, and each name
		// maps to null.
		info.read("/a/music/notes.txt");
		assertEquals(0, info.bitrate);
		assertNull(info.versionName());
		assertNull(info.layerName());
		assertNull(info.modeName());
		FileInfo missing = new FileInfo("/a/music/missing.mp3");
		assertFalse(missing.delete());
		assertFalse(missing.rename("/a/music/other.mp3"));
		assertFalse(missing.copyTo("/a/mobile/audio/missing.mp3", 100));
		// A file is no folder, so list fails and answers an empty array, as it does for the empty
		// path.
		assertEquals(0, new FileInfo("/a/music/notes.txt").list().length);
		assertEquals(0, new FileInfo("").list().length);
		// The folder still holds sub/ and notes.txt, so its delete fails.
		assertFalse(new FileInfo("/a/music/").delete());
	}
}
