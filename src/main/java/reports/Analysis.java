/*
 * Scores a run of test responses against a target/nontarget pattern: it counts hits, omissions,
 * commissions, errors, interrupts and anticipatory trials, and derives d' and beta from two of the
 * resulting rates. The constructor walks a PostCommissionIterator once, using a running position
 * to ask the pattern whether each response falls on a target, then stores the tallies in final
 * fields. analyze cuts the pattern into equal sections, then for more than two sections adds
 * first-half and second-half analyses, and for more than one section adds a whole-test analysis.
 * The commission state at the end of each block is passed into the next, and usability of combined
 * rows is recomputed from their parts.
 */
package reports;

import data.PostCommissionIterator;
import data.Response;
import data.TestInfo;
import data.TestPattern;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import util.MeanVariance;
import util.ZTransform;

public class Analysis
{
	private final MeanVariance correctResponse, postCommission, commissionTimes;
	private final int correctNonresponse;
	private final int omission;
	private final int error;
	private final int target;
	private final int nontarget, anticipatoryTarget, anticipatoryNontarget;
	private final int multiple;
	private final int interrupt;
	private final int omissionBlocks;
	private final boolean commissionAtEnd;
	private boolean usable = false;
	private boolean valid = false;

	Analysis(Iterator<Response> responses, TestPattern pattern, int anticipatoryTime, boolean lastCommission)
	{
		List<Integer> correctResponse = new ArrayList<>(), postCommission = new ArrayList<>(), commission = new ArrayList<>();
		// isi counts every response the iterator yields and serves as the index into the pattern,
		// so the response list and pattern are assumed to be aligned from position zero.
		int correctNonresponse = 0, omission = 0, error = 0, target = 0, nontarget = 0, anticipatoryTarget = 0, anticipatoryNontarget = 0, multiple = 0, interrupt = 0, omissionBlocks = 0, omissionRun = 0, isi = 0;
		PostCommissionIterator pci = new PostCommissionIterator(responses, pattern, anticipatoryTime, lastCommission);
		while (pci.hasNext())
		{
			Response r = pci.next();
			// Errors and anticipatory responses skip the hit/omission/commission classification,
			// but they still reach the multiple, interrupt and target counts below.
			if (r.isError())
				error++;
			else if (!r.isAnticipatory(anticipatoryTime))
				if (pattern.isTarget(isi))
				{
					if (r.getTime().isEmpty())
					{
						omission++;
						omissionRun++;
						// Testing for equality counts a run of omissions once when it reaches
						// three; for example, five omissions in a row add one block, not three.
						if (omissionRun == 3)
							omissionBlocks++;
					}
					else
					{
						// Only the first response time is used; extra presses are tallied
						// separately as multiple.
						correctResponse.add(r.getTime().get(0));
						// Post-commission hits are recorded in both lists, so postCommission is a
						// subset of correctResponse.
						if (pci.isPostCommission())
							postCommission.add(r.getTime().get(0));
					}
				}
				else if (r.getTime().isEmpty())
					correctNonresponse++;
				else
					commission.add(r.getTime().get(0));
			if (r.getTime().size() > 1)
				multiple++;
			if (r.isInterrupt())
				interrupt++;
			// Any response time, interrupt or error breaks an omission run, so only consecutive
			// empty target trials build toward a block.
			if (!r.getTime().isEmpty() || r.isInterrupt() || r.isError())
				omissionRun = 0;
			// target counting
			if (!r.isInterrupt() && !r.isError())
				if (pattern.isTarget(isi))
				{
					target++;
					if (r.isAnticipatory(anticipatoryTime))
						anticipatoryTarget++;
				}
				else
				{
					nontarget++;
					if (r.isAnticipatory(anticipatoryTime))
						anticipatoryNontarget++;
				}
			isi++;
		}
		commissionAtEnd = pci.getCommission();
		this.correctResponse = new MeanVariance(correctResponse.iterator());
		this.postCommission = new MeanVariance(postCommission.iterator());
		commissionTimes = new MeanVariance(commission.iterator());
		this.correctNonresponse = correctNonresponse;
		this.omission = omission;
		this.error = error;
		this.target = target;
		this.nontarget = nontarget;
		this.anticipatoryTarget = anticipatoryTarget;
		this.anticipatoryNontarget = anticipatoryNontarget;
		this.multiple = multiple;
		this.interrupt = interrupt;
		this.omissionBlocks = omissionBlocks;
		// With a pattern of 10 positions, 6 or more responses make the analysis usable, but it is
		// valid only if all 10 arrive without errors or interrupts.
		if (isi > pattern.size()/2)
			usable = true;
		if (isi == pattern.size() && error == 0 && interrupt == 0)
			valid = true;
	}

	public MeanVariance getCorrectResponse() {
		return correctResponse;
	}

	public MeanVariance getPostCommission() {
		return postCommission;
	}

	public MeanVariance getCommissionTimes() {
		return commissionTimes;
	}

	public int getCorrectNonresponse() {
		return correctNonresponse;
	}

	public int getOmission() {
		return omission;
	}

	public int getError() {
		return error;
	}

	public int getTarget() {
		return target;
	}

	public int getNontarget() {
		return nontarget;
	}
	
	public int getAnticipatoryTarget() 
	{
		return anticipatoryTarget;
	}

	public int getAnticipatoryNontarget() 
	{
		return anticipatoryNontarget;
	}

	public int getMultiple() {
		return multiple;
	}

	public int getInterrupt() {
		return interrupt;
	}

	public int getOmissionBlocks() {
		return omissionBlocks;
	}

	public boolean isUsable() {
		return usable;
	}

	private void setUsable(boolean usable) {
		this.usable = usable;
	}

	public boolean isValid() {
		return valid;
	}
	
	private static double clip(double v, double lo, double hi)
	{
		return Math.min(Math.max(v, lo), hi);
	}
	
	private static double getZ(double num, double denom)
	{
		// Clipping keeps the ratio strictly inside (0,1); for example, 0 of 20 becomes 0.00001. A
		// 0/0 ratio is NaN, and Math.max and Math.min return NaN unchanged.
		return ZTransform.z(clip(num / denom, 0.00001, 0.99999));
	}
	
	private double getZF()
	{
		return getZ(correctNonresponse, nontarget);
	}
	
	private double getZH()
	{
		return getZ(omission, target);
	}
	
	/**
	 * d'
	 */
	public double getDPrime()
	{
		return getZF() - getZH();
	}
	
	private static double getY(double z)
	{
		// This is the standard normal density without its constant factor, which cancels in the
		// beta ratio.
		return Math.exp(z * z / -2.0);
	}
	
	private double getYH()
	{
		return getY(getZH());
	}
	
	private double getYF()
	{
		return getY(getZF());
	}
	
	/**
	 * Beta
	 */
	public double getBeta()
	{
		return getYH() / getYF();
	}

	private static boolean add(List<Analysis> list, List<Response> total, TestPattern pattern, int offset, int next, int anticipatoryTime, boolean lastCommission)
	{
		// The slice is clamped to the responses that exist, while the sub-pattern still spans the
		// full section, so a short response list gives a shorter or empty block that may not be
		// usable.
		int hi = Math.min(total.size(), next);
		int lo = Math.min(hi, offset);
		List<Response> block = total.subList(lo, hi);
		TestPattern cur = new TestPattern(pattern, offset, next-offset);
		Analysis analysis = new Analysis(block.iterator(), cur, anticipatoryTime, lastCommission);
		list.add(analysis);
		return analysis.commissionAtEnd;
	}

	public static ArrayList<Analysis> analyze(TestInfo test, int anticipatoryTime)
	{
		TestPattern pattern = TestPattern.getForTest(test);
		List<Response> responses = test.getResponses();
		return analyze(pattern, responses, anticipatoryTime);
	}

	public static ArrayList<Analysis> analyze(TestPattern pattern, List<Response> responses, int anticipatoryTime)
	{
		ArrayList<Analysis> analysis = new ArrayList<>();
		int blockLength = pattern.sectionSize();
		boolean lastCommission = false;
		int offset = 0;
		while (offset < pattern.size())
		{
			// Commission state carries from each section into the next, so the first trials of a
			// section can count as post-commission.
			lastCommission = add(analysis, responses, pattern, offset, offset + blockLength, anticipatoryTime, lastCommission);
			offset += blockLength;
		}
		// With four sections at indices 0 to 3, the halves are appended at 4 and 5, and each half
		// is usable only when both of its quarters are.
		if (analysis.size() > 2)
		{
			int midpoint = pattern.size() / 2;
			lastCommission = add(analysis, responses, pattern, 0, midpoint, anticipatoryTime, false);
			analysis.get(analysis.size() - 1).setUsable(analysis.get(0).isUsable() && analysis.get(1).isUsable());
			add(analysis, responses, pattern, midpoint, pattern.size(), anticipatoryTime, lastCommission);
			analysis.get(analysis.size() - 1).setUsable(analysis.get(2).isUsable() && analysis.get(3).isUsable());
		}
		if (analysis.size() > 1)
		{
			int base = analysis.size() - 2;
			// The whole-test row starts with no prior commission; after two sections it lands at
			// index 2 and needs both sections usable, otherwise at index 6 it needs at least three
			// of the first four.
			analysis.add(new Analysis(responses.iterator(), pattern, anticipatoryTime, false));
			if (base == 0)
				analysis.get(base + 2).setUsable(analysis.get(base).isUsable() && analysis.get(base + 1).isUsable());
			else
			{
				int nUsable = 0;
				for (int i = 0; i < 4; i++)
					if (analysis.get(i).isUsable())
						nUsable++;
				analysis.get(6).setUsable(nUsable >= 3);
			}
		}
		return analysis;
	}
}
