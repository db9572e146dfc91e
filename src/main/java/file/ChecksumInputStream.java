/*
 * Passes bytes through while adding each to a TovaChecksum, and ends the stream at a trailer
 * "CHECKSUM: n" whose number equals the running sum. The trailer is looked for only at the very
 * start and right after each newline byte. When that look-ahead fails, reset() rewinds so those
 * bytes are still returned as data. After a match, every read returns -1.
 */
package file;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StreamCorruptedException;

public class ChecksumInputStream extends InputStream
{
	/**
	 * Mark limit equals the marker plus buf, so reset() stays valid after isChecksum reads all 32
	 * bytes.
	 */
	private static final int maxlen = 32;
	private static final char[] marker = "CHECKSUM: ".toCharArray();
	private final byte[] buf = new byte[maxlen - marker.length];
	private final TovaChecksum check = new TovaChecksum();
	private final InputStream in;
	private boolean done = false;

	public ChecksumInputStream(InputStream in) throws IOException
	{
		this.in = new BufferedInputStream(in);
		if (!isChecksum())
			this.in.reset();
	}

	private boolean isChecksum() throws IOException
	{
		in.mark(maxlen);
		for (int i = 0; i < marker.length; i++)
			if (in.read() != marker[i])
				return false;

		int len = in.read(buf), i;
		// If read returned -1, i stays 0, the empty string fails parseInt and the trailer is
		// rejected.
		for (i = 0; i < len && buf[i] != 0xA; i++);
		try
		{
			String stored = new String(buf, 0, i, "US-ASCII").trim();
			if (check.sum() != Integer.parseInt(stored))
				return false;
		}
		catch (NumberFormatException e)
		{
			return false;
		}
		done = true;
		return true;
	}

	public int read() throws IOException
	{
		if (done)
			return -1;
		int ret = in.read();

		if (ret == -1)
			throw new StreamCorruptedException("end-of-file reached before valid checksum");

		// The newline is added before the trailer check, so the stored sum must include it.
		check.add(ret);
		if (ret == 0xA && !isChecksum())
			in.reset();
		return ret;
	}

	public void close() throws IOException
	{
		in.close();
	}
}
