package util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;

/**
 * Talks to the T.O.V.A. PTE service on this computer: one command a line,
 * one line of answer.  Its port is in the system property
 * <code>tova.pte.port</code> (default 7007).
 */
public class ServiceConnect
{
	/**
	 * @param command the command, such as PREPARE or GETLOG followed by a path
	 * @return the service's answer, such as DONE
	 * @throws IOException when the service cannot be reached
	 */
	public String SendCommand(String command) throws IOException
	{
		Socket socket = new Socket("localhost", Integer.getInteger("tova.pte.port", 7007));
		try
		{
			socket.setSoTimeout(60000);
			Writer out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
			out.write(command + "\n");
			out.flush();
			String answer = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8")).readLine();
			if(answer == null)
				throw new IOException("The PTE service gave no answer to " + command);
			return answer;
		}
		finally
		{
			socket.close();
		}
	}
}
