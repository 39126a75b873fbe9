package com.cyvifen.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.Reader;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Zipper extends Thread {

	final int BUFFER_SIZE = 512;
	File[] _files = null;

	PipedOutputStream pipeOut;
	PipedInputStream pipeIn;
	ZipOutputStream zipOut;
	
	public Zipper( File[] files ) {
		
		if( files == null )
			throw new NullPointerException( "files parameter cannot be null" );
		
		_files = files;
		
		try {
			
			//get piped streams
			pipeOut = new PipedOutputStream();
			//pass the pipe to a zip
			zipOut = new ZipOutputStream( new BufferedOutputStream( pipeOut ) );
			zipOut.setLevel( Deflater.BEST_COMPRESSION );
			//return it as the input of this thread
			pipeIn = new PipedInputStream( pipeOut );
			
		}
		catch( Exception e ) {
			//ignored
		}
		
	}
	
	public void run() {
		
		if( _files != null ) {
			
			//create input buffer
			BufferedInputStream in = null;
			
			//create output byte buffer
			byte[] outBuffer = new byte[ BUFFER_SIZE ];
			
			try {
				
				for( int i = 0; i < _files.length; i++ ) {
						
					if( _files[ i ].exists() ) {
						
						//create an entry to put in the stream
						ZipEntry zipEntry = new ZipEntry( _files[ i ].getName() );
						try {
							
							//add the entry
							zipOut.putNextEntry( zipEntry );
							
							//create input buffer
							in = new BufferedInputStream( new FileInputStream( _files[ i ] ) );
							
							//feed the input buffer and output it in the zip
							int byteReads = 0;
							int offset = 0;
							while( ( byteReads = in.read( outBuffer, offset, BUFFER_SIZE ) ) > 0 ) {
								
								zipOut.write( outBuffer, offset, byteReads );
								
							}
							
						}
						catch( Exception e ) {
							
							//skip this file
							
						}
						finally {
							
							//close
							try { in.close(); }catch( Exception e ){}
							try { zipOut.closeEntry(); }catch( Exception e ){}
							
						}
						
					}
					
				}
				
			}
			catch( Exception e ) {

				//ignored
				
			}
			finally {
				
				//close
				try { zipOut.close(); }catch( Exception e ){}
				try { pipeOut.close(); }catch( Exception e ){}
				
			}
			
		}
		
	}
	
	/**
	 * Gets a compressed inputstream
	 */
	public InputStream getCompressedInputStream() {
		
		this.start();
		return pipeIn;
		
	}

	/**
	 * Gets a compressed reader
	 */
	public Reader getCompressedReader() {
		
		this.start();
		return new InputStreamReader( pipeIn );
		
	}
	
}
