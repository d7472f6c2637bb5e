/*
 * Carries a PublicKey through XML as text. marshal Java-serializes the key and MIME Base64 encodes
 * the bytes, and unmarshal reverses both steps.
 */
package com.privavik.pulse.common.delivery.ws.ping;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.PublicKey;

import javax.xml.bind.annotation.adapters.XmlAdapter;

import java.util.Base64;

public class PublicKeyJavaTypeAdapter extends XmlAdapter<String, PublicKey> 
{
	@Override
	public PublicKey unmarshal(String value) throws Exception {
		// The MIME decoder skips the line breaks that the MIME encoder in marshal inserts, so
		// wrapped text still decodes.
		byte[] data = Base64.getMimeDecoder().decode (value);
		ByteArrayInputStream bais = new ByteArrayInputStream (data); 		
		ObjectInputStream ois = new ObjectInputStream (bais);
		// a key is written as the KeyRep that stands for it: only that and the key it resolves to are read
		ObjectInputFilter keyRep = ObjectInputFilter.Config.createFilter ("java.security.KeyRep;java.security.KeyRep$Type;java.lang.Enum;!*");
		// Any class that implements PublicKey is let through directly. Every other class goes to
		// the KeyRep filter, whose trailing !* rejects every class it does not name, and
		// readObject then fails instead of returning.
		ois.setObjectInputFilter (info -> info.serialClass () != null && PublicKey.class.isAssignableFrom (info.serialClass ()) ? ObjectInputFilter.Status.ALLOWED : keyRep.checkInput (info));
		return (PublicKey) ois.readObject();
	}

	@Override
	public String marshal(PublicKey publicKey) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream ();
		ObjectOutputStream oos = new ObjectOutputStream (baos);
		oos.writeObject (publicKey);
		return Base64.getMimeEncoder().encodeToString (baos.toByteArray());
	}	

}
