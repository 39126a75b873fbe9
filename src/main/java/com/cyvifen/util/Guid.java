/*
 * Wraps a guid string held in uppercase with surrounding braces, or null when built from null,
 * blank or no input. The string constructor trims, uppercases and adds missing braces, then
 * validates with isGuid and throws GuidException on failure; equals, hashCode and isEmpty depend
 * only on that stored string.
 */
package com.cyvifen.util;

/**
 * Represents a globally unique Identifier
 */
public class Guid {

	public static Guid EMPTY = new Guid( true );
	
	private String value = null;

	private Guid( boolean empty ) {
		
		super();
		if( empty ) {
			value = "{00000000-0000-0000-0000-000000000000}";
		}
		
	}
	
	public Guid() {
		super();
	}

	public Guid( String value ) throws GuidException {
		super();
		
		if( value == null )
			return;
		
		String v = value.trim().toUpperCase();
		if( v.length() == 0 )
			return;
		
		if( !v.startsWith( "{" ) )
			v = "{" + v;
		
		if( !v.endsWith( "}" ) )
			v = v + "}";
		
		if( !isGuid( v ) )
			throw new GuidException();
		
		this.value = v;
		
	}

	public static boolean isGuid( String value ) {

		if( value == null )
			return false;

		String v = value.trim().toUpperCase();
		if( v.length() == 0 )
			return false;
		
		if( !v.startsWith( "{" ) )
			v = "{" + v;
		
		if( !v.endsWith( "}" ) )
			v = v + "}";
		
		// 32 hex digits, four hyphens and two braces make 38 characters, as in the value of EMPTY.
		if( v.length() != 38 )
			return false;
		
		// Counting the opening brace as index 0, these positions split the digits into groups of
		// 8-4-4-4-12.
		if( 
			v.charAt( 9 ) != '-' || 
			v.charAt( 14 ) != '-' || 
			v.charAt( 19 ) != '-' || 
			v.charAt( 24 ) != '-' 
		) return false;

		for( int x = 1; x < v.length() - 1; x++ ) {
			
			char c = v.charAt( x );
			if( 
				( c >= 0x30 && c <= 0x39 ) || 
				( c >= 0x41 && c <= 0x46 ) || 
				c == 0x2D
			)
				continue;
			
			return false;
			
		}
		
		return true;
		
	}
	
	public String toString() {
		
		return value == null ? "" : value; 
		
	}

	public int hashCode() {
		
		return value == null ? 0 : value.hashCode();
		
	}
	
	/**
	 * Tells whether or not this is a null instance.
	 * @return
	 */
	public boolean isNull() {

		return value == null;
		
	}
	
	/**
	 * Tells whether or not this is an empty guid.
	 */
	public boolean isEmpty() {
		
		return equals( EMPTY );
		
	}
	
	public boolean equals( Object g ) {
		
		// A null instance equals nothing, not even another null instance or itself.
		return value != null && g instanceof Guid ? this.value.equals( ( (Guid)g ).value ) : false;
		
	}
	
}
