package util;

import java.util.ArrayList;
import java.util.List;

/**
 * The commands typed in a terminal, recalled with the up and down keys.
 */
public class TerminalCommandBuffer
{
	private final List<String> commands = new ArrayList<String>();
	/** The command shown; commands.size() for the one being typed. */
	private int position;
	/** What was being typed when the recall began. */
	private String typed = "";

	/**
	 * @param command a command sent; recall starts again after it
	 */
	public void add(String command)
	{
		commands.add(command);
		position = commands.size();
		typed = "";
	}

	/**
	 * @param current the text shown now
	 * @return the command before the one shown, or the first one
	 */
	public String getPrevious(String current)
	{
		if(position == commands.size())
			typed = current;
		if(position > 0)
			position--;
		return position < commands.size() ? commands.get(position) : current;
	}

	/**
	 * @param current the text shown now
	 * @return the command after the one shown, or at the end what was being typed
	 */
	public String getNext(String current)
	{
		if(position == commands.size())
			return current;
		position++;
		return position == commands.size() ? typed : commands.get(position);
	}
}
