/*
 * Builds a test's target and nontarget sequence from fixed bit tables, one bit per interval, where
 * a set bit means target. getForTest picks the table and an ordering of its rows from the test's
 * format and version. create then unpacks the chosen rows into a BitSet block by block, and
 * isTarget reads that set back by interval index. A pattern can also view part of another
 * pattern's bits through an offset, sharing the same BitSet.
 */
package data;

import java.util.BitSet;

/**
 * Use the getForTest method to create a new test pattern.
 * Targets are represented by set bits, non-targets by clear bits.
 */
public class TestPattern {
    private static int PracticeCount = 36;
    private static final short PracticeTest[][] = {
        { 44,4,66,4,24,68,8,32,41 },
        {211,251,189,251,231,187,247,223,214},
    };
    
    private static int StandardCount = 162;
    private static int Q12ResponseCount = 36;
    private static int Q34ResponseCount = 126;
    
    private static final short StandardTest[][] = {
        {2,128,136,65,144,66,36,4,11,34,8,88,8,20,64,128,132,193,67,4,0},
        {160,32,96,128,132,64,148,129,136,65,1,65,2,2,88,70,136,72,16,16,64},
        {253,127,119,190,111,189,219,251,244,221,247,167,247,235,191,127,123,62,188,251,192},
        {95,223,159,127,123,191,107,126,119,190,254,190,253,253,167,185,119,183,239,239,128},
    };
    
    /**
     * Rows 0 and 3 are shared with StandardTest. Rows 1 and 2 are cloned, so the static block
     * below changes only the first byte of the copies.
     */
    private static final short SwappedStandardTest[][] = { StandardTest[0], StandardTest[1].clone(), StandardTest[2].clone(), StandardTest[3] };
    
    static {
    	SwappedStandardTest[1][0] = 192;
    	SwappedStandardTest[2][0] = 254;
    }
    
    /**
     * Each row lists which StandardTest rows, in order, form a format's blocks. Format n uses row
     * n - 1; four-entry rows give 648 intervals and two-entry rows give 324.
     */
    private static final int quarterOrder[][] = { 
    		{ 0,1,2,3 },
    		{ 3,2,1,0 },
    		{ 2,3,2,3 },
    		{ 0,2,1,3 },
    		{ 0,3 },
    		{ 0,2 },
    		{ 0,1 },
    		{ 2,3 }
    };
    
    private final BitSet bits;
    
    private final int sections;
    private final int size;
    private final int offset;
    
    public TestPattern(BitSet bits, int sections, int size)
    {
        this.bits = bits;
        this.sections = sections;
        this.size = size;
        this.offset = 0;
        
        assert this.size >= 0;
        assert this.size >= this.sections;
    }
    
    /**
     * Views base's bits from offset, which must fall on a section boundary. Size is rounded up to
     * whole sections: a section size of 162 and a size of 200 give 2 sections and 324 intervals.
     */
    public TestPattern(TestPattern base, int offset, int size)
    {
        this.bits = base.bits;

        int sectionSize = base.size / base.sections;
        assert offset % sectionSize == 0;

        // Correct, if the desired size doesn't produce integral sections.
        this.sections = (size + sectionSize - 1) / sectionSize;
        this.size = this.sections * sectionSize;
        this.offset = offset;
        
        assert this.size >= 0;
        assert this.size >= this.sections;
    }
    
    /**
     * Unpacks each chosen row, most significant bit first, into its block starting at count * b. A
     * row may hold more than count bits: the next block overwrites the spill, and the last block's
     * spill is cleared. Practice rows give 72 bits each, but only 36 are kept per block.
     */
    private static BitSet create(short input[][], int order[], int count)
    {
        final int blocks = order.length;
        final int bits = count * blocks;
        
        BitSet out = new BitSet(bits);

        // Create from input dataset
        for (int b = 0; b < blocks; ++b)
        {
            int count_at = count*b;
            for (short byte_at : input[order[b]]) { 
            	for (short i=128; i!=0; i>>=1) {
            		out.set(count_at++, ((byte_at&i)!=0));
            	}
            }
        }
        
        // Truncate, if the bitset is too large.
        out.clear(bits, out.size());
        
        return out;
    }

    private TestPattern(short input[][], int order[], int count)
    {
    	this(create(input, order, count), order.length, order.length*count);
    }
    
    /**
     * Format 0 gives the two-block practice pattern. Formats 1 to 8 index quarterOrder, and other
     * values throw ArrayIndexOutOfBoundsException. Version is read only for nonzero formats and
     * must then be non-null.
     */
    public static TestPattern getForTest(TestInfo test)
    {
    	int n = test.getFormat();
    	
    	if (n == 0) {
    		return new TestPattern(PracticeTest, new int[] {0,1}, PracticeCount);
    	}
    	
    	String version = test.getVersion();
    	
    	short input[][] = StandardTest;
    	
    	if (version.startsWith("7") || version.equals("HT1.1")) {
			input = SwappedStandardTest;
    	}
    	
    	return new TestPattern(input, quarterOrder[n-1], StandardCount);
    }

    /**
     * Indices past the stored bits return false, because BitSet reads positions beyond its length
     * as clear.
     */
    public boolean isTarget(int i)
    {
        return bits.get(i + offset);
    }
    
    public int size()
    {
        return size;
    }
    
    public int sections()
    {
        return sections;
    }
    
    public int sectionSize()
    {
        return size / sections;
    }
    
    /**
     * Fixed per-block counts chosen by pattern size. Block indices outside the listed cases, and
     * patterns of any other size such as practice, give 0.
     */
    public int targets(int block)
    {
    	if (size() == 4*StandardCount) {
    		switch (block) {
    		case 0: case 1: return Q12ResponseCount;
    		case 2: case 3: return Q34ResponseCount;
    		case 4:         return 2 * Q12ResponseCount;
    		case 5:         return 2 * Q34ResponseCount;
    		case 6:         return 2 * StandardCount;
    		}
    	} else if (size() == 2*StandardCount) {
    		switch (block) {
    		case 0: return Q12ResponseCount;
    		case 1: return Q34ResponseCount;
    		case 2: return StandardCount;
    		}
    	}
    	
    	return 0;
    }
    
    /**
     * Prints one T or N per interval. The arguments are the format, default 1, and the version,
     * default empty.
     */
    public static void main(String args[]) 
    {
    	TestInfo test = new TestInfo();
    	
    	if (args.length > 0) {
    		test.setFormat(Integer.parseInt(args[0]));
    	} else {
    		test.setFormat(1);
    	}
    	
    	if (args.length > 1) {
    		test.setVersion(args[1]);
    	} else {
    		test.setVersion("");
    	}
    	
    	TestPattern pat = getForTest(test);
    	
    	for (int i=0; i < pat.size(); ++i) {
    		if (pat.isTarget(i))
    			System.out.println("T");
    		else
    			System.out.println("N");
    	}
    }

}
