/*
 * Drives the join list through the emulator. Each test writes songs of blank MPEG frames onto the
 * cards and adds them from the file list, then either joins them or stops the join with Back, and
 * checks the alert text and the output file. The app is started once and shared, so each test
 * clears the join list at its end.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** The join list run in the emulator. */
public class JoinTest
{
	/**
	 * Name of the joined output, found in the folder of the last listed song.
	 */
	static final String JOINED = "sampleuser01.mp3";

	@BeforeClass
	public static void start() throws Exception
	{
		Phone.start();
	}

	static byte[] song(String folder, String name, int frames) throws Exception
	{
		// Each frame is 417 bytes, so 3 frames give 1251 bytes.
		byte[] bytes = Phone.mp3(frames, 0xFFFB9044);
		Files.write(new File(Phone.cards, folder + name).toPath(), bytes);
		return bytes;
	}

	static void add(String folder, String entry) throws Exception
	{
		Phone.go(folder);
		Phone.pick(entry);
		Phone.press("Th\u00eam va\u0300o danh sa\u0301ch n\u00f4\u0301i");
	}

	static String alert() throws Exception
	{
		Phone.waitFor(() -> Phone.current() instanceof Alert);
		String text = ((Alert)Phone.current()).getString();
		Phone.press("OK");
		return text;
	}

	@Test
	public void joinsTheListedSongsInOrder() throws Exception
	{
		File one = Phone.folder("a/one"), two = Phone.folder("c/two");
		new File(one, "sub").mkdir();
		byte[] first = song("a/one/", "1.mp3", 3), second = song("c/two/", "2.mp3", 4);
		song("a/one/", "3.mp3", 5);
		add("/a/one/", "1.mp3");
		// A folder entry is not added, so the list holds 1.mp3, 3.mp3 and 2.mp3.
		add("/a/one/", "sub/");
		add("/a/one/", "3.mp3");
		add("/c/two/", "2.mp3");
		Phone.press("Danh sa\u0301ch n\u00f4\u0301i nha\u0323c");
		List list = (List)Phone.current();
		assertEquals(3, list.size());
		// Select on the join list leaves it on screen: it does not open the file list's selection.
		Phone.access().commandAction(List.SELECT_COMMAND, list);
		Phone.settle();
		assertSame(list, Phone.current());
		// Index 1 is 3.mp3. Removing it leaves 3 + 4 frames to join, 2919 bytes.
		list.setSelectedIndex(1, true);
		Phone.press("Xo\u0301a kho\u0309i danh sa\u0301ch");
		Phone.press("N\u00f4\u0301i");
		assertEquals("Ho\u00e0n th\u00e0nh !!!", alert());
		assertArrayEquals(CutTest.concat(first, second), Files.readAllBytes(new File(two, JOINED).toPath()));
		assertTrue(java.util.Arrays.asList(Phone.app.fileNames).contains("2.mp3"));
		Phone.pick(JOINED);
		Phone.press("Danh sa\u0301ch n\u00f4\u0301i nha\u0323c");
		Phone.press("Xo\u0301a danh sa\u0301ch");
		assertEquals(0, ((List)Phone.current()).size());
	}

	@Test
	public void backStopsTheJoin() throws Exception
	{
		File one = Phone.folder("a/big");
		song("a/big/", "big.mp3", 5000);
		add("/a/big/", "big.mp3");
		// cutBytes is lowered only while the join starts and Back is pressed, then put back for
		// the other tests.
		int cutBytes = Phone.app.cutBytes;
		Phone.app.cutBytes = 16;
		Phone.press("Danh sa\u0301ch n\u00f4\u0301i nha\u0323c");
		Phone.press("N\u00f4\u0301i");
		Phone.press("Quay la\u0323i");
		Phone.app.cutBytes = cutBytes;
		assertEquals("\u0110\u00e3 d\u1eebng !!!", alert());
		Phone.waitFor(() -> Phone.current() == MP3Tools.songList);
		// A stopped join leaves output shorter than the full 2,085,000 bytes.
		assertTrue(new File(one, JOINED).length() < 5000 * 417);
		Phone.press("Danh sa\u0301ch n\u00f4\u0301i nha\u0323c");
		Phone.press("Xo\u0301a danh sa\u0301ch");
	}
}
