/*
 * End-to-end checks of Enterprise against the stub gateway process, called as a merchant's program
 * would call it. enrol() starts the stub once, writes settings pointing gateway 'stub' at it,
 * enrols a client certificate through the security requests and stores its CertificateID as the
 * default for 'stub'; every test relies on that certificate and on the stub's ports. Tests that
 * change the settings write the version 2.0 settings with the certificate back in a finally block,
 * and the class rule restores the user's own settings file at the end.
 */
package com.cyvifen.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyvifen.TestGateway;
import com.cyvifen.security.KeyStoreManager;
import com.cyvifen.security.PasswordManager;
import com.cyvifen.util.CurrentSettings;
import com.cyvifen.util.Guid;
import com.cyvifen.xml.VxmlSecurityWriter;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Year;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

/**
 * The library's gateway jobs, through Enterprise as a merchant's program calls it, against the
 * gateway stand-in.
 */
public class EnterpriseGatewayTest
{
	static final String APPLICATION_ID = "{1E0B7E7C-7C6B-4C64-9B8C-2C2E8F0A1B2C}";
	static final String CARD = "4242424242424242";
	/**
	 * December of the year three years after the current one, in MMYYYY form, so the card is never
	 * expired when the test runs.
	 */
	static final String EXPIRY = "12" + (Year.now().getValue() + 3);
	static String certificateID;

	@ClassRule
	public static ExternalResource settings = TestGateway.keptSettings();

	/**
	 * Enrols a client certificate the way the console utility does: the gateway's root into the
	 * trust store (the one connection that trusts the issuer), a new CertificateID, keys and a
	 * PKCS#10 request, then the issued certificate.
	 */
	@BeforeClass
	public static void enrol() throws Exception
	{
		TestGateway.startStub();
		TestGateway.writeStubSettings("2.0", "", "");
		// The flag is on only around this single connect and disconnect, and cleared before any
		// request is sent, so every later connection runs with it off.
		HttpHelper.TRUST_ISSUER = true;
		URL url = Client.createGatewayPathURL("stub");
		HttpURLConnection conn = HttpHelper.createHttpURLConnection(url, null, 60, false);
		conn.connect();
		conn.disconnect();
		HttpHelper.TRUST_ISSUER = false;

		VxmlSecurityWriter writer = new VxmlSecurityWriter();
		writer.generateCertificateID("12");
		// The CertificateID attribute of the reply is passed through Guid and back to text, giving
		// the form used below as key alias and as settings value.
		certificateID = new Guid(writer.execute(HttpHelper.createHttpURLConnection(url, null, 60, false),
			ResultExceptionAction.RESULT_EXCEPTION_ON_UNSUCCESSFUL).getAttribute("CertificateID")).toString();

		// The key password comes from PasswordManager for this CertificateID; without a keyring
		// file it is empty, as KeyStoreManagerTest shows.
		char[] pw = new PasswordManager().getPassword("test", certificateID);
		KeyStoreManager ksm = new KeyStoreManager();
		ksm.createCertificate(certificateID, pw, certificateID, "me@example.com", "Retail", "XYZ", "Johannesburg", "Gauteng", "ZA");
		writer = new VxmlSecurityWriter();
		// The PKCS#10 request is taken from the new key entry; the certificate is fetched only
		// after this submission has been accepted.
		writer.submitRequest(certificateID, ksm.getPKCS10(certificateID, pw));
		writer.execute(HttpHelper.createHttpURLConnection(url, null, 60, false), ResultExceptionAction.RESULT_EXCEPTION_ON_UNSUCCESSFUL);

		writer = new VxmlSecurityWriter();
		writer.getCertificate(certificateID);
		String certificate = writer.execute(HttpHelper.createHttpURLConnection(url, null, 60, false),
			ResultExceptionAction.RESULT_EXCEPTION_ON_UNSUCCESSFUL).getTag("Certificate");
		ksm.importCertificateReply(certificateID, pw, certificate);
		// Makes the enrolled ID the default for 'stub', which the tests passing null or no
		// CertificateID depend on.
		CurrentSettings.setCertificateID("stub", certificateID);
	}

	@AfterClass
	public static void stop()
	{
		TestGateway.stopStub();
	}

	static void prepareDebit(Enterprise e, String card) throws ResultException
	{
		// Amount and Currency go in as tags, as VXML 2 needs; the merchant reference holds
		// non-ASCII letters so the round trip through request and reply encoding is checked.
		// closeElement ends the element debit opened.
		e.debit(APPLICATION_ID, "Test", "Order 42 \u00e0 Caf\u00e9");
		e.setTag("Amount", "1250");
		e.setTag("Currency", "ZAR");
		e.setTag("CCNumber", card);
		e.setTag("ExpiryDate", EXPIRY);
		e.closeElement();
	}

	@Test
	public void enrolledCertificateIsIssuedAndValidatesWithTheGateway() throws Exception
	{
		Certificate[] chain = new KeyStoreManager().getCertificateChain(certificateID);
		// chain[0] is the issued certificate: no longer self-signed, and its issuer is the subject
		// of the last certificate in the chain, the root.
		X509Certificate issued = (X509Certificate)chain[0];
		assertNotEquals(issued.getSubjectX500Principal(), issued.getIssuerX500Principal());
		assertEquals(issued.getIssuerX500Principal(), ((X509Certificate)chain[chain.length - 1]).getSubjectX500Principal());
		assertEquals(certificateID, CurrentSettings.getCertificateID("stub", null));

		// With no gateway and no CertificateID, the settings' defaults are used: gateway 'stub'
		// and the enrolled ID.
		Enterprise e = new Enterprise(null, null, ResultExceptionAction.RESULT_EXCEPTION_ON_UNSUCCESSFUL);
		e.prepare("System", "GatewayPing", "", "Live");
		assertSame(ResultStatus.SUCCESSFUL, e.execute());
		assertTrue(Guid.isGuid(e.getAttribute("RequestID")));
	}

	@Test
	public void debitWithTagsIsSuccessfulAndItsTagsReadBack() throws Exception
	{
		Enterprise e = new Enterprise("stub", certificateID);
		prepareDebit(e, CARD);
		assertSame(ResultStatus.SUCCESSFUL, e.execute());
		// Result code 0 goes with SUCCESSFUL, and getTag and getAttribute now read the reply,
		// including RequestID and a six-digit AuthorisationCode.
		assertEquals(0, e.getResultCode());
		assertEquals("1250", e.getTag("Amount"));
		assertEquals("Order 42 \u00e0 Caf\u00e9", e.getAttribute("MerchantReference"));
		assertEquals(APPLICATION_ID, e.getTag("ApplicationID"));
		assertTrue(Guid.isGuid(e.getTag("RequestID")));
		assertTrue(e.getTag("AuthorisationCode").matches("\\d{6}"));

		// Debug logging is on in these settings; the card appears only in masked form and the log
		// also holds '<< ' lines.
		String log = new String(Files.readAllBytes(TestGateway.DEBUG_FILE.toPath()), "UTF-8");
		assertTrue(log.contains("4242........4242"));
		assertTrue(log.contains("<< "));
		assertFalse(log.contains(CARD));
	}

	@Test
	public void badCardIsUnsuccessfulAndThrowsOnlyWhenAskedTo() throws Exception
	{
		// 4242424242424241 fails the Luhn check and the stub gives code 6. With throwing off, and
		// with throwing only on a general error, execute returns UNSUCCESSFUL; only
		// RESULT_EXCEPTION_ON_UNSUCCESSFUL turns it into a ResultException carrying the code.
		Enterprise e = new Enterprise("stub", certificateID, ResultExceptionAction.RESULT_EXCEPTION_THROWING_OFF);
		prepareDebit(e, "4242424242424241");
		assertSame(ResultStatus.UNSUCCESSFUL, e.execute());
		assertEquals(6, e.getResultCode());
		assertTrue(e.getResultDescription().contains("Luhn"));

		// reset clears the previous request and result so the same object can be prepared again,
		// and the exception action may change between runs.
		e.reset();
		e.setResultExceptionAction(ResultExceptionAction.RESULT_EXCEPTION_ON_GENERAL_ERROR);
		prepareDebit(e, "4242424242424241");
		assertSame(ResultStatus.UNSUCCESSFUL, e.execute());

		e.reset();
		e.setResultExceptionAction(ResultExceptionAction.RESULT_EXCEPTION_ON_UNSUCCESSFUL);
		prepareDebit(e, "4242424242424241");
		try
		{
			e.execute();
			fail("an unsuccessful result must throw");
		}
		catch (ResultException ex)
		{
			assertEquals(6, ex.getCode());
		}
	}

	@Test(timeout = 60000)
	public void executeAsyncTellsTheListenerThenFetchReturnsTheResult() throws Exception
	{
		final Vector<Enterprise> completed = new Vector<Enterprise>();
		Enterprise e = new Enterprise("stub", certificateID);
		e.addEnterpriseEventHandler(new EnterpriseListener()
		{
			public void executeCompleted(Enterprise enterprise)
			{
				completed.add(enterprise);
			}
		});
		prepareDebit(e, CARD);
		// executeAsync returns at once; the loop polls mustWait for up to 30 s, and the test
		// expects the listener to have been called by the time it turns false.
		e.executeAsync();
		long deadline = System.currentTimeMillis() + 30000;
		while (e.mustWait() && System.currentTimeMillis() < deadline)
			Thread.sleep(50);
		assertSame(e, completed.get(0));
		// isEOF stays false until the one result is fetched; a second fetch is past the end and
		// throws.
		assertFalse(e.isEOF());
		assertSame(ResultStatus.SUCCESSFUL, e.fetch());
		assertTrue(e.isEOF());
		assertEquals("1250", e.getTag("Amount"));
		try
		{
			e.fetch();
			fail("a second fetch is past the end");
		}
		catch (ResultException ex)
		{
			assertTrue(ex.getDescription().contains("end-of-file"));
		}

		// A new Enterprise with nothing sent and a timeout of 1: fetch waits for a reply that
		// never comes and throws the timeout error.
		e = new Enterprise();
		e.setTimeout(1);
		try
		{
			e.fetch();
			fail("a fetch with nothing sent ends at the timeout");
		}
		catch (ResultException ex)
		{
			assertEquals("Timeout waiting for response", ex.getDescription());
		}
	}

	@Test
	public void setXmlIsRefusedUnlessTheSettingsAllowIt() throws Exception
	{
		String xml = "<V_XML CertificateID='" + certificateID + "'><System ApplicationID='" + APPLICATION_ID + "' Mode='Test' Command='Ping'/></V_XML>";
		try
		{
			// While ALLOWSETXML is off, setXml is refused. Once on, the raw V_XML is sent with the
			// CertificateID taken from the document, and the constructor gets null.
			new Enterprise("stub", certificateID).setXml(xml);
			fail("setXml must be refused while ALLOWSETXML is off");
		}
		catch (ResultException ex)
		{
			assertEquals("Method not implemented", ex.getDescription());
		}
		TestGateway.writeStubSettings("2.0", "<ALLOWSETXML>on</ALLOWSETXML>", certificateID);
		try
		{
			Enterprise e = new Enterprise("stub", null);
			e.setXml(xml);
			assertSame(ResultStatus.SUCCESSFUL, e.execute());
			assertTrue(Guid.isGuid(e.getAttribute("RequestID")));
		}
		finally
		{
			TestGateway.writeStubSettings("2.0", "", certificateID);
		}
	}

	@Test
	public void track2SessionKeyIsFetchedOnceThenServedFromTheSettings() throws Exception
	{
		Enterprise e = new Enterprise("stub", certificateID);
		// The first call asks the gateway and the key is written into the settings file, so the
		// second call returns the same key, which is found in the file.
		String key = e.getTrack2SessionKey("Test");
		assertTrue(key.matches("[0-9A-F]{32}:[0-9A-F]{32}"));
		assertEquals(key, e.getTrack2SessionKey("Test"));
		assertTrue(new String(Files.readAllBytes(TestGateway.CONFIG_FILE.toPath()), "UTF-8").contains(key));
	}

	@Test
	public void communicationFailuresGiveCode2ForAnUnknownHostAnd255Otherwise() throws Exception
	{
		// Gateway 'nowhere' names a .invalid host, so the lookup fails: code 2, returned as
		// UNSUCCESSFUL rather than thrown.
		Enterprise e = new Enterprise("nowhere", certificateID);
		prepareDebit(e, CARD);
		assertSame(ResultStatus.UNSUCCESSFUL, e.execute());
		assertEquals(2, e.getResultCode());
		assertTrue(e.getResultDescription().startsWith("Unknown host"));

		// TLS spoken to the plain HTTP port gets no answer: the read times out
		e = new Enterprise("mismatch", certificateID);
		// A short timeout ends the unanswered read; that counts as a general error, code 255, and
		// is thrown.
		e.setTimeout(2);
		prepareDebit(e, CARD);
		try
		{
			e.execute();
			fail("a general error must throw");
		}
		catch (ResultException ex)
		{
			assertEquals(255, ex.getCode());
		}
	}

	@Test
	public void stateErrorsAreRefused() throws Exception
	{
		try
		{
			// The constructor checks for an installed key entry for the CertificateID, so an ID
			// with none is refused at once.
			new Enterprise("stub", "{00000000-0000-0000-0000-0000000000AB}");
			fail("a certificate that is not installed is refused");
		}
		catch (ResultException ex)
		{
			assertTrue(ex.getDescription().contains("not installed"));
		}
		Enterprise e = new Enterprise("stub", certificateID);
		// Before any execute, the result code is 255.
		assertEquals(255, e.getResultCode());
		try
		{
			// The CertificateID given to the constructor cannot be replaced later.
			e.setCertificateID(new Guid(java.util.UUID.randomUUID().toString()).toString());
			fail("a second CertificateID is refused");
		}
		catch (ResultException ex)
		{
			assertTrue(ex.getDescription().contains("only be set once"));
		}
		try
		{
			e.setAttribute("Currency", "USD");
			fail("under VXML 2 Currency is a tag, whatever the currency");
		}
		catch (ResultException ex)
		{
			assertTrue(ex.getDescription().startsWith("Currency is a tag"));
		}
		try
		{
			// This object has never been prepared, so execute is refused.
			e.execute();
			fail("execute before prepare is refused");
		}
		catch (ResultException ex)
		{
			assertTrue(ex.getDescription().contains("must be prepared"));
		}
	}

	@Test
	public void legacyVxml10RequestsAreAcceptedByTheGateway() throws Exception
	{
		// Version 1.0 settings switch the request format, so the logged request carries
		// Category="Payment"; the debit and then a ping on the same object still succeed.
		TestGateway.writeStubSettings("1.0", "", certificateID);
		try
		{
			Enterprise e = new Enterprise("stub", certificateID);
			prepareDebit(e, CARD);
			assertTrue(e.getLoggableRequest().contains("Category=\"Payment\""));
			assertSame(ResultStatus.SUCCESSFUL, e.execute());
			assertEquals("Order 42 \u00e0 Caf\u00e9", e.getAttribute("MerchantReference"));

			e.ping(APPLICATION_ID, "Test");
			assertSame(ResultStatus.SUCCESSFUL, e.execute());
		}
		finally
		{
			TestGateway.writeStubSettings("2.0", "", certificateID);
		}
	}
}
