/*
 * Writes a carriage return before each newline so that lines end in CR LF; LineEndingInputStream
 * strips each CR again.
 */
package file;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class LineEndingOutputStream extends FilterOutputStream
{
	public LineEndingOutputStream(OutputStream out)
	{
		super(out);
	}

	public void write(int ch) throws IOException
	{
		if (ch == '\n')
			super.write('\r');
		super.write(ch);
	}
}
