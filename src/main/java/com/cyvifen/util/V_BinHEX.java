package com.cyvifen.util;

/**
 * Class responsible to convert HEX values to array of bytes.
 * It is not a standard HEX converter, because it will not
 * return the original string, pre-conversion, only an array of bytes representing
 * the hex values.
 */
public class V_BinHEX {
	
	/**
	 * Convert an Hexadecimal string to BinHex, ie, guarantees that
	 * the length will be even, and pads with '00' up to the given
	 * size in bytes. Example: if size = 2, a numeric 
	 * value of '123' will return '0123'. A numeric value of '12345' will
	 * return '012345'.
	 * @param value
	 * @param size The minimum length in bytes. The string has 2 chars for each byte.
	 * @return The formated BinHEX
	 */
	public static String hexToBinHEX( String value, int size ) {
		
		String ret = "";
		for( int x = 0; x < value.length(); x++ ) {
			
			char c = value.toLowerCase().charAt( x );
			if( ( c >= 'a' && c <= 'f' ) || ( c >= '0' && c <= '9' ) )
				ret += value.charAt( x );
			
		}
		
		//odd length: pad to whole bytes
		if( ret.length() % 2 != 0 ) {
			
			ret = "0" + ret;
			
		}
		while( ( ret.length() / 2 ) < size ) {
			
			ret = "00" + ret;
			
		}
		
		return ret;
		
	}
	
	public static String byteArrayToBinHEX( byte[] b ) {
		
		String ret = "";
		String buffer = "";
		
		for( int x = 0; x < b.length; x++ ) {
			
			//fix the presence of bytes greater than 127
			//
			int unsignedByte = ( b[ x ] < 0 ? ( ~b[ x ] ) ^ 0xFF : b[ x ] );
			buffer = "00" + Integer.toHexString( unsignedByte );
			ret += buffer.substring( buffer.length() - 2, buffer.length() ).toUpperCase();
			
		}
		
		return ret;
		
	}
	
	public static byte[] binHEXToByteArray( String value ) {
		
		if( value.length() % 2 != 0 ) {
			
			value = "0" + value;
			
		}
		
		byte[] v = new byte[ value.length() / 2 ];
		
		for( int x = 0; x < value.length() / 2; x++ ) {
			
			v[ x ] = 0;
			for( int y = 0; y < 2; y++ ) {
				
				v[ x ] <<= 4;
				char c = value.toLowerCase().charAt( x * 2 + y );
				if( c >= 'a' && c <= 'f' ) {
					
					v[ x ] = (byte)(v[ x ] | ( (byte)( c - 'a' ) + 10 ) );
					
				}
				else if( c >= '0' && c <= '9' ) {
					
					v[ x ] = (byte)(v[ x ] | ( (byte)( c - '0' ) ) );
					
				}
				
			}
			
		}
		
		return v;
		
	}
	
	/**
	 * Converts a guid to BinHex
	 * @param guid The guid.
	 * @return BinHEX
	 */
	public static String guidToBinHEX( String guid ) {
		
		//clear guid
		String value = "";
		for( int x = 0; x < guid.length(); x++ ) {
			
			char c = guid.toLowerCase().charAt( x );
			if( ( c >= 'a' && c <= 'f' ) || ( c >= '0' && c <= '9' ) )
				value += guid.charAt( x );
			
		}
		
		return value;
		
	}
	
	/**
	 * Converts a BinHEX to GUID
	 * @param binHEX The BinHEX representation of the GUID (without curly-brackets)
	 * @return Hyphenated GUID without curly-brackets, or an empty string if the BinHEX is not 32 chars long
	 */
	public static String BinHEXToGuid( String binHEX ) {
		
		String guid = "";
		if( binHEX.length() == 32 ) {
			
			guid = 
					binHEX.substring( 0, 8 ) + "-" + 
					binHEX.substring( 8, 12 ) + "-" + 
					binHEX.substring( 12, 16 ) + "-" + 
					binHEX.substring( 16, 20 ) + "-" + 
					binHEX.substring( 20, 32 );
			
		}
		return guid;
		
	}
	
}
