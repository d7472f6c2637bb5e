package com.privavik.pulse.common.delivery.ws.ping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.util.Base64;
import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * The public key of the version check: the server's RSA key comes through; any other object in
 * its place is refused before it is read.
 */
class PublicKeyJavaTypeAdapterTest {

	@Test
	void readsTheServersKeyAndRefusesOtherObjects() throws Exception {
		PublicKeyJavaTypeAdapter adapter = new PublicKeyJavaTypeAdapter();
		PublicKey key = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic();
		assertEquals(key, adapter.unmarshal(adapter.marshal(key)));

		ByteArrayOutputStream other = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(other)) {
			out.writeObject(new Date());
		}
		assertThrows(InvalidClassException.class, () -> adapter.unmarshal(Base64.getEncoder().encodeToString(other.toByteArray())));
	}
}
