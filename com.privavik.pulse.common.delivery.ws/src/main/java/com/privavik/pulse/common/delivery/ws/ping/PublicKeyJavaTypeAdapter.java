package com.privavik.pulse.common.delivery.ws.ping;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.PublicKey;

import javax.xml.bind.annotation.adapters.XmlAdapter;

import java.util.Base64;

public class PublicKeyJavaTypeAdapter extends XmlAdapter<String, PublicKey> 
{
	@Override
	public PublicKey unmarshal(String value) throws Exception {
		byte[] data = Base64.getMimeDecoder().decode (value);
		ByteArrayInputStream bais = new ByteArrayInputStream (data); 		
		ObjectInputStream ois = new ObjectInputStream (bais);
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
