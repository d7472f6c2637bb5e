/*
 * Masks bytes on the way out by XORing each with the '+' character, the inverse of XORInputStream;
 * for example, 0x41 is written as 0x6A.
 */
package com.privavik.pulse.server.delivery.license;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class XOROutputStream extends FilterOutputStream {
    public XOROutputStream(OutputStream in) {
        super(in);
    }

    @Override
    public void write(int val) throws IOException {
        // out.write(int) keeps only the low byte, so only the mask on that byte matters.
        val ^= '+';
        out.write(val);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (len > 0) {
            // Masks into a copy, so the caller's array is left unchanged.
            byte[] xorb = new byte[len];
            for(int i = 0; i < len; i++) {
                xorb[i] = (byte)(b[i+off] ^ '+');
            }
            out.write(xorb, 0, len);
        }
        else {
            // A length of zero or less is passed through for the underlying stream to handle.
            out.write(b, off, len);
        }
    }
}
