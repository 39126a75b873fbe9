package com.cyvifen.security;

import com.cyvifen.enterprise.Client;
import com.cyvifen.util.CurrentSettings;
import com.cyvifen.util.V_BinHEX;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;

/**
 * Derives passwords from a keyring, a random byte array held in memory.
 */
public class PasswordManager {

	/**
	 * The internal buffer (keyring that holds the passwords).
	 */
	transient ByteArrayOutputStream b_Keyring;


	public PasswordManager() throws IOException {
		
		this(CurrentSettings.DEFAULT_KEYRING_FILE);		
		
	}

	public PasswordManager( File keyring ) throws IOException {
		super();
		
		synchronized (PasswordManager.class) {

			//load keyring
			if( keyring.exists() ) {
				loadKeyring( keyring );
			}

		}//synchronized
		
	}
	
	
	/**
	 * Loads the keyring file into memory.
	 * @param keyring
	 */
	private void loadKeyring( File keyring ) throws IOException {
		
		FileInputStream fi = new FileInputStream( keyring );
		try {
			b_Keyring = new ByteArrayOutputStream( 4*1024 );
			byte[] buffer = new byte[ 4*1024 ];
			int reads;
			while( ( reads = fi.read( buffer, 0, buffer.length ) ) != -1 )
				b_Keyring.write( buffer, 0, reads );
		} 
		finally {
			fi.close();
		}

	}
	
	/**
	 * Cuts a keyring in a random file, 4KB sized
	 * @param _keyring
	 * @throws IOException
	 */
	public void cutKeys_( File _keyring ) throws IOException {

		Client.getErrorLogger().info( "Creating new keyring : " + _keyring.getCanonicalPath() );

		_keyring.getCanonicalFile().getParentFile().mkdirs();

		byte[] buffer = new byte[ 4*1024 ];
		if( !_keyring.exists() ) {
			SecureRandom random = new SecureRandom();
			_keyring.createNewFile();
			FileOutputStream fo = new FileOutputStream( _keyring );
			random.nextBytes( buffer );
			fo.write( buffer );
			fo.close();
		}
		
	}

	/**
	 * Gets the password from a guid
	 * @param key_id 
	 * @param guid
	 * @return
	 */
	public char[] getPassword( String key_id, String guid ) throws UnsupportedEncodingException {
		
		//No keyring. return zero-length array, not null
		//
		if( b_Keyring == null )
			return new char[0];
		
		//bGuid will be used as a seed to the pseudo-random generator
		//of byte indexes in the keyring, which is accessed via stream
		//
		byte[] bGuid;
		
		//bIndexes holds the positions of the key bytes in the keyring
		//
		final int keyLenght = 56;
		byte[] bIndexes = new byte[ keyLenght ];

		//generate a seed to the random generator
		long rand = 0;
		bGuid = V_BinHEX.binHEXToByteArray( V_BinHEX.guidToBinHEX( guid ) );
		for( int x = 0; x < 8; x++ ) {
			rand = rand | ( (long)( ( bGuid[ x ] < 0 ? ~bGuid[ x ] ^ 0xFF : bGuid[ x ] ) ^ ( bGuid[ 15 - x ] < 0 ? ~bGuid[ 15 - x ] ^ 0xFF : bGuid[ 15 - x ] ) ) << ( ( 8 - x - 1 ) * 8 ) );
		}
		bIndexes[ 0 ] = (byte)(rand % 0xFF);
		bIndexes[ 1 ] = (byte)((rand * bIndexes[0] ) % 0xFF);
		for( int x = 2; x < keyLenght; x++ ) {
			bIndexes[ x ] = (byte)( ( bIndexes[ x - 2 ] * bIndexes[ x - 1 ] ) % 0xFF );
		}
		
		byte[] key = retrieveKeyFromKeyring( bIndexes );
		//decode the key with the default charset and with utf-8
		String s1 = new String( key );
		String s2 = new String( key, 0, key.length, "UTF-8" );
		
		Client.getDebugLogger().info(
				"Password stats: " +
				"context=" + key_id + 
				"; alias=" + guid + 
				"; password1=" + xor(s1.toCharArray()) + 
				"; password2=" + xor(s2.toCharArray()) +
				"; keyring=" + xor(b_Keyring.toByteArray())
		);
		
		return s1.toCharArray();
		
	}
	
	public static int xor( char[] a) {
		int retorno = 0;
		for (int i = 0; i < a.length; i++) {
			retorno ^= a[i];
		}
		return retorno;
	}

	public static int xor( byte[] a) {
		int retorno = 0;
		for (int i = 0; i < a.length; i++) {
			retorno ^= a[i];
		}
		return retorno % 256;
	}

	
	private byte[] retrieveKeyFromKeyring( byte[] indexes ) {

		byte[] result = new byte[ indexes.length ];

		int skipped, skippedExtra, readed;
		
		//use open in memory stream for better performance
		//
		byte[] this_Keyring = b_Keyring.toByteArray();
		ByteArrayInputStream keyring_in_memory = new ByteArrayInputStream( this_Keyring );
		for( int x = 0; x < indexes.length; x++ ) {

			//Skip to next byte
			//
			int toSkip = ( indexes[ x ] < 0 ? ~indexes[ x ] ^ 0xFF : indexes[ x ] );
			skipped = (int)keyring_in_memory.skip( toSkip );
			if( skipped < toSkip ) {

				//end of keyring reached: re-open it and skip the rest
				//from the start.
				try{ keyring_in_memory.close(); }catch( Exception e ){}
				keyring_in_memory = new ByteArrayInputStream( this_Keyring );
				skipped += ( skippedExtra = (int)keyring_in_memory.skip( toSkip - skipped ) );
				
			}
			
			//Read byte, and prevent end of stream
			//
			if( ( readed = keyring_in_memory.read() ) == -1 ) {

				//prevent: EOF. Rewind
				//
				try{ keyring_in_memory.close(); }catch( Exception e ){}
				keyring_in_memory = new ByteArrayInputStream( this_Keyring );
				readed = keyring_in_memory.read();
				
			}
			
			//Set result
			//
			result[ x ] = (byte) readed;

		}
		try{ keyring_in_memory.close(); }catch( Exception e ){}
		
		return result;
	}
	
}
