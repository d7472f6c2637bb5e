/*
 * Turns an AuthenticationKey into a compressed, AES-encrypted byte array and back. On encode, the
 * marshalled key is gzipped and then encrypted; decode reverses this by decrypting, ungzipping and
 * unmarshalling. Both methods derive the same 16-byte key from the acting user id with identical
 * loops, so decode needs the id that was used to encode.
 */
package com.privavik.pulse.tools.delivery.workservice.ui.internal;

import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.ws.AuthenticationKey;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

/**
 * Utility to encode and decode AuthenticationKey objects to message objects
 * 
 * 
 */
public class AuthenticationEncoder {

    /**
     * Create a byte array to transmit the authentication key
     * 
     * @param key
     * @return the AuthenticationKey as a byte array
     */
    public static byte[] encode(AuthenticationKey key, String actingUserId) {
        // Four passes each hash the id from offset n (0 to 3) and store four bytes from that hash
        // shifted right by 6, 4, 2 and 0 bits. An id shorter than 3 characters makes substring
        // throw, and a null id throws NullPointerException; both happen outside the try, so they
        // are not wrapped.
        byte[] encryptionKey = new byte[16];
        for (int i = 0, n = 0; n < 4; i = i + 4, n++) {
            int hash = actingUserId.substring(n).hashCode();
            encryptionKey[i] = (byte) (hash >> 6);
            encryptionKey[i + 1] = (byte) (hash >> 4);
            encryptionKey[i + 2] = (byte) (hash >> 2);
            encryptionKey[i + 3] = (byte) (hash);
        }

        // now encrypt
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(encryptionKey, "AES"));
            // Closing the GZIP stream finishes it and closes the CipherOutputStream, which writes
            // the final block. That close must come before toByteArray.
            OutputStream cipherOS = new GZIPOutputStream(new CipherOutputStream(out, cipher));
            DeliveryMarshaller.getInstance().marshalToOutputStream(key, cipherOS);
            cipherOS.close();
            return out.toByteArray();
        } catch (Exception e) {
            // Any marshalling or cipher failure becomes an IllegalStateException with the original
            // as its cause.
            throw new IllegalStateException("Unable to serialize authentication key", e);
        }
    }

    /**
     * Decode a byte array to an authentication key
     * 
     * @param data
     * @return the key
     */
    public static AuthenticationKey decode(byte[] data, String actingUserId) {

        byte[] encryptionKey = new byte[16];
        // This must stay identical to the loop in encode, or keys encoded there can no longer be
        // decoded.
        for (int i = 0, n = 0; n < 4; i = i + 4, n++) {
            int hash = actingUserId.substring(n).hashCode();
            encryptionKey[i] = (byte) (hash >> 6);
            encryptionKey[i + 1] = (byte) (hash >> 4);
            encryptionKey[i + 2] = (byte) (hash >> 2);
            encryptionKey[i + 3] = (byte) (hash);
        }

        // now decrypt
        try {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(encryptionKey, "AES"));
            // Mirrors encode: the bytes are decrypted first, then decompressed, then unmarshalled.
            GZIPInputStream inStream = new GZIPInputStream(new CipherInputStream(new ByteArrayInputStream(data), cipher));
            return DeliveryMarshaller.getInstance().unmarshalFromInputStream(AuthenticationKey.class,
                    inStream, false);
        } catch (Exception e) {
            throw new IllegalStateException("Unable to deserialize authentication key", e);
        }
    }

}
