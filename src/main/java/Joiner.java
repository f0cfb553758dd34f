import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.AlertType;

/**
 * Joins the files of the join list, in list order, into one. It is also the worker that the
 * cutters and the tag writer build on: a thread with its streams, stopped by stop(), that copies in
 * chunks and says at the end how the job went.
 */
public class Joiner implements Runnable
{
	static final String DONE = "Ho\u00e0n th\u00e0nh !!!", STOPPED = "\u0110\u00e3 d\u1eebng !!!";
	volatile boolean stopped;
	InputStream in;
	OutputStream out;
	/**
	 * The path of the file being written, and the size of a chunk.
	 */
	String output;
	int cutBytes;
	private String[] songs;
	
	public void join(String outputPath, String[] songs, int cutBytes)
	{
		output = outputPath;
		this.songs = songs;
		this.cutBytes = cutBytes;
		new Thread(this).start();
	}
	public void stop()
	{
		stopped = true;
	}
	public void run()
	{
		String message;
		try
		{
			message = work() ? DONE : STOPPED;
		}
		catch (Exception e)
		{
			message = "L\u1ed7i: " + e;
		}
		try
		{
			if (in != null) in.close();
			if (out != null) out.close();
		}
		catch (IOException e) {}
		finish(message);
	}
	/**
	 * Does the job; false when it was stopped.
	 */
	boolean work() throws IOException
	{
		out = new FileInfo(output).output();
		byte[] buffer = new byte[cutBytes];
		for (int i = 0; i < songs.length && !stopped; i++)
		{
			in = new FileInfo(songs[i]).input(0);
			copy(in, out, Long.MAX_VALUE, buffer, null);
			in.close();
		}
		MP3Tools.progressScreen.setDone(MP3Tools.progressScreen.total);
		return !stopped;
	}
	/**
	 * Copies up to left bytes in chunks of the buffer's size, counting them on progress when it is
	 * given; false when stopped.
	 */
	boolean copy(InputStream from, OutputStream to, long left, byte[] buffer, ProgressScreen progress) throws IOException
	{
		int read;
		while (!stopped && left > 0 && (read = from.read(buffer, 0, (int)Math.min(left, buffer.length))) > 0)
		{
			to.write(buffer, 0, read);
			left -= read;
			if (progress != null) progress.setDone(progress.done + read);
		}
		return !stopped;
	}
	/**
	 * Once the streams are closed: a new file goes into the list, and an alert leads back to it.
	 */
	void finish(String message)
	{
		if (message == DONE)
			MP3Tools.editList(output.substring(output.lastIndexOf('/') + 1), 1);
		alert(message);
	}
	/**
	 * Shown after the screen changes asked for before, so a short job's alert is not covered by its
	 * progress screen.
	 */
	static void alert(final String message)
	{
		MP3Tools.display.callSerially(new Runnable()
		{
			public void run()
			{
				MP3Tools.showAlert("MP3 C\u00f4ng c\u1ee5", message, AlertType.INFO, MP3Tools.songList);
			}
		});
	}
}
