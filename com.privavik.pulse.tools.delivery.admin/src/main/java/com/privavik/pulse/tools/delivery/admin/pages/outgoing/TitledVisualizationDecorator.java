/*
 * Supplies the title, subtitle and image that show a model object in the admin lists, choosing
 * each one by testing the wrapped object against a fixed chain of model types. initialize stores
 * the object and, when the context is an IAdminDashboard, the dashboard whose configuration
 * supplies the text and image keys. Each getter reads the model again on every call, so nothing is
 * cached and a reload needs no reset. VersionedChangeVisualization, VersionedChangeComparator and
 * PromoteJob get this decorator with the dashboard as context.
 */
package com.privavik.pulse.tools.delivery.admin.pages.outgoing;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.common.delivery.model.IModelDecorator;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.config.SystemConfiguration;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.group.DeliveryGroup;
import com.privavik.pulse.common.delivery.model.marketplace.Marketplace;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.policy.AccessPolicy;
import com.privavik.pulse.common.delivery.model.policy.DelegationPolicy;
import com.privavik.pulse.common.delivery.model.policy.EnvironmentalPolicy;
import com.privavik.pulse.common.delivery.model.policy.SecurityPolicy;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrary;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrarySoftware;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.AdvancedTeamDelegationHelper;
import com.privavik.pulse.tools.delivery.admin.internal.Activator;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageDetailsDecorator;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageDetailsKeys;
import com.privavik.pulse.tools.delivery.admin.pages.libraries.LibrariesKeys;
import com.privavik.pulse.tools.delivery.admin.pages.marketplaces.MarketplaceKeys;
import com.privavik.pulse.tools.delivery.admin.pages.policies.AccessPoliciesKeys;
import com.privavik.pulse.tools.delivery.admin.pages.policies.DelegationPoliciesKeys;
import com.privavik.pulse.tools.delivery.admin.pages.policies.DeliveryGroupKeys;
import com.privavik.pulse.tools.delivery.admin.pages.policies.EnvironmentalPoliciesKeys;
import com.privavik.pulse.tools.delivery.admin.pages.policies.SecurityPoliciesKeys;
import com.privavik.pulse.tools.delivery.admin.pages.system.SystemKeys;

import java.text.MessageFormat;

import org.eclipse.swt.graphics.Image;

/**
 * A <code>ModelDecorator</code> that provides a title, subtitle and image to visualize {@link DeliveryPackage}s, {@link AccessPolicy}s, {@link DeliveryGroup}s,
 * etc
 */
public class TitledVisualizationDecorator implements IModelDecorator {

	private ModelObject modelObject;
	private IAdminDashboard dashboard;

	@Override
	public void initialize(ModelObject modelObject, Object context) {
		this.modelObject = modelObject;
		// A context of any other type leaves dashboard null, so the SystemConfiguration title and
		// most image branches need the decorator to have been initialized with a dashboard.
		if (context instanceof IAdminDashboard) {
			this.dashboard = (IAdminDashboard) context;
		}
	}

	/**
	 * Visualizes models with a title
	 */
	public String getTitle() {
		// Branches are tested in order and the first instanceof match decides the title. Packages
		// and marketplaces read it from their branding, delivery groups use their name, and the
		// policies use their own title.
		if (modelObject instanceof DeliveryPackage) {
			return ((DeliveryPackage) modelObject).getBranding().getTitle();			
		} else if(modelObject instanceof AccessPolicy) {
			return ((AccessPolicy) modelObject).getTitle();			
		} else if(modelObject instanceof SecurityPolicy) {
			return ((SecurityPolicy) modelObject).getTitle();			
		} else if(modelObject instanceof EnvironmentalPolicy) {
			return ((EnvironmentalPolicy) modelObject).getTitle();			
		} else if(modelObject instanceof DelegationPolicy) {
			return ((DelegationPolicy) modelObject).getTitle();			
		} else if(modelObject instanceof DeliveryGroup) {
			return ((DeliveryGroup) modelObject).getName();
		} else if (modelObject instanceof Marketplace) {
			return ((Marketplace) modelObject).getBranding().getName();
		} else if (modelObject instanceof SystemConfiguration) {
			// A system configuration has no title of its own, so its label comes from the
			// dashboard's text configuration.
			return dashboard.getConfiguration().get(SystemKeys.COMPARE_SYSTEM_CONFIGURATION_LABEL);
		} else if(modelObject instanceof ThirdPartyLibrarySoftware) {
			ThirdPartyLibrarySoftware libSoft = (ThirdPartyLibrarySoftware) modelObject;
			// The software object is matched to its library through the root model by sharing the
			// same id. If no library is registered under that id, a fixed generic label is shown
			// instead.
			ThirdPartyLibrary library = AdminConsoleRoot.getRoot().getThirdPartyLibraryByID(libSoft.getId());
			if (library != null) {
				return library.getTitle();
			} else {
				return "Third-party library";
			}
		} else {
			// Unknown model types get an empty string rather than null, so callers that lower-case
			// or display the title still receive a string.
			return "";
		}
	}

	/**
	 * Visualizes models with a subtitle
	 */
	public String getSubtitle() {
		if (modelObject instanceof DeliveryPackage) {
			// The subtitle names the primary pack the delivery package is based on, passed as the
			// argument of the TITLE_BASED_ON_MESSAGE pattern.
			SoftwarePack reference = AdvancedTeamDelegationHelper
					.getPrimaryPackReference((DeliveryPackage) modelObject);
			return MessageFormat.format(dashboard.getConfiguration().get(
					PackageDetailsKeys.TITLE_BASED_ON_MESSAGE),
					reference.getBranding().getTitle());
		} else if(modelObject instanceof Marketplace) {
			// Marketplaces get a fixed subtitle, and every other type gets an empty one.
			return "Secure Marketplace";
		} else {
			return "";
		}		
	}

	/**
	 * Visualizes models with an image
	 */
	public Image getImage(ImageSize size) {
		if (modelObject instanceof DeliveryPackage) {
			DeliveryPackage pack = (DeliveryPackage) modelObject;
			// Package images come from the package's own PackageDetailsDecorator, obtained with
			// the package itself as context rather than the dashboard.
			PackageDetailsDecorator decorator = pack
					.getDecorator(PackageDetailsDecorator.class, pack);
			return decorator.getPackageImage(size);
		} else if(modelObject instanceof AccessPolicy) {
			// Policy, group, system and library entries use a fixed per-page image key from the
			// dashboard configuration, which Activator loads at the requested size.
			return Activator.getImage(size, this.dashboard.getConfiguration()
					.get(AccessPoliciesKeys.PAGE_IMAGE));			
		} else if(modelObject instanceof SecurityPolicy) {
			return Activator.getImage(size, this.dashboard.getConfiguration()
					.get(SecurityPoliciesKeys.PAGE_IMAGE));			
		} else if(modelObject instanceof EnvironmentalPolicy) {
			return Activator.getImage(size, this.dashboard.getConfiguration()
					.get(EnvironmentalPoliciesKeys.PAGE_IMAGE));			
		} else if(modelObject instanceof DelegationPolicy) {
			return Activator.getImage(size, this.dashboard.getConfiguration()
					.get(DelegationPoliciesKeys.PAGE_IMAGE));			
		} else if(modelObject instanceof DeliveryGroup) {
			return Activator.getImage(size, this.dashboard.getConfiguration()
					.get(DeliveryGroupKeys.PAGE_IMAGE));
		} else if (modelObject instanceof Marketplace) {
			Marketplace marketplace = (Marketplace) modelObject;
			// A marketplace uses its branded images when its branding has any. Otherwise it falls
			// back to the configured MARKETPLACE_ICON_64 key, still loaded at the requested size.
			if (marketplace.getBranding().getImages() != null) {
				return Activator.getImage(size, marketplace.getBranding());
			} else {
				return Activator.getImage(size, this.dashboard.getConfiguration().get(MarketplaceKeys.MARKETPLACE_ICON_64));
			}
		} else if (modelObject instanceof SystemConfiguration) {
			return Activator.getImage(size, this.dashboard.getConfiguration()
					.get(SystemKeys.PAGE_IMAGE));
		} else if(modelObject instanceof ThirdPartyLibrarySoftware) {
			return Activator.getImage(size, this.dashboard.getConfiguration()
					.get(LibrariesKeys.THIRD_PARTY_LIBRARY_CHANGE_IMAGE));
		} else {
			// Types without a branch get no image, so callers must accept null.
			return null;
		}
	}	
	
	/**
	 * Nothing is derived and kept between calls, so there is nothing to refresh after a reload.
	 */
	@Override
	public void modelReloaded() {
		// do nothing
	}
}
