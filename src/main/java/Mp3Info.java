import java.io.InputStream;

/**
 * The properties of an MP3, from its first MPEG audio frame header after any ID3v2 tag. The frame
 * header is decoded here only; the VBR cutter walks the frames with it too. A file that is no MP3
 * leaves the fields unset: bitrate 0 and no text.
 */
public class Mp3Info
{
	/**
	 * Bitrate in kbps.
	 */
	public int bitrate;
	/**
	 * The header's bits: version 0 MPEG 2.5, 2 MPEG 2, 3 MPEG 1 (1 is reserved, so unset); layer
	 * 1 Layer III, 2 Layer II, 3 Layer I (0 unset); mode, the channel mode.
	 */
	int version = 1, layer, mode;
	int sampleRate;
	/**
	 * The frame's length in bytes, header included, and its length in samples.
	 */
	int length, samples;
	
	private static final String[] VERSIONS = {"MPEG 2.5", null, "MPEG 2", "MPEG 1"};
	private static final String[] LAYERS = {null, "Layer III", "Layer II", "Layer I"};
	private static final String[] MODES = {"Stereo", "Joint stereo", "Dual channel", "Mono"};
	/**
	 * Rows: MPEG 1 Layer I, II, III; MPEG 2 and 2.5 Layer I; MPEG 2 and 2.5 Layer II and III.
	 */
	private static final int[][] BITRATES = {
		{0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},
		{0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},
		{0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
		{0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},
		{0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}};
	private static final int[] SAMPLE_RATES = {44100, 48000, 32000};
	
	public void read(String path)
	{
		try
		{
			FileInfo file = new FileInfo(path);
			InputStream in = file.input(file.audioStart());
			int header = 0, next;
			while ((next = in.read()) >= 0 && !decode(header = (header << 8) | next));
			in.close();
		}
		catch (Exception e) {}
	}
	public String versionName()
	{
		return VERSIONS[version];
	}
	public String layerName()
	{
		return LAYERS[layer];
	}
	public String modeName()
	{
		return layer == 0 ? null : MODES[mode];
	}
	/**
	 * Reads a frame header from four bytes; false, with nothing changed, when they are none.
	 */
	boolean decode(int header)
	{
		int headerVersion = (header >> 19) & 3, headerLayer = (header >> 17) & 3;
		int bitrateIndex = (header >> 12) & 15, rateIndex = (header >> 10) & 3;
		if ((header >>> 21) != 0x7FF || headerVersion == 1 || headerLayer == 0 || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3)
			return false;
		version = headerVersion;
		layer = headerLayer;
		mode = (header >> 6) & 3;
		bitrate = BITRATES[version == 3 ? 3 - layer : (layer == 3 ? 3 : 4)][bitrateIndex];
		sampleRate = SAMPLE_RATES[rateIndex] >> (version == 3 ? 0 : (version == 2 ? 1 : 2));
		samples = layer == 3 ? 384 : (layer == 1 && version != 3 ? 576 : 1152);
		int padding = (header >> 9) & 1;
		length = layer == 3 ? (12000 * bitrate / sampleRate + padding) * 4 : samples / 8 * 1000 * bitrate / sampleRate + padding;
		return true;
	}
}
