package util;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

import javax.swing.JOptionPane;

/**
 * Keeps the program to one running instance: the first instance holds a lock
 * on the file <code>~/.tova/tova.lock</code> (or the file named by the system
 * property <code>tova.lock</code>) while it runs; a second one says so and ends.
 */
public class ApplicationSingleton
{
	private final FileLock lock;

	public ApplicationSingleton()
	{
		File file = new File(System.getProperty("tova.lock", System.getProperty("user.home") + "/.tova/tova.lock"));
		FileLock l = null;
		try
		{
			file.getParentFile().mkdirs();
			l = new RandomAccessFile(file, "rw").getChannel().tryLock();
		}
		catch(IOException e)
		{
			// no lock can be had: run without one
			lock = null;
			return;
		}
		catch(OverlappingFileLockException e)
		{
			// this program holds it already
		}
		lock = l;
		if(lock == null)
		{
			String msg = "The T.O.V.A. program is already running.";
			if(GraphicsEnvironment.isHeadless())
				System.err.println(msg);
			else
				JOptionPane.showMessageDialog(null, msg, "T.O.V.A.", JOptionPane.WARNING_MESSAGE);
			System.exit(1);
		}
	}
}
