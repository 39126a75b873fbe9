/*
 * Checks KeyStoreManager and PasswordManager on files in a JUnit temporary folder. A new key entry
 * is a self-signed certificate with a matching PKCS#10 request. A certificate reply whose root is
 * not already trusted is refused and leaves the entry unchanged. Key passwords are read from a
 * keyring file. The certificate and pem helpers build a reply chain with the Bouncy Castle
 * generator, signed by a CA made in the test.
 */
package com.cyvifen.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyvifen.TestGateway;
import com.cyvifen.enterprise.ResultException;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

public class KeyStoreManagerTest
{
	static final String ID = "{2BB98C0F-5AD4-4B8D-A041-9F425D2E3403}";
	/**
	 * The object identifier of SHA-256 with RSA, compared with the request's signature algorithm.
	 */
	static final String SHA256_WITH_RSA = "1.2.840.113549.1.1.11";

	@ClassRule
	public static ExternalResource settings = TestGateway.keptSettings();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** A keystore in the temporary folder with a self-signed entry for ID. */
	KeyStoreManager managerWithEntry(char[] pw) throws Exception
	{
		// A keystore file of its own with password 'store', so the user's default keystore is not
		// touched.
		KeyStoreManager ksm = new KeyStoreManager(new File(folder.getRoot(), "client.keys"), "store".toCharArray());
		ksm.createCertificate(ID, pw, ID, "me@example.com", "Retail", "XYZ", "Johannesburg", "Gauteng", "ZA");
		return ksm;
	}

	@Test
	public void selfSignedCertificateAndItsPkcs10Request() throws Exception
	{
		char[] pw = "secret".toCharArray();
		KeyStoreManager ksm = managerWithEntry(pw);
		X509Certificate cert = (X509Certificate)ksm.getCertificate(ID);
		assertEquals(cert.getSubjectX500Principal(), cert.getIssuerX500Principal());
		assertTrue(cert.getSubjectX500Principal().getName().contains("CN=" + ID));
		// The entry uses a 2048-bit RSA key and signs with SHA-256.
		assertEquals("SHA256WITHRSA", cert.getSigAlgName().toUpperCase());
		assertEquals(2048, ((RSAPublicKey)cert.getPublicKey()).getModulus().bitLength());

		String pem = ksm.getPKCS10(ID, pw);
		// The PEM text is three lines: header, all the Base64 on one line, footer.
		String[] lines = pem.split("\n");
		assertEquals(3, lines.length);
		assertEquals("-----BEGIN NEW CERTIFICATE REQUEST-----", lines[0]);
		assertEquals("-----END NEW CERTIFICATE REQUEST-----", lines[2]);
		PKCS10CertificationRequest csr = new PKCS10CertificationRequest(Base64.getDecoder().decode(lines[1]));
		assertTrue(csr.verify());
		assertEquals(SHA256_WITH_RSA, csr.getSignatureAlgorithm().getAlgorithm().getId());
		// The request carries the stored certificate's public key and subject, and its own
		// signature verifies.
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

		// With the keystore password 'store' in the settings and the one entry stored under ID,
		// getUnusedAlias is expected to give cyviFen:1.
		TestGateway.writeSettings("<KEYSTOREPASSWORD>store</KEYSTOREPASSWORD>", "");
		assertEquals("cyviFen:1", ksm.getUnusedAlias());
	}

	static X509Certificate certificate(String subject, PublicKey key, String issuer, PrivateKey signer) throws Exception
	{
		X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
		// A nanoTime serial keeps the two certificates made in one test apart; each is valid from
		// now for one day, 86400000 ms.
		gen.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
		gen.setIssuerDN(new X500Principal(issuer));
		gen.setSubjectDN(new X500Principal(subject));
		gen.setNotBefore(new Date());
		gen.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
		gen.setPublicKey(key);
		gen.setSignatureAlgorithm("SHA256WithRSA");
		return gen.generate(signer);
	}

	static String pem(X509Certificate cert) throws Exception
	{
		// The MIME encoder breaks the Base64 into lines; two of these joined make a reply chain of
		// issued certificate and root.
		return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(cert.getEncoded()) + "\n-----END CERTIFICATE-----\n";
	}

	@Test
	public void replyWhoseRootIsNotTrustedIsRefused() throws Exception
	{
		char[] pw = "secret".toCharArray();
		KeyStoreManager ksm = managerWithEntry(pw);
		X509Certificate cert = (X509Certificate)ksm.getCertificate(ID);
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair ca = generator.generateKeyPair();
		String caName = "CN=Untrusted Test CA";
		X509Certificate root = certificate(caName, ca.getPublic(), caName, ca.getPrivate());
		// The issued certificate has the entry's own subject and public key, but it is signed by a
		// CA whose root appears only in the reply and not in the trust store.
		X509Certificate issued = certificate(cert.getSubjectX500Principal().getName(), cert.getPublicKey(), caName, ca.getPrivate());
		try
		{
			ksm.importCertificateReply(ID, pw, pem(issued) + pem(root));
			fail("a root that only the reply vouches for is refused");
		}
		catch (ResultException e)
		{
			assertEquals("The root certificate of the reply is not trusted", e.getDescription());
		}
		// After the refusal the root has not been added to the trust store, and the entry still
		// holds its self-signed certificate.
		assertNull(ksm.getTrustedStore().getCertificateAlias(root));
		assertEquals(cert, ksm.getCertificate(ID));
	}

	@Test
	public void passwordsComeFromTheKeyringOrAreEmptyWithoutOne() throws Exception
	{
		File keyring = new File(folder.getRoot(), "keyring");
		// With no keyring file, the password has zero chars.
		assertEquals(0, new PasswordManager(keyring).getPassword("test", ID).length);

		byte[] random = new byte[4096];
		new SecureRandom().nextBytes(random);
		// A keyring of 4096 random bytes gives a non-empty password. It is the same for a second
		// PasswordManager on that file whatever the first argument, and different for another
		// CertificateID.
		Files.write(keyring.toPath(), random);
		PasswordManager pm = new PasswordManager(keyring);
		char[] pw = pm.getPassword("test", ID);
		assertTrue(pw.length > 0);
		assertArrayEquals(pw, new PasswordManager(keyring).getPassword("other", ID));
		assertFalse(new String(pw).equals(new String(pm.getPassword("test", "{2BB98C0F-5AD4-4B8D-A041-9F425D2E3404}"))));
	}
}
