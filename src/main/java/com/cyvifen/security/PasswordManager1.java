package com.cyvifen.security;

import com.cyvifen.enterprise.Client;
import com.cyvifen.enterprise.ResultException;
import com.cyvifen.util.CurrentSettings;
import com.cyvifen.util.V_BinHEX;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.SecureRandom;

/**
 * Derives passwords from a keyring file, a random byte array.
 */
public abstract class PasswordManager1 {

	/**
	 * The keyring file
	 */
	File f_Keyring;

	public PasswordManager1() throws IOException, FileNotFoundException {
		
		this(CurrentSettings.DEFAULT_KEYRING_FILE);		
		
	}

	public PasswordManager1( File keyring ) throws IOException, FileNotFoundException {
		super();
		
		f_Keyring = keyring;
		
		synchronized (PasswordManager1.class) {

			//create keyring, if necessary
			if( !f_Keyring.exists() ) {

				Client.getErrorLogger().info( "Keyring file not found : " + f_Keyring.getCanonicalPath() );
				cutKeys();

			}

		}//synchronized
		
	}
	
	/**
	 * Cuts a keyring in a random file, 4KB sized
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public void cutKeys() throws FileNotFoundException, IOException {

		Client.getErrorLogger().info( "Creating new keyring : " + f_Keyring.getCanonicalPath() );

		f_Keyring.getCanonicalFile().getParentFile().mkdirs();

		byte[] buffer = new byte[ 4*1024 ];
		if( !f_Keyring.exists() ) {
			SecureRandom random = new SecureRandom();
			f_Keyring.createNewFile();
			FileOutputStream fo = new FileOutputStream( f_Keyring );
			random.nextBytes( buffer );
			fo.write( buffer );
			fo.close();
		}
		
	}

	/**
	 * Gets the password from a guid
	 * @param guid
	 * @return
	 */
	public char[] getPassword( String guid ) throws ResultException {
		
		//bGuid will be used as a seed to the pseudo-random generator
		//of byte indexes in the keyring, which is accessed via stream
		//
		byte[] bGuid;
		
		//bIndexes holds the positions of the key bytes in the keyring
		//
		final int keyLenght = 56;
		byte[] bIndexes = new byte[ keyLenght ];

		//generate a seed to the random generator
		byte[] key;
		try {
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
			
			key = retrieveKeyFromKeyring( bIndexes );
			
		}
		catch( Exception e ) {
			
			throw new ResultException( null, e );
			
		}
		
		//decode the key with the default charset
		char[] s = new String( key ).toCharArray();
		return s;
		
	}
	
	private byte[] retrieveKeyFromKeyring( byte[] indexes ) throws FileNotFoundException, IOException {

		byte[] result = new byte[ indexes.length ];

		int skipped, skippedExtra, readed;
		
		FileInputStream keyring_in_memory;
		keyring_in_memory = new FileInputStream( f_Keyring );
		for( int x = 0; x < indexes.length; x++ ) {

			//Skip to next byte
			//
			int toSkip = ( indexes[ x ] < 0 ? ~indexes[ x ] ^ 0xFF : indexes[ x ] );
			skipped = (int)keyring_in_memory.skip( toSkip );
			if( skipped < toSkip ) {

				//end of keyring reached: re-open it and skip the rest
				//from the start.
				keyring_in_memory.close();
				keyring_in_memory = new FileInputStream( f_Keyring );
				skipped += ( skippedExtra = (int)keyring_in_memory.skip( toSkip - skipped ) );
				
			}
			
			//Read byte, and prevent end of stream
			//
			if( ( readed = keyring_in_memory.read() ) == -1 ) {

				//prevent: EOF. reset
				//
				keyring_in_memory.close();
				keyring_in_memory = new FileInputStream( f_Keyring );
				readed = keyring_in_memory.read();
				
			}
			
			//Set result
			//
			result[ x ] = (byte) readed;

		}
		keyring_in_memory.close();
		
		return result;
	}
	
}
