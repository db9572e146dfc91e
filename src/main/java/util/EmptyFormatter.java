package util;

import java.text.Format;
import java.text.ParseException;

import javax.swing.JFormattedTextField;

/**
 * A text field formatter over a Format, for which an empty field is no value.
 */
public class EmptyFormatter extends JFormattedTextField.AbstractFormatter
{
	private final Format format;

	public EmptyFormatter(Format format)
	{
		this.format = format;
	}

	@Override
	public Object stringToValue(String text) throws ParseException
	{
		if(text == null || text.trim().length() == 0)
			return null;
		return format.parseObject(text);
	}

	@Override
	public String valueToString(Object value)
	{
		return value == null ? "" : format.format(value);
	}
}
