import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The tag editor: reads the ID3v1 and ID3v2 artist, title and album of an MP3, and writes them back
 * with the song's audio into path + "x", which then takes the song's place. Text is read as
 * MP3Tools.codingFlags[0] says and written as codingFlags[1] says: 0 UTF-8, 1 one byte a character.
 */
public class TagEditor extends Joiner
{
	/**
	 * The ID3v1 artist, title and album, then the ID3v2 ones.
	 */
	public String artist1, title1, album1, artist2, title2, album2;
	private String path;
	private static final String[] FRAMES = {"TPE1", "TIT2", "TALB"};
	
	/**
	 * Reads the ID3v1 tag: the last 128 bytes, when they start with "TAG".
	 */
	public void readId3v1(String path)
	{
		try
		{
			byte[] tag = id3v1(new FileInfo(path));
			title1 = text(tag, 3, 30, 0);
			artist1 = text(tag, 33, 30, 0);
			album1 = text(tag, 63, 30, 0);
		}
		catch (Exception ex) {}
	}
	/**
	 * Reads TPE1, TIT2 and TALB of an ID3v2.3 or 2.4 tag at the file's start.
	 */
	public void readId3v2(String path)
	{
		try
		{
			DataInputStream in = new DataInputStream(new FileInfo(path).input(0));
			byte[] header = new byte[10];
			in.readFully(header);
			int version = header[3];
			if (header[0] == 'I' && header[1] == 'D' && header[2] == '3' && (version == 3 || version == 4))
			{
				int left = FileInfo.number(header, 6, 7);
				if ((header[5] & 0x40) != 0)
				{
					// The extended header's size leaves itself out in 2.3 and counts itself in 2.4.
					in.readFully(header, 0, 4);
					int size = version == 3 ? FileInfo.number(header, 0, 8) : FileInfo.number(header, 0, 7) - 4;
					in.skipBytes(size);
					left -= 4 + size;
				}
				while (left > 10)
				{
					in.readFully(header);
					if (header[0] == 0)
						break;
					int size = FileInfo.number(header, 4, version == 3 ? 8 : 7);
					left -= 10 + size;
					String id = new String(header, 0, 4);
					if (size == 0 || !(id.equals(FRAMES[0]) || id.equals(FRAMES[1]) || id.equals(FRAMES[2])))
					{
						// Other frames, such as a picture, are passed over unread.
						in.skipBytes(size);
						continue;
					}
					byte[] body = new byte[size];
					in.readFully(body);
					String text = text(body, 1, size - 1, body[0]);
					if (id.equals(FRAMES[0])) artist2 = text;
					if (id.equals(FRAMES[1])) title2 = text;
					if (id.equals(FRAMES[2])) album2 = text;
				}
			}
			in.close();
		}
		catch (Exception ex) {}
	}
	/**
	 * Starts writing the tags and the audio into path + "x", in chunks of cutBytes.
	 */
	public void write(String path, int cutBytes)
	{
		this.path = path;
		this.cutBytes = cutBytes;
		output = path + "x";
		new Thread(this).start();
	}
	boolean work() throws IOException
	{
		FileInfo file = new FileInfo(path);
		long start = file.audioStart(), end = file.fileSize() - (id3v1(file) != null ? 128 : 0);
		DataOutputStream data = new DataOutputStream(out = new FileInfo(output).output());
		if (artist2.length() + title2.length() + album2.length() > 0)
		{
			byte[][] texts = {encode(artist2), encode(title2), encode(album2)};
			int size = 0;
			for (int i = 0; i < 3; i++)
				size += 11 + texts[i].length;
			data.write(new byte[] {'I', 'D', '3', 3, 0, 0, (byte)(size >> 21 & 127), (byte)(size >> 14 & 127), (byte)(size >> 7 & 127), (byte)(size & 127)});
			for (int i = 0; i < 3; i++)
			{
				data.write(FRAMES[i].getBytes());
				data.writeInt(texts[i].length + 1);
				data.writeShort(0);
				data.writeByte(MP3Tools.codingFlags[1] == 0 ? 3 : 0);
				data.write(texts[i]);
			}
		}
		in = file.input(start);
		if (!copy(in, data, end - start, new byte[cutBytes], MP3Tools.progressScreen))
			return false;
		if (artist1.length() + title1.length() + album1.length() > 0)
		{
			byte[] tag = new byte[128];
			tag[0] = 'T';
			tag[1] = 'A';
			tag[2] = 'G';
			put(tag, 3, title1);
			put(tag, 33, artist1);
			put(tag, 63, album1);
			tag[127] = (byte)255;
			data.write(tag);
		}
		return true;
	}
	/**
	 * Once the streams are closed: the new file takes the song's place, or goes when the job failed
	 * or was stopped.
	 */
	void finish(String message)
	{
		if (message == DONE)
		{
			new FileInfo(path).delete();
			new FileInfo(output).rename(path);
		}
		else
			new FileInfo(output).delete();
		if (message != STOPPED)
			alert(message);
	}
	/**
	 * The last 128 bytes when they are an ID3v1 tag, else null.
	 */
	private static byte[] id3v1(FileInfo file) throws IOException
	{
		byte[] tag = new byte[128];
		DataInputStream in = new DataInputStream(file.input(file.fileSize() - 128));
		in.readFully(tag);
		in.close();
		return tag[0] == 'T' && tag[1] == 'A' && tag[2] == 'G' ? tag : null;
	}
	private static void put(byte[] tag, int offset, String text) throws IOException
	{
		byte[] bytes = encode(text);
		System.arraycopy(bytes, 0, tag, offset, Math.min(bytes.length, 30));
	}
	private static byte[] encode(String text) throws IOException
	{
		if (MP3Tools.codingFlags[1] == 0)
			return text.getBytes("UTF-8");
		byte[] bytes = new byte[text.length()];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte)text.charAt(i);
		return bytes;
	}
	/**
	 * Text from its bytes, without trailing NULs and spaces. ID3v2 encodings 1 and 2 are UTF-16, with
	 * or without a byte order mark; other bytes are read as the read-encoding setting says.
	 */
	private static String text(byte[] data, int offset, int length, int encoding) throws IOException
	{
		String text;
		if (encoding == 1 || encoding == 2)
		{
			boolean littleEndian = false;
			if (encoding == 1 && length >= 2 && (data[offset] & 255) + (data[offset + 1] & 255) == 0xFF + 0xFE)
			{
				littleEndian = data[offset] == (byte)0xFF;
				offset += 2;
				length -= 2;
			}
			char[] chars = new char[length / 2];
			for (int i = 0; i < chars.length; i++)
			{
				int first = data[offset + 2 * i] & 255, second = data[offset + 2 * i + 1] & 255;
				chars[i] = (char)(littleEndian ? second << 8 | first : first << 8 | second);
			}
			text = new String(chars);
		}
		else if (MP3Tools.codingFlags[0] == 0)
			text = new String(data, offset, length, "UTF-8");
		else
		{
			char[] chars = new char[length];
			for (int i = 0; i < length; i++)
				chars[i] = (char)(data[offset + i] & 255);
			text = new String(chars);
		}
		int end = text.length();
		while (end > 0 && (text.charAt(end - 1) == 0 || text.charAt(end - 1) == ' '))
			end--;
		return text.substring(0, end);
	}
}
