import java.io.IOException;

/**
 * Cuts a CBR MP3 by bytes: copies length bytes from startByte, counted from the first audio frame,
 * into the file outputName in the input's folder.
 */
public class CbrCutter extends Joiner
{
	/**
	 * The output file's name; set before the cut starts.
	 */
	public String outputName;
	String inputPath;
	private int startByte, length;
	
	/**
	 * model, the settings' profile, changes nothing here.
	 */
	public void cut(String inputPath, int startByte, int length, int cutBytes, byte model)
	{
		this.startByte = startByte;
		this.length = length;
		start(inputPath, cutBytes);
	}
	void start(String inputPath, int cutBytes)
	{
		this.inputPath = inputPath;
		this.cutBytes = cutBytes;
		output = inputPath.substring(0, inputPath.lastIndexOf('/') + 1) + outputName;
		new Thread(this).start();
	}
	boolean work() throws IOException
	{
		FileInfo file = new FileInfo(inputPath);
		in = file.input(file.audioStart() + startByte);
		out = new FileInfo(output).output();
		return copy(in, out, length, new byte[cutBytes], MP3Tools.progressScreen);
	}
	void finish(String message)
	{
		// Back, which stops the cut, has shown the list already.
		if (message != STOPPED)
			super.finish(message);
	}
}
