/*
 * Round-trips an Eclipse status through the delivery XML model. The adapter turns a status tree
 * into a DeliveryStatus, the marshaller writes and reads it, and the adapter turns it back. The
 * test checks that severity, code, message, children and the exception text survive.
 */
package com.privavik.pulse.common.delivery.model.status;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.adapters.IStatusXmlAdapter;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.junit.jupiter.api.Test;

class DeliveryStatusTest {

	@Test
	void statusSurvivesXmlWithChildrenAndExceptionText() throws Exception {
		// A multi-status that starts with OK severity and code 7. The error child added next
		// raises its severity to ERROR.
		MultiStatus status = new MultiStatus("plugin.a", 7, "Import failed", null);
		status.add(new Status(IStatus.ERROR, "plugin.b", 3, "Site unreachable", new IOException("timed out")));
		StringWriter xml = new StringWriter();
		// The marshaller writes DeliveryStatus, so the status is converted by the adapter first.
		DeliveryMarshaller.getInstance().marshalToUTF8Writer(new IStatusXmlAdapter().marshal(status), xml);

		// Reads in strict mode, then converts back to an IStatus.
		IStatus read = new IStatusXmlAdapter().unmarshal(DeliveryMarshaller.getInstance()
				.unmarshalFromUTF8Reader(DeliveryStatus.class, new StringReader(xml.toString()), true));

		// The parent's severity is ERROR, which came from the child.
		assertTrue(read.matches(IStatus.ERROR));
		assertFalse(read.isOK());
		assertEquals(7, read.getCode());
		assertEquals("Import failed", read.getMessage());
		assertTrue(read.isMultiStatus());
		IStatus child = read.getChildren()[0];
		assertEquals("plugin.b", child.getPlugin());
		// The exception's message text survives the round trip.
		assertEquals("timed out", child.getException().getMessage());
	}
}
