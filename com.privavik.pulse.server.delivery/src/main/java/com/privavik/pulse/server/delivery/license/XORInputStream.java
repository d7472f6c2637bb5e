/*
 * Removes the byte mask applied by XOROutputStream: each byte read is XORed with the '+'
 * character, so masking twice restores the original bytes. secureRead decodes license packages
 * through it.
 */
package com.privavik.pulse.server.delivery.license;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class XORInputStream extends FilterInputStream {
    public XORInputStream(InputStream in) {
        super(in);
    }

    @Override
    public int read() throws IOException {
        int val = in.read();
        if (val >= 0) {
            // End of stream (-1) passes through unchanged; a data byte 0x6A comes back as 0x41.
            val ^= '+';
        }
        return val;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int c = in.read(b, off, len);
        // Only the c bytes actually read, starting at off, are unmasked.
        if (c > 0) {
            for(int i = 0; i < c; i++) {
                b[i+off] ^= '+';
            }
        }
        return c;
    }
}
