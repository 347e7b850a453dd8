/*
 * Wraps another stream and counts, in an int, the bytes delivered or skipped. getBytesRead returns
 * that count at any time.
 */
package com.galrodor.map.geomap.feature.http;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Counts the bytes that pass through it, read or skipped.
 */
public class CountingInputStream extends FilterInputStream {

    int bytes_read = 0;

    public CountingInputStream(InputStream in) {
	super(in);
    }

    public int read() throws IOException {
	int b = in.read();
	// The end-of-stream value -1 is not counted.
	if (b >= 0) {
	    bytes_read++;
	}
	return(b);
    }

    public int read(byte[] buffer, int offset, int num) throws IOException {
	int n = in.read(buffer, offset, num);
	// A return of -1 or 0 adds nothing.
	if (n > 0) {
	    bytes_read += n;
	}
	return(n);
    }

    public long skip(long num) throws IOException {
	long n = in.skip(num);
	bytes_read += (int) n;
	return(n);
    }

    public int getBytesRead() {
	return(bytes_read);
    }

}
