package com.privavik.pulse.common.delivery.ws.ping;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.PublicKey;

import javax.xml.bind.annotation.adapters.XmlAdapter;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;

public class PublicKeyJavaTypeAdapter extends XmlAdapter<String, PublicKey> 
{
	@Override
	public PublicKey unmarshal(String value) throws Exception {
		BASE64Decoder decoder = new BASE64Decoder();
		byte[] data = decoder.decodeBuffer (value);
		ByteArrayInputStream bais = new ByteArrayInputStream (data); 		
		ObjectInputStream ois = new ObjectInputStream (bais);
		return (PublicKey) ois.readObject();
	}

	@Override
	public String marshal(PublicKey publicKey) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream ();
		ObjectOutputStream oos = new ObjectOutputStream (baos);
		oos.writeObject (publicKey);
		BASE64Encoder encoder = new BASE64Encoder ();
		return encoder.encode (baos.toByteArray());
	}	

}
