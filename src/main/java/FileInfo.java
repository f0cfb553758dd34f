import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * A file or folder on the phone's memory cards, named by its path, such as /a/mobile/audio/song.mp3
 * or /a/mobile/. The connection is opened for each call only, so an object made at the root level,
 * with an empty path, costs nothing. Failures answer false, -1 or an empty list.
 */
public class FileInfo
{
	private String path;
	
	public FileInfo(String path)
	{
		this.path = path;
	}
	private FileConnection open() throws IOException
	{
		return (FileConnection)Connector.open("file://" + path);
	}
	/**
	 * The memory cards, each as "/" + root, such as "/a/".
	 */
	public static String[] listRoots()
	{
		return names(FileSystemRegistry.listRoots(), "/");
	}
	/**
	 * The folder's entries; folder names end in "/".
	 */
	public String[] list()
	{
		try
		{
			FileConnection connection = open();
			String[] entries = names(connection.list(), "");
			connection.close();
			return entries;
		}
		catch (Exception e)
		{
			return new String[0];
		}
	}
	private static String[] names(Enumeration entries, String prefix)
	{
		Vector names = new Vector();
		while (entries.hasMoreElements())
			names.addElement(prefix + entries.nextElement());
		String[] array = new String[names.size()];
		names.copyInto(array);
		return array;
	}
	public long fileSize()
	{
		try
		{
			FileConnection connection = open();
			long size = connection.fileSize();
			connection.close();
			return size;
		}
		catch (Exception e)
		{
			return -1;
		}
	}
	/**
	 * Deletes the file, or the folder when it is empty.
	 */
	public boolean delete()
	{
		try
		{
			FileConnection connection = open();
			connection.delete();
			connection.close();
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}
	/**
	 * Renames to the name after the last "/" of newPath, in the same folder. A name that is taken
	 * answers false, as a phone's rename refuses it.
	 */
	public boolean rename(String newPath)
	{
		String name = newPath.substring(newPath.lastIndexOf('/') + 1);
		try
		{
			FileConnection target = new FileInfo(path.substring(0, path.lastIndexOf('/') + 1) + name).open();
			boolean taken = target.exists();
			target.close();
			if (taken)
				return false;
			FileConnection connection = open();
			connection.rename(name);
			connection.close();
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}
	/**
	 * Copies the file to destPath in chunks of cutBytes bytes. False when destPath exists or its
	 * folder is missing.
	 */
	public boolean copyTo(String destPath, int cutBytes)
	{
		try
		{
			FileConnection destination = new FileInfo(destPath).open();
			destination.create();
			OutputStream out = destination.openOutputStream();
			InputStream in = input(0);
			new Joiner().copy(in, out, Long.MAX_VALUE, new byte[cutBytes], null);
			in.close();
			out.close();
			destination.close();
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}
	/**
	 * The file's bytes from the offset skip on.
	 */
	InputStream input(long skip) throws IOException
	{
		FileConnection connection = open();
		InputStream in = connection.openInputStream();
		connection.close();
		long skipped;
		while (skip > 0 && (skipped = in.skip(skip)) > 0)
			skip -= skipped;
		return in;
	}
	/**
	 * Writes the file anew, creating it when it is missing.
	 */
	OutputStream output() throws IOException
	{
		FileConnection connection = open();
		if (connection.exists())
			connection.truncate(0);
		else
			connection.create();
		OutputStream out = connection.openOutputStream();
		connection.close();
		return out;
	}
	/**
	 * Where the audio starts: after the ID3v2 tag, header and footer included, or 0 without one.
	 */
	long audioStart() throws IOException
	{
		byte[] header = new byte[10];
		InputStream in = input(0);
		int read = in.read(header);
		in.close();
		if (read < 10 || header[0] != 'I' || header[1] != 'D' || header[2] != '3')
			return 0;
		return 10 + number(header, 6, 7) + ((header[5] & 0x10) != 0 ? 10 : 0);
	}
	/**
	 * A big-endian number of four bytes, of which bits are used: 8, or 7 for an ID3v2 syncsafe size.
	 */
	static int number(byte[] data, int offset, int bits)
	{
		int number = 0;
		for (int i = offset; i < offset + 4; i++)
			number = (number << bits) | (data[i] & (255 >> (8 - bits)));
		return number;
	}
}
