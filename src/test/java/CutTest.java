/*
 * Drives the cutter screen and both cutters through the Phone helper. song writes the bytes as
 * song.mp3 in a/cut and picks it; cut fills the cut form, waits for the alert and reads the output
 * back from disk. Each expected output is a slice of the input, worked out from the frame sizes
 * that Mp3Info.decode gives the headers.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** The cutter screen and both cutters, run in the emulator; then the rules of the VBR cut. */
public class CutTest
{
	static final String CUT = "song_c\u0103\u0301t.mp3";
	/**
	 * Both decode as MPEG 1 Layer III at 44100 Hz, 1152 samples or 26.12 ms a frame: FAST is 128
	 * kbps, 144 * 1000 * 128 / 44100 = 417 bytes after truncation, and SLOW is 64 kbps, 208 bytes.
	 */
	static final int FAST = 0xFFFB9044, SLOW = 0xFFFB5044;
	static File music;

	@BeforeClass
	public static void start() throws Exception
	{
		Phone.start();
	}

	static void song(byte[] bytes) throws Exception
	{
		music = Phone.folder("a/cut");
		Files.write(new File(music, "song.mp3").toPath(), bytes);
		Phone.go("/a/cut/");
		Phone.pick("song.mp3");
	}

	/** Fills the cut form and cuts; answers the output once the alert says it is done. */
	static byte[] cut(boolean vbr, String start, String end) throws Exception
	{
		Phone.press("C\u0103\u0301t Mp3");
		Form form = (Form)Phone.current();
		((ChoiceGroup)form.get(0)).setSelectedIndex(0, vbr);
		((TextField)form.get(2)).setString(start);
		((TextField)form.get(3)).setString(end);
		Phone.press("C\u0103\u0301t");
		Phone.waitFor(() -> Phone.current() instanceof Alert);
		assertEquals("Ho\u00e0n th\u00e0nh !!!", ((Alert)Phone.current()).getString());
		Phone.press("OK");
		assertTrue(java.util.Arrays.asList(Phone.app.fileNames).contains("song.mp3"));
		Phone.pick(CUT);
		return Files.readAllBytes(new File(music, CUT).toPath());
	}

	@Test
	public void cutterScreenPlaysAndMarks() throws Exception
	{
		song(Phone.mp3(400, FAST));
		Phone.open("song.mp3");
		CutterScreen cutter = (CutterScreen)Phone.current();
		Thread.sleep(3000);
		Phone.access().keyPressed(Canvas.KEY_NUM1);
		Thread.sleep(1000);
		Phone.access().keyPressed(Canvas.KEY_NUM3);
		Phone.settle();
		assertTrue(cutter.startMark > 0 && cutter.endMark > cutter.startMark + 500);
		Phone.press("C\u0103\u0301t Mp3");
		Form form = (Form)Phone.current();
		// The form comes filled with the song's bitrate, 128 for FAST, and with both marks.
		assertEquals("128", ((TextField)form.get(1)).getString());
		assertEquals("" + cutter.startMark, ((TextField)form.get(2)).getString());
		assertEquals("" + cutter.endMark, ((TextField)form.get(3)).getString());
		Phone.press("Quay la\u0323i");
		Phone.open("song.mp3");
		Phone.press("Quay la\u0323i");
		assertSame(MP3Tools.songList, Phone.current());
	}

	@Test
	public void cutsByTimeAndByBytes() throws Exception
	{
		// 26.12 ms a frame: the frames that start from 261 ms up to 522 ms are frames 10 to 19.
		byte[] song = Phone.mp3(100, FAST, SLOW);
		song(song);
		// The slice counts 625 bytes, 417 + 208, for each pair of frames, so frame 10 starts at
		// byte 3125. Before frame 10 the time is 11520 * 1000 / 44100 = 261.2, truncated to 261,
		// not below the start, so frame 10 is kept; after frame 19 the time reaches 522 and the
		// loop ends.
		assertArrayEquals(Arrays.copyOfRange(song, 10 * 625 / 2, 20 * 625 / 2), cut(true, "261", "522"));
		song = Phone.mp3(100, FAST);
		song(song);
		// At 128 kbps a second is 16000 bytes, so 1000 to 2000 ms is bytes 16000 to 32000 of an
		// untagged file.
		assertArrayEquals(Arrays.copyOfRange(song, 16000, 32000), cut(false, "1000", "2000"));
	}

	@Test
	public void cutsMpeg2PastTagsUpToTheEndOfTheInput() throws Exception
	{
		byte[] tag = new byte[30], frames = Phone.mp3(50, 0xFFF380C4);
		// An ID3v2 header of syncsafe size 20 and its 20 zero bytes, so audioStart gives 30.
		System.arraycopy(new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, 0, 20}, 0, tag, 0, 10);
		byte[] id3v1 = new byte[128];
		id3v1[0] = 'T'; id3v1[1] = 'A'; id3v1[2] = 'G'; id3v1[3] = (byte)0xFF; id3v1[4] = (byte)0xFB;
		song(concat(tag, frames, id3v1));
		// 0xFFF380C4 is MPEG 2 Layer III, 64 kbps at 22050 Hz, 208 bytes a frame; before frame 20
		// the time is 20 * 576 * 1000 / 22050 = 522, so the cut runs from frame 20 to the last
		// frame.
		assertArrayEquals(Arrays.copyOfRange(frames, 20 * 208, 50 * 208), cut(true, "522", "99999"));
		song(concat(tag, frames, id3v1));
		// 64 kbps is 8 bytes a millisecond, so 104 ms is 832 bytes, four frames, counted from the
		// end of the tag.
		assertArrayEquals(Arrays.copyOfRange(frames, 0, 4 * 208), cut(false, "0", "104"));
	}

	static byte[] concat(byte[]... parts)
	{
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		for (byte[] part : parts) out.write(part, 0, part.length);
		return out.toByteArray();
	}

	@Test
	public void backStopsTheCutAndAnEmptyStartCutsNothing() throws Exception
	{
		song(Phone.mp3(8000, FAST));
		int cutBytes = Phone.app.cutBytes;
		// Chunks of 16 bytes keep the copy of 3,336,000 bytes running when back is pressed; the
		// end of 200000 ms asks for 3,200,000 bytes, which the length check shows was not reached.
		Phone.app.cutBytes = 16;
		Phone.press("C\u0103\u0301t Mp3");
		Form form = (Form)Phone.current();
		((ChoiceGroup)form.get(0)).setSelectedIndex(0, false);
		((TextField)form.get(3)).setString("200000");
		Phone.press("C\u0103\u0301t");
		Phone.press("Quay la\u0323i");
		Phone.app.cutBytes = cutBytes;
		// A stopped cut shows no alert, so after the wait the list is still current.
		Thread.sleep(500);
		assertSame(MP3Tools.songList, Phone.current());
		assertTrue(new File(music, CUT).length() < 3200000);
		new File(music, CUT).delete();
		Phone.press("C\u0103\u0301t Mp3");
		((TextField)((Form)Phone.current()).get(2)).setString("");
		try
		{
			Phone.press("C\u0103\u0301t");
			fail();
		}
		catch (NumberFormatException refused) {}
		assertFalse(new File(music, CUT).exists());
	}
}
