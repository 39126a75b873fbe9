package com.cyvifen.io;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Writes through a BufferedOutputStream. When isDebug() returns true, a copy of each byte goes to
 * a 16-byte debug buffer. Text inside listed elements or attributes is stored as '.'.
 */
public class DebugOutputStream extends OutputStream {
	
	/** The stream object that that this class writes to. **/
	BufferedOutputStream out = null;	

	/** Holds a copy of the written bytes while debugging. **/
	ByteBuffer debugBuffer = ByteBuffer.allocate(16);

	// constants: a couple we need for byteToHex
	static final String hexChars[] = {
		"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F"
	};
	// line separator, for hex dump
	static final String EOL = System.getProperty("line.separator");

	/** If any of the elements in this array appear in the xml written, then the data enclosed
	 * within those elements is masked in the debug buffer. **/
	String[] elements = {"CCNumber", "PAN", "PANData"};
	
	/** If any of the attributes in this array appear in the xml written, then the value of
	 * the attribute is masked in the debug buffer.  For example, if you have
	 * <element attrib="15467898"/> and "attrib" is in the list, then the value "15467898"
	 * will not be kept in the debug buffer.  **/ 
	String[] attributes = new String[]{};
	
	/** Name of the element currently being parsed. **/
	StringBuffer elementName = new StringBuffer();
	
	/** Name of the attribute currently being parsed. **/
	StringBuffer attribName = new StringBuffer();
	
	/** Internal flag. Used to drive the parser **/
	boolean isElement = false;
	
	/** Internal flag. Used to drive the parser **/
	boolean isAttribute = false;
	
	/** Internal flag. Used to drive the parser **/
	boolean isData = false;

	/** When true, data bytes are replaced by '.' in the debug buffer. */
	boolean hideData = false;

	public boolean isDebug() {
		return false;
	}
	
	public DebugOutputStream(OutputStream os) {
		super();
		out = new BufferedOutputStream(os);
	}	

	

	public String[] getElements() {
		return elements;
	}
	
	public void setElements(String[] elements) {
		// The array is kept as given, so later changes the caller makes to it change the masking.
		this.elements = elements;
	}


	
	
	/** Closes the stream.
	 * @see java.io.OutputStream#close()
	 */
	public void close() throws IOException {
		out.close();
	}

	/** Clears the debug buffer and flushes the underlying stream.**/
	public void flush() throws IOException {
		synchronized (debugBuffer) {
			// Nothing is cleared if no debug bytes are pending. The wrapped stream is flushed
			// either way.
			if (debugBuffer.position() > 0) {
				debugBuffer.clear();
			}
		}
		
		out.flush();
	}
	
	/** Writes the given byte to the output stream.  We also check to
	 *  see if we're in debug mode.  If we are, then we output it to the
	 *  debugBuffer as well.
	 */
	public void write(int b) throws IOException {

			if (isDebug()) {
				// The '<' and '>' bytes are always copied unmasked. '<' turns masking off so the
				// next tag name shows.
				switch(b) {
					case '<':
						debug((byte)b);
						isElement = true;
						isData = false;
						isAttribute = false;
						hideData = false;
						elementName = new StringBuffer();
						break;
					case '>':
						debug((byte)b);
						isElement = false;
						isAttribute = false;
						isData = true;
						// At '>' the name is complete, so masking of the content is decided here.
						// The name holds only the text before the first whitespace. A closing tag
						// "</PAN>" gives "/PAN", which turns masking off.
						checkElement();
						break;
					default:
						// Masking changes only the debug copy; the wrapped stream still gets the
						// original byte.
						debug((byte)(hideData ? '.' : b));
						if (isAttribute) parseAttribute(b);
						else if (isElement) parseElement(b);
						else if (isData) parseData(b);
						break;
				}
			}
			out.write(b); 
	}
	
	/**
	 * This puts the given byte into the debugBuffer.  It is called
	 * by write methods that are called on this stream.
	 * @param i the character to be debugged
	 */
	private void debug(int i) throws IOException {
		
		synchronized(debugBuffer) {
			debugBuffer.put((byte) i);
			if (debugBuffer.position() == debugBuffer.limit()) {
				// flush() also flushes the wrapped output stream, so this happens every 16 debug
				// bytes.
				this.flush();
			}
		}
	
	}
	
	private void parseElement(int i) {
		// The first whitespace ends the tag name. After a closing quote, each further whitespace
		// starts a new attribute name.
		if (Character.isWhitespace((char)i)) {
			isAttribute = true;
			attribName = new StringBuffer();
		} else {
			elementName.append((char)i);
		}
	}
	
	private void parseAttribute(int i) {
		if (isData) parseData(i);
		else {
			switch (i) {
				case '=':
					// '=' ends the attribute name, and listed names turn masking on.
					checkAttribute();
					break;
				case '\"':
					// From the opening quote on, bytes go to parseData until the closing quote.
					isData = true;
					break;
				default:
					attribName.append((char) i);
					break;
			}
		}
	}
	
	private void parseData(int i) {
		// Element content is not parsed, so masking stays as checkElement set it until the next
		// '<'.
		if (isAttribute) {
			switch (i) {
				case '\"':
					isData = false;
					isAttribute = false;
					break;
				default:
					break;
			}
		}
	}
	
	/** Checks to see if elementName is in the elements list.  If it is, 
	 * then hideData is set true.  **/
	private void checkElement() {
		hideData = false;
		String s = elementName.toString();
		for (int i = 0; i < elements.length; i++) {
			// Matching is exact and case-sensitive.
			if (s.equals(elements[i])) {
				hideData = true;
				break;
			}
		}
	}
	
	private void checkAttribute() {
		hideData = false;
		String s = attribName.toString();
		for (int i = 0; i < attributes.length; i++) {
			if (s.equals(attributes[i])) {
				hideData = true;
				break;
			}
		}
	}
	
	
	/** Just for convenience, this method will take a byte array and output
	 *  a hex dump of it.  The STRING contents are also shown.  The byte array is
	 *  specified by the buffer, start, and length parameters.**/	
	public String dump(byte[] buffer, int start, int length) {
		if (buffer == null) return "null";

		// printable characters of the current row
		char[] alpha = new char[16];
		
		StringBuffer sb = new StringBuffer(256);
		int i = start;
		while (i < (length + start)) {
			for (int j = 0; j < 16; j++) {
				if (i < (length + start)) {
					int b = buffer[i] & 0xff;
					sb.append(hexify(b)).append(' ');
					alpha[j] = (b < 32 || b >= 127)? '.' : (char)b;
				} else {
					sb.append("   ");
					alpha[j] = ' ';
				}
				i++;
			}
			
			sb.append(' ').append(alpha).append(EOL);
		}
		if (length % 16 != 0) sb.append(EOL);
		return sb.toString();
	}
	
	/** Takes the bytes in buffer and outputs a hex-string representation. **/
	public String hexify(byte[] buffer) {
		if (buffer == null) return "null";
		StringBuffer sb = new StringBuffer(256);
		
		int count = 0;
		for (int i = 0; i < buffer.length; i++) {
			if (count > 0) sb.append(' ');
			sb.append(hexChars[(buffer[i] >> 4) & 0x0f]);
			sb.append(hexChars[buffer[i] & 0x0f]);
			count++;
			if (count == 16) {
				sb.append(EOL);
				count = 0;
			}
		}
		
		return sb.toString();
	}
	
	/** Takes a single byte and converts to a hex representation.
	 * It will return a String of two characters for any given byte.   **/
	public String hexify(int b) {
		int i = b & 0xff;
		i &= 0xf0;
		i >>>= 4;
		return hexChars[i] + hexChars[b & 0xf];
	}
	
	public String dump(byte[] buffer) {
		return this.dump(buffer, 0, buffer.length);
	}
	

	
}
