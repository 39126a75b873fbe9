/*
 * Exercises the static CurrentSettings getters and setters against a config file that each test
 * deletes or rewrites first, so no test depends on another's leftovers. The tests cover four
 * cases: built-in defaults written when no file exists, migration of a legacy clientconfig file,
 * parsing of gateway, timeout, proxy and path values including bad input, and setters that accept
 * only known gateways and valid GUIDs.
 */
package com.cyvifen.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyvifen.TestGateway;
import com.cyvifen.enterprise.ResultException;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

public class CurrentSettingsTest
{
	/**
	 * Old-style settings file. Only the migration test creates it, and a successful migration
	 * removes it.
	 */
	static final File LEGACY_FILE = new File(TestGateway.CYVIFEN_PATH, "clientconfig");

	/**
	 * As a class rule, the resource's before and after steps run once around the whole class, not
	 * around each test.
	 */
	@ClassRule
	public static ExternalResource settings = TestGateway.keptSettings();

	@AfterClass
	public static void deleteLegacyFile()
	{
		// Covers a migration test that failed before the file was consumed. delete just returns
		// false when the file is already gone.
		LEGACY_FILE.delete();
	}

	@Test
	public void defaultsAreWrittenOnFirstUse() throws Exception
	{
		// With the config gone, the next getter must recreate it with built-in defaults, which the
		// following asserts read back.
		TestGateway.CONFIG_FILE.delete();
		assertArrayEquals(new String[] { "nedbank", "host", "cbz", "im", "dashen", "ctlnigeria", "chams", "iveriqa" },
			CurrentSettings.getAvailibleGateways());
		assertTrue(TestGateway.CONFIG_FILE.exists());
		assertEquals("2.0", CurrentSettings.getVersion());
		assertEquals(60, CurrentSettings.getTimeout());
		// No default gateway is configured out of the box, so asking for the default with null
		// yields null.
		assertNull(CurrentSettings.getGateway(null));
		assertEquals("gateway-za.example", CurrentSettings.getGatewayAddress("nedbank"));
		assertEquals("/cyviFenGateway/Gateway.aspx", CurrentSettings.getGatewayPath("nedbank"));
		// Secure transport is on by default, with ports returned as strings: 443 secure and 80
		// clear.
		assertTrue(CurrentSettings.isGatewayUseSecure("nedbank"));
		assertEquals("443", CurrentSettings.getGatewayPortSecure("nedbank"));
		assertEquals("80", CurrentSettings.getGatewayPortClear("nedbank"));
		assertFalse(CurrentSettings.isDebug());
		assertFalse(CurrentSettings.allowSetXml());
	}

	@Test
	public void legacyClientconfigIsMigrated() throws Exception
	{
		// With no current config present, the legacy file is what triggers migration instead of
		// plain defaults.
		TestGateway.CONFIG_FILE.delete();
		TestGateway.write(LEGACY_FILE, "<XML><GATEWAYS><DEFAULTS><VERSION>1.0</VERSION></DEFAULTS>"
			+ "<GATEWAY Name='nedcor'><ADDRESS>old.example</ADDRESS><PATH>/old/Gateway.asp</PATH></GATEWAY></GATEWAYS></XML>");
		// Only the gateway from the legacy file survives, under its current name. The default list
		// is not added.
		assertArrayEquals(new String[] { "nedbank" }, CurrentSettings.getAvailibleGateways());
		assertFalse(LEGACY_FILE.exists());
		// VERSION and PATH are replaced by current values, while the legacy ADDRESS is kept.
		assertEquals("2.0", CurrentSettings.getVersion());
		assertEquals("/cyviFenGateway/Gateway.aspx", CurrentSettings.getGatewayPath("nedbank"));
		assertEquals("old.example", CurrentSettings.getGatewayAddress("nedbank"));
		assertTrue(new String(Files.readAllBytes(TestGateway.CONFIG_FILE.toPath()), "UTF-8").contains("DEFAULTGATEWAY"));
	}

	@Test
	public void gatewayProxyAndTimeoutSettingsAreRead() throws Exception
	{
		// The first argument carries general values and the second the GATEWAY entries. TIMEOUT is
		// not a number, and the blank gateway has an empty ADDRESS and an unrecognised SECURE
		// value.
		TestGateway.writeSettings("<DEFAULTGATEWAY>nedcor</DEFAULTGATEWAY><TIMEOUT>abc</TIMEOUT><FILETRANSFERTIMEOUT>30</FILETRANSFERTIMEOUT>"
				+ "<PROXY_HOST>proxy.example</PROXY_HOST><PROXY_PORT>3128</PROXY_PORT><PROXY_USERNAME>u</PROXY_USERNAME><PROXY_PASSWORD>p</PROXY_PASSWORD>"
				+ "<ERRORFILE>errors.log</ERRORFILE><KEYSTOREFILE>/tmp/keys/client.keys</KEYSTOREFILE><VERSION>1.0</VERSION>",
			"<GATEWAY Name='nedbank'><ADDRESS>a.example</ADDRESS><PATH>/p</PATH><SECURE>off</SECURE><PORT><CLEAR>8080</CLEAR></PORT></GATEWAY>"
				+ "<GATEWAY Name='blank'><ADDRESS></ADDRESS><SECURE>maybe</SECURE></GATEWAY>");
		assertEquals("nedbank", CurrentSettings.getGateway(null));
		// A legacy default name, even with surrounding spaces, is trimmed and translated to the
		// current name.
		assertEquals("nedbank", CurrentSettings.getGateway(" nedcor "));
		assertFalse(CurrentSettings.isGatewayUseSecure("nedbank"));
		// SECURE off disables secure transport, but an unrecognised value such as maybe leaves it
		// on.
		assertTrue(CurrentSettings.isGatewayUseSecure("blank"));
		assertEquals("8080", CurrentSettings.getGatewayPortClear("nedbank"));
		assertEquals("/p", CurrentSettings.getGatewayPath("nedbank"));
		assertFalse(CurrentSettings.isVXML2());
		try
		{
			// An empty ADDRESS counts as a missing gateway and raises ResultException rather than
			// returning an empty string.
			CurrentSettings.getGatewayAddress("blank");
			fail("an empty ADDRESS is an error");
		}
		catch (ResultException e)
		{
			assertEquals("Could not find gateway 'blank' in the config file.", e.getDescription());
		}
		// The non-numeric TIMEOUT falls back to the default 60.
		assertEquals(60, CurrentSettings.getTimeout());
		assertEquals(30, CurrentSettings.getFileTransferTimeout());
		assertEquals("proxy.example", CurrentSettings.getProxyHost());
		assertEquals("3128", CurrentSettings.getProxyPort());
		assertEquals("u", CurrentSettings.getProxyUsername());
		assertEquals("p", CurrentSettings.getProxyPassword());
		// A relative ERRORFILE is placed under logs in the settings folder with %g before its
		// extension, so errors.log becomes an absolute path ending logs/errors%g.log.
		assertEquals(new File(TestGateway.CYVIFEN_PATH, "logs" + File.separator + "errors%g.log").getAbsolutePath(), CurrentSettings.getErrorFile());
		assertEquals(new File("/tmp/keys/client.keys"), CurrentSettings.getKeyStore_File());
	}

	@Test
	public void defaultGatewayAndCertificateIDAreSetOnlyForKnownValues() throws Exception
	{
		TestGateway.writeSettings("<DEFAULTGATEWAY></DEFAULTGATEWAY>", "<GATEWAY Name='g'><ADDRESS>g.example</ADDRESS></GATEWAY>");
		// An unknown gateway name is ignored, so the default stays null.
		CurrentSettings.setGateway("unknown");
		assertNull(CurrentSettings.getGateway(null));
		CurrentSettings.setGateway("g");
		assertEquals("g", CurrentSettings.getGateway(null));
		// Before any certificate is stored, the result is an empty string, not null.
		assertEquals("", CurrentSettings.getCertificateID(null, null));
		// A lower-case GUID without braces is stored and read back upper-case in braces. The null
		// gateway here resolves to the default g.
		CurrentSettings.setCertificateID("g", "2bb98c0f-5ad4-4b8d-a041-9f425d2e3403");
		assertEquals("{2BB98C0F-5AD4-4B8D-A041-9F425D2E3403}", CurrentSettings.getCertificateID(null, ""));
		// An invalid GUID leaves the stored one unchanged.
		CurrentSettings.setCertificateID("g", "not a guid");
		assertEquals("{2BB98C0F-5AD4-4B8D-A041-9F425D2E3403}", CurrentSettings.getCertificateGuid("g", null).toString());
	}
}
