package com.cyvifen;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.rules.ExternalResource;

/**
 * Test helper: keeps the settings file under <java.home>/lib/cyvifen and puts it back, writes the
 * settings the tests need, and runs the gateway stand-in (stubs/) as a process, the way the README
 * starts it.
 */
public class TestGateway
{
	public static final File CYVIFEN_PATH = new File(System.getProperty("java.home"), "lib" + File.separator + "cyvifen");
	public static final File CONFIG_FILE = new File(CYVIFEN_PATH, "cyviFenClient.config");
	public static final File DEBUG_FILE = new File("target", "cyviFen-debug.log").getAbsoluteFile();

	static byte[] savedSettings;
	static Process stub;
	public static int httpsPort;
	public static int httpPort;

	/**
	 * For a test class that changes the settings file: it is kept before the class and put back
	 * after it.
	 */
	public static ExternalResource keptSettings()
	{
		return new ExternalResource()
		{
			protected void before() throws IOException
			{
				savedSettings = CONFIG_FILE.exists() ? Files.readAllBytes(CONFIG_FILE.toPath()) : null;
			}

			protected void after()
			{
				try
				{
					if (savedSettings == null)
						CONFIG_FILE.delete();
					else
						write(CONFIG_FILE, new String(savedSettings, "UTF-8"));
				}
				catch (Exception e)
				{
					throw new IllegalStateException("The settings file was not put back", e);
				}
			}
		};
	}

	/**
	 * Waits a little first, so the file's modification time always moves on and the settings are
	 * read again.
	 */
	public static void write(File file, String text) throws Exception
	{
		Thread.sleep(20);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}

	public static void writeSettings(String defaults, String gateways) throws Exception
	{
		write(CONFIG_FILE, "<XML><GATEWAYS><DEFAULTS>" + defaults + "</DEFAULTS>" + gateways + "</GATEWAYS></XML>");
	}

	public static String gateway(String name, String address, String secure, int securePort, String certificateID)
	{
		return "<GATEWAY Name='" + name + "'><ADDRESS>" + address + "</ADDRESS><SECURE>" + secure + "</SECURE>"
			+ "<PORT><SECURE>" + securePort + "</SECURE><CLEAR>" + httpPort + "</CLEAR></PORT>"
			+ "<DEFAULTCERTIFICATEID>" + certificateID + "</DEFAULTCERTIFICATEID></GATEWAY>";
	}

	/**
	 * Gateway "stub" (the default) at the stand-in over HTTPS, "stubclear" over plain HTTP,
	 * "nowhere" at a host that does not resolve, "mismatch" speaking TLS to the plain HTTP port, and
	 * the debug log in target/.
	 */
	public static void writeStubSettings(String version, String extraDefaults, String certificateID) throws Exception
	{
		writeSettings("<VERSION>" + version + "</VERSION><DEFAULTGATEWAY>stub</DEFAULTGATEWAY>"
				+ "<DEBUG><STATUS>on</STATUS><FILE>" + DEBUG_FILE + "</FILE></DEBUG>" + extraDefaults,
			gateway("stub", "localhost", "on", httpsPort, certificateID) + gateway("stubclear", "localhost", "off", httpsPort, certificateID)
				+ gateway("nowhere", "nohost.invalid", "off", httpsPort, certificateID)
				+ gateway("mismatch", "localhost", "on", httpPort, certificateID));
	}

	public static void startStub() throws Exception
	{
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		stub = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "GatewayStub", "0", "0",
			new File("target", "gateway-stub-ca.p12").getPath()).redirectErrorStream(true).start();
		String line = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
		Matcher m = Pattern.compile("HTTPS on port (\\d+), HTTP on port (\\d+)").matcher(String.valueOf(line));
		if (!m.find())
			throw new IllegalStateException("The gateway stand-in did not start: " + line);
		httpsPort = Integer.parseInt(m.group(1));
		httpPort = Integer.parseInt(m.group(2));
	}

	public static void stopStub()
	{
		if (stub != null)
			stub.destroy();
	}
}
