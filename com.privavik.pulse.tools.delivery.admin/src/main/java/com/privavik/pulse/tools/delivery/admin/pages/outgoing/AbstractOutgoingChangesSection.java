/*
 * Base for admin console sections that show outgoing changes and listen for them. The constructor
 * registers each instance with the shared AdminConsoleRoot at once; createControls wraps the
 * subclass's doCreateControls and attaches a dispose listener to the returned control. reveal maps
 * a model object to the navigation node class listing its kind and asks the dashboard's navigation
 * manager to select and reveal it there.
 */
package com.privavik.pulse.tools.delivery.admin.pages.outgoing;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.metavc.model.IOutgoingChangesListener;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.group.DeliveryGroup;
import com.privavik.pulse.common.delivery.model.marketplace.Marketplace;
import com.privavik.pulse.common.delivery.model.policy.AccessPolicy;
import com.privavik.pulse.common.delivery.model.policy.DelegationPolicy;
import com.privavik.pulse.common.delivery.model.policy.EnvironmentalPolicy;
import com.privavik.pulse.common.delivery.model.policy.SecurityPolicy;
import com.privavik.pulse.tools.delivery.admin.model.AccessPoliciesNode;
import com.privavik.pulse.tools.delivery.admin.model.DelegationPoliciesNode;
import com.privavik.pulse.tools.delivery.admin.model.EnvironmentalPoliciesNode;
import com.privavik.pulse.tools.delivery.admin.model.GroupsNode;
import com.privavik.pulse.tools.delivery.admin.model.MarketplacesNode;
import com.privavik.pulse.tools.delivery.admin.model.SecurityPoliciesNode;
import com.privavik.pulse.tools.delivery.admin.model.SoftwarePackNode;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public abstract class AbstractOutgoingChangesSection implements IOutgoingChangesListener {
	private final IAdminDashboard dashboard;

	public AbstractOutgoingChangesSection(IAdminDashboard dashboard) {
		this.dashboard = dashboard;
		// Registration happens before any controls exist, and the only link to a control's
		// disposal is the listener added in createControls, so a section whose controls are never
		// created keeps its registration.
		AdminConsoleRoot.getRoot().addOutgoingChangesListener(this);
	}
	
	protected IAdminDashboard getDashboard() {
		return dashboard;
	}

	/**
	 * Final so a subclass cannot skip the dispose listener; doCreateControls must not return null,
	 * because addDisposeListener is called on its result.
	 */
	public final Control createControls(Composite parent) {
		Control control = doCreateControls(parent);
		control.addDisposeListener(new UnregisterChangesDisposeListener(this));
		return control;
	}
	
	protected abstract Control doCreateControls(Composite parent);

	protected void reveal(VersionedModelObject source) {
		// The first matching instanceof check wins; an object of any other type prints a message
		// to standard output and no navigation happens.
		Class targetNodeClass = null;

		if (source instanceof DeliveryPackage) {
			targetNodeClass = SoftwarePackNode.class;
		} else if (source instanceof AccessPolicy) {
			targetNodeClass = AccessPoliciesNode.class;
		} else if (source instanceof SecurityPolicy) {
			targetNodeClass = SecurityPoliciesNode.class;
		} else if (source instanceof DeliveryGroup) {
			targetNodeClass = GroupsNode.class;
		} else if (source instanceof EnvironmentalPolicy) {
			targetNodeClass = EnvironmentalPoliciesNode.class;
		} else if (source instanceof Marketplace) {
			targetNodeClass = MarketplacesNode.class;
		} else if (source instanceof DelegationPolicy) {
			targetNodeClass = DelegationPoliciesNode.class;
		} else {
			System.out.println("Need to implement reveal for " + source);
			return;
		}

		// Both the node class and the object are passed, so the navigator can open that node and
		// select the object inside it.
		getDashboard().getNavigationManager()
				.selectAndReveal(targetNodeClass, source);
	}
}
