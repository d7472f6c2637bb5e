package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.model.deliverypack.DeliverySupportBundleMetadata;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * The users' assistance requests (support bundles): each one's description is an object of the
 * versioned meta area, metavc/support/ID/support-bundle.xml, which the consoles list through the
 * sync; the bundle that the user sent is kept apart, as support-bundles/ID.zip of the data folder.
 * The server's changes are whole versions (1.0, 2.0 ...): the console lists those as the request's
 * history, and they are nothing to promote.
 */
class SupportBundles {

	static final String FOLDER = MetaStore.META_AREA + "/support/"; //$NON-NLS-1$
	static final String FILE = "support-bundle.xml"; //$NON-NLS-1$
	static final String ZIPS = "support-bundles/"; //$NON-NLS-1$

	/**
	 * Commits a change of each listed request as its new version, then has the consoles sync.
	 * 
	 * @return OK, or an error naming the ids that no request has
	 */
	static IStatus change(Collection<String> ids, String user, String comment, Consumer<DeliverySupportBundleMetadata> change) throws IOException {
		MetaStore store = MetaStore.getInstance();
		Set<String> unknown = new TreeSet<String>();
		if (ids != null) {
			for (String id : ids) {
				synchronized (store) {
					DeliverySupportBundleMetadata bundle = store.readObject(FOLDER + id + "/" + FILE, DeliverySupportBundleMetadata.class); //$NON-NLS-1$
					if (bundle == null || bundle.isDeleted()) {
						unknown.add(id);
						continue;
					}
					change.accept(bundle);
					store.commit(FOLDER + id, Collections.singletonMap(FILE, MetaStore.marshal(bundle)), Collections.<String> emptySet(), user, comment, true);
				}
			}
		}
		MetaStore.publishSync(null);
		return unknown.isEmpty() ? Status.OK_STATUS : ServerDataFiles.error(-1, "No assistance requests " + unknown); //$NON-NLS-1$
	}
}
