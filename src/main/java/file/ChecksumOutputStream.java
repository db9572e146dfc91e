/*
 * Copies each byte to the wrapped stream and into a TovaChecksum; close() appends "CHECKSUM: ",
 * the decimal sum, a newline and a zero byte.
 */
package file;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ChecksumOutputStream extends FilterOutputStream
{
	private final TovaChecksum check = new TovaChecksum();

	public ChecksumOutputStream(OutputStream out)
	{
		super(out);
	}

	public void write(int ch) throws IOException
	{
		super.write(ch);
		check.add(ch);
	}

	public void close() throws IOException
	{
		// Taken first because the trailer writes pass back through write(int) and change the sum.
		int sum = check.sum();
		write("CHECKSUM: ".getBytes("US-ASCII"));
		write(String.valueOf(sum).getBytes("US-ASCII"));
		write(0xA); // \n
		write(0); // null char
		super.close();
	}
}
