/*
 * Returns the key's characters in passes, each pass in an order set by a permutation built from
 * perm. After each pass, perm is changed by an add and an XOR, and a new order is built.
 */
package file;

import java.io.InputStream;

public class KeyInputStream extends InputStream
{
	private static final long ID_NUM_ADDER = 1160512417;
	private static final long SECURITY_XOR_MASK = 0x09563592;
	private final char[] key;
	private int offset;
	private int perm;
	private final byte[] permArray;

	public KeyInputStream(String key, int offset, int perm)
	{
		this.key = key.toCharArray();
		// Reading starts this far into the first pass.
		this.offset = offset % this.key.length;
		this.perm = perm;
		permArray = new byte[this.key.length];
		forcePerm();
	}

	public int read()
	{
		byte ret = (byte)key[permArray[offset]];
		offset = (offset + 1) % key.length;
		if (offset == 0)
		{
			perm += ID_NUM_ADDER;
			perm ^= SECURITY_XOR_MASK;
			forcePerm();
		}
		return ret;
	}

	private void forcePerm()
	{
		getDigits(permArray, perm);
		for (int i = 0, used = 0; i < key.length; i++)
		{
			// Moves a taken index up modulo the key length until it is free; the int bitmask
			// limits keys to 32 characters. Example, length 3 with digits 0,0,1: the order becomes
			// 0,1,2.
			while ((used & 1 << permArray[i]) != 0)
				permArray[i] = (byte)((permArray[i] + 1) % key.length);
			used |= 1 << permArray[i];
		}
	}

	public static void getDigits(byte[] digits, long value)
	{
		// Masks value to its unsigned 32 bits, so a negative perm still gives digits from 0 to
		// length-1, most significant first.
		value &= 0xFFFFFFFFl;
		for (int i = digits.length - 1; i >= 0; i--)
		{
			digits[i] = (byte)(value % digits.length);
			value /= digits.length;
		}
	}
}
