/*
 * Shifts each byte from 0x20 to 0x7F by the next key byte within 95 codes and writes a backslash
 * result as 0xDC. A key byte is used for every byte, even an unshifted one, so Decipher stays in
 * step.
 */
package file;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Encipher extends FilterOutputStream
{
	private static final int NUMBER_OF_CHARS = 0x5f;
	private final InputStream key;

	public Encipher(OutputStream out, InputStream key)
	{
		super(out);
		this.key = key;
	}

	public void write(int ch) throws IOException
	{
		super.write(encipher(ch));
	}

	private int encipher(int ch) throws IOException
	{
		int keyCh = key.read();
		if (ch >= 0x20 && ch <= 0x7F)
		{
			// Example: 'A' (65) with key '0' (48) gives 65+48-64=49, 49%95=49, plus 0x20 is 81,
			// 'Q'.
			ch += keyCh;
			ch -= 0x40;
			ch %= NUMBER_OF_CHARS;
			ch += 0x20;
			if (ch == 0x5C)
				ch = 0xDC;
		}
		return ch;
	}
}
