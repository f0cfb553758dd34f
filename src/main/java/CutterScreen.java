import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The cutter screen: plays the song and marks the start and the end of the cut at the play time,
 * with keys 1 and 3.
 */
public class CutterScreen extends Canvas
{
	/**
	 * The start and the end marks in milliseconds; 0 is unmarked.
	 */
	public int startMark, endMark;
	/**
	 * The settings' profile; nothing here depends on it.
	 */
	byte model;
	private InputStream in;
	private Player player;
	private Timer timer = new Timer();
	private String error;
	
	public CutterScreen(byte model, String songName)
	{
		this.model = model;
		setTitle(songName);
	}
	/**
	 * Opens the file and plays it; the screen shows the play time while it plays.
	 */
	public void play(String path)
	{
		try
		{
			in = new FileInfo(path).input(0);
			player = Manager.createPlayer(in, "audio/mpeg");
			player.start();
		}
		catch (Exception e)
		{
			error = "" + e;
		}
		timer.schedule(new TimerTask()
		{
			public void run()
			{
				repaint();
			}
		}, 0, 500);
	}
	/**
	 * Ends marking: without an end mark, the end is the play time.
	 */
	public void markEnd()
	{
		if (endMark == 0)
			endMark = time();
	}
	/**
	 * Stops and releases the player and the file.
	 */
	public void close()
	{
		timer.cancel();
		try
		{
			player.close();
		}
		catch (Exception e) {}
		try
		{
			in.close();
		}
		catch (Exception e) {}
	}
	private int time()
	{
		try
		{
			return (int)(player.getMediaTime() / 1000);
		}
		catch (Exception e)
		{
			return 0;
		}
	}
	protected void keyPressed(int keyCode)
	{
		if (keyCode == KEY_NUM1)
			startMark = time();
		if (keyCode == KEY_NUM3)
			endMark = time();
		repaint();
	}
	protected void paint(Graphics graphics)
	{
		int line = Font.getDefaultFont().getHeight() + 2;
		graphics.setColor(0xFFFFFF);
		graphics.fillRect(0, 0, getWidth(), getHeight());
		graphics.setColor(0x000000);
		graphics.drawString("Th\u1eddi gian: " + time() + " ms", 2, 2, Graphics.LEFT | Graphics.TOP);
		graphics.drawString("1 - B\u0103\u0301t \u0111\u00e2\u0300u: " + startMark + " ms", 2, 2 + line, Graphics.LEFT | Graphics.TOP);
		graphics.drawString("3 - Cu\u00f4\u0301i: " + endMark + " ms", 2, 2 + 2 * line, Graphics.LEFT | Graphics.TOP);
		if (error != null)
			graphics.drawString(error, 2, 2 + 3 * line, Graphics.LEFT | Graphics.TOP);
	}
}
