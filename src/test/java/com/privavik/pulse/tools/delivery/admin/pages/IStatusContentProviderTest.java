package com.privavik.pulse.tools.delivery.admin.pages;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.junit.jupiter.api.Test;

/**
 * The problems trees of a promotion and of a failed test show a status that has no children as
 * one node with its message.
 */
class IStatusContentProviderTest {

	@Test
	void aPlainStatusIsShownWithItsMessage() {
		IStatus status = new Status(IStatus.ERROR, "com.privavik.pulse.tools.delivery.admin", "The package could not be built");
		Object[] elements = new IStatusContentProvider().getElements(status);
		assertEquals(1, elements.length);
		assertEquals("The package could not be built", ((IStatus) elements[0]).getMessage());
	}
}
