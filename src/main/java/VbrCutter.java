import java.io.IOException;

/**
 * Cuts an MP3 by time, VBR or not: copies the MPEG frames whose start time lies in
 * [startMs, endMs) into the file outputName in the input's folder. Progress runs in milliseconds.
 */
public class VbrCutter extends CbrCutter
{
	/**
	 * Room for the longest frame beside a chunk.
	 */
	private static final int FRAME_ROOM = 2048;
	private int startMs, endMs;
	
	public void cut(String inputPath, int startMs, int endMs, int cutBytes)
	{
		this.startMs = startMs;
		this.endMs = endMs;
		start(inputPath, cutBytes);
	}
	boolean work() throws IOException
	{
		FileInfo file = new FileInfo(inputPath);
		in = file.input(file.audioStart());
		out = new FileInfo(output).output();
		Mp3Info frame = new Mp3Info();
		byte[] buffer = new byte[cutBytes + FRAME_ROOM];
		// The frames kept are written from keptFrom up to position, a run at a time.
		int length = 0, position = 0, keptFrom = 0, read = 0, time = 0;
		long samples = 0;
		while (!stopped && time < endMs)
		{
			if (read >= 0 && length - position < FRAME_ROOM)
			{
				out.write(buffer, keptFrom, position - keptFrom);
				length -= position;
				System.arraycopy(buffer, position, buffer, 0, length);
				position = keptFrom = 0;
				read = in.read(buffer, length, buffer.length - length);
				if (read > 0) length += read;
			}
			else if (position + 4 > length)
				break;
			else if (!frame.decode(FileInfo.number(buffer, position, 8)) || position + frame.length > length)
			{
				// No frame starts here, or the last one is cut short: pass this byte over.
				out.write(buffer, keptFrom, position - keptFrom);
				keptFrom = ++position;
			}
			else
			{
				if (time < startMs)
					keptFrom = position + frame.length;
				position += frame.length;
				samples += frame.samples;
				time = (int)(samples * 1000 / frame.sampleRate);
				MP3Tools.progressScreen.setDone(time);
			}
		}
		out.write(buffer, keptFrom, position - keptFrom);
		return !stopped;
	}
}
