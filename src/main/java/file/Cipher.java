package file;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.util.Random;

public class Cipher
{
	private static final String version = "TOVA_7_2_Data_File\n";
	private static final String oldversion = "TOVA_Data_File\n";
	/**
	 * Only indexes 0 to 9 are ever picked or accepted, because the key index is written as one
	 * character and decipher() rejects anything above 9.
	 */
	private static final String[] keys = {
		"PLACEHOLD0", "PLACEHOLD1", "PLACEHOLD2", "PLACEHOLD3",
		"PLACEHOLD4", "PLACEHOLD5", "PLACEHOLD6", "PLACEHOLD7",
		"PLACEHOLD8", "PLACEHOLD9", "PLACEHOLDA"
	};
	private static final Random random = new Random();
	private static final int KEY_VALUE_ADDON = 22;
	private static final int KEYORDERING_ADDON = 14;

	/* encipher(OutputStream out, int offset, String key, int perm)
	 *
	 * out:     The OutputStream where the text will end up.
	 * offset:  The offset within out where the text will start.
	 * key:     The key that will be used to encrypt text.
	 * perm:    The permutation number that will encrypt text.
	 *
	 * Returns an OutputStream that will encrypt text
	 * that is fed to it; that text will then be fed to out.
	 */

	public static OutputStream encipher(OutputStream out, int offset, String key, int perm)
	{
		return new Encipher(out, new KeyInputStream(key, offset, perm));
	}

	/* encipher(OutputStream out, int offset, int key, int perm)
	 *
	 * out:     The OutputStream where the text will end up.
	 * offset:  The offset within out where the text will start.
	 * key:     An index into keys to choose which key will be used to
	 *          encrypt the text.
	 * perm:    The permutation number that will encrypt text.
	 *
	 * Returns an OutputStream that will encrypt text using
	 * keys[key]  that is fed to it; that text will then be fed to out.
	 */
	public static OutputStream encipher(OutputStream out, int offset, int key, int perm) throws IOException
	{
		// The header line is one character for the key index, then the ten digits of perm each
		// shifted by a key character, then a newline. Key index 0 is written as 'F'.
		out.write(key + KEY_VALUE_ADDON + '0');
		byte[] digits = new byte[10];
		KeyInputStream.getDigits(digits, perm);
		for (int i = 0; i < digits.length; i++)
			digits[i] += keys[key].charAt(i) + KEYORDERING_ADDON + '0';
		out.write(digits);
		out.write(0xA);
		// The header adds 12 bytes to the offset: the key character, the ten digits and the
		// newline.
		return encipher(out, offset + digits.length + 2, keys[key], perm);
	}

	/* encipher(OutputStream out, int offset)
	 *
	 * out:     The OutputStream where the text will end up.
	 * offset:  The offset within out where the text will start.
	 *
	 * Returns an OutputStream that will encrypt text
	 * that is fed to it; that text will then be fed to out.
	 * The key that will encrypt and the number that permutes the key
	 * are selected randomly.
	 */
	public static OutputStream encipher(OutputStream out, int offset) throws IOException
	{
		return encipher(out, offset, random.nextInt(10), random.nextInt());
	}

	/* encipher(OutputStream out)
	 *
	 * out:     The OutputStream where the text will end up.
	 *
	 * Returns an OutputStream that will encrypt text
	 * that is fed to it; that text will then be fed to out.
	 * The key that will encrypt and the number that permutes the key
	 * are selected randomly.
	 */
	public static OutputStream encipher(OutputStream out) throws IOException
	{
		// Wrapped first so every \n written below goes out as \r\n. Offsets still count the \n as
		// one byte, just as decipher(in) does.
		out = new LineEndingOutputStream(out);
		out.write(version.getBytes("US-ASCII"));
		return encipher(out, version.length());
	}

	/* decipher(InputStream in, int offset, String key, int perm)
	 *
	 * in:      The InputStream where the text comes from.
	 * offset:  The offset within in where the text will start.
	 * key:     The key that will be used to decrypt text.
	 * perm:    The permutation number that will decrypt text.
	 *
	 * Returns an InputStream that will decrypt text
	 * provided by in.
	 */
	public static InputStream decipher(InputStream in, int offset, String key, int perm)
	{
		return new Decipher(in, new KeyInputStream(key, offset, perm));
	}

	/* decipher(InputStream in, int offset)
	 *
	 * in:      The InputStream where the text comes from.
	 * offset:  The offset within in where the text will start.
	 *
	 * Returns an InputStream that will decrypt text
	 * provided by in.
	 * It is assumed that the key and permutation number are
	 * found on the first line after offset.
	 */
	public static InputStream decipher(InputStream in, int offset) throws IOException
	{
		int key = in.read() - KEY_VALUE_ADDON - '0';
		byte[] digits = new byte[10];

		if (key < 0 || key > 9)
			throw new StreamCorruptedException();
		// A short read of the digits counts as corruption.
		if (in.read(digits) < digits.length || in.read() != 0xA)
			throw new StreamCorruptedException();
		int perm = 0;
		for (int i = 0; i < digits.length; i++)
		{
			// Rebuilds perm in base 10. Values above Integer.MAX_VALUE wrap, so -1, written as
			// 4294967295, comes back as -1.
			perm *= digits.length;
			digits[i] -= keys[key].charAt(i) + KEYORDERING_ADDON + '0';

			if (digits[i] < 0 || digits[i] > 9)
				throw new StreamCorruptedException();

			perm += digits[i];
		}
		return decipher(in, offset + digits.length + 2, keys[key], perm);
	}

	/* decipher(InputStream in)
	 *
	 * in:      The InputStream where the text comes from.
	 *
	 * Returns an InputStream that will decrypt text
	 * found in in.  Assumes that the version text is the first
	 * line of the file and the key and permutation number are
	 * on the second.
	 */
	public static InputStream decipher(InputStream in) throws IOException
	{
		String thisversion;
		in = new LineEndingInputStream(in);
		int length;
		// The first five characters are shared by both versions, and the sixth tells them apart.
		for (length = 0; length < 5; length++)
			if (in.read() != version.charAt(length))
				throw new IllegalArgumentException("Not a T.O.V.A. 7 file.");

		int ch;
		ch = in.read();
		if (ch == '7')
			thisversion = version;
		else if (ch == 'D')
			thisversion = oldversion;
		else
			throw new IllegalArgumentException("Not a T.O.V.A. 7 file.");

		// length++ skips the character already read. length ends at 19 for the new header and 15
		// for the old, and the key stream starts from that offset.
		for (length++; length < thisversion.length(); length++)
			if (in.read() != thisversion.charAt(length))
				throw new IllegalArgumentException("Not a T.O.V.A. 7 file.");

		return decipher(in, length);
	}

	/* main
	 *
	 * Command line interface to encipher() and decipher().
	 * Use "-e" for encryption and "-d" for decryption.
	 * Name the file to be read as the last argument.
	 * Without a file name, or with "-", input will come from
	 * standard input; output will go to standard output.
	 */
	public static void main(String[] args) throws IOException
	{
		String filename = null;
		// This stays null only if neither flag appears. The last -e or -d wins, and the last other
		// argument is taken as the file name.
		Boolean decipher = null;
		for (int i = 0; i < args.length; i++)
			if (args[i].equals("-e"))
				decipher = false;
			else if (args[i].equals("-d"))
				decipher = true;
			else
				filename = args[i];

		if (decipher == null)
		{
			System.err.println("Usage: must have -d or -e");
			System.exit(1);
		}

		InputStream in = System.in;
		OutputStream out = System.out;
		if (filename != null && !filename.equals("-"))
			in = new FileInputStream(filename);
		if (decipher)
			in = decipher(new BufferedInputStream(in));
		else
			out = encipher(new BufferedOutputStream(out));

		byte[] buf = new byte[1024];
		for (int len; (len = in.read(buf)) > 0; )
			out.write(buf, 0, len);

		// Closing flushes the buffered, enciphered output.
		out.close();
	}
}
