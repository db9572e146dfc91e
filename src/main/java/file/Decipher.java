/*
 * Reverses Encipher: it reads one key byte per input byte, turns 0xDC back into a backslash, and
 * subtracts the key modulo 95 for 0x20–0x7F.
 */
package file;

import java.io.IOException;
import java.io.InputStream;

public class Decipher extends InputStream
{
	private static final int NUMBER_OF_CHARS = 0x5f;
	private final InputStream in;
	private final InputStream key;

	public Decipher(InputStream in, InputStream key)
	{
		this.in = in;
		this.key = key;
	}

	public int read() throws IOException
	{
		int ch = in.read();
		if (ch < 0)
			return ch;
		int keyCh = key.read();
		ch &= 0xFF;
		if (ch == 0xDC)
			ch = 0x5C;
		if (ch >= 0x20 && ch <= 0x7F)
		{
			// Example: 'Q' (81) with key '0' (48) gives 81-48+95=128, 128%95=33, plus 0x20 is 65,
			// 'A'.
			ch -= keyCh;
			ch += NUMBER_OF_CHARS;
			ch %= NUMBER_OF_CHARS;
			ch += 0x20;
		}
		return ch;
	}

}
