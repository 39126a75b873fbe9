/*
 * Unit checks of Client's static helpers: masking card data in request documents and in the debug
 * log, the proxy authenticator on HttpHelper, file creation, and building download and upload URLs
 * from gateway settings. The class rule keeps the real settings file and puts it back afterwards,
 * so tests may rewrite it through TestGateway.writeSettings.
 */
package com.cyvifen.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyvifen.TestGateway;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.Authenticator;
import java.net.URL;
import java.nio.file.Files;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

public class ClientTest
{
	@ClassRule
	public static ExternalResource settings = TestGateway.keptSettings();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	static String text(Document doc, String tag)
	{
		return doc.getElementsByTagName(tag).item(0).getTextContent();
	}

	@Test
	public void loggableDocumentMasksCardDataAndLeavesTheRequestAlone() throws Exception
	{
		// Each field shows one masking rule: card numbers keep their first and last four digits
		// with dots between, the Track2 digits after '=' keep their first seven, and PIN block,
		// security code, address and ZIP become one dot per character, while Amount is left as it
		// is.
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream((
			"<V_XML><Transaction><Track2>;4111111111111111=25121011234567?</Track2><PAN>5500000000000004</PAN>"
			+ "<CCNumber> 4242424242424242 </CCNumber><PINBlock>0123456789ABCDEF</PINBlock><CardSecurityCode>123</CardSecurityCode>"
			+ "<CardAddress>1 Main Rd</CardAddress><CardZIPCode>2196</CardZIPCode><Amount>1250</Amount></Transaction></V_XML>").getBytes()));
		Document masked = Client.getLoggableVXMLDocument(doc);
		assertEquals(";4111........1111=2512101.......?", text(masked, "Track2"));
		assertEquals("5500........0004", text(masked, "PAN"));
		assertEquals("4242........4242", text(masked, "CCNumber"));
		assertEquals("................", text(masked, "PINBlock"));
		assertEquals("...", text(masked, "CardSecurityCode"));
		assertEquals(".........", text(masked, "CardAddress"));
		assertEquals("....", text(masked, "CardZIPCode"));
		assertEquals("1250", text(masked, "Amount"));
		// The source document still holds the spaced card number, so getLoggableVXMLDocument masks
		// a copy and trims only there.
		assertEquals(" 4242424242424242 ", text(doc, "CCNumber"));
	}

	@Test
	public void debugLogNeverHoldsARequestItCouldNotMask() throws Exception
	{
		TestGateway.writeSettings("<DEBUG><STATUS>on</STATUS><FILE>" + TestGateway.DEBUG_FILE + "</FILE></DEBUG>", "");
		// An unclosed V_XML fragment cannot be parsed for masking, so the listener writes a notice
		// in its place instead of the raw text.
		Client.debugListener.write(Level.INFO, "<V_XML><Transaction><CCNumber>4242424242424242</CCNumber>");
		String log = new String(Files.readAllBytes(TestGateway.DEBUG_FILE.toPath()), "UTF-8");
		assertTrue(log.contains("Request not logged"));
		assertFalse(log.contains("4242424242424242"));
	}

	@Test
	public void proxyCredentialsAreGivenToTheProxyAlone() throws Exception
	{
		TestGateway.writeSettings("<PROXY_USERNAME>u</PROXY_USERNAME><PROXY_PASSWORD>p</PROXY_PASSWORD>", "");
		URL url = new URL("http://gateway.example/");
		// The proxy asking gets the settings' user name, while a SERVER request for the gateway
		// host gets null, so those credentials never reach the gateway.
		assertEquals("u", Authenticator.requestPasswordAuthentication(HttpHelper.instance, "proxy.example", null, 3128, "http", "",
			"basic", url, Authenticator.RequestorType.PROXY).getUserName());
		assertNull(Authenticator.requestPasswordAuthentication(HttpHelper.instance, "gateway.example", null, 80, "http", "",
			"basic", url, Authenticator.RequestorType.SERVER));
	}

	@Test
	public void createFileInAFolderThatExists() throws Exception
	{
		File file = new File(folder.getRoot(), "new.txt");
		assertTrue(Client.createFile(file));
		assertTrue(file.exists());
	}

	@Test
	public void dotoutKeepsShortNumbersSkipsLeadingZerosAndHidesHexTrack2Whole()
	{
		// All-hex Track2 with no separator is dotted whole; an eight-digit PAN is too short to
		// mask; leading zeros are skipped before the four kept digits, so 0004242424242424242
		// keeps 0004242 in front.
		assertEquals("..........", Client.dotout("0123456789", "Track2"));
		assertEquals("42424242", Client.dotout("42424242", "PAN"));
		assertEquals("0004242........4242", Client.dotout("0004242424242424242", "CCNumber"));
	}

	@Test
	public void downloadAndUploadPathsComeFromTheGatewaySettings() throws Exception
	{
		// SECURE is off, so http and the CLEAR port 8080 are used; the download path is fixed, the
		// upload path comes from UPLOADPATH.
		TestGateway.writeSettings("", "<GATEWAY Name='files'><ADDRESS>files.example</ADDRESS><SECURE>off</SECURE><PORT><CLEAR>8080</CLEAR></PORT>"
			+ "<UPLOADPATH>/up</UPLOADPATH></GATEWAY>");
		assertEquals("http://files.example:8080/cyviFenLoader/Download.aspx", Client.createDownloadPathURL("files").toString());
		assertEquals("http://files.example:8080/up", Client.createUploadPathURL("files").toString());
		try
		{
			Client.createUploadPathURL("unknown");
			fail("a gateway without an address has no path");
		}
		catch (ResultException e)
		{
			assertEquals("Could not find gateway 'unknown' in the config file.", e.getDescription());
		}
	}
}
