package com.cyvifen.util;

import java.util.Base64;

/**
 * Base64 encoding for the Proxy-Authorization header and the body of PEM requests.
 */
public class V_Base64 {
	
	/**
	 * Encodes the bytes as standard Base64, on a single line.
	 * @param b the bytes to encode
	 * @return the Base64 text, without line breaks
	 */
	public static String base64Encode( byte[] b ) {
		
		return Base64.getEncoder().encodeToString( b );
		
	}
	
}
