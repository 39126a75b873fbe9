package com.cyvifen.io;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Reads through a BufferedInputStream. When isDebug() is overridden to return true, read() copies
 * each byte into a 16-byte debug buffer.
 */
public class DebugInputStream extends InputStream {

	/**
	 * This is the internal buffered stream that we use to get the actual data.
	 */
	BufferedInputStream in;
	
	/**
	 * When we read bytes from our internal stream while debugging,
	 * we place a copy of those bytes in this buffer.  It is cleared
	 * by flush() whenever it is full.
	 */
	ByteBuffer debugBuffer = ByteBuffer.allocate(16);
	
	/**
	 * Keeps track of whether we are currently in
	 * a mark state.
	 */
	boolean isMark = false;

    // constants: a couple we need for byteToHex
	protected static final String hexChars[] = {
		"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F"
	};
	// line separator, for hex dump
	protected static final String EOL = System.getProperty("line.separator");
	
	/**
	 * Creates a new DebugInputStream to wrap the input stream
	 * given.
	 * 
	 * @param inputstream
	 */
	public DebugInputStream(InputStream inputstream) {
		super();
		this.in = new BufferedInputStream(inputstream);
	}
	
	/** 
	 * Override this method to return true or false
	 * to enable/disable debug tracing.
	 * Default is FALSE.
	 **/
	public boolean isDebug() {
		return false;
	}

	/** 
	 * Reads a byte from the stream.  If debugging is active and
	 * we are not in a mark state, put a copy of the byte into
	 * the debug buffer.
	 */
	public int read() throws IOException {
		int i = in.read();
		// Bytes read between mark() and reset() are not copied. After reset() they are read again
		// and copied then. At end of stream the -1 is stored as the byte 0xFF.
		if (isDebug() && !isMark) this.debug(i);
		return i;
	}
	
	/**
	 * This puts the given byte into the debugBuffer.  It is called
	 * by read methods that are called on this stream.
	 * @param i the character to be debugged
	 */
	private void debug(int i) throws IOException {
		
		synchronized(debugBuffer) {
			debugBuffer.put((byte) i);
			// Clearing the buffer when all 16 slots are filled keeps put() from throwing
			// BufferOverflowException.
			if (debugBuffer.position() == debugBuffer.limit()) {
				this.flush();
			}
		}
	
	}
		
	
	/** Clears the debug buffer. **/
	public void flush() {
		synchronized (debugBuffer) {
			debugBuffer.clear();
		}
	}
	
	public int available() throws IOException {
		return in.available();
	}
	
	public void close() throws IOException {
		this.flush();
		in.close();
	}
	
	public synchronized void mark(int readlimit) {
		isMark = true;
		in.mark(readlimit);
	}
	
	public boolean markSupported() {
		return in.markSupported();
	}
	
	public synchronized void reset() throws IOException {
		isMark = false;
		in.reset();
	}
	
	public long skip(long l) throws IOException {
		return in.skip(l);
	}	
	
	/** Just for convenience, this method will take a byte array and output
	 *  a hex dump of it.  The STRING contents are also shown.  The byte array is
	 *  specified by the buffer, start, and length parameters.**/	
	public String dump(byte[] buffer, int start, int length) {
		// A null buffer gives the text "null", not an exception.
		if (buffer == null) return "null";

		// printable characters of the current row
		char[] alpha = new char[16];
		
		StringBuffer sb = new StringBuffer(256);
		int i = start;
		// Each pass writes one row of 16 cells. Cells past the end get three spaces so the text
		// column stays aligned. For example, length 20 gives two rows, the second with 4 bytes and
		// 12 blank cells.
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
		// A partial last row is followed by one extra line separator.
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
			// The shift sign-extends negative bytes, so the mask keeps only the high nibble. For
			// example, (byte)0xAB prints "AB".
			sb.append(hexChars[(buffer[i] >> 4) & 0x0f]);
			sb.append(hexChars[buffer[i] & 0x0f]);
			count++;
			// Starts a new line after every 16 bytes. Resetting count means the next line has no
			// leading space.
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
		// For example, 0xAB masks to 0xA0 and shifts to 0x0A, giving "A", then "B" from the low
		// nibble.
		int i = b & 0xff;
		i &= 0xf0;
		i >>>= 4;
		return hexChars[i] + hexChars[b & 0xf];
	}
	
	public String dump(byte[] buffer) {
		return this.dump(buffer, 0, buffer.length);
	}
	
	
}
