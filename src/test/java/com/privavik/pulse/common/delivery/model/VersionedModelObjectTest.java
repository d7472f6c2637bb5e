package com.privavik.pulse.common.delivery.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageBranding;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliverySupportBundleMetadata;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class VersionedModelObjectTest {

	@Test
	void identityIsClassAndIdNotContents() {
		DeliveryPackage a = pkg("p1", "First");
		DeliveryPackage b = pkg("p1", "Changed title");
		DeliverySupportBundleMetadata other = new DeliverySupportBundleMetadata();
		other.setId("p1");

		// The titles differ but the class and id match, so the objects are equal and share a hash
		// code.
		assertEquals(a, b);
		assertEquals(a.hashCode(), b.hashCode());
		// Same id, different class, so not equal.
		assertNotEquals(a, other);
		TreeSet<VersionedModelObject> set = new TreeSet<VersionedModelObject>();
		set.add(a);
		set.add(b);
		set.add(other);
		set.add(pkg("p0", null));
		// a and b collapse into one entry, while the other-class object with the same id and the
		// "p0" package each stay. That makes 3 entries.
		assertEquals(3, set.size());
		// "p0" sorts before "p1", so ordering goes by id.
		assertEquals("p0", set.first().getId());
	}

	@Test
	void persistGoesThroughVersionedContentAndTellsListeners() {
		DeliveryPackage p = pkg("p1", "Title");
		// Persisting before init, with no content provider yet, throws.
		assertThrows(IllegalStateException.class, () -> p.persist(p));

		List<VersionedModelObject> stored = new ArrayList<VersionedModelObject>();
		List<ModelObject[]> updates = new ArrayList<ModelObject[]>();
		p.init(new Content(stored));
		p.addVersionedModelObjectListener(new Listener(updates));
		// Persists a part of the package, not the package itself.
		p.persist(p.getBranding());

		assertEquals(1, stored.size());
		// The provider receives the package that owns the part.
		assertSame(p, stored.get(0));
		// The listener is told that the branding part changed.
		assertSame(p.getBranding(), updates.get(0)[0]);
	}

	@Test
	void xmlRoundTripLinksPartsToTheirParentAndReloadKeepsDecorators() throws Exception {
		DeliveryPackage p = pkg("p1", "Title");
		// A principal package id makes this package secondary once it is read back.
		p.setPrincipalPackageId(new IDValue("principal"));
		StringWriter xml = new StringWriter();
		DeliveryMarshaller.getInstance().marshalToUTF8Writer(p, xml);
		// Reads in strict mode, so any content the marshaller wrote that could not be read back
		// would fail the test.
		DeliveryPackage read = DeliveryMarshaller.getInstance().unmarshalFromUTF8Reader(DeliveryPackage.class, new StringReader(xml.toString()), true);

		assertEquals("Title", read.getBranding().getTitle());
		assertTrue(read.isSecondaryPackage());
		// After reading, each part points back to the package as its parent.
		assertSame(read, read.getBranding().getParent());
		assertSame(read, read.getPrincipalPackageId().getParent());

		Reloads decorator = read.getDecorator(Reloads.class, null);
		// The same decorator is returned for the same class even when the data differs, so the
		// data passed on later calls has no effect.
		assertSame(decorator, read.getDecorator(Reloads.class, "ignored"));
		// The reload copies the newer contents into this same object and notifies its decorators
		// once.
		read.reload(pkg("p1", "Newer"));
		assertEquals("Newer", read.getBranding().getTitle());
		assertEquals(1, decorator.reloads);
	}

	private static DeliveryPackage pkg(String id, String title) {
		DeliveryPackage p = new DeliveryPackage();
		p.setId(id);
		DeliveryPackageBranding branding = new DeliveryPackageBranding();
		branding.setTitle(title);
		p.setBranding(branding);
		return p;
	}

	public static class Reloads implements IModelDecorator {
		/**
		 * Counts modelReloaded calls; initialize is left empty.
		 */
		int reloads;

		public void initialize(ModelObject modelObject, Object data) {
		}

		public void modelReloaded() {
			reloads++;
		}
	}

	private static class Listener implements IVersionedModelObjectListener<VersionedModelObject> {
		private final List<ModelObject[]> updates;

		Listener(List<ModelObject[]> updates) {
			this.updates = updates;
		}

		public void modelAdded(VersionedModelObject target) {
		}

		/**
		 * Only updates are recorded, with the changed objects passed in.
		 */
		public void modelUpdated(VersionedModelObject target, ModelObject... changedObjects) {
			updates.add(changedObjects);
		}

		public void modelCommitted(VersionedModelObject target) {
		}

		public void modelPromoted(VersionedModelObject target) {
		}

		public void modelReceivedInboundChanges(VersionedModelObject target) {
		}
	}

	private static class Content implements IVersionedContentProvider {
		private final List<VersionedModelObject> stored;

		Content(List<VersionedModelObject> stored) {
			this.stored = stored;
		}

		/**
		 * Records each persisted object. Every other method returns null or empty because the
		 * tests never read anything back.
		 */
		public void persist(VersionedModelObject modelObject) {
			stored.add(modelObject);
		}

		public InputStream getStream(String path) {
			return null;
		}

		public String[] getAllChildPaths() {
			return new String[0];
		}

		public File getFileFor(String path) {
			return null;
		}

		public IVersionedRoot getRoot() {
			return null;
		}

		/**
		 * Reports local-only storage.
		 */
		public boolean isLocalOnly() {
			return true;
		}

		public CancellableOutputStream getOutputStream(String path) {
			return null;
		}

		public String getVCVersion() {
			return null;
		}
	}
}
