package com.cyvifen.net.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * This interface provides for server and/or client certificate trust exceptions to be caught.
 */
public interface cyviFenTrustManagerListener {
	/**
	 * This event occurs when a CertificateException has occured whilst performing a client SSL handshake.
	 * @param chain The certificate chain
	 * @param certificateException The CertificateException that was thrown
	 * @throws CertificateException This method can choose to re-throw the certificate exception
	 */
	public void clientTrustExceptionEvent(X509Certificate[] chain, CertificateException certificateException) throws CertificateException;
	
	/**
	 * This event occurs when a CertificateException has occured whilst performing a server SSL handshake.
	 * @param chain The certificate chain
	 * @param certificateException The CertificateException that was thrown
	 * @throws CertificateException This method can choose to re-throw the certificate exception
	 */
	public void serverTrustExceptionEvent(X509Certificate[] chain, CertificateException certificateException) throws CertificateException;	
}
