/*
 * Drives the console utility end to end against the stub gateway. Each test starts a
 * ClientConfigImpl on its own thread, types an answer into its input stream once the expected
 * prompt shows on its output, and checks what was shown. The tests run in name order and share
 * state: c00 writes the settings, c02 enrols a certificate and keeps its ID in certificateID, and
 * c03 to c09 use that ID, so none of them passes alone. The stub starts once for the class, and
 * the class rule puts the user's settings file back afterwards.
 */
package com.cyvifen.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyvifen.TestGateway;
import com.cyvifen.security.KeyStoreManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Year;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runners.MethodSorters;

/**
 * The console utility's jobs against the gateway stand-in, typed into its console streams the way
 * ClientConfig.main joins them, in the order a person follows.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClientConfigImplTest
{
	static final String APPLICATION_ID = "{1E0B7E7C-7C6B-4C64-9B8C-2C2E8F0A1B2C}";
	/**
	 * Set by c02 from the screen text and used by every test after it.
	 */
	static String certificateID;

	@ClassRule
	public static ExternalResource settings = TestGateway.keptSettings();

	@BeforeClass
	public static void start() throws Exception
	{
		TestGateway.startStub();
	}

	@AfterClass
	public static void stop()
	{
		TestGateway.stopStub();
	}

	/**
	 * One run of the utility. Each answer is typed once its prompt has shown, as a person types it.
	 */
	static class Console
	{
		/**
		 * All the utility has printed, appended by the reader thread while the test thread
		 * searches it, hence a synchronized StringBuffer.
		 */
		final StringBuffer screen = new StringBuffer();
		final OutputStream keyboard;
		final Thread run;
		/**
		 * Index just past the last text waited for, so each wait matches only output shown after
		 * it.
		 */
		int seen = 0;

		Console(final String... args)
		{
			final ClientConfigImpl config = new ClientConfigImpl();
			keyboard = config.getInputStream();
			final InputStream display = config.getOutputStream();
			// Copies output char by char into screen until the stream ends or fails, which happens
			// once the utility has ended.
			Thread reader = new Thread(() -> {
				try
				{
					for (int c; (c = display.read()) != -1;)
						screen.append((char)c);
				}
				catch (Exception e)
				{
					// the utility has ended
				}
			});
			// Daemon threads, so a utility left waiting for input does not keep the test JVM
			// alive.
			reader.setDaemon(true);
			reader.start();
			run = new Thread(() -> config.run(args));
			run.setDaemon(true);
			run.start();
		}

		/** Waits until text shows after what was seen before, and returns all shown since. */
		String waitFor(String text) throws Exception
		{
			long deadline = System.currentTimeMillis() + 60000;
			while (System.currentTimeMillis() < deadline)
			{
				// The search starts at seen, so a prompt shown twice needs two waits; e.g. with
				// seen at 10 and "Choice" found at 40, it returns screen[10..46) and sets seen to
				// 46.
				int at = screen.indexOf(text, seen);
				if (at >= 0)
				{
					String shown = screen.substring(seen, at + text.length());
					seen = at + text.length();
					return shown;
				}
				Thread.sleep(20);
			}
			// After 60 s the test fails, showing at most the last 2000 chars of the screen.
			fail("\"" + text + "\" did not show; the screen ends with: " + screen.substring(Math.max(0, screen.length() - 2000)));
			return null;
		}

		String answer(String prompt, String text) throws Exception
		{
			String shown = waitFor(prompt);
			// The newline ends the answer, as Enter does.
			keyboard.write((text + "\n").getBytes());
			keyboard.flush();
			return shown;
		}

		/**
		 * Types the answers in turn, each after the prompt before it (a null answer only waits for
		 * its text), and returns what showed.
		 */
		String type(String... promptsAndAnswers) throws Exception
		{
			StringBuilder shown = new StringBuilder();
			// Entries come in pairs of prompt and answer; a null answer only waits, which checks
			// that a message such as "Invalid entry!" shows before the prompt is asked again.
			for (int i = 0; i < promptsAndAnswers.length; i += 2)
				shown.append(promptsAndAnswers[i + 1] == null ? waitFor(promptsAndAnswers[i]) : answer(promptsAndAnswers[i], promptsAndAnswers[i + 1]));
			return shown.toString();
		}

		String exit() throws Exception
		{
			// X quits from the menu; waiting for "Exit." and joining the run thread for up to 10 s
			// lets the utility finish before the next test starts another.
			String shown = answer("Choice", "X") + waitFor("Exit.");
			run.join(10000);
			return shown;
		}
	}

	static String typeCertificateInformation(Console c) throws Exception
	{
		// The certificate details asked by both request and renewal; the country is typed in lower
		// case, and an empty answer at the Y/N prompt takes the default Y.
		return c.type(" Email Address (eg. person@xyz.com)", "me@example.com", "Organizational Unit", "Retail", "Organization", "XYZ Co",
			"City or Locality", "Johannesburg", "Province or State", "Gauteng", "Country Code (eg. ZA)", "za", "(Y/N) [Y] :", "");
	}

	@Test
	public void c00FirstRunWritesTheSettingsAndAsksForTheDefaultGateway() throws Exception
	{
		// With no settings file the utility acts as on first use, listing the gateways and asking
		// for a default; 'nohost' is not in the list and is refused.
		TestGateway.CONFIG_FILE.delete();
		Console c = new Console();
		String shown = c.type("\tiveriqa", null, "Gateway :", "nohost");
		assertTrue(shown.contains("Please enter your default Gateway:"));
		assertTrue(shown.contains("\tnedbank"));
		// A typed choice becomes the default of the next prompt, as 9 then shows as [9]; the text
		// shown must include the settings file's full path, and "Invalid option!" must follow.
		assertTrue(c.type("Invalid entry!", null, "Gateway :", "iveriqa", "Choice [1] :", "9", "Choice [9] :", "Q").contains(TestGateway.CONFIG_FILE.getAbsolutePath()));
		c.waitFor("Invalid option!");
		c.exit();
		assertEquals("iveriqa", CurrentSettings.getGateway(null));

		// The later tests need the stub gateways, so the settings are rewritten for them, with no
		// CertificateID yet.
		TestGateway.writeStubSettings("2.0", "", "");
	}

	@Test
	public void c01NetworkPingShowsTheGatewaysAddressAndPort() throws Exception
	{
		Console c = new Console();
		c.type("Choice [1] :", "1", "Gateway [stub] :", "");
		String shown = c.exit();
		assertTrue(shown.contains("URL: localhost"));
		assertTrue(shown.contains("Port: " + TestGateway.httpsPort));
		// Network Ping for 'stub' shows the address, the HTTPS port and the URL built from them.
		assertTrue(shown.contains("'https://localhost:" + TestGateway.httpsPort + "'"));
	}

	@Test
	public void c01aOtherMenusTrustOnlyTheRootsInTheTrustStore() throws Exception
	{
		// Removes every root whose subject names the stub's CA from the trust store and saves it,
		// so the utility starts without it.
		KeyStoreManager ksm = new KeyStoreManager();
		KeyStore trusted = ksm.getTrustedStore();
		for (String alias : Collections.list(trusted.aliases()))
			if (isStandInRoot(trusted.getCertificate(alias)))
				trusted.deleteEntry(alias);
		ksm.saveTrustedKeyStore();

		Console c = new Console();
		String shown = c.type("Choice", "B", "Gateway [stub] :", "", "Mode [Test] :", "") + c.exit();
		// Menu B then fails instead of trusting the root the connection offers, and afterwards the
		// trust store still holds no such root.
		assertTrue(shown.contains("Track2 Session Key could not be obtained"));
		trusted = new KeyStoreManager().getTrustedStore();
		for (String alias : Collections.list(trusted.aliases()))
			assertFalse(isStandInRoot(trusted.getCertificate(alias)));
	}

	static boolean isStandInRoot(Certificate cert)
	{
		return ((X509Certificate)cert).getSubjectX500Principal().getName().contains("Gateway Stand-in CA");
	}

	@Test
	public void c02RequestNewCertificateMakesAPendingEntryAndTheDefaultID() throws Exception
	{
		Console c = new Console();
		c.type("Choice", "2", "Gateway [stub] :", "", "User Group :", "abc");
		// 'abc' is refused and shown as the default; '12' is accepted.
		c.type("is not a valid User Group", null, "User Group [abc] :", "12");
		// Choice 4 lists the certificates, where the new ID shows as Pending until it is
		// retrieved.
		String shown = typeCertificateInformation(c) + c.answer("Choice [3] :", "4") + c.exit();
		assertTrue(shown.contains("stub CA Retrieved successfully"));
		assertTrue(shown.contains("Certificate signing request submitted."));
		// The new CertificateID is read from the screen: 36 uppercase hex digits and dashes inside
		// braces.
		Matcher m = Pattern.compile("Default CertificateID set to (\\{[0-9A-F-]{36}\\})").matcher(shown);
		assertTrue(shown, m.find());
		certificateID = m.group(1);
		assertTrue(shown.contains(certificateID + " : Pending"));
	}

	@Test
	public void c03RetrieveIssuedCertificateInstallsIt() throws Exception
	{
		Console c = new Console();
		// An ID that is not a GUID is refused and the prompt returns with no default; an empty
		// answer there goes back to the menu, and choice 3 is made again with the default ID.
		c.type("Choice", "3", "Gateway [stub] :", "", "CertificateID [" + certificateID + "] :", "not-a-guid");
		c.type("is not a valid Certificate ID", null, "CertificateID :", "");
		String shown = c.type("Choice", "3", "Gateway [stub] :", "", "CertificateID [" + certificateID + "] :", "", "Choice [4] :", "4") + c.exit();
		assertTrue(shown.contains("Certificate retrieved."));
		assertTrue(shown.contains(certificateID + " : Issued : cyviFen Gateway Stand-in CA"));
	}

	@Test
	public void c05ValidateCertificateWithTheGateway() throws Exception
	{
		Console c = new Console();
		c.type("Choice", "5", "Gateway [stub] :", "", "CertificateID [" + certificateID + "] :", "");
		String shown = c.exit();
		assertTrue(shown.contains("The Certificate was validated succesfully."));
		assertTrue(shown.contains("Request ID : {"));
	}

	@Test
	public void c06ApplicationIDPing() throws Exception
	{
		Console c = new Console();
		c.type("Choice", "6", "Gateway [stub] :", "", "CertificateID [" + certificateID + "] :", "", "ApplicationID :", "notaguid");
		c.type("is not a valid Application ID", null, "ApplicationID :", APPLICATION_ID, "Mode [Test] :", "foo", "Invalid input", null, "Mode [Test] :", "");
		String shown = c.exit();
		assertTrue(shown.contains("The Gateway Ping was successful:"));
		assertTrue(shown.contains("Request ID : {"));
	}

	@Test
	public void c07TestTransactionShowsTheRefusalThenLiveTrialShowsTheResult() throws Exception
	{
		Console c = new Console();
		String shown = c.type("Choice", "7", "Gateway [stub] :", "", "CertificateID [" + certificateID + "] :", "", "ApplicationID :", APPLICATION_ID,
			"Credit Card Number [4242424242424242] :", "", "Expiry Date (MMYYYY) [052009] :", "", "Currency (eg. ZAR) :", "zar", "Choice [8] :", "");
		assertTrue(shown.contains("An error occurred while executing the transaction"));
		assertTrue(shown.contains("Code : 7"));
		assertTrue(shown.contains("Card expired 052009"));
		// The live trial gets a December expiry two years ahead and succeeds, showing Mode Live
		// and Amount 1.
		shown = c.type("Gateway [stub] :", "", "CertificateID [" + certificateID + "] :", "", "ApplicationID [" + APPLICATION_ID + "] :", "",
			"Credit Card Number [4242424242424242] :", "", "Expiry Date (MMYYYY) [052009] :", "12" + (Year.now().getValue() + 2), "Currency (eg. ZAR) :", "zar")
			+ c.exit();
		assertTrue(shown.contains("Perform 1c Live Transaction"));
		assertTrue(shown.contains("The transaction was processed successfully :"));
		assertTrue(shown.contains("Mode : Live"));
		assertTrue(shown.contains("Amount : 1"));
		assertTrue(Pattern.compile("Authorisation Code : \\d{6}").matcher(shown).find());
	}

	@Test
	public void c08Track2SessionKeyIsKeptInTheSettingsForTheDay() throws Exception
	{
		Console c = new Console();
		// Menu B runs twice in one session, the second time by an empty answer at the default B;
		// both runs show a key, and the two must match because the key is kept in the settings.
		String shown = c.type("Choice", "B", "Gateway [stub] :", "", "Mode [Test] :", "", "Choice [B] :", "", "Gateway [stub] :", "", "Mode [Test] :", "") + c.exit();
		Matcher m = Pattern.compile("Track2 Session Key obtained succesfully:\\s+([0-9A-F]{32}:[0-9A-F]{32})").matcher(shown);
		assertTrue(shown, m.find());
		String key = m.group(1);
		assertTrue(m.find());
		assertEquals(key, m.group(1));
	}

	@Test
	public void c09RenewCertificateThenRetrieveTheRenewedOne() throws Exception
	{
		Console c = new Console();
		// Choice 0 renews the existing certificate under the same CertificateID; retrieval with 3
		// shows it Pending first and then Issued again.
		c.type("Choice", "0", "Gateway [stub] :", "", "User Group :", "12", "CertificateID [" + certificateID + "] :", "");
		String shown = typeCertificateInformation(c) + c.answer("Choice [3] :", "4");
		assertTrue(shown.contains("Certificate ID " + certificateID + " renewal sent."));
		assertTrue(shown.contains("Certificate signing request submitted."));
		shown = c.type("Choice", "3", "Gateway [stub] :", "", "CertificateID [" + certificateID + "] :", "", "Choice [4] :", "4");
		assertTrue(shown.contains(certificateID + " : Pending"));
		assertTrue(shown.contains("Certificate retrieved."));
		assertTrue(c.exit().contains(certificateID + " : Issued : cyviFen Gateway Stand-in CA"));
	}

	@Test
	public void c10RootCertificateFromTheMenuAndTheCommandLine() throws Exception
	{
		Console c = new Console();
		c.type("Choice", "A", "Gateway [stub] :", "");
		assertTrue(c.exit().contains("stub CA Retrieved successfully"));

		// The arguments A and stub run the same root retrieval without the menu; the utility ends
		// by itself, so join waits for it instead of exit().
		c = new Console("A", "stub");
		c.waitFor("stub CA Retrieved successfully");
		c.run.join(10000);
	}
}
