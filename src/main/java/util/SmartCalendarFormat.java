package util;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Formats Calendars in one of the locale's forms and reads them back in any
 * of its forms (full, long, medium, short, or year-month-day), so the user
 * can type a date as he likes.
 */
public class SmartCalendarFormat extends Format
{
	private final DateFormat format;
	private final List<DateFormat> parsers = new ArrayList<DateFormat>();

	private SmartCalendarFormat(DateFormat format, boolean time)
	{
		this.format = format;
		int[] styles = {DateFormat.FULL, DateFormat.LONG, DateFormat.MEDIUM, DateFormat.SHORT};
		if(time)
		{
			for(int dateStyle : styles)
				for(int timeStyle : styles)
					parsers.add(DateFormat.getDateTimeInstance(dateStyle, timeStyle));
			parsers.add(new SimpleDateFormat("yyyy-MM-dd HH:mm"));
		}
		for(int style : styles)
			parsers.add(DateFormat.getDateInstance(style));
		parsers.add(new SimpleDateFormat("yyyy-MM-dd"));
		for(DateFormat f : parsers)
			f.setLenient(false);
	}

	/**
	 * @param style the DateFormat style in which dates are shown; any other
	 *            number (such as -1) shows them short
	 * @return a format of days
	 */
	public static SmartCalendarFormat getDateInstance(int style)
	{
		return new SmartCalendarFormat(DateFormat.getDateInstance(style(style)), false);
	}

	/**
	 * @param style the DateFormat style in which dates and times are shown;
	 *            any other number shows them short
	 * @return a format of days and times; a day alone reads as its midnight
	 */
	public static SmartCalendarFormat getDateTimeInstance(int style)
	{
		return new SmartCalendarFormat(DateFormat.getDateTimeInstance(style(style), style(style)), true);
	}

	private static int style(int style)
	{
		return style >= DateFormat.FULL && style <= DateFormat.SHORT ? style : DateFormat.SHORT;
	}

	@Override
	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos)
	{
		Date date = obj instanceof Calendar ? ((Calendar)obj).getTime() : (Date)obj;
		return format.format(date, toAppendTo, pos);
	}

	/**
	 * Reads a date in any of the forms; the whole text must be the date.
	 */
	@Override
	public Calendar parseObject(String source, ParsePosition pos)
	{
		String text = source.substring(pos.getIndex()).trim();
		for(DateFormat f : parsers)
		{
			ParsePosition p = new ParsePosition(0);
			Date date = f.parse(text, p);
			if(date != null && p.getIndex() == text.length())
			{
				pos.setIndex(source.length());
				Calendar c = Calendar.getInstance();
				c.setTime(date);
				return c;
			}
		}
		pos.setErrorIndex(pos.getIndex());
		return null;
	}

	@Override
	public Calendar parseObject(String source) throws ParseException
	{
		return (Calendar)super.parseObject(source);
	}
}
