package com.cyvifen.util;

public class GuidException extends Exception {

	private static final long serialVersionUID = 1L;

	public GuidException() {
		
		super( "Malformed guid" );
		
	}

	public GuidException( String p1 ) {
		
		super( p1 );
		
	}

	public GuidException( String p1, Throwable p2 ) {
		
		super( p1, p2 );
		
	}

	public GuidException( Throwable p1 ) {
		
		super( p1 );
		
	}

}
