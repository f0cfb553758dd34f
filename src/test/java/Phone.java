import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts MP3Tools once in MicroEmulator, in this JVM, and works its screens as a user would. */
class Phone
{
	/** The phone's memory cards: the roots a/ and c/ of file:///. */
	static File cards;
	static MP3Tools app;

	static synchronized void start() throws Exception
	{
		if (app != null) return;
		File home = Files.createTempDirectory("phone").toFile();
		System.setProperty("user.home", home.getPath());
		cards = new File(home, ".microemulator/filesystem");
		new File(cards, "a/mobile/audio").mkdirs();
		new File(cards, "c").mkdirs();
		Headless.main(new String[] {"--usesystemclassloader", "MP3Tools"});
		app = (MP3Tools)MIDletBridge.getCurrentMIDlet();
		waitFor(() -> current() == MP3Tools.songList);
	}

	static Displayable current()
	{
		return MP3Tools.display.getCurrent();
	}

	static DisplayAccess access()
	{
		return MIDletBridge.getMIDletAccess(app).getDisplayAccess();
	}

	/** Fires the soft key with this label on the current screen. */
	static void press(String label) throws Exception
	{
		Displayable screen = current();
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		for (Object command : (Vector<?>)commands.invoke(screen))
			if (((Command)command).getLabel().equals(label))
			{
				access().commandAction((Command)command, screen);
				settle();
				return;
			}
		throw new AssertionError("no command " + label + " on " + screen.getTitle());
	}

	/** Selects an entry of the file list; folders open, files open the cutter screen. */
	static void open(String entry) throws InterruptedException
	{
		pick(entry);
		access().commandAction(List.SELECT_COMMAND, MP3Tools.songList);
		settle();
	}

	/** Goes from the root to a folder such as "/a/music/", one entry at a time. */
	static void go(String path) throws Exception
	{
		MP3Tools.display.setCurrent(MP3Tools.songList);
		settle();
		while (!app.currentPath.equals("")) press("Quay la\u0323i");
		String[] parts = path.substring(1).split("/");
		open("/" + parts[0] + "/");
		for (int i = 1; i < parts.length; i++)
			open(parts[i] + "/");
	}

	/** Picks an entry of the file list without opening it. */
	static void pick(String entry)
	{
		List list = MP3Tools.songList;
		for (int i = 0; i < list.size(); i++)
			if (list.getString(i).equals(entry))
			{
				list.setSelectedIndex(i, true);
				return;
			}
		throw new AssertionError("no entry " + entry + " in " + list.getTitle());
	}

	/** Chooses an item of a menu list that has its own select command. */
	static void choose(int index) throws Exception
	{
		((List)current()).setSelectedIndex(index, true);
		press("Ok");
	}

	/** Waits for the screen changes asked so far: they are queued on the emulator's event thread. */
	static void settle() throws InterruptedException
	{
		java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
		MP3Tools.display.callSerially(done::countDown);
		done.await();
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out; screen " + current());
			Thread.sleep(20);
		}
	}

	/** A folder of the cards, made anew. */
	static File folder(String path)
	{
		File folder = new File(cards, path);
		folder.mkdirs();
		for (File child : folder.listFiles()) child.delete();
		return folder;
	}

	/**
	 * count MPEG audio frames with empty audio, each with one of the given four-byte headers in
	 * turn, such as 0xFFFB9044 (MPEG 1 Layer III, 128 kbps, 44.1 kHz, joint stereo, 417 bytes).
	 */
	static byte[] mp3(int count, int... headers)
	{
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		for (int i = 0; i < count; i++)
		{
			int header = headers[i % headers.length];
			byte[] frame = new byte[length(header)];
			for (int j = 0; j < 4; j++) frame[j] = (byte)(header >> (24 - 8 * j));
			out.write(frame, 0, frame.length);
		}
		return out.toByteArray();
	}

	/** The length of the frames that the tests write. */
	static int length(int header)
	{
		switch (header)
		{
			case 0xFFFB9044: return 417;
			case 0xFFFB5044: return 208;
			case 0xFFF380C4: return 208;
		}
		throw new IllegalArgumentException();
	}
}
