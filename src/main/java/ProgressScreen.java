import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The progress screen: how far the running job has got out of its total. The workers reach it
 * through MP3Tools.progressScreen.
 */
public class ProgressScreen extends Canvas
{
	int total, done;
	
	public ProgressScreen(int total)
	{
		this.total = total;
		setTitle("\u0110ang x\u1eed l\u00fd...");
	}
	void setDone(int done)
	{
		this.done = done;
		repaint();
	}
	protected void paint(Graphics graphics)
	{
		int width = getWidth(), height = getHeight();
		int percent = total > 0 ? (int)((long)done * 100 / total) : 0;
		graphics.setColor(0xFFFFFF);
		graphics.fillRect(0, 0, width, height);
		graphics.setColor(0x000000);
		graphics.drawString(percent + " %", width / 2, height / 2 - 8, Graphics.HCENTER | Graphics.BOTTOM);
		graphics.drawRect(8, height / 2 - 6, width - 16, 12);
		graphics.fillRect(8, height / 2 - 6, (width - 16) * percent / 100, 12);
		graphics.drawString(done + " / " + total, width / 2, height / 2 + 10, Graphics.HCENTER | Graphics.TOP);
	}
}
