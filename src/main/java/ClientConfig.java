import com.cyvifen.util.ClientConfigImpl;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;

public class ClientConfig
{
	static PrintStream out;
	static DataInputStream in;
	static PipedOutputStream poIn;
	static PipedInputStream piOut;
	
	public static void main(String[] args)
	{
		ClientConfigImpl clientConfig = new ClientConfigImpl();
		ReaderThread rt = new ReaderThread(clientConfig.getOutputStream());
		// The reader is no daemon, so the last output is copied before the JVM ends; it ends at the
		// end of the output. The writer is a daemon, so its blocking console read does not keep the
		// JVM running.
		WriterThread wt = new WriterThread(clientConfig.getInputStream());
		wt.setDaemon(true);
		rt.start();
		wt.start();
		
		// Java version check
		if (checkJavaVersion(clientConfig))
			clientConfig.run(args);
	}

	public static boolean checkJavaVersion(ClientConfigImpl clientConfig)
	{
        String ver = System.getProperty("java.version");
        // Only version strings starting with 1.3 or 1.4 prompt the user. Any other version
        // continues without asking.
        if (ver.startsWith("1.3") || ver.startsWith("1.4"))
        {
        	ClientConfigImpl.display(1, "cyviFen Client " + ClientConfigImpl.VERSION + " is not supported with Java " + ver + ".");
        	String ans = clientConfig.getInput("Are you sure you want to continue? (Y/N)", "N", 1);
        	// The default answer is N, so only Y or y continues.
        	return ans.equalsIgnoreCase("Y");
        }
        else
        	return true;
	}

	// Copies the configuration tool's output to System.out
	static class ReaderThread extends Thread
	{
		InputStream in;
		
		ReaderThread(InputStream in)
		{
			this.in = in;
		}
		
		public void run()
		{
			byte[] arr = new byte[1024];
			int read = 0;
			try
			{
				// Each chunk is flushed at once so prompts show before the user types. An
				// IOException ends the copy silently.
				while ((read = in.read(arr, 0, arr.length)) != -1)
				{
					System.out.write(arr, 0, read);
					System.out.flush();
				}
			}
			catch(IOException ioe)
			{}
		}
	}

	// Copies System.in to the configuration tool's input
	static class WriterThread extends Thread
	{
		OutputStream out;
		
		WriterThread(OutputStream out)
		{
			this.out = out;
		}
	
		public void run()
		{
			byte[] arr = new byte[1024];
			int read = 0;
			try
			{
				// This copies until System.in reaches end of stream. An IOException stops it
				// without notice.
				while		((read = System.in.read(arr, 0, arr.length)) != -1)
				{
					out.write(arr, 0, read);
					out.flush();
				}
			}
			catch(IOException ioe)
			{}
		}
	}
}
