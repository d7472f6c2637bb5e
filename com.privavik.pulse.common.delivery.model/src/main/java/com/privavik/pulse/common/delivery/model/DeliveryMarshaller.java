/*
 * Keeps one shared instance that caches JAXB contexts by the exact class of the object written or
 * the type asked for on read, so each class builds its context once. Every write goes through
 * createMarshaller and every read through createUnmarshaller. The file and byte-array variants
 * open a stream and hand it to the stream methods. JAXB failures, wrong root types and file I/O
 * errors all surface as DeliverySerializationException.
 */
package com.privavik.pulse.common.delivery.model;

import com.privavik.pulse.common.delivery.model.exception.DeliverySerializationException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.ValidationEvent;
import javax.xml.bind.ValidationEventHandler;

/**
 * Writes the delivery model and the web-service messages as UTF-8 XML and reads them back, with one
 * JAXB context per root class. A strict read fails on any content that does not fit the class; a
 * lenient one skips it.
 */
public class DeliveryMarshaller {

	private static final DeliveryMarshaller instance = new DeliveryMarshaller();

	/**
	 * Returning false makes JAXB abort at the first validation event, so the unmarshal call throws
	 * instead of skipping the content.
	 */
	private static final ValidationEventHandler STRICT = new ValidationEventHandler() {
		public boolean handleEvent(ValidationEvent event) {
			return false;
		}
	};

	private final Map<Class<?>, JAXBContext> contexts = new ConcurrentHashMap<Class<?>, JAXBContext>();

	public static DeliveryMarshaller getInstance() {
		return instance;
	}

	private JAXBContext getContext(Class<?> type) throws JAXBException {
		JAXBContext context = contexts.get(type);
		if (context == null) {
			context = JAXBContext.newInstance(type);
			contexts.put(type, context);
		}
		return context;
	}

	private Marshaller createMarshaller(Object object) throws JAXBException {
		Marshaller marshaller = getContext(object.getClass()).createMarshaller();
		// With a Writer this only sets the encoding named in the XML declaration; the writer
		// itself decides the bytes, so it must write UTF-8 to match.
		marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8"); //$NON-NLS-1$
		return marshaller;
	}

	private Unmarshaller createUnmarshaller(Class<?> type, boolean strict) throws JAXBException {
		Unmarshaller unmarshaller = getContext(type).createUnmarshaller();
		// Lenient reads keep JAXB's default event handler.
		if (strict)
			unmarshaller.setEventHandler(STRICT);
		return unmarshaller;
	}

	public void marshalToUTF8Writer(Object object, Writer writer) throws DeliverySerializationException {
		try {
			createMarshaller(object).marshal(object, writer);
		} catch (JAXBException e) {
			throw new DeliverySerializationException("Could not write " + object.getClass().getName(), e); //$NON-NLS-1$
		}
	}

	/**
	 * The stream is left open.
	 */
	public void marshalToOutputStream(Object object, OutputStream out) throws DeliverySerializationException {
		try {
			createMarshaller(object).marshal(object, out);
		} catch (JAXBException e) {
			throw new DeliverySerializationException("Could not write " + object.getClass().getName(), e); //$NON-NLS-1$
		}
	}

	public void marshalToFile(Object object, File file) throws DeliverySerializationException {
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				marshalToOutputStream(object, out);
			} finally {
				// Runs even when marshalling fails. Errors from opening or closing the file are
				// wrapped, while a DeliverySerializationException from marshalling passes through
				// unchanged.
				out.close();
			}
		} catch (IOException e) {
			throw new DeliverySerializationException("Could not write " + file, e); //$NON-NLS-1$
		}
	}

	/**
	 * The stream is left open.
	 */
	public <T> T unmarshalFromInputStream(Class<T> type, InputStream in, boolean strict) throws DeliverySerializationException {
		try {
			// The cast catches XML whose root element maps to another bound class; that
			// ClassCastException is reported like a JAXB failure.
			return type.cast(createUnmarshaller(type, strict).unmarshal(in));
		} catch (JAXBException | ClassCastException e) {
			throw new DeliverySerializationException("Could not read " + type.getName(), e); //$NON-NLS-1$
		}
	}

	public <T> T unmarshalFromUTF8Reader(Class<T> type, Reader reader, boolean strict) throws DeliverySerializationException {
		try {
			return type.cast(createUnmarshaller(type, strict).unmarshal(reader));
		} catch (JAXBException | ClassCastException e) {
			throw new DeliverySerializationException("Could not read " + type.getName(), e); //$NON-NLS-1$
		}
	}

	public <T> T unmarshalFromByteArray(Class<T> type, byte[] data, boolean strict) throws DeliverySerializationException {
		// An in-memory stream needs no closing.
		return unmarshalFromInputStream(type, new ByteArrayInputStream(data), strict);
	}

	public <T> T unmarshalFromFile(Class<T> type, File file, boolean strict) throws DeliverySerializationException {
		try {
			InputStream in = new FileInputStream(file);
			try {
				return unmarshalFromInputStream(type, in, strict);
			} finally {
				// Closed here because unmarshalFromInputStream leaves the stream open; the result
				// is computed before this close runs.
				in.close();
			}
		} catch (IOException e) {
			throw new DeliverySerializationException("Could not read " + file, e); //$NON-NLS-1$
		}
	}
}
