package com.cyvifen.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyvifen.enterprise.ResultException;

import java.io.File;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KeyStoreManagerTest
{
	static final String ID = "{2BB98C0F-5AD4-4B8D-A041-9F425D2E3403}";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void selfSignedCertificateAndItsPkcs10Request() throws Exception
	{
		char[] pw = "secret".toCharArray();
		KeyStoreManager ksm = new KeyStoreManager(new File(folder.getRoot(), "client.keys"), "store".toCharArray());
		ksm.createCertificate(ID, pw, ID, "me@example.com", "Retail", "XYZ", "Johannesburg", "Gauteng", "ZA");
		X509Certificate cert = (X509Certificate)ksm.getCertificate(ID);
		assertEquals(cert.getSubjectX500Principal(), cert.getIssuerX500Principal());
		assertTrue(cert.getSubjectX500Principal().getName().contains("CN=" + ID));

		String pem = ksm.getPKCS10(ID, pw);
		String[] lines = pem.split("\n");
		assertEquals(3, lines.length);
		assertEquals("-----BEGIN NEW CERTIFICATE REQUEST-----", lines[0]);
		assertEquals("-----END NEW CERTIFICATE REQUEST-----", lines[2]);
		PKCS10CertificationRequest csr = new PKCS10CertificationRequest(Base64.getDecoder().decode(lines[1]));
		assertTrue(csr.verify());
		assertEquals(cert.getPublicKey(), csr.getPublicKey());
		assertTrue(csr.getCertificationRequestInfo().getSubject().toString().contains("CN=" + ID));
		try
		{
			ksm.getPKCS10("{00000000-0000-0000-0000-000000000001}", pw);
			fail("no request without a key entry");
		}
		catch (ResultException e)
		{
			assertTrue(e.getDescription().startsWith("Certificate not found"));
		}
	}

	@Test
	public void passwordsComeFromTheKeyringOrAreEmptyWithoutOne() throws Exception
	{
		File keyring = new File(folder.getRoot(), "keyring");
		assertEquals(0, new PasswordManager(keyring).getPassword("test", ID).length);

		byte[] random = new byte[4096];
		new SecureRandom().nextBytes(random);
		Files.write(keyring.toPath(), random);
		PasswordManager pm = new PasswordManager(keyring);
		char[] pw = pm.getPassword("test", ID);
		assertTrue(pw.length > 0);
		assertArrayEquals(pw, new PasswordManager(keyring).getPassword("other", ID));
		assertFalse(new String(pw).equals(new String(pm.getPassword("test", "{2BB98C0F-5AD4-4B8D-A041-9F425D2E3404}"))));
	}
}
