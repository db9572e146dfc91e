package reports;

import data.Medication;
import data.Norms;
import data.SubjectInfo;
import data.TestInfo;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import util.MeanVariance;

/**
 * This class is responsible for generating the spreadsheet-compatible report. Each processed test is
 * written as one line of separated fields, optionally preceded by a legend line naming every field.
 */
public class Spreadsheet implements Report {

	/**
	 * Contains the revision of this report.
	 */
	protected static final String revision = "1";

	/**
	 * Contains the default date format for this report.
	 */
	protected static final DateFormat datefmt = new SimpleDateFormat("MM/dd/yyyy");
	
	/**
	 * Contains the default time format for this report.
	 */
	protected static final DateFormat timefmt = new SimpleDateFormat("HH:mm");

	/**
	 * Indicates the normings to use for each norm in Part 3.
	 */
	// these must be in the same sequence as the raw values computed in part3, since
	// the data will be written out in this sequence
	protected static final Norms[] part3norms = new Norms[] {
		Norms.VARIANCE, Norms.RESPONSE, Norms.DPRIME, Norms.COMMISSION, Norms.OMISSION
	};
	
	/**
	 * Contains the number of blocks {@link #process(TestInfo, String)} is expected to process.
	 * 
	 * @see #process(TestInfo, String)
	 */

	public static final int blocks = 7;

	/**
	 * The interface to the spreadsheet report file.
	 */
	private PrintWriter out;

	/**
	 * This stores the field separator to use.
	 */
	private final char separator;

	/**
	 * Contains the anticipatory time passed on to the analysis.
	 */
	private int anticipatoryTime = 150;

	/**
	 * Outputs a field in the spreadsheet.
	 * 
	 * @param field the field to output.
	 */
	protected void out(Object field) {
		// Every field starts with the separator; the first field of a line is printed directly, so
		// a line never begins with one.
		out.print(separator);
		out.print(field.toString());
	}
	
	/**
	 * Outputs a timestamp in the spreadsheet.
	 * 
	 * @param field the field to output.
	 */
	protected void out(Calendar field) {
		out(datefmt.format(field.getTime()));
	}

	/**
	 * Creates a new report that will write to standard output.
	 */
	public Spreadsheet() {
		this(System.out, ','); // default to comma separated output
	}

	/**
	 * Creates a new report that will write to the given stream.
	 * 
	 * @param outstream the stream to which the report should be written.
	 * @param separator the field separator.
	 */
	public Spreadsheet(OutputStream outstream, char separator) {
		// Output is buffered, so nothing reaches the stream until flush(). runReport replaces this
		// writer with one on its own stream.
		out = new PrintWriter(new BufferedOutputStream(outstream));
		this.separator = separator;
	}

	/**
	 * Contains the titles for Part 1. These names fit the data produced in the following way:
	 * {@link #part1Titles}, followed by the medication fields, followed by {@link #part1bTitles}.
	 * 
	 * @see #part1(TestInfo, double)
	 */
	protected static String[] part1Titles = { "GNUM", "SUBNUM", "SESNUM", "NAME", "DOB", "AGE", "AGEYR",
			"AGEMO", "AGEDAY", "GENDER", "TDATE", "TTIME" };

	/**
	 * Contains the suffixes for the medication names.
	 */
	
	protected static String[] medSuffix = { "N", "D", "I" };

	/**
	 * Contains the titles for Part 1b.
	 * 
	 * @see #part1(TestInfo, double)
	 * @see #part1bTitles
	 */
	protected static String[] part1bTitles = {
		"WEIGHT", "HEIGHT", "CMTS", "TTYPE", "TFORM", "ISI", "STIMON", "STIMOFF",
		"ANTTIME", "VERSION", "SERIAL", "CVERSN", "INTERP"
	};
	
	/**
	 * Contains the suffixes for the block names.
	 */
	protected static String[] block = { "Q1", "Q2", "Q3", "Q4", "H1", "H2", "T" };
	
	/**
	 * Contains the block chart names for Part 2:
	 */
	protected static String[] part2Blocks = { 
		"VAR", "RTM", "DPR", "CO#", "CO%", "COT", "OM#", "OM%", "CR#", "CN#",
		"AT#", "AT%", "AN#", "AN%", "TA#", "TA%", "MUL", "INT", "HDW"
	};
	
	/**
	 * Contains the normalized prefixes for Part 3.
	 */
	protected static String[] part3Blocks = {
		"VSD", "VSS", "RSD", "RSS", "DSD", "DSS", "CSD", "CSS", "OSD", "OSS"
	};
	
	/**
	 * Contains the prefixes for Part 4.
	 * 
	 * <em>Note:</em> Part 4 is currently filled with placeholder values.
	 * 
	 * @see #part4
	 */
	protected static String[] part4Block = { "TRS" };

	/**
	 * Contains the prefixes for Part 5.
	 * 
	 * @see #part5(List)
	 */
	protected static String[] part5Blocks = {
		"PC#", "PCR", "PCV", "BET"
	};

	/**
	 * Prints the given titles, each prefixed by {@link #separator}.
	 * 
	 * @param titles the titles to output.
	 */
	private void legend(String[] titles) {
		for(String title: titles)
			out(title);
	}

	/**
	 * This helper method generates the repeated block fields, by taking a list of titles and appending
	 * each of the {@link #block block labels} to every title.
	 * 
	 * @param titles the list of titles to write out.
	 */
	private void block(String[] titles) {
		// Titles are written title-major, for example VARQ1 … VART, then RTMQ1. The part methods
		// must write values in this same order.
		for(String title: titles)
			for(int i = 0; i < block.length; i++)
				out(title + block[i]);
	}

	/**
	 * This method <em>only</em> writes the legend, indicating the intended meaning of every field in the
	 * report.
	 */
	private void legend() {
		// The field order here must match the write order in process() exactly: part1,
		// medications, part1b, part2, part3 with ADHDSC, part4 with ADHDST, TRS and USE, then
		// part5.
		out.print("FILNAME");
		legend(part1Titles);
		// Create the medication stuff (three times three)
		for(int i = 1; i <= 3; i++)
			for(int j = 0; j < medSuffix.length; j++)
				out("MED" + i + medSuffix[j]);
		legend(part1bTitles);
		block(part2Blocks);
		block(part3Blocks);
		out("ADHDSC");
		out("ADHDST");
		block(part4Block);
		out("USE");
		block(part5Blocks);
		out.println();
	}
	
	/**
	 * Processes one TOVA test, if possible. Incomplete tests are skipped with a message on standard error.
	 * 
	 * @param test the data file to process.
	 * @param filename the filename to print in the spreadsheet.
	 * 
	 * @throws IOException if an I/O error occurs.
	 */
	public void process(TestInfo test, String filename) throws IOException {
		// Only the base name of the path is written.
		filename = new File(filename).getName();
		List<Analysis> analysis = Analysis.analyze(test, anticipatoryTime);
		// If there are less blocks than expected, skip the test. In format 6, there are only three blocks expected.
		// FIXME: should we keep dropping tests in case of failure, or should we output some indication of
		// failure?
		int expectedLength = test.getFormat() == 6? 3: blocks;
		// Format 6 yields 3 analyses; the others yield 7. The part methods place them in the last
		// columns, so with 3 analyses Q1–Q4 are zero and H1, H2 and T hold data.
		if(analysis.size() != expectedLength) {
			System.err.println("File " + filename + " is incomplete; skipping.");
			return;
		}
		// process the test, and write out the fields in the process
		out.print(filename);
		double age = test.getAge();
		part1(test, age);
		part2(analysis);
		// There is one norm table per part3norms entry, chosen by modality, format, age and
		// gender. An entry may be null.
		MeanVariance[][] norms = new MeanVariance[part3norms.length][];
		for(int i = 0; i < norms.length; i++)
			norms[i] = Norms.getNorms(part3norms[i], test.isVisual(), test.getFormat(), age, test.getSubject().isMale());
		part3(analysis, norms);
		part4();
		part5(analysis);
		out.println();
	}

	/**
	 * Flushes the spreadsheet report. Calls to {@link #process(TestInfo, String)} write to a buffer; to
	 * actually write the report to the stream, <CODE>flush()</CODE> has to be called afterwards.
	 */
	public void flush() {
		out.flush();
	}

	/**
	 * Generates Part 1 of the spreadsheet. This step covers all fields which are simply dumped into the
	 * spreadsheet, including the fields covered in Part 1B.
	 * 
	 * @param test the test which is being analyzed.
	 * @param age the age of the subject.
	 */
	private void part1(TestInfo test, double age) {
		SubjectInfo subject = test.getSubject();
		out(subject.getGroup()); // GNUM
		out(subject.getSubject()); // SUBNUM
		out(test.getSession()); // SESNUM
		// Quotes are doubled and the whole value is quoted, so commas and quotes in a name stay
		// within one field.
		out('"' + subject.getName().replace("\"", "\"\"") + '"'); // NAME
		out(subject.getBirthDate()); // DOB
		out(age); // AGE
		out((int)age); // AGEYR
		// This is whole months past the last birthday. For example, age 7.5 gives 90 months, and
		// 90 % 12 = 6.
		out((int)(age * 12) % 12); // AGEMO
		// The fraction of the current month is multiplied by the mean month length (365.2425/12 ≈
		// 30.44 days). For example, age 7.51 gives 90.12 months, and 0.12 × 30.44 ≈ 3.65, so 3.
		out((int)(age * 12 % 1 * 365.2425 / 12)); // AGEDAY
		out(subject.isMale()? "M": "F"); // GENDER
		out(test.getDate()); // TDATE
		out(timefmt.format(test.getDate().getTime()));  // TTIME
		// Output up to three medications...
		int i = 0;
		// At most three medications are written; any further ones are dropped.
		for(Iterator<Medication> meds = test.getMedications().iterator(); meds.hasNext() && i < 3; i++) {
			Medication med = meds.next();
			out('"' + med.getName().replace("\"", "\"\"") + '"');
			out(med.getDosage()); // Dose
			out(med.getInterval()); // Interval
		}

		// ...and pad the remaining medication fields
		for(; i < 3; i++) {
			out(""); // Medication (blank)
			out(0); // Dose
			out(0); // Interval
		}
		out(0); // WEIGHT (not implemented)
		out(0); // HEIGHT (not implemented)
		// Line breaks become spaces so each test stays on one line.
		out('"' + test.getComments().replace('\n', ' ').replace("\"", "\"\"") + '"'); // CMTS
		out(test.isVisual()? "V": "A"); // TTYPE
		out(test.getFormat()); // TFORM
		out(test.getIsi()); // ISI
		out(test.getOnTime()); // STIMON
		out(test.getOffTime()); // STIMOFF
		out(anticipatoryTime); // ANTTIME
		out(test.getVersion()); // VERSION
		out(test.getSerial()); // SERIAL
		out("8.0-1"); // CVERSN
		out("FIXME interpretation flag"); // INTERP
	}

	/**
	 * Generates Part 2 of the spreadsheet. This part simply dumps the per-block analysis values.
	 * 
	 * @param analysis the list of analyses to dump.
	 */
	private void part2(List<Analysis> analysis) {
		// The analyses are expected in chronological block order, but blocks may be missing,
		// so fillers are created for the leading missing blocks.
		double[][] results = new double[part2Blocks.length][blocks];
		// skip counts the leading block columns with no analysis; column i reads analysis i -
		// skip.
		int skip = blocks - analysis.size(); // 'skip' will hold the difference, which should be 0 if all blocks were correct.
		// Add all the 'filler default' values to the final report.
		int i;
		for(i = 0; i < skip; i++)
			for(int j = 0; j < results.length; j++)
				results[j][i] = 0;
		// Now add the blocks which were actually completed.
		for(i = skip; i < blocks; i++) {
			Analysis a = analysis.get(i - skip);
			int j = 0;
			// VAR holds the standard deviation, the square root of the variance.
			results[j++][i] = Math.sqrt(a.getCorrectResponse().getVariance()); // VAR
			results[j++][i] = a.getCorrectResponse().getMean(); // RTM
			results[j++][i] = a.getDPrime(); // DPR
			results[j++][i] = a.getCommissionTimes().getResponseCount(); // CO#
			// The arithmetic is in double, so a block with no nontargets gives NaN or Infinity
			// here rather than an exception.
			results[j++][i] = (100.0 * a.getCommissionTimes().getResponseCount() / a.getNontarget()); // CO%
			results[j++][i] = a.getCommissionTimes().getMean(); // COT
			results[j++][i] = a.getOmission(); // OM#
			results[j++][i] = (100.0 * a.getOmission() / a.getTarget()); // OM%
			results[j++][i] = a.getCorrectResponse().getResponseCount(); // CR#
			results[j++][i] = a.getCorrectNonresponse(); // CN#
			results[j++][i] = a.getAnticipatoryTarget(); // AT#
			results[j++][i] = (100.0 * a.getAnticipatoryTarget() / a.getTarget()); // AT%
			results[j++][i] = a.getAnticipatoryNontarget(); // AN#
			results[j++][i] = (100.0 * a.getAnticipatoryNontarget() / a.getNontarget()); // AN%
			results[j++][i] = a.getAnticipatoryTarget() + a.getAnticipatoryNontarget(); // TA#
			results[j++][i] = (100.0 * (a.getAnticipatoryTarget() + a.getAnticipatoryNontarget()) /
																							(a.getTarget() + a.getNontarget())); // TA%
			results[j++][i] = a.getMultiple(); // MUL
			results[j++][i] = a.getInterrupt(); // INT
			results[j++][i] = a.getError(); // HDW
		}
		// Output the components...
		for(i = 0; i < results.length; i++) {
			// Each measure is written for all seven blocks before the next measure, matching
			// block().
			for(int j = 0; j < results[i].length; j++)
				out(results[i][j]);
		}
	}
	
	/**
	 * Generates Part 3 of the spreadsheet. This part generates all normative data.
	 * 
	 * @param analysis the analysed data to export.
	 * @param norms the normative data to perform the on-the-fly normalization.
	 */
	private void part3(List<Analysis> analysis, MeanVariance[][] norms) {
		// Again, use 'skip' as in part 2 to detect missing blocks during normalizing.
		double[][][] results = new double[norms.length][2][blocks];
		// raw[j] must line up with part3norms[j]: VAR, RTM, DPR, CO%, OM%.
		double[] raw = new double[norms.length];
		int skip = blocks - analysis.size();
		// Add all the 'filler default' values to the final report.
		int i;
		for(i = 0; i < skip; i++)
			for(int j = 0; j < norms.length; j++)
				results[j][1][i] = results[j][0][i] = 0;
		// Collect the raw data of each block, and then normalize it.
		for(i = skip; i < blocks; i++) {
			Analysis a = analysis.get(i - skip);
			raw[0] = Math.sqrt(a.getCorrectResponse().getVariance()); // VAR
			raw[1] = a.getCorrectResponse().getMean(); // RTM
			raw[2] = a.getDPrime(); // DPR
			raw[3] = (100.0 * a.getCommissionTimes().getResponseCount() / a.getNontarget()); // CO%
			raw[4] = (100.0 * a.getOmission() / a.getTarget()); // OM%
			// Normalize the results, and add the result.
			for(int j = 0; j < norms.length; j++) {
				// With no normative data, both scores stay 0.
				if (norms[j] == null) continue; // no normative data: left as filler
				// The norm is indexed by position in the analysis list, not by column. The sign
				// makes lower raw values score higher. For example, mean 400, SD 50 and raw 350
				// give z = 1 and a standard score of 115.
				double z = (norms[j][i - skip].getMean() - raw[j]) / norms[j][i - skip].getStddev();
				if (part3norms[j] == Norms.DPRIME) z = -z; // a higher d' is better
				results[j][0][i] = z; // z-score (?SD)
				results[j][1][i] = z * 15 + 100; // standard score (?SS)
			}
		}
		// Output the components...
		for(i = 0; i < norms.length; i++)
			for(int j = 0; j < 2; j++)
				for(int k = 0; k < blocks; k++)
					out(results[i][j][k]);
		// ADHDSC is the sum of the RTM z-score for H1, the d' z-score for H2 and the VAR z-score
		// for the total (columns 4, 5 and 6).
		out(results[1][0][4] + results[2][0][5] + results[0][0][6]); // ADHDSC
	}

	/**
	 * Generates Part 4 of the spreadsheet. This part will be entirely printed by means of dummy values.
	 * 
	 * @see #part4Block
	 */
	private void part4() {
		// All this part will be printed by means of dummy values at this stage.
		out("FIXME ADHD state"); // ADHD state
		// Writes ADHDST, seven TRS values and USE, in the order legend() expects.
		for(int i = 0; i < blocks; i++)
			out("FIXME " + block[i]); // TRS
		out("FIXME usable flag"); // USE
	}

	/**
	 * Generates Part 5 of the spreadsheet, containing the post-commission and beta values.
	 * 
	 * @param analysis the analyses from which the values are taken.
	 */
	private void part5(List<Analysis> analysis) {
		// This code is basically a copy of above, but done with post-commission analysis.
		double[][] results = new double[part5Blocks.length][blocks];
		int skip = blocks - analysis.size();
		// Add all the 'filler default' values to the final report.
		int i;
		for(i = 0; i < skip; i++)
			for(int j = 0; j < results.length; j++)
				results[j][i] = 0;
		// Gather the values of the blocks which were actually completed.
		for(i = skip; i < blocks; i++) {
			Analysis a = analysis.get(i - skip);
			int j = 0;
			// The field order here follows part5Blocks.
			results[j++][i] = a.getPostCommission().getResponseCount(); // PC#
			results[j++][i] = a.getPostCommission().getMean(); // PCR
			results[j++][i] = Math.sqrt(a.getPostCommission().getVariance()); // PCV
			results[j++][i] = a.getBeta(); // BET
		}
		// Output the components...
		for(i = 0; i < results.length; i++)
			for(int j = 0; j < results[i].length; j++)
				out(results[i][j]);
	}

	/**
	 * Contains the header flag: <code>true</code> indicates that the header will be written; if
	 * <code>false</code> no header is written.
	 */
	private boolean header = true;

	/**
	 * Generates the spreadsheet.
	 */
	public void runReport(Collection<TestInfo> tests, Map<TestInfo, String> fileNames, OutputStream output)
			throws Exception {
		// Setup the streams and create the report.
		out = new PrintWriter(new BufferedOutputStream(output));
		// The legend is written once, before any test.
		if(header)
			legend();
		// Now generate the report...
		for(TestInfo test: tests) {
			// Tests without a known file name are labelled "-".
			String name = fileNames==null? null: fileNames.get(test);
			process(test, name == null? "-": name);
		}
		flush();
	}

	public void setAnticipatoryTime(int time) {
		anticipatoryTime = time;
	}

	public void setFlag(String flag) {
		// The flag is matched case-insensitively; other flags are ignored.
		if(flag.toLowerCase().equals("noheader"))
			header = false;
	}
}
