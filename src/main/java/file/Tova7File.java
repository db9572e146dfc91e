package file;

import data.FieldDef;
import data.Medication;
import data.PostCommissionIterator;
import data.Response;
import data.SubjectInfo;
import data.TestInfo;
import data.TestPattern;

import db.Transactional;
import db.TransactionalAspect;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StreamCorruptedException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

/**
 * Reads and writes TOVA raw data files.
 */
public class Tova7File
{
	/**
	 * match one entry of the ISI data: exactly five space separated
	 * tokens (target, type, time, multiple flag, interrupt flag).
	 */
	private static final Pattern isiPattern = Pattern.compile("([NT0]) ([0-69]) (-?[0-9]+) ([TF]) ([TF])");
	
	private static final int VSYNC_MARGIN_VALUE=9;

	/**
	 * Anticipatory responses within the anticipatory time after the
	 * previous trial are generally classified as anticipatory instead
	 * of commission errors.
	 * 
	 * We default to 150ms.
	 */
	private static int anticipatoryTime=150;
	
	/**
	 * Set the anticipatory time for scoring tests.
	 */
	public static final void useAnticipatoryTime(int time)
	{
		anticipatoryTime=time;
	}
	
	/**
	 * The anticipatory time from the test file.
	 */
	private int readAnticipatoryTime=anticipatoryTime;
	
	/**
	 * Kept when building from a TestInfo, so dump writes 130; reading a file replaces it.
	 */
	private int interpflag=130;
	
	private final List<Tova7Response> raw;
	private final TestInfo test;
	
	private void problem(String desc)
	{
		test.getErrors().add(desc);
	}
	
	private void problem(int index, String desc)
	{
		problem("Response " + index + ": " + desc);
	}
	
	/**
	 * Reads a TOVA raw data file. 
	 * 
	 * @throws IOException
	 */
	public Tova7File(InputStream in) throws IOException
	{
		test=new TestInfo();
		// Decipher first: dump sums before enciphering, so the checksum covers the plain text.
		in=Cipher.decipher(in);
		in=new ChecksumInputStream(in);
		BufferedReader reader=new BufferedReader(new InputStreamReader(in));
		
		//test info
		readTestInfo(reader);
		
		//interpretation flags
		interpflag=Integer.parseInt(reader.readLine());
		// Only bits 0x01, 0x02, 0x40 and 0x80 may be set, and not 0x40 with 0x80. The default 130
		// (0x82) passes; 192 (0xC0) is reported.
		if((interpflag&~0xc3) != 0 || (interpflag&(interpflag<<1)&0x80) != 0)
			problem("Bad interpretation flags: " + interpflag);
		//read the first ISI value
		String line=reader.readLine();
		
		//If the first line after the header isn't ISI data, skip it.
		if(line != null && !isiPattern.matcher(line).matches())
		{
			problem("first ISI contains garbage, ignoring: \"" + line + "\"");
			
			line=reader.readLine();
		}
		
		//read the raw ISI data
		TestPattern pattern=TestPattern.getForTest(test);
		// The pattern depends on the header just read and fixes how many ISI lines follow, so
		// readTestInfo must run first.
		raw=new ArrayList<Tova7Response>(pattern.size());
		for(int i=0;i<pattern.size();i++)
		{
			// valueOf turns a missing line into "null", so a short file fails the match below with
			// a StreamCorruptedException rather than a NullPointerException.
			Matcher m=isiPattern.matcher(String.valueOf(line));
			if(!m.matches())
				throw new StreamCorruptedException("invalid format for ISI " + (i+1)
							+ ": \"" + line + "\"");
			Tova7Response r=new Tova7Response();
			try
			{
				r.target=m.group(1).charAt(0);
				r.type=Integer.parseInt(m.group(2));
				r.time=Integer.parseInt(m.group(3));
				r.multiple=parseBoolean(m.group(4), "T", "F");
				r.interrupt=parseBoolean(m.group(5), "T", "F");
			}
			catch(Exception e)
			{
				//The pattern only matches valid tokens, so this shouldn't happen.
				Error err=new AssertionError("impossible exception occurred");
				err.initCause(e);
				throw err;
			}
			
			raw.add(r);
			line=reader.readLine();
		}
		
		//the above loop reads one line past the end of ISI data,
		//which should always be null
		if(line != null)
			problem("Data looks valid but may be corrupt; treat with caution (extra data at end of file, probable bad checksum)");
	}
	
	public TestInfo getTestInfo()
	{
		// Neither of the two low bits set means the test was not interpreted.
		if((interpflag&0x3) == 0)
			throw new IllegalStateException("Can't import uninterpreted tests.");

		int erasedOmissions=0;
		int erasedCommissions=0;
		
		List<Response> responses=new ArrayList<Response>(raw.size());
		// Types are restored in place in raw, so validation and a later dump see the restored
		// errors, and a second call finds none left to restore.
		for(Tova7Response r : raw)
		{
			//A correct nonresponse on a target, or one with a response time on a
			//non-target, is an erased error; restore it.
			if(r.type==Tova7Response.kRspCorrectNonresponse)
			{
				if(r.target=='T')
				{
					erasedOmissions++;
					r.type=Tova7Response.kRspOmission;
				}
				else if(r.target=='N' && r.time!=0)
				{
					erasedCommissions++;
					r.type=Tova7Response.kRspCommission;
				}
			}

			// Entries of type kRspNone yield no Response, so responses can be shorter than raw.
			if(r.type!=Tova7Response.kRspNone)
				responses.add(r.toResponse());
		}
		assert raw.size() >= responses.size();
		
		// More than one erased error of a kind throws before setResponses, leaving test without
		// responses.
		if(erasedOmissions==1)
			problem(test.getVersion() + " erased an omission error; fixed");
		else if(erasedOmissions > 1)
			throw new IllegalStateException(test.getVersion() + " erased " + erasedOmissions
					+ " omission errors, but only one is normal");
		if(erasedCommissions==1)
			problem(test.getVersion() + " erased a commission error; fixed");
		else if(erasedCommissions > 1)
			throw new IllegalStateException(test.getVersion() + " erased " + erasedCommissions
					+ " commission errors, but only one is normal");
		
		TestPattern pattern=TestPattern.getForTest(test);

		validateTova7Responses(responses, pattern);
		
		test.setResponses(responses);
		return test;
	}
	
	/**
	 * Check for a round trip conversion between Tova7Responses and Responses.
	 * Differences from the raw data are reported as problems, with possible
	 * explanations for reclassified responses.
	 */
	private void validateTova7Responses(List<Response> responses,
			TestPattern pattern)
	{
		// Uses the threshold from the file, so differences reflect how the file itself was scored.
		List<Tova7Response> roundTrip=toTova7Responses(responses, pattern,readAnticipatoryTime);
		assert raw.size()==roundTrip.size();
		
		// Example: with an ISI of 2000 and an on time of 100, times from -109 to 1909 are
		// accepted.
		int minResponseTime=0-test.getOnTime()-VSYNC_MARGIN_VALUE;
		int maxResponseTime=test.getIsi()-test.getOnTime()+VSYNC_MARGIN_VALUE;
		
		boolean postAnticipatory=false;

		for(int i=0;i<pattern.size();i++)
		{
			Tova7Response r=raw.get(i);
			Tova7Response back=roundTrip.get(i);
			
			assert back.target==r.target;
			assert r.target=='0' || r.type==Tova7Response.kRspNone
					|| back.time==r.time;
			assert !back.multiple || r.multiple;
			assert (i==0 && r.type==Tova7Response.kRspNone) || back.interrupt==r.interrupt;
			
			if(r.time != back.time)
				problem(i, "response time should be " + back.time + ", not " + r.time);

			if(r.time > maxResponseTime || r.time < minResponseTime)
				problem(i, "time " + r.time + " not in [" + minResponseTime + ", " + maxResponseTime + "]");

			if(r.type != back.type)
			{
				String why="";
				if(r.target=='0')
					why=" (trial type 0)";
				// A time at the threshold or one below it may have been rounded to the other side.
				if((r.type==Tova7Response.kRspAnticipatory && r.time==readAnticipatoryTime)
						|| (back.type==Tova7Response.kRspAnticipatory && r.time==readAnticipatoryTime-1))
					why=" (possible rounding error)";
				if(r.type==Tova7Response.kRspPostCommission && postAnticipatory)
					why=" (no commission since last anticipatory)";
				
				problem(i, Tova7Response.responseString(r.type) + " reclassified as " + Tova7Response.responseString(back.type) + why);
			}
			
			if(r.multiple != back.multiple)
				problem(i, "should not have multiple responses for type " + Tova7Response.responseString(back.type));

			if(r.type!=Tova7Response.kRspCorrectNonresponse && r.type!=Tova7Response.kRspOmission)
			{
				//Only nonresponses keep the anticipatory state.
				postAnticipatory=false;
			}
			if(r.type==Tova7Response.kRspAnticipatory || back.type==Tova7Response.kRspAnticipatory)
				postAnticipatory=true;
		}
	}

	private static List<Tova7Response> toTova7Responses(List<Response> responses,
			TestPattern pattern, int anticipatoryTime)
	{
		// The result always has pattern.size() entries: one per response, at most one interrupt
		// entry, then '0' entries to the end.
		List<Tova7Response> ret=new ArrayList<Tova7Response>(pattern.size());
		int i=0;
		PostCommissionIterator it=new PostCommissionIterator(responses.iterator(),pattern,anticipatoryTime);
		while(it.hasNext())
		{
			final Response cur=it.next();
			final Tova7Response r=new Tova7Response();
			r.target=(pattern.isTarget(i) ? 'T' : 'N');
			if(cur.getTime().isEmpty())
				r.time=0;
			else
				r.time=cur.getTime().get(0).intValue();
			
			// Order matters: a button error wins, then any time under the threshold is
			// anticipatory, target or not. With a threshold of 150, 149 ms is anticipatory and 150
			// ms is scored by target.
			if(cur.isError())
			{
				r.type=Tova7Response.kRspButtonError;
			}
			else if(!cur.getTime().isEmpty() && r.time<anticipatoryTime)
			{
				r.type=Tova7Response.kRspAnticipatory;
			}
			else if(pattern.isTarget(i))
			{
				if(cur.getTime().isEmpty())
					r.type=Tova7Response.kRspOmission;
				else if(it.isPostCommission())
					r.type=Tova7Response.kRspPostCommission;
				else
					r.type=Tova7Response.kRspCorrectResponse;
			}
			else
			{
				if(cur.getTime().isEmpty())
					r.type=Tova7Response.kRspCorrectNonresponse;
				else
					r.type=Tova7Response.kRspCommission;
			}
			r.multiple=cur.getTime().size()>1;
			r.interrupt=cur.isInterrupt();
			ret.add(r);
			++i;
		}
		
		// Only for a test stopped early whose last response is not a button error. Example: 500
		// trials and 300 responses give 300 entries, one interrupt entry, then 199 '0' entries. No
		// responses give only '0' entries.
		if(i > 0 && i < pattern.size() && !responses.get(i-1).isError())
		{
			//an interrupted test gets one trial carrying only the interrupt flag
			Tova7Response r=new Tova7Response();
			r.target=(pattern.isTarget(i) ? 'T' : 'N');
			r.interrupt=true;
			ret.add(r);
			++i;
		}
		
		for(;i<pattern.size();i++)
		{
			Tova7Response r=new Tova7Response();
			r.target='0';
			ret.add(r);
		}
		
		return ret;
	}
	
	/**
	 * trims a String and turns the empty marker "[]" into an empty String.
	 */
	private static String clean(String s)
	{
		String ret=s.trim();
		if(ret.equals("[]"))
			ret="";
		return ret;
	}
	
	/**
	 * writes the given character, len times.
	 */
	private static void writePad(Writer writer, char ch, int len) throws IOException
	{
		// Writes nothing for a zero or negative count, so a value longer than its field is written
		// whole.
		for(int i=0;i<len;i++)
			writer.write(ch);
	}

	public Tova7File(TestInfo test)
	{
		this.test=test;
		
		TestPattern pattern=TestPattern.getForTest(test);
		raw=toTova7Responses(test.getResponses(),pattern,readAnticipatoryTime);
	}
	
	public void dump(OutputStream out) throws IOException
	{
		// Wrapped so text is summed, then enciphered, then buffered, the reverse of the reader.
		out=new BufferedOutputStream(out);
		out=Cipher.encipher(out);
		out=new ChecksumOutputStream(out);
		Writer writer=new OutputStreamWriter(out);
		
		// Fields are written in the order readTestInfo reads them.
		writeSubjectInfo(writer);

		//Multiple baselines field; always written as 0.
		writer.write('0');
		writer.write('\n');
		
		writeTestInfo(writer);
		
		writeMedications(test.getMedications(),writer);

		//write interventions; 66 + 56 boolean flags,
		// and a comment string always with 480 characters
		for(int i=0;i<122;i++)
		{
			// Every flag is one character, so the reader takes the 122-line boolean path in
			// readInterventions.
			writer.write("0\n");
		}
		
		// Form feeds keep a multi-line comment on one line, and the reader turns them back into
		// newlines. The replacement keeps the length, so the padding still fills 480 characters.
		writer.write(test.getComments().replace('\n', '\f'));
		writePad(writer,' ',480-test.getComments().length());
		writer.write('\n');
		
		//write the interpretation flags
		writer.write(String.valueOf(interpflag));
		writer.write('\n');
		
		//write trial list
		for(Tova7Response cur : raw)
		{
			writer.write(cur.target);
			writer.write(' ');
			writer.write(String.valueOf(cur.type));
			writer.write(' ');
			writer.write(String.valueOf(cur.time));
			writer.write(' ');
			writer.write(cur.multiple ? 'T' : 'F');
			writer.write(' ');
			writer.write(cur.interrupt ? 'T' : 'F');
			writer.write('\n');
		}
		writer.close();
	}
	
	private static boolean parseBoolean(String s, String t, String f)
	{
		if(s.equals(t))
			return true;
		else if(s.equals(f))
			return false;
		throw new IllegalArgumentException("Expected either \"" + t + "\" or \"" + f + "\", but got \"" + s + "\"");
	}

	private static Calendar readDate(BufferedReader reader, boolean includeTime) throws IOException
	{
		int h=0;
		int m=0;
		int s=0;
		
		if(includeTime)
		{
			h=Integer.parseInt(reader.readLine());
			m=Integer.parseInt(reader.readLine());
			s=Integer.parseInt(reader.readLine());
		}
		// The file counts months from 1; Calendar counts from 0.
		int mo=Integer.parseInt(reader.readLine())-1;
		int d=Integer.parseInt(reader.readLine());
		int y=Integer.parseInt(reader.readLine());
		
		//two-digit years: below 30 means 20xx, otherwise 19xx
		if(y < 30)
			y+=100;
		// Examples: 5 becomes 2005, 95 becomes 1995, 1998 stays.
		if(y < 1900)
			y+=1900;
		
		// Without a time line, hour, minute and second stay 0.
		return new GregorianCalendar(y, mo, d, h, m, s);
	}

	private static void writeDate(Writer writer, Calendar date, boolean includeTime) throws IOException
	{

		if(includeTime)
		{
			writer.write(String.valueOf(date.get(Calendar.HOUR_OF_DAY)));
			writer.write('\n');
			writer.write(String.valueOf(date.get(Calendar.MINUTE)));
			writer.write('\n');
			writer.write(String.valueOf(date.get(Calendar.SECOND)));
			writer.write('\n');
		}
		writer.write(String.valueOf(date.get(Calendar.MONTH)+1));
		writer.write('\n');
		writer.write(String.valueOf(date.get(Calendar.DAY_OF_MONTH)));
		writer.write('\n');
		writer.write(String.valueOf(date.get(Calendar.YEAR)));
		writer.write('\n');
	}

	private void writeSubjectInfo(Writer writer) throws IOException
	{
		SubjectInfo subject=test.getSubject();
		
		// Only four digits fit; higher digits become the group when none is set. Example: subject
		// 123456 with group 0 is written "3456|12", which readSubjectID reads back as 123456.
		String subjectNumber=String.valueOf(subject.getSubject().intValue()%10000);
		if(subject.getSubject().intValue()<0)
			subjectNumber="[]"; //no subject number: the empty subject marker
		else
			writePad(writer,'0',4-subjectNumber.length());
		writer.write(subjectNumber);
		writer.write('|');
		int group=subject.getGroup();
		if(group<=0 && subject.getSubject().intValue()>=10000)
			group=subject.getSubject().intValue()/10000;
		String groupNumber=String.valueOf(group);
		writePad(writer,'0',2-groupNumber.length());
		writer.write(groupNumber);
		
		writer.write('\n');

		writer.write(String.valueOf(test.getSession()));
		writer.write('\n');

		String fullName=subject.getName();
		writer.write(fullName);
		// Padded to 30 characters; the reader trims it.
		writePad(writer,' ',30-fullName.length());
		writer.write('\n');

		writeDate(writer, subject.getBirthDate(), false);
		// The reader skips the age line, so this value is never read back.
		long age=test.getDate().getTimeInMillis()-subject.getBirthDate().getTimeInMillis();
		age/=147122892L;
		writer.write(String.valueOf(age));
		
		writer.write('\n');
		writer.write(subject.isMale() ? 'M' : 'F');
		// Units, weight and height are written as 0, so reading the file back adds no weight or
		// height field.
		writer.write('\n');
		// units flag: 0
		writer.write('0');
		writer.write('\n');
		// weight: 0
		writer.write('0');
		writer.write('\n');
		// height: 0
		writer.write('0');
		writer.write('\n');
	}
	
	private static void readSubjectID(SubjectInfo info, String subjectgroup) throws StreamCorruptedException
	{
		//subject number, 4 digits then "|" then optional two digit group
		int pipe=subjectgroup.indexOf('|');
		
		int group=-1;
		if(pipe>-1)
		{
			String tmp=subjectgroup.substring(pipe+1);
			// The group must be exactly two characters; "|5" or "|123" is rejected.
			if(tmp.length()!=2)
				throw new StreamCorruptedException();
			group=Integer.parseInt(tmp);
			subjectgroup=subjectgroup.substring(0, pipe);
		}
		info.setGroup(group);

		int subject=-1;
		// "[]" marks a missing subject number, kept as -1; without a pipe the group is -1 as well.
		if(!subjectgroup.equals("[]"))
		{
			if(subjectgroup.length()!=4)
				throw new StreamCorruptedException();
			
			subject=Integer.parseInt(subjectgroup);
			
			//If the group is listed and greater than zero, the full subject
			//number is the group times 10000 plus the four digits.
			if(group>0)
				subject+=group*10000;
		}
		info.setSubject(subject);
	}
	
	/**
	 * Reads the test's metadata, from the file from the beginning through
	 * the comments.
	 */
	private void readTestInfo(BufferedReader reader) throws IOException, StreamCorruptedException
	{
		final SubjectInfo subject=new SubjectInfo();
		test.setSubject(subject);
		
		//subject number, 4 digits then "|" then group
		readSubjectID(subject, reader.readLine());
		test.setSession(Integer.parseInt(reader.readLine()));
		subject.setName(clean(reader.readLine()));
		subject.setBirthDate(readDate(reader,false));
		//age
		reader.readLine();
		subject.setMale(parseBoolean(reader.readLine(),"M","F"));

		//0 = metric, 1 = imperial
		int unitsFlag=Integer.parseInt(reader.readLine());
		if(unitsFlag < 0 || unitsFlag > 1)
			problem("Bad units flag: " + unitsFlag);
		// Any flag but 0, even a bad one, is read as imperial.
		boolean metric=(unitsFlag == 0);
		
		//tenths of a kg or lb
		double weight=Integer.parseInt(reader.readLine()) / 10.0;
		//whole cm or in
		int height=Integer.parseInt(reader.readLine());
		
		Map<FieldDef,String> custom=test.getCustomFields();
		//either field may be missing
		FieldDef weightField=findField("Weight");
		// Each findField call runs in its own transaction, since the constructor runs outside one.
		FieldDef heightField=findField("Height");
		// Example: a weight line of 725 with the metric flag gives "72.5 kg". A zero value or a
		// field not defined in the database adds nothing.
		if(weight != 0.0 && weightField != null)
			custom.put(weightField, weight + (metric ? " kg" : " lb"));
		if(height != 0 && heightField != null)
			custom.put(heightField, height + (metric ? " cm" : " in"));
		test.setCustomFields(custom);
		
		//multiple baselines field
		reader.readLine();

		//tester name
		test.setTester(clean(reader.readLine()));
		
		//date and time
		test.setDate( readDate(reader,true) );
		test.setSerial( reader.readLine().trim() );
		test.setVersion( reader.readLine().trim() );
		test.setFormat( Integer.parseInt(reader.readLine()) );
		test.setIsi( Integer.parseInt(reader.readLine()) );
		test.setOnTime( Integer.parseInt(reader.readLine()) );
		test.setOffTime( Integer.parseInt(reader.readLine()) );
		// Validation uses this value; dump writes the static value instead.
		readAnticipatoryTime=Integer.parseInt(reader.readLine());
		if(anticipatoryTime != readAnticipatoryTime)
			problem("Anticipatory time mismatch, file used " + readAnticipatoryTime
					+ " ms, using " + anticipatoryTime + " ms");
		try
		{
			// The file holds 0 for visual and 1 for auditory.
			test.setVisual(parseBoolean(reader.readLine(),"0","1"));
		}
		catch(IllegalArgumentException e)
		{
			problem("Test type is neither visual nor auditory. Assuming visual.");
			test.setVisual(true);
		}

		test.setMedications(readMedications(reader));
		
		readInterventions(reader);
		
		String tmp=reader.readLine();
		//The comment is 480 characters long; if the line ended early,
		//read the rest of the comment as well.
		if(tmp.length()<480)
		{
			// A line shorter than 480 characters is read on raw up to 480 characters. Slots left
			// unread stay NUL, which the trim in clean removes from the ends.
			final char buf[]=new char[480];
			final int len=tmp.length();
			
			tmp.getChars(0, len, buf, 0);
			reader.read(buf, len, buf.length-len);
			tmp=String.valueOf(buf);
		}
		test.setComments(clean(tmp).replace('\f', '\n'));
	}

	private void readInterventions(BufferedReader reader) throws IOException, StreamCorruptedException
	{
		//skip interventions; 66 and 56 boolean lines followed by
		// a comment string that may be anywhere from 0 to 480 characters long.
		if(test.getVersion().equals("HT1.1"))
		{
			// HT1.1 files are taken to hold all 122 flag lines, unchecked.
			for(int i=0;i<122;i++)
				reader.readLine();
			return;
		}
		
		//seems to usually, but not always, be a zero
		if(!reader.readLine().equals("0"))
			problem("Unexpected value for intervention flag");
		
		for(int i=1;i<66;i++)
			parseBoolean(reader.readLine(),"1","0");
		
		//Next line is a bit trickier. It can be a comment string or 
		// a boolean. If it is one character it is a boolean and
		//the next 55 lines are booleans too. If it is longer, it is
		//the comment, which should never be more than 480 characters.
		reader.mark(482);
		// The mark covers a comment of up to 480 characters plus a CR LF ending, so reset can
		// return to it.
		String tmp=reader.readLine();
		if(tmp.length()==1)
		{
			parseBoolean(tmp,"1","0");
			for(int i=1;i<56;i++)
				parseBoolean(reader.readLine(),"1","0");
		}
		else if(tmp.length()>480)
		{
			problem("Too much data in the comment");
		}
		else
		{
			// The line was the comment; put it back for readTestInfo.
			reader.reset();
		}
	}

	private void writeTestInfo(Writer writer) throws IOException
	{
		//tester name
		writer.write(test.getTester());
		writePad(writer,' ',30-test.getTester().length());
		writer.write('\n');
		
		//date and time
		writeDate(writer, test.getDate(), true);
		
		writer.write(test.getSerial());
		writer.write('\n');
		writer.write(test.getVersion());
		writer.write('\n');
		writer.write(String.valueOf(test.getFormat()));
		writer.write('\n');
		writer.write(String.valueOf(test.getIsi()));
		writer.write('\n');
		writer.write(String.valueOf(test.getOnTime()));
		writer.write('\n');
		writer.write(String.valueOf(test.getOffTime()));
		writer.write('\n');
		// The current static threshold, not the one read from the file.
		writer.write(String.valueOf(anticipatoryTime));
		writer.write('\n');
		writer.write(test.isVisual() ? '0' : '1');
		writer.write('\n');
	}

    private static List<Medication> readMedications(BufferedReader reader) throws IOException
    {
		ArrayList<Medication> meds=new ArrayList<Medication>(3);
		// The file always holds exactly three medication lines.
		for(int i=0;i<3;i++)
		{
			String line=reader.readLine();
			
			// Parsed from the right, so a name may contain spaces. Example: "X 1250 40" gives
			// dosage 12.5 and interval 4.0. A blank slot cleans to an empty name and is skipped.
			int index=line.lastIndexOf(' ');
			double interval=Integer.parseInt(line.substring(index+1)) / 10.0;
			line=line.substring(0, index);
			index=line.lastIndexOf(' ');
			double dosage=Integer.parseInt(line.substring(index+1)) / 100.0;
			line=clean(line.substring(0, index));
			if(!line.equals(""))
				meds.add(new Medication(line,dosage,interval,false));
		}
		meds.trimToSize();
		return Collections.unmodifiableList(meds);
	}

    @Transactional
	private FieldDef findField(String name)
    {
		Session session=TransactionalAspect.getCurrentSession();

		Criteria c=session.createCriteria("SessionFieldDef");
		c.add(Restrictions.eq("name", name));
		// Null when no field has that name; more than one match makes Hibernate throw.
		return (FieldDef)c.uniqueResult();
	}
    
	private static void writeMedications(List<Medication> medications, Writer writer) throws IOException
	{
		for(int i=0;i<3;i++)
		{
			if(i>=medications.size())
			{
				// A blank slot: the empty marker, then zero dosage and interval, as
				// readMedications expects.
				writer.write("[]                             0 0\n");
			}
			else
			{
				Medication m=medications.get(i);
				
				writer.write(m.getName());
				writePad(writer, ' ', 30-m.getName().length());
				
				writer.write(' ');
				// Scaled back to the integer hundredths and tenths that readMedications divides
				// out; a dosage of 12.5 is written as 1250.
				writer.write(String.valueOf(Math.round(m.getDosage() * 100.0)));
				
				writer.write(' ');
				writer.write(String.valueOf(Math.round(m.getInterval() * 10.0)));
				writer.write('\n');
			}
		}
    }

}
