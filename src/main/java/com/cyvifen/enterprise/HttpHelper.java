/*
 * Builds HttpURLConnection objects for outgoing calls: it sets JVM-wide proxy and timeout
 * defaults, then request headers and per-connection timeouts, and for HTTPS a hostname verifier
 * choice and a socket factory. Socket factories come from TLS contexts cached per certificate id.
 * Each context pairs a key manager built from just that certificate's key with one shared trust
 * manager built from the trusted store. The single instance is the JVM default Authenticator,
 * answering only proxy challenges, and the trust listener that, when TRUST_ISSUER is set, may add
 * an unrecognised server root to the trusted store and drop the caches. Cache fields are only
 * changed while holding the class monitor.
 */
package com.cyvifen.enterprise;

import com.cyvifen.net.ssl.cyviFenKeyManager;
import com.cyvifen.net.ssl.cyviFenTrustManager;
import com.cyvifen.net.ssl.cyviFenTrustManagerListener;
import com.cyvifen.security.KeyStoreManager;
import com.cyvifen.security.PasswordManager;
import com.cyvifen.util.CurrentSettings;
import com.cyvifen.util.Guid;
import com.cyvifen.util.V_Base64;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.security.Key;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class HttpHelper extends Authenticator implements cyviFenTrustManagerListener
{
	/**
	 * When true, serverTrustExceptionEvent stores the root of an unrecognised server chain in the
	 * trusted store instead of rethrowing the failure.
	 */
	public static boolean TRUST_ISSUER=false;
	
	static int timeoutMinutes=30;
	static int timeoutSeconds=0;

	/**
	 * Created on first use by getKeyStoreManager and shared by every keystore lookup after that.
	 */
	static KeyStoreManager keyStoreManager;
	
	static boolean initialized=false;
	
	/**
	 * Each call runs initialize first, so the JVM-wide timeout and proxy properties and the
	 * default Authenticator are reset from CurrentSettings before the connection opens. The
	 * connect and read timeouts are then also set on this connection, both to timeoutSec*1000
	 * milliseconds. For HTTPS the socket factory is looked up by certificateId, and a null id
	 * skips the client keystore. Only IOException is wrapped here; a ResultException from
	 * initialize or from the SSL setup passes through unchanged.
	 */
	public static synchronized HttpURLConnection createHttpURLConnection(URL urlCall, Guid certificateId, int timeoutSec, boolean multipleCalls) throws ResultException
	{
		try
		{
			initialize(timeoutSec*1000);

			HttpURLConnection conn=(HttpURLConnection)urlCall.openConnection();

			conn.setAllowUserInteraction(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setInstanceFollowRedirects(true);
			conn.setUseCaches(false);

			// Keep-Alive lets the caller reuse the connection for several calls; Close asks for it
			// to be dropped after one.
			if (multipleCalls)
				conn.setRequestProperty("Connection", "Keep-Alive");
			else
				conn.setRequestProperty("Connection", "Close");

			conn.setRequestProperty("Accept", "*/*");

			setTimeout(conn,timeoutSec*1000);

			// now add proxy authorization header
			String userPwd=CurrentSettings.getProxyUsername()+":"+CurrentSettings.getProxyPassword(); // Proxy-Authorization: Basic <userpass>
			// The joined string always contains the colon, so an empty username and password give
			// a length of exactly 1 and no header is sent. Any non-empty part makes it longer and
			// the header is sent up front, in addition to the Authenticator answering proxy
			// challenges.
			if (userPwd.length()>1)
				conn.setRequestProperty("Proxy-Authorization","Basic "+V_Base64.base64Encode(userPwd.getBytes()));

			if (conn instanceof HttpsURLConnection)
			{
				HttpsURLConnection conns=(HttpsURLConnection)conn;

				// When the setting is on, every host name is accepted for this connection only;
				// otherwise the connection keeps its default verifier.
				if (CurrentSettings.disableHostnameVerifier())
					conns.setHostnameVerifier(new HostnameVerifier()
					        {
						       public boolean verify(String urlHostName, SSLSession session)
						       {							
							      return true;
						       }
					        });

				// now add the client certificate to the connection
				conns.setSSLSocketFactory(getSSLSocketFactory(certificateId));
			}

			return conn;
		}
		catch (IOException e)
		{
			throw new ResultException("Communication error", e);
		}
	}
	
	// timeouts are set via reflection so that runtimes lacking these methods are tolerated
	private static void setTimeout(HttpURLConnection conn, int timeoutMillis)
	{
		// A missing method or any failed invoke is swallowed, which leaves the connection with the
		// JVM defaults set in initialize.
		try
		{
			Class<?> cls=java.net.URLConnection.class; // the implementation class may not be accessible
			Method method=cls.getMethod("setConnectTimeout", int.class);
			method.invoke(conn, timeoutMillis);

			method=cls.getMethod("setReadTimeout", int.class);
			method.invoke(conn, timeoutMillis);
		}
		catch (Throwable e) {}
	}
	
	private static synchronized void initialize(int timeoutMillis) throws ResultException
	{
		// These properties, like the proxy ones below, are process-wide, so every later
		// HttpURLConnection in the JVM sees them, not only the ones made here.
		System.setProperty("sun.net.client.defaultConnectTimeout", String.valueOf(timeoutMillis));
		System.setProperty("sun.net.client.defaultReadTimeout",String.valueOf(timeoutMillis));

		{

			// see if they are using a proxy
			try
			{			
				// now get proxy
				String proxyMachine=CurrentSettings.getProxyHost();
				String proxyPort=CurrentSettings.getProxyPort();
	
	
					// Host and port are set only when both are non-blank; otherwise any proxy
					// properties set earlier stay in place, because nothing clears them.
					if (proxyMachine!=null && proxyMachine.trim().length()>0 && proxyPort!=null && proxyPort.trim().length()>0)
					{
						System.setProperty("https.proxyHost", proxyMachine); 
				    	System.setProperty("https.proxyPort", proxyPort); 
	
						System.setProperty("http.proxyHost", proxyMachine); 
				    	System.setProperty("http.proxyPort", proxyPort); 
					}
					
				// Registering the instance makes getPasswordAuthentication the JVM-wide answer to
				// authentication challenges; this is redone on every call.
				Authenticator.setDefault(instance);
			}
			catch(Exception e)
		    {
			   Client.getErrorLogger().severe("Unable to set proxy server: "+e.toString());
			   throw new ResultException("Unable to set proxy server", e);
		    }

		}
	}
	
	/**
	 * Shared by every SSLContext built here and created when the first context is built.
	 */
	static SecureRandom secureRandom;	
	/**
	 * One TLS context per certificate id, with null allowed as a key; emptied when the client
	 * keystore file changes and when a server root is newly trusted.
	 */
	static HashMap<Guid,SSLContext> sslContexts = new HashMap<Guid,SSLContext>();
	/**
	 * Last seen modification time of the client keystore file; it starts at 0.
	 */
	static long clientKeysModified;
	
	private static synchronized SSLSocketFactory getSSLSocketFactory(Guid certificateId) throws ResultException
	{
		// once the client keystore has changed (a certificate installed or renewed) the contexts are made anew
		long modified=CurrentSettings.getKeyStore_File().lastModified();
		// Any difference, earlier or later, drops all cached contexts. For example, a keystore
		// rewritten after a certificate download has a new time, so the next call rebuilds the
		// context for its id.
		if (modified!=clientKeysModified)
		{
			sslContexts.clear();
			clientKeysModified=modified;
		}

		// A context is built only for an id not yet cached; each new context gets its own key
		// manager but shares the cached trust manager.
		if (!sslContexts.containsKey(certificateId))
		{
			if (secureRandom==null)
				secureRandom = new SecureRandom();

			try
			{
				SSLContext sslContext = SSLContext.getInstance("TLS");
	
				sslContext.init(getKeyManager(certificateId), getTrustManager(), secureRandom);
	
				sslContexts.put(certificateId, sslContext);
			}
			catch (ResultException e)
			{
				throw e;
			}
			catch (KeyManagementException e)
			{
				throw new ResultException("Key Management error", e);
			}
			catch (NoSuchAlgorithmException e)
			{
				throw new ResultException("SSL algorithm not supported", e);
			}
		}
		
		return sslContexts.get(certificateId).getSocketFactory();
	}
	
	private static synchronized KeyManager[] getKeyManager(Guid certificateId) throws ResultException
	{
		try
		{
			// Create default keymanager factory
			KeyManagerFactory kmFactory=KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());

			if (certificateId!=null)
			{
				// The password is looked up under this class name plus @getKeyManager and the
				// certificate id. The same array unlocks the stored key, protects the copied entry
				// and initialises the factory.
				char[] defaultPassword=getPasswordManager().getPassword(HttpHelper.class.getName()+"@getKeyManager", certificateId.toString());

				try
				{
					// Any failure from loading the keystore or initialising the factory is
					// rewrapped with this message, including the rejection of a certificate that
					// has not been issued.
					kmFactory.init(getClientKeyStore(certificateId,defaultPassword), defaultPassword);
				}
				catch (Exception e)
				{
					throw new ResultException("Unable to initialise the client key", e);
				}
			}
			else
			{
				// Without a certificate id, no client keystore is opened and no password is looked
				// up.
				kmFactory.init(null, null);
			}
			
			// now add in cyviFen certs
			cyviFenKeyManager cyvifenKeyManager=new cyviFenKeyManager(kmFactory);

			return new KeyManager[] { cyvifenKeyManager };
		}
		catch (ResultException e)
		{
			throw e;
		}
		catch (KeyStoreException e)
		{
			throw new ResultException("Client keystore error", e);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new ResultException("Client keystore algorithm error", e);
		}
		catch (UnrecoverableKeyException e)
		{			
			throw new ResultException("Client keystore key error", e);
		}
		catch (UnsupportedEncodingException e)
		{			
			throw new ResultException(null, e);
		}
	}
	
	/**
	 * Built once by getTrustManager and shared by all contexts; set back to null when a server
	 * root is added, so the next build reads the updated store.
	 */
	static cyviFenTrustManager cyvifenTrustManager=null;
	
	private static synchronized TrustManager[] getTrustManager() throws ResultException
	{
		if (cyvifenTrustManager==null)
		{
			try
			{
				KeyStore trustedKeyStore = getKeyStoreManager().getTrustedStore();
				
				TrustManagerFactory tmFactory=TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			
				tmFactory.init(trustedKeyStore);
				
				cyviFenTrustManager trustManager=new cyviFenTrustManager(tmFactory);

				// add in event handler to handle when the server does not have recognized certificate
				trustManager.addCyvifenTrustManagerListener(instance);
				
				cyvifenTrustManager=trustManager;
			}
			catch (NoSuchAlgorithmException e)
			{
				throw new ResultException("Trusted keystore algorithm error", e);
			}
			catch (KeyStoreException e)
			{
				throw new ResultException("Trusted keystore error", e);
			}
			catch (FileNotFoundException e)
			{
				throw new ResultException("Trusted keystore file not found", e);
			}
			catch (CertificateException e)
			{
				Client.getErrorLogger().severe(ResultException.addText("Error loading trusted keystore", e));
				throw new ResultException("Trusted keystore certificate error", e);
			}
			catch (IOException e)
			{
				Client.getErrorLogger().severe(ResultException.addText("Error loading trusted keystore", e));
				throw new ResultException("Error loading trusted keystore", e);
			}
		}

		// A new array on each call, but it always wraps the same cached manager.
		return new TrustManager[] {cyvifenTrustManager};
	}
	
	static PasswordManager passManager;
	
	private static synchronized PasswordManager getPasswordManager() throws ResultException
	{
		if (passManager==null)
		{
			try
			{
				passManager=new com.cyvifen.security.PasswordManager();
			}
			catch(Exception e)
			{
				throw new ResultException("Error accessing cyviFen keyring", e);
			}
		}
		
		return passManager;
	}
	
	/**
	 * Copies only the requested alias into a new in-memory keystore, so the key manager built from
	 * it sees just that one key and chain. An absent alias returns the empty store with a warning
	 * instead of an error; a present but self-signed chain is rejected.
	 */
	private static KeyStore getClientKeyStore(Guid certificateId, char[] password) throws ResultException
	{
		KeyStore emptyKeyStore=null;

		try
		{
			KeyStore keyStore;

			keyStore=getKeyStoreManager().getClientKeyStore();

			emptyKeyStore=KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with a null stream and password creates an empty store that is ready for
			// entries.
			emptyKeyStore.load(null, null);

			if(keyStore.containsAlias(certificateId.toString()))
			{
				Certificate[] chain=keyStore.getCertificateChain(certificateId.toString());

				// check that it has been certified
				if (!isCertificateIssued(chain))
				{
					throw new ResultException("CertificateID '"+certificateId.toString()+"' hasn't been issued", (Throwable)null);
				}
				
				Key key=keyStore.getKey(certificateId.toString(), password);

				emptyKeyStore.setKeyEntry(certificateId.toString(), key, password, chain);
				
				return emptyKeyStore;
			}

			Client.getErrorLogger().warning("Certificate  '"+certificateId.toString()+"' not configured. This is only a problem if communicating via SSL");
			
			return emptyKeyStore;
		}
		catch (ResultException e)
		{
			Client.getErrorLogger().severe("CertificateID '"+certificateId.toString()+"' not configured.");
			throw e;
		}
		catch (Exception e)
		{
			Client.getErrorLogger().severe(ResultException.addText("CertificateID '"+certificateId.toString()+"' not configured", e));
			throw new ResultException("CertificateID '"+certificateId.toString()+"' not configured", e);
		}
	}
	
	/**
	 * Returns false when the first certificate in the chain has equal issuer and subject names,
	 * meaning it is still self-signed; any other chain counts as issued. The chain must not be
	 * empty.
	 */
	private static boolean isCertificateIssued(Certificate[] chain)
	{
		// test the first cert in the chain for self signing
		X509Certificate cert=(X509Certificate)chain[0];

		Principal issuer=cert.getIssuerDN();
		Principal subject=cert.getSubjectDN();

		return !issuer.equals(subject);
	}
	
	/**
	 * Returns true or throws, and never returns false: an absent alias and any keystore failure
	 * both end in a ResultException.
	 */
	public static boolean isCertificate(Guid certificateId) throws ResultException
	{
		try
		{
			// inquire whether a certificate has been downloaded
			KeyStore clientKeys=getKeyStoreManager().getClientKeyStore();
			
			if (!clientKeys.containsAlias(certificateId.toString()))
				throw new ResultException(certificateId.toString()+" certificate not installed.", (Throwable)null);
				
			return true;
		}
		catch (Exception e)
		{
			throw new ResultException("Error opening the client keystore", e);
		}
	}
	/**
	 * The single instance used as both default Authenticator and trust listener; it is assigned
	 * during class initialisation, so it is non-null by the time initialize or getTrustManager
	 * reads it.
	 */
	static HttpHelper instance=new HttpHelper();
	/**
	 * Created on the first request and kept; if the constructor fails, the failure reaches the
	 * caller and the next call tries again.
	 */
	private static synchronized KeyStoreManager getKeyStoreManager() throws KeyStoreException, FileNotFoundException, CertificateException, NoSuchAlgorithmException, IOException
	{
		if (keyStoreManager==null)
			keyStoreManager=new KeyStoreManager();
		
		return keyStoreManager;
	}

	/**
	 * With TRUST_ISSUER off, the original failure is rethrown. Otherwise the last certificate of
	 * the presented chain is taken as the root and searched for under the aliases cyviFen:1,
	 * cyviFen:2 and so on, stopping at the first missing number; a match returns without error.
	 * With no match the root is stored at that first free number, so with :1 and :2 present it
	 * becomes cyviFen:3, and the store is saved.
	 */
	public void serverTrustExceptionEvent(X509Certificate[] chain, CertificateException certificateException) throws CertificateException
	{
		if (!TRUST_ISSUER)
			throw certificateException;
		
		try
		{
			KeyStoreManager ksm=getKeyStoreManager();
			
			X509Certificate trustedRoot=chain[chain.length-1];
			
			KeyStore trustedKeyStore=ksm.getTrustedStore();
			
			int ct=1;
			
			Certificate entry;
			// The scan expects numbers to run from 1 without gaps; entries after a gap are not
			// compared.
			while ((entry=trustedKeyStore.getCertificate("cyviFen:"+ct))!=null)
			{
				if (entry.equals(trustedRoot))
					return;
				
				ct++;
			}
			
			trustedKeyStore.setCertificateEntry("cyviFen:"+ct, trustedRoot);

			ksm.saveTrustedKeyStore();

			// Takes the same class monitor as the static synchronized methods, so the caches
			// cannot be cleared partway through a context build.
			synchronized (HttpHelper.class)
			{
				// the next connections are checked against the trust store that now holds the root
				cyvifenTrustManager=null;
				sslContexts.clear();
			}
		}
		catch(Exception e)
		{
			// Only the message of the failure is carried into the new CertificateException.
			throw new CertificateException("Unable to save the untrusted certificate in the keystore:"+e.getMessage());
		}
	}

	public void clientTrustExceptionEvent(X509Certificate[] certs, CertificateException certificateException) throws CertificateException
	{
		// Trust failures reported through this event are always rethrown, never overridden.
		throw certificateException;
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() 
	{
		if (getRequestorType() != RequestorType.PROXY)
			return null; // the proxy's credentials are for the proxy alone
		// Credentials are read from CurrentSettings at each challenge, so changed settings take
		// effect without registering again.
		return new PasswordAuthentication(CurrentSettings.getProxyUsername(), CurrentSettings.getProxyPassword().toCharArray());
	}
}
