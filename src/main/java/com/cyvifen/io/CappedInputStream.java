/*
 * Wraps a stream so that no more than a given number of bytes can be read or skipped from it.
 * totalSize holds the bytes still allowed. Every read funnels into read(byte[],int,int), which,
 * like skip, shrinks the request to that count and subtracts what the inner stream returns. mark
 * saves the count and reset restores it.
 */
package com.cyvifen.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CappedInputStream extends FilterInputStream {

	/**
	 * Once this reaches zero, reads report end of stream even if the inner stream has more.
	 */
	long totalSize;
	long markedSize;
	byte [] singleByte = new byte[1];
		
	public CappedInputStream(InputStream in, long totalSize) {
		super(in);
		this.totalSize = totalSize;
	}
	
	/* (non-Javadoc)
	 * @see java.io.FilterInputStream#available()
	 */
	public int available() throws IOException {
		// The int cast cannot overflow, because the minimum never exceeds super.available().
		return (int) Math.min(super.available(), totalSize);
	}
	
	/* (non-Javadoc)
	 * @see java.io.FilterInputStream#close()
	 */
	public void close() throws IOException {
		super.close();
	}
	
	/* (non-Javadoc)
	 * @see java.io.FilterInputStream#mark(int)
	 */
	public synchronized void mark(int readlimit) {
		super.mark(readlimit);
		markedSize = totalSize;
	}
	
	/* (non-Javadoc)
	 * @see java.io.FilterInputStream#markSupported()
	 */
	public boolean markSupported() {
		return super.markSupported();
	}
	
	/* (non-Javadoc)
	 * @see java.io.FilterInputStream#read()
	 */
	public int read() throws IOException {
		if (read(singleByte, 0, 1) == -1) {
			return -1;
		} else {
			// Masking turns byte 0xFF into 255 rather than -1, so it is not mistaken for end of
			// stream.
			return singleByte[0] & 0xff;
		}
	}
	
	/* (non-Javadoc)
	 * @see java.io.FilterInputStream#read(byte[], int, int)
	 */
	public int read(byte[] b, int off, int len) throws IOException {
		
		if (totalSize == 0) {
			return -1;
		}
		
		// With 3 bytes left and len 10, only 3 are requested.
		int ret = super.read(b,off, (int) Math.min(totalSize,len));
		if (ret != -1) {
			totalSize -= ret;
		}
		
		return ret;
	}
	
	/* (non-Javadoc)
	 * @see java.io.FilterInputStream#read(byte[])
	 */
	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}
	
	/* (non-Javadoc)
	 * @see java.io.FilterInputStream#reset()
	 */
	public synchronized void reset() throws IOException {
		super.reset();
		totalSize = markedSize; // the bytes read again count once
	}
	
	/* (non-Javadoc)
	 * @see java.io.FilterInputStream#skip(long)
	 */
	public long skip(long n) throws IOException {
		long skipped = super.skip(Math.min(totalSize,n));
		// A zero result leaves the count unchanged.
		if (skipped > 0) {
			totalSize -= skipped;
		}
		return skipped;
	}
	
}
