package com.cyvifen.security;

import com.cyvifen.enterprise.ResultException;
import com.cyvifen.util.CurrentSettings;
import com.cyvifen.util.V_Base64;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;

/**
 * KeyStore manager
 *
 */
public class KeyStoreManager
{

  /**
   * The key algorithm that will be used.
   */
  private static final String KEY_ALGORYTHM_NAME       = "RSA";

  /**
   * The signature algorithm that will be used.
   */
  private static final String SIGNATURE_ALGORYTHM_NAME = "SHA256WithRSA";

  /**
   * Standard key size
   */
  private static final int    KEYSIZE                  = 2048;

  /**
   * Keystore where private keys are kept
   * 
   * clientks : Keystore holder for client keys<br>
   * cacertKs : Keystore holder for certificate authorities
   */
  KeyStoreHolder              clientks                 = null;
  KeyStoreHolder              cacertKs                 = null;
  boolean                     trustcacerts             = true;


  /**
   * Instantiate the keystore manager
   * 
   * @param file Keystore file
   * @param password Password to access the store
   */
  public KeyStoreManager(File file, char[] password) throws CertificateException, NoSuchAlgorithmException, FileNotFoundException, IOException, KeyStoreException
  {
    this(file, password, KeyStore.getDefaultType());
  }


  /**
   * Instantiate the keystore manager
   * 
   * @param file Keystore file
   * @param password Password to access the store
   * @param keystoreType Type of keystore
   */
  public KeyStoreManager(File file, char[] password, String keystoreType) throws CertificateException, NoSuchAlgorithmException, FileNotFoundException, IOException, KeyStoreException
  {
    clientks = new KeyStoreHolder(file, password, keystoreType);
    cacertKs = new KeyStoreHolder(CurrentSettings.DEFAULT_CACERTS_FILE, CurrentSettings.getCACerts_Password().toCharArray(), KeyStore.getDefaultType());
  }


  /**
   * Instantiate the keystore manager<br>
   * Use the current settings to access the client and trusted keystores
   */
  public KeyStoreManager() throws IOException, KeyStoreException, FileNotFoundException, IOException, CertificateException, NoSuchAlgorithmException
  {
    clientks = new KeyStoreHolder(CurrentSettings.getKeyStore_File(), CurrentSettings.getKeyStore_Password().toCharArray(), KeyStore.getDefaultType());
    cacertKs = new KeyStoreHolder(CurrentSettings.DEFAULT_CACERTS_FILE, CurrentSettings.getCACerts_Password().toCharArray(), KeyStore.getDefaultType());
  }


  /**
   * Saves the client keystore on disk.
   * 
   * @throws FileNotFoundException
   * @throws CertificateException
   * @throws KeyStoreException
   * @throws NoSuchAlgorithmException
   * @throws IOException
   */
  public void saveClientKeyStore() throws FileNotFoundException, CertificateException, KeyStoreException, NoSuchAlgorithmException, IOException
  {
    clientks.save();
  }


  /**
   * Saves the cacerts keystore on disk.
   * 
   * @throws FileNotFoundException
   * @throws CertificateException
   * @throws KeyStoreException
   * @throws NoSuchAlgorithmException
   * @throws IOException
   */
  public void saveTrustedKeyStore() throws FileNotFoundException, CertificateException, KeyStoreException, NoSuchAlgorithmException, IOException
  {
    cacertKs.save();
  }


  /**
   * Gain access to the keystore
   * 
   * @return client KeyStore
   * @throws KeyStoreException
   */
  public KeyStore getClientKeyStore() throws KeyStoreException, FileNotFoundException, CertificateException, NoSuchAlgorithmException, IOException
  {
    return clientks.getKeyStore();
  }


  /**
   * Gain access to the trusted keystore
   * 
   * @return trusted KeyStore
   * @throws KeyStoreException
   */
  public KeyStore getTrustedStore() throws KeyStoreException, FileNotFoundException, CertificateException, NoSuchAlgorithmException, IOException
  {
    return cacertKs.getKeyStore();
  }


  /**
   * Retrieves the certificate chain stored under the given alias in the client keystore.
   */
  public Certificate[] getCertificateChain(String alias) throws KeyStoreException, FileNotFoundException, CertificateException, NoSuchAlgorithmException, IOException
  {
    return clientks.getKeyStore().getCertificateChain(alias);
  }


  /**
   * Retrieves the certificate stored under the given alias in the client keystore.
   */
  public Certificate getCertificate(String alias) throws KeyStoreException, FileNotFoundException, CertificateException, NoSuchAlgorithmException, IOException
  {
    return clientks.getKeyStore().getCertificate(alias);
  }


  /**
   * Retrieves the certificate from the trusted keystore.
   * 
   * @param alias
   * @return certificate that is stored under the given alias
   * @throws KeyStoreException
   * @throws FileNotFoundException
   * @throws CertificateException
   * @throws NoSuchAlgorithmException
   * @throws IOException
   */
  public Certificate getTrustedCertificate(String alias) throws KeyStoreException, FileNotFoundException, CertificateException, NoSuchAlgorithmException, IOException
  {
    return cacertKs.getKeyStore().getCertificate(alias);
  }


  public void setKeyEntry(String alias, Key key, char[] protect, Certificate[] chain) throws KeyStoreException, FileNotFoundException, CertificateException, NoSuchAlgorithmException, IOException
  {
    clientks.getKeyStore().setKeyEntry(alias, key, protect, chain);
  }


  /**
   * Assigns the given key (that has already been protected) to the
   * given alias.
   * <p>
   * If the protected key is of type
   * <code>java.security.PrivateKey</code>, it must be
   * accompanied by a certificate chain certifying the
   * corresponding public key. If the underlying keystore
   * implementation is of type <tt>jks</tt>, <code>key</code>
   * needs to be encoded as a <tt>EncryptedPrivateKeyInfo</tt>
   * as defined in the PKCS #8 standard.
   * <p>
   * If the given alias already exists, the keystore information
   * associated with it is overriden by the given key (and possibly
   * certificate chain).
   *
   * @param alias the alias name
   * @param key the key (in protected format) to be associated with the alias
   * @param chain the certificate chain for the corresponding public
   * key (only required if the given key is of type
   * <code>java.security.PrivateKey</code>).
   *
   * @exception KeyStoreException if this operation fails.
   */
  public void setKeyEntry(String alias, byte[] key, java.security.cert.Certificate[] chain) throws KeyStoreException, FileNotFoundException, CertificateException, NoSuchAlgorithmException, IOException
  {
    clientks.getKeyStore().setKeyEntry(alias, key, chain);
  }


  /**
   * Assigns the given certificate to the given alias.
   * <p>
   * If the given alias already exists in this keystore and identifies a
   * <i>trusted certificate entry</i>, the certificate associated with it is
   * overriden by the given certificate.
   * <p>
   * If the given alias already exists in this keystore and identifies a
   * <i>key entry</i>, an exception is thrown.
   *
   * @param alias the alias name
   * @param cert the certificate
   *
   * @exception KeyStoreException if this operation fails.
   */
  public void setCertificateEntry(String alias, Certificate cert) throws KeyStoreException, FileNotFoundException, CertificateException, NoSuchAlgorithmException, IOException
  {
    clientks.getKeyStore().setCertificateEntry(alias, cert);
  }


  /**
   * Allows interrogation of all aliases or trusted certificates that have
   * been assigned.
   * 
   * @return the certificates
   * @throws IOException
   */
  public Enumeration<String> getTrustedAliases() throws KeyStoreException, FileNotFoundException, CertificateException, NoSuchAlgorithmException, IOException
  {
    return cacertKs.getKeyStore().aliases();
  }


  /**
   * Allows interrogation of all aliases or certificates that have been
   * assigned.
   * 
   * @return the certificates
   * @throws IOException
   */
  public Enumeration<String> getAliases() throws KeyStoreException, FileNotFoundException, CertificateException, NoSuchAlgorithmException, IOException
  {
    return clientks.getKeyStore().aliases();
  }


  /**
   * Reads a certificate reply from the given stream and installs it as the
   * reply to a PKCS#10 certificate request (CRR) generated by the given alias
   * entry using the default private key password.
   * <p>
   * The private key entry needs to exist in the KeyStore.
   * <p>
   * The corresponding public key in the certificate reply, contained in the
   * given stream, is compared to the public key in the CRR.
   *
   * @param alias the alias of the key entry to store the certificate reply in
   * @param in the input stream to read from
   * @return <code>true</code> if the certificate reply has been successfully
   * verified and imported, <code>false</code> otherwise.
   *
   * @exception KeyStoreException if this operation fails.
   */
  public boolean importCertificateReply(String alias, InputStream in) throws KeyStoreException, FileNotFoundException, CertificateException, NoSuchAlgorithmException, UnrecoverableKeyException, ResultException, IOException
  {
    return installReply(alias, clientks.getPassword(), in);
  }


  /**
   * Reads a certificate reply from the given string and installs it as the
   * reply to a PKCS#10 certificate request (CRR) generated by the given alias
   * entry using the default private key password.
   * <p>
   * The private key entry needs to exist in the KeyStore.
   * <p>
   * The corresponding public key in the certificate reply is compared to the
   * public key in the CRR.
   *
   * @param alias the alias of the key entry to store the certificate reply in
   * @param certReply The certificate/certificate chain
   * @return <code>true</code> if the certificate reply has been successfully
   * verified and imported, <code>false</code> otherwise.
   *
   * @exception KeyStoreException if this operation fails.
   */
  public boolean importCertificateReply(String alias, String certReply) throws KeyStoreException, FileNotFoundException, CertificateException, NoSuchAlgorithmException, UnrecoverableKeyException, ResultException, IOException
  {
    return installReply(alias, clientks.getPassword(), new ByteArrayInputStream(certReply.getBytes()));
  }


  /**
   * Reads a certificate reply from the given string and installs it as the
   * reply to a PKCS#10 certificate request (CRR) generated by the given alias
   * entry, protecting it using the given password.
   * <p>
   * The private key entry needs to exist in the KeyStore.
   * <p>
   * The corresponding public key in the certificate reply is compared to the
   * public key in the CRR.
   *
   * @param alias the alias of the key entry to store the certificate reply in
   * @param password the password for recovering the key entry in the keystore.
   * If <code>null</code>, the default private key password is used.
   * @param certReply The certificate/certificate chain
   * @return <code>true</code> if the certificate reply has been successfully
   * verified and imported, <code>false</code> otherwise.
   *
   * @exception KeyStoreException if this operation fails.
   */
  public boolean importCertificateReply(String alias, char[] password, String certReply) throws KeyStoreException, FileNotFoundException, CertificateException, NoSuchAlgorithmException, UnrecoverableKeyException, ResultException, IOException
  {
    return installReply(alias, password, new ByteArrayInputStream(certReply.getBytes()));
  }


  /**
   * Generates a PKCS#10 certificate request for the given alias.
   * 
   * @param alias
   * @return Certificate Request
   * @throws InvalidKeyException
   * @throws KeyStoreException
   * @throws FileNotFoundException
   * @throws CertificateException
   * @throws NoSuchAlgorithmException
   * @throws NoSuchProviderException
   * @throws SignatureException
   * @throws UnrecoverableKeyException
   * @throws IOException
   * @throws ResultException
   */
  public String getPKCS10(String alias) throws InvalidKeyException, KeyStoreException, FileNotFoundException, CertificateException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException, UnrecoverableKeyException, IOException, ResultException
  {
    return getPKCS10(alias, clientks.getPassword());
  }


  /**
   * Generates a PKCS#10 certificate request for the given alias. Uses the given password to recover the private key
   * 
   * @param alias
   * @param password
   * @return Certificate Request
   * @throws InvalidKeyException
   * @throws KeyStoreException
   * @throws FileNotFoundException
   * @throws CertificateException
   * @throws NoSuchAlgorithmException
   * @throws NoSuchProviderException
   * @throws SignatureException
   * @throws UnrecoverableKeyException
   * @throws IOException
   * @throws ResultException
   */
  public String getPKCS10(String alias, char[] password) throws KeyStoreException, FileNotFoundException, CertificateException, NoSuchAlgorithmException, IOException, ResultException, InvalidKeyException, NoSuchProviderException, SignatureException, UnrecoverableKeyException
  {
    KeyStore clientstore = clientks.getKeyStore();
    if (clientstore.containsAlias(alias) == false) throw new ResultException("Certificate not found: " + alias, (Throwable) null);

    KeyPair kp;
    kp = getKeyPair(alias, clientks.getPassword(), password);

    X509Certificate x509cert = (X509Certificate) clientstore.getCertificate(alias);
    String DN = x509cert.getSubjectDN().getName();
    X509Name subject = new X509Name(DN);

    PKCS10CertificationRequest request = new PKCS10CertificationRequest(SIGNATURE_ALGORYTHM_NAME, subject, kp.getPublic(), null, kp.getPrivate());

    StringBuffer sb = new StringBuffer();
    sb.append("-----BEGIN NEW CERTIFICATE REQUEST-----\n");
    sb.append(V_Base64.base64Encode(request.getEncoded()));
    sb.append("\n-----END NEW CERTIFICATE REQUEST-----\n");
    return sb.toString();
  }


  /**
   * Installs the given certificate reply. Protects it with the given password, or the client keystore's password if none is given
   * 
   * @param alias
   * @param in
   * @return True/false depending on whether it was a success
   * @throws KeyStoreException
   * @throws FileNotFoundException
   * @throws CertificateException
   * @throws NoSuchAlgorithmException
   * @throws UnrecoverableKeyException
   * @throws ResultException
   * @throws IOException
   */
  private boolean installReply(String alias, char[] password, InputStream in) throws KeyStoreException, FileNotFoundException, CertificateException, NoSuchAlgorithmException, UnrecoverableKeyException, ResultException, IOException
  {
    // This way of storing certificates in the keystore requires the certificate chain
    // be established prior to proceeding with the storage process
    synchronized (clientks)
    {
      KeyPair kp;
      Collection temp;
      Certificate[] replyCerts;
      Certificate[] certChain;

      kp = getKeyPair(alias, clientks.getPassword(), password);
      KeyStore clientstore = clientks.getKeyStore();
      Certificate cert = clientstore.getCertificate(alias);
      if (cert == null) throw new ResultException(alias + " has no public key (certificate)", (Throwable) null);

      CertificateFactory cf = CertificateFactory.getInstance("X509");
      temp = cf.generateCertificates(in);
      if (temp.isEmpty()) throw new ResultException("Reply has no certificates", (Throwable) null);

      replyCerts = (Certificate[]) temp.toArray(new Certificate[0]);
      if (replyCerts.length == 1)
      {
        certChain = establishCertChain(cert, replyCerts[0]);
      }
      else
      {
        certChain = validateReply(alias, cert, replyCerts);
      }

      // Now store the certificate chain (if any) in the keystore.
      if (certChain != null)
      {
        clientstore.setKeyEntry(alias, kp.getPrivate(), password != null ? password : clientks.getPassword(), certChain);
        clientks.save();
        return true;
      }
      else
        return false;

    }
  }


  /**
   * Validate the given certificate reply.
   */
  private Certificate[] validateReply(String alias, Certificate cert, Certificate[] replyCerts) throws ResultException, KeyStoreException, FileNotFoundException, CertificateException, NoSuchAlgorithmException, IOException
  {
    boolean match;
    int i;
    int j, j0;
    PublicKey pKey;

    pKey = cert.getPublicKey();
    match = false;
    for (i = 0; i < replyCerts.length; i++)
    {
      if (pKey.equals(replyCerts[i].getPublicKey()))
      {
        match = true;
        break;
      }
    }
    if (!match) throw new ResultException("Certificate reply does not contain public key for <" + alias + ">", (Throwable) null);

    if (i != 0)
    {
      // Re-arrange certificates in the reply, making the first one the user certificate
      java.security.cert.Certificate c = replyCerts[i];
      replyCerts[i] = replyCerts[0];
      replyCerts[0] = c;
    }

    // Order the certificates in the reply documents with the root certificate at the end
    // This helps simplify the storage of the key in the keystore
    Principal issuer = ((X509Certificate) replyCerts[0]).getIssuerDN();
    for (i = 1; i < replyCerts.length - 1; i++)
    {
      for (j0 = i; j0 < replyCerts.length; j0++)
      {
        if (((X509Certificate) replyCerts[j0]).getSubjectDN().equals(issuer))
        {
          break;
        }
      }
      if (j0 == replyCerts.length)
        throw new ResultException("Incomplete certificate chain in reply", (Throwable) null);
      java.security.cert.Certificate c = replyCerts[i];
      replyCerts[i] = replyCerts[j0];
      replyCerts[j0] = c;
      issuer = ((X509Certificate) replyCerts[i]).getIssuerDN();
    }

    // Verify the ordered chain
    for (j = 0; j < replyCerts.length - 1; j++)
    {
      PublicKey pub = replyCerts[j + 1].getPublicKey();
      try
      {
        replyCerts[j].verify(pub);
      }
      catch (Exception e)
      {
        throw new ResultException("Certificate chain in reply does not verify", e);
      }
    }

    // The last certificate of the chain must already be trusted: a root that only the reply vouches for is refused
    synchronized (cacertKs)
    {
      Certificate lastCert = replyCerts[replyCerts.length - 1];
      if (!isTrusted(lastCert))
        throw new ResultException("The root certificate of the reply is not trusted", (Throwable) null);
    }

    return replyCerts;
  }


  /**
   * Returns true if the given certificate is in the trusted store
   */
  private boolean isTrusted(Certificate cert) throws KeyStoreException, FileNotFoundException, CertificateException, NoSuchAlgorithmException, IOException
  {
    KeyStore clientstore = clientks.getKeyStore();
    KeyStore truststore = cacertKs.getKeyStore();
    if (clientstore.getCertificateAlias(cert) != null)
    {
      return true;
    }
    if (!trustcacerts)
    {
      return false;
    }
    else if (truststore != null && truststore.getCertificateAlias(cert) != null)
    {
      return true;
    }

    return false;
  }


  /**
   * Recursively builds a certificate chain from the given certificate up to a self-signed root.
   */
  private boolean buildChain(X509Certificate tbvCert, Vector cpList, Hashtable hash)
  {
    Vector chain;
    Principal subjectDN = tbvCert.getSubjectDN();
    Principal issuerDN = tbvCert.getIssuerDN();

    /* Exit if we have reached the root */
    if (subjectDN.equals(issuerDN))
    {
      cpList.addElement(tbvCert);
      return true;
    }

    chain = (Vector) hash.get(issuerDN);
    if (chain == null)
    {
      /* Can't find certificates which certify this one */
      return false;
    }
    for (Enumeration e = chain.elements(); e.hasMoreElements();)
    {
      X509Certificate cert = (X509Certificate) e.nextElement();
      /* Get the certificate's public key */
      PublicKey key = cert.getPublicKey();
      try
      {
        tbvCert.verify(key);
      }
      catch (Exception ex)
      {
        /* Verification did not succeed - try next certificate */
        continue;
      }
      /*
       * Verification succeeded - build chain from here on (and don't come
       * back!)
       */
      if (buildChain(cert, cpList, hash))
      {
        cpList.addElement(tbvCert);
        return true;
      }
    }
    return false;
  }


  /**
   * Puts all certificates for a keystore, into a hashtable that is indexed by ther subject
   */
  private void keystorecerts2Hashtable(KeyStore store, Hashtable hash) throws KeyStoreException
  {
    // Put the keystore values into a hash table so we can apply some
    // sort of order to it and perhaps make it more indexed!
    for (Enumeration e = store.aliases(); e.hasMoreElements();)
    {
      String alias = (String) e.nextElement();
      Certificate cert = store.getCertificate(alias);

      if (cert != null)
      {
        Principal subjectDN = ((X509Certificate) cert).getSubjectDN();
        Vector vec = (Vector) hash.get(subjectDN);
        if (vec == null)
        {
          vec = new Vector();
          vec.addElement(cert);
        }
        else
        {
          if (!vec.contains(cert))
          {
            vec.addElement(cert);
          }
        }
        hash.put(subjectDN, vec);
      }
    }
  }


  /**
   * Establishes a certificate chain. Used cached certs
   * 
   * @param userCert
   * @param replyCert
   * @return the certificate chain, starting with the reply certificate
   * @throws ResultException
   * @throws KeyStoreException
   * @throws FileNotFoundException
   * @throws CertificateException
   * @throws NoSuchAlgorithmException
   * @throws IOException
   */
  private Certificate[] establishCertChain(Certificate userCert, Certificate replyCert) throws ResultException, KeyStoreException, FileNotFoundException, CertificateException, NoSuchAlgorithmException, IOException
  {
    if (userCert != null)
    {
      // Throw an exception if the keystore entry has been corrupted
      if (!userCert.getPublicKey().equals(replyCert.getPublicKey())) throw new ResultException("Public keys in reply and keystore don't match", (Throwable) null);

      // Reject the reply if it is identical to the certificate already in the keystore
      if (replyCert.equals(userCert)) throw new ResultException("Certificate reply and certificate in keystore are identical", (Throwable) null);

    }

    // Get the certificates from both keystores.
    Hashtable certCandidates = null;
    KeyStore clientStore = clientks.getKeyStore();
    KeyStore trustedStore = cacertKs.getKeyStore();
    if (clientStore.size() > 0)
    {
      certCandidates = new Hashtable(11);
      keystorecerts2Hashtable(clientStore, certCandidates);
    }
    if (trustcacerts && trustedStore != null)
    {
      if (trustedStore != null && trustedStore.size() > 0)
      {
        if (certCandidates == null)
        {
          certCandidates = new Hashtable(11);
        }
        keystorecerts2Hashtable(trustedStore, certCandidates);
      }
    }

    // Build a chain
    Vector chain = new Vector(2);
    if (buildChain((X509Certificate) replyCert, chain, certCandidates))
    {
      Certificate[] ret = new Certificate[chain.size()];
      int n = 0;
      for (int i = chain.size() - 1; i >= 0; i--)
      {
        ret[n] = (Certificate) chain.elementAt(i);
        n++;
      }
      return ret;
    }

    throw new ResultException("Failed to establish chain from reply", (Throwable) null);
  }


  /**
   * Gets the key pair that is associated with the given alias.
   * 
   */
  private KeyPair getKeyPair(String alias, char[] defaultPassword, char[] password) throws ResultException, KeyStoreException, FileNotFoundException, CertificateException, NoSuchAlgorithmException, IOException, UnrecoverableKeyException
  {
    char[] keypass;
    Key key;
    PublicKey pubKey;

    KeyStore clientstore = clientks.getKeyStore();

    Certificate cert = clientstore.getCertificate(alias);
    if (cert == null) throw new ResultException("Alias <" + alias + "> does not exist", (Throwable) null);

    if (clientstore.isKeyEntry(alias) == false) throw new ResultException("Alias <" + alias + "> has no (private) key", (Throwable) null);

    if (password == null)
    {
      keypass = defaultPassword;
      key = clientstore.getKey(alias, defaultPassword);
    }
    else
    {
      keypass = password;
      key = clientstore.getKey(alias, keypass);
    }

    if (!(key instanceof PrivateKey)) throw new ResultException("Recovered key is not a private key", (Throwable) null);

    pubKey = cert.getPublicKey();
    return new KeyPair(pubKey, (PrivateKey) key);
  }


  /**
   * Creates a self-signed X509 certificate.
   * 
   * @param alias The alias by which to store this new certificate
   * @param commonName The name (or alias) of the certificate holder
   * @param email The email address of the certificate holder
   * @param orgUnit Organisation unit
   * @param org The name of the organisation
   * @param locality Name of the city
   * @param state
   * @param country
   * @throws IOException
   * @throws GeneralSecurityException
   */
  public void createCertificate(String alias, String commonName, String email, String orgUnit, String org, String locality, String state, String country) throws FileNotFoundException, IOException, GeneralSecurityException
  {
    createCertificate(alias, clientks.getPassword(), commonName, email, orgUnit, org, locality, state, country);
  }


  public void createCertificate(String alias, char[] pass, String commonName, String email, String orgUnit, String org, String locality, String state, String country) throws FileNotFoundException, IOException, GeneralSecurityException
  {
    String dn = "CN=" + commonName + ",EMAILADDRESS=" + email + ",OU=" + orgUnit + ",O=" + org + ",L=" + locality + ",ST=" + state + ",C=" + country;
    createCertificate(alias, pass, dn);
  }


  /**
   * Creates the authority key identifier for the given public key.
   */
  private static AuthorityKeyIdentifier createAuthorityKeyId(PublicKey pub) throws IOException
  {
    ByteArrayInputStream bIn = new ByteArrayInputStream(pub.getEncoded());
    SubjectPublicKeyInfo info = new SubjectPublicKeyInfo((ASN1Sequence) new ASN1InputStream(bIn).readObject());

    return new AuthorityKeyIdentifier(info);
  }


  /**
   * Creates the subject key identifier for the given public key.
   */
  private static SubjectKeyIdentifier createSubjectKeyId(PublicKey pub) throws IOException
  {
    ByteArrayInputStream bIn = new ByteArrayInputStream(pub.getEncoded());
    SubjectPublicKeyInfo info = new SubjectPublicKeyInfo((ASN1Sequence) new ASN1InputStream(bIn).readObject());

    return new SubjectKeyIdentifier(info);
  }


  /**
   * Creates an X509 certificate for the subject key pair, signed with the issuer key pair.
   */
  private static X509Certificate makeCertificate(KeyPair subKP, String subDN, KeyPair issKP, String issDN) throws GeneralSecurityException, IOException
  {
    PublicKey subPub = subKP.getPublic();
    PrivateKey issPriv = issKP.getPrivate();
    PublicKey issPub = issKP.getPublic();

    X509V3CertificateGenerator v3CertGen = new X509V3CertificateGenerator();

    v3CertGen.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));
    v3CertGen.setIssuerDN(new X509Name(issDN));

    // Valid for 100 days from now
    Date startDate = new Date(System.currentTimeMillis());
    Date endDate = new Date(System.currentTimeMillis() + (86400000L * 100));

    v3CertGen.setNotBefore(startDate);
    v3CertGen.setNotAfter(endDate);
    v3CertGen.setSubjectDN(new X509Name(subDN));
    v3CertGen.setPublicKey(subPub);
    v3CertGen.setSignatureAlgorithm(SIGNATURE_ALGORYTHM_NAME);

    v3CertGen.addExtension(X509Extensions.SubjectKeyIdentifier, false, createSubjectKeyId(subPub));
    v3CertGen.addExtension(X509Extensions.AuthorityKeyIdentifier, false, createAuthorityKeyId(issPub));

    return v3CertGen.generate(issPriv);
  }


  /**
   * Creates a self-signed X509 certificate.
   * 
   * @param alias The alias by which to store this new certificate
   * @param pass The password that should be used to protect the cert
   * @param dN The Distinguished Name of the certificate's holder
   * @throws IOException
   * @throws GeneralSecurityException
   */
  private void createCertificate(String alias, char[] pass, String dN) throws FileNotFoundException, IOException, GeneralSecurityException
  {
    Security.addProvider(new BouncyCastleProvider());
    KeyPairGenerator keyGen = KeyPairGenerator.getInstance(KEY_ALGORYTHM_NAME, "BC");

    keyGen.initialize(KEYSIZE, new SecureRandom());

    KeyPair kpPair = keyGen.generateKeyPair();
    // Generate self Signed Certificate
    X509Certificate[] chain = new X509Certificate[1];
    chain[0] = makeCertificate(kpPair, dN, kpPair, dN);

    synchronized (clientks)
    {
      KeyStore clientstore = clientks.getKeyStore();
      clientstore.setKeyEntry(alias, kpPair.getPrivate(), pass, chain);
      clientks.save();
    }

  }


  /**
   * Returns the first alias of the form "prefix:n" that is not yet used in the client keystore.
   */
  public String getUnusedAlias() throws FileNotFoundException, CertificateException, NoSuchAlgorithmException, IOException
  {
    String returnValue = "cyviFen:"; // not the keystore's password, which an alias would show
    int certNumber = 1;
    try
    {
      KeyStore clientstore = clientks.getKeyStore();
      while (clientstore.containsAlias(returnValue + certNumber))
      {
        certNumber++;
      }

      return (returnValue + certNumber);

    }
    catch (KeyStoreException e)
    {
      e.printStackTrace();
    }

    return returnValue;
  }

}
