/*
 * Checked exception for malformed guids; the no-argument constructor uses a default message, the
 * others pass message and cause through.
 */
package com.cyvifen.util;

public class GuidException extends Exception {

	private static final long serialVersionUID = 1L;

	public GuidException() {
		
		super( "Malformed guid" );
		
	}

	public GuidException( String message ) {
		
		super( message );
		
	}

	public GuidException( String message, Throwable cause ) {
		
		super( message, cause );
		
	}

	public GuidException( Throwable cause ) {
		
		super( cause );
		
	}

}
