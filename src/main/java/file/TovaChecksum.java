package file;

/**
 * A 32 bit checksum.
 */
public final class TovaChecksum
{
	/**
	 * low is the running sum of the bytes, high the running sum of low;
	 * they form the lower and upper 16 bits of the checksum.
	 */
	private short low, high;
	
	public void add(int v)
	{
		low+=(v&0xff);
		high+=low;
	}

	public int sum()
	{
		// Mask low because a short sign-extends, e.g. low -1 must give 0xffff.
		return (low&0xffff) | (high<<16);
	}
}
