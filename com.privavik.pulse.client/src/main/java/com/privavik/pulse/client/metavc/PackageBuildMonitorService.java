/*
 * Tracks which delivery package ids are queued or building, and tells registered listeners when a
 * build starts or ends. Ids enter the queue through queued(). A targeted message with the start
 * target moves an id from the queued set to the building set, and one with the end target removes
 * it from both. The two sets are guarded by the instance lock. The listener list is a
 * copy-on-write list, so listeners are called outside that lock.
 */
package com.privavik.pulse.client.metavc;

import com.privavik.pulse.client.delivery.ws.events.DeliveryEventListener;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.ws.event.DeliveryEvent;
import com.privavik.pulse.common.delivery.ws.event.TargetedMessageEvent;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the installer builds of delivery packages: a package is queued when the console asks
 * for a build and building between the server's targeted messages "package.build.start" and
 * "package.build.end" (extra data: the package id).
 */
public class PackageBuildMonitorService implements DeliveryEventListener {

	public static final String BUILD_START = "package.build.start"; //$NON-NLS-1$
	public static final String BUILD_END = "package.build.end"; //$NON-NLS-1$

	private static final PackageBuildMonitorService INSTANCE = new PackageBuildMonitorService();

	/**
	 * Holds ids added by queued() that have not yet been seen in a start or end message. Both sets
	 * are read and changed only while holding this instance's lock.
	 */
	private final Set<String> queued = new HashSet<String>();
	private final Set<String> building = new HashSet<String>();
	/**
	 * A copy-on-write list lets listeners be added or removed while a notification loop runs,
	 * because each loop walks a snapshot. A listener added mid-loop is first told about the next
	 * event.
	 */
	private final List<IPackageBuildListener> listeners = new CopyOnWriteArrayList<IPackageBuildListener>();

	public static PackageBuildMonitorService getInstance() {
		return INSTANCE;
	}

	public void addListener(IPackageBuildListener listener) {
		listeners.add(listener);
	}

	public void removeListener(IPackageBuildListener listener) {
		listeners.remove(listener);
	}

	public synchronized boolean isBuilding(DeliveryPackage deliveryPackage) {
		return building.contains(deliveryPackage.getId());
	}

	public synchronized boolean isInQueue(DeliveryPackage deliveryPackage) {
		return queued.contains(deliveryPackage.getId());
	}

	synchronized void queued(String packageId) {
		queued.add(packageId);
	}

	/**
	 * Only TargetedMessageEvent instances whose target equals one of the two constants change
	 * state. Every other event is ignored.
	 */
	public void received(DeliveryEvent event) {
		if (!(event instanceof TargetedMessageEvent))
			return;
		TargetedMessageEvent message = (TargetedMessageEvent) event;
		String packageId = message.getExtraData();
		if (BUILD_START.equals(message.getTarget())) {
			// The lock covers only the set updates. Listeners run after it is released, so a slow
			// listener does not block isBuilding or isInQueue on other threads.
			synchronized (this) {
				queued.remove(packageId);
				building.add(packageId);
			}
			for (IPackageBuildListener listener : listeners)
				listener.packageBuildStart(packageId);
		} else if (BUILD_END.equals(message.getTarget())) {
			synchronized (this) {
				// The id is also removed from the queue here, so an end message that arrives
				// without a start still clears a queued entry.
				queued.remove(packageId);
				building.remove(packageId);
			}
			for (IPackageBuildListener listener : listeners)
				listener.packageBuildEnd(packageId);
		}
	}
}
