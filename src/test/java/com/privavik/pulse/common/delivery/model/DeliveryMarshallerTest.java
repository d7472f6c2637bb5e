/*
 * Reads delivery XML through the shared marshaller in strict and lenient modes. It checks that
 * unknown elements are rejected or skipped, and that repeated entries in a history are all kept.
 */
package com.privavik.pulse.common.delivery.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.privavik.pulse.common.delivery.model.exception.DeliverySerializationException;
import com.privavik.pulse.common.delivery.model.license.RevokedLicenses;
import com.privavik.pulse.common.delivery.model.metavc.History;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class DeliveryMarshallerTest {

	/**
	 * A valid revoked-licence document with one extra element, <unknown/>, that the model does not
	 * define.
	 */
	private static final byte[] XML = ("<revoked-licenses><revoked-license license-group=\"g1\">"
			+ "<machine machine-id=\"7\" reappeared=\"100\"/><unknown/></revoked-license></revoked-licenses>")
			.getBytes(StandardCharsets.UTF_8);

	@Test
	void strictReadRejectsUnknownContentLenientReadSkipsIt() throws Exception {
		// With the strict flag set to true, the unknown element makes reading fail with the
		// marshaller's serialization exception.
		assertThrows(DeliverySerializationException.class,
				() -> DeliveryMarshaller.getInstance().unmarshalFromByteArray(RevokedLicenses.class, XML, true));

		// With the flag set to false, the unknown element is skipped and the known content is
		// still read.
		RevokedLicenses read = DeliveryMarshaller.getInstance().unmarshalFromByteArray(RevokedLicenses.class, XML, false);
		assertEquals("g1", read.getRevokedLicenses().get(0).getLicenseGroup());
		assertEquals(7, read.getRevokedLicenses().get(0).getRevokedMachines().get(0).getMachineId());
		// The reappeared attribute is read as a Long, so 100 compares equal to Long.valueOf(100).
		assertEquals(Long.valueOf(100), read.getRevokedLicenses().get(0).getRevokedMachines().get(0).getReappeared());
	}

	@Test
	void historyKeepsCommitsOfTheSameTime() throws Exception {
		History read = DeliveryMarshaller.getInstance().unmarshalFromByteArray(History.class,
				"<history><commit version=\"0.1\"/><commit version=\"0.2\"/></history>".getBytes(StandardCharsets.UTF_8), false);
		assertEquals(2, read.getVersions().size());
	}
}
