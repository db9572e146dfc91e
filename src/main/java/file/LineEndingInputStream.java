/*
 * Drops every carriage return and treats a zero byte as end of stream. Once a zero is seen, done
 * stays set and each later read returns -1.
 */
package file;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class LineEndingInputStream extends FilterInputStream
{
	private boolean done;

	public LineEndingInputStream(InputStream in)
	{
		super(in);
	}

	public int read() throws IOException
	{
		int ret;
		for (ret = super.read(); ret == '\r'; ret = super.read());
		if (ret == 0)
			done = true;
		if (done)
			return -1;
		return ret;
	}

	public int read(byte[] b, int off, int len) throws IOException
	{
		int from = 0, to = 0;
		int ret = super.read(b, off, len);
		// Compacts the kept bytes in place, with to trailing from; bytes after a zero are dropped.
		while (!done && from < ret)
		{
			if (b[off + from] == '\r')
				from++;
			else if (b[off + from] == 0)
				done = true;
			else
				b[off + to++] = b[off + from++];
		}
		// report end of stream like read() does
		if (to == 0 && (ret < 0 || done))
			return -1;
		// a chunk of carriage returns only: read on
		if (to == 0 && len > 0)
			return read(b, off, len);
		return to;
	}
}
