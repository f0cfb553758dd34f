/*
 * Tests the tag editor on song.mp3 in a fresh a/tags/ folder, which is laid out as an ID3v2 tag,
 * then the audio, then a 128-byte ID3v1 tag. Each test reads or sets the six form fields, saves,
 * and then checks the alert, that no leftover file remains, and the raw bytes. The first test
 * edits, deletes and copies tags. The second reads UTF-16 and syncsafe-sized frames with
 * codingFlags at 1. The third stops a save with Back.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** The tag editor run in the emulator: reading, editing and writing ID3v1 and ID3v2 tags. */
public class TagTest
{
	/**
	 * 20 frames of 417 bytes, or 8340 bytes of audio, that every save must leave intact.
	 */
	static final byte[] AUDIO = Phone.mp3(20, 0xFFFB9044);
	static File song;
	/** Where the form holds ID3v1 artist, title, album, then ID3v2's. */
	static final int[] FIELDS = {1, 2, 3, 5, 6, 7};

	@BeforeClass
	public static void start() throws Exception
	{
		Phone.start();
	}

	static void song(byte[]... parts) throws Exception
	{
		song = new File(Phone.folder("a/tags"), "song.mp3");
		Files.write(song.toPath(), CutTest.concat(parts));
		Phone.go("/a/tags/");
		Phone.pick("song.mp3");
	}

	/** Opens the tag form; answers ID3v1 artist, title, album, then ID3v2's. */
	static String form() throws Exception
	{
		Phone.press("S\u01b0\u0309a th\u00f4ng tin ba\u0300i ha\u0301t");
		String shown = "";
		// Each value ends with |, so six empty fields read as ||||||.
		for (int i : FIELDS)
			shown += ((TextField)((Form)Phone.current()).get(i)).getString() + "|";
		return shown;
	}

	static void fill(String... texts) throws Exception
	{
		int i = 0;
		for (int item : FIELDS)
			((TextField)((Form)Phone.current()).get(item)).setString(texts[i++]);
	}

	static void save() throws Exception
	{
		Phone.press("Ok");
		Phone.waitFor(() -> Phone.current() instanceof Alert);
		assertEquals("Ho\u00e0n th\u00e0nh !!!", ((Alert)Phone.current()).getString());
		Phone.press("OK");
		// No file named like the song with x appended may be left behind.
		assertFalse(new File(song.getPath() + "x").exists());
	}

	static byte[] bytes() throws Exception
	{
		return Files.readAllBytes(song.toPath());
	}

	@Test
	public void editsClearsAndCopiesTagsAndKeepsTheAudio() throws Exception
	{
		MP3Tools.codingFlags[0] = MP3Tools.codingFlags[1] = 0;
		song(AUDIO);
		assertEquals("||||||", form());
		fill("S\u01a1n T\u00f9ng", "Ch\u1ea1y ngay \u0111i", "", "Ti\u1ebfng Vi\u1ec7t", "B\u00e0i", "Album 2");
		save();
		assertEquals("S\u01a1n T\u00f9ng|Ch\u1ea1y ngay \u0111i||Ti\u1ebfng Vi\u1ec7t|B\u00e0i|Album 2|", form());
		byte[] file = bytes();
		// The ID3v1 tag is the last 128 bytes, so the audio starts right after the ID3v2 tag, at
		// this offset.
		int tag = file.length - AUDIO.length - 128;
		assertArrayEquals(AUDIO, Arrays.copyOfRange(file, tag, tag + AUDIO.length));
		// Byte 3 is the ID3v2 major version. Byte 20, past the 10-byte tag header and the 10-byte
		// frame header, is the first frame's text encoding.
		assertEquals(3, file[3]);
		assertEquals(3, file[20]);
		Phone.press("Xo\u0301a ID3v1 tag");
		save();
		// With ID3v1 gone, the audio runs to the end of the file, and the ID3v2 tag keeps its
		// length.
		assertArrayEquals(AUDIO, Arrays.copyOfRange(bytes(), tag, bytes().length));
		assertEquals("|||Ti\u1ebfng Vi\u1ec7t|B\u00e0i|Album 2|", form());
		fill("A", "T", "L", "x", "y", "z");
		Phone.press("ID3v1 -> ID3v2");
		save();
		// The copy replaces the typed x, y and z with the ID3v1 values.
		assertEquals("A|T|L|A|T|L|", form());
		Phone.press("Xo\u0301a ID3v2 tag");
		Phone.press("Xo\u0301a ID3v1 tag");
		save();
		assertArrayEquals(AUDIO, bytes());
	}

	@Test
	public void readsUtf16AndSyncsafeFramesAndWritesOneByteText() throws Exception
	{
		MP3Tools.codingFlags[0] = MP3Tools.codingFlags[1] = 1;
		// 200 é in Latin-1 plus the encoding byte make a 201-byte body, which is above 127, so its
		// syncsafe size uses two non-zero bytes.
		String album = new String(new char[200]).replace('\0', '\u00e9');
		byte[] frames = CutTest.concat(
			frame("TPE1", CutTest.concat(new byte[] {1, (byte)0xFF, (byte)0xFE}, "N\u1ea1".getBytes(StandardCharsets.UTF_16LE))),
			frame("TIT2", CutTest.concat(new byte[] {2}, "\u1ea1N".getBytes(StandardCharsets.UTF_16BE))),
			frame("TALB", CutTest.concat(new byte[] {0}, album.getBytes(StandardCharsets.ISO_8859_1))));
		byte[] v1 = new byte[128];
		// TAG is followed by the title field at offset 3. The form shows the title without its
		// trailing spaces.
		System.arraycopy("TAGCaf\u00e9  ".getBytes(StandardCharsets.ISO_8859_1), 0, v1, 0, 9);
		song(header("ID3", frames.length), frames, AUDIO, v1);
		assertEquals("|Caf\u00e9||N\u1ea1|\u1ea1N|" + album + "|", form());
		fill("\u00c0", "", "", "\u00c9", "", "");
		save();
		byte[] file = bytes();
		assertEquals(0, file[20]);
		assertEquals((byte)0xC9, file[21]);
		// length - 95 is offset 33 of the ID3v1 tag, which is the first artist byte. À is 0xC0 in
		// Latin-1.
		assertEquals((byte)0xC0, file[file.length - 95]);
		// The rewritten ID3v2 tag takes 44 bytes, so the audio starts there.
		assertArrayEquals(AUDIO, Arrays.copyOfRange(file, 44, 44 + AUDIO.length));
		assertEquals("\u00c0|||\u00c9|||", form());
	}

	@Test
	public void backStopsSavingAndKeepsTheSong() throws Exception
	{
		byte[] big = Phone.mp3(5000, 0xFFFB9044);
		song(big);
		form();
		int cutBytes = Phone.app.cutBytes;
		Phone.app.cutBytes = 16;
		Phone.press("Ok");
		Phone.press("Quay la\u0323i");
		Phone.app.cutBytes = cutBytes;
		Thread.sleep(500);
		// After Back the song list returns, and the 2,085,000-byte song is unchanged.
		assertSame(MP3Tools.songList, Phone.current());
		assertFalse(new File(song.getPath() + "x").exists());
		assertArrayEquals(big, bytes());
	}

	/** An ID3v2.4 tag header (id "ID3") or frame header, with its syncsafe size. */
	static byte[] header(String id, int size)
	{
		String start = id.length() == 3 ? id + "\4\0\0" : id;
		byte[] header = Arrays.copyOf(start.getBytes(), 10);
		// Each byte holds seven bits, most significant first, so 201 gives 0, 0, 1, 73. For ID3,
		// the version 4.0 and the flags come before the size. For a frame id, the size fills bytes
		// 4 to 7 and the flags stay zero.
		for (int i = 0; i < 4; i++) header[start.length() + i] = (byte)(size >> (21 - 7 * i) & 127);
		return header;
	}

	static byte[] frame(String id, byte[] body)
	{
		return CutTest.concat(header(id, body.length), body);
	}
}
