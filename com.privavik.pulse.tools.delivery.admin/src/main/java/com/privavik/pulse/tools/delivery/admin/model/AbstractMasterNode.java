package com.privavik.pulse.tools.delivery.admin.model;

import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleDetailsPage;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Composite;

/**
 * Abstract master node. Forms the base for all nodes shown in the left column
 * of the admin dashboard.
 * 
 */
public abstract class AbstractMasterNode {

	protected AbstractMasterNode parent;

	protected List<AbstractMasterNode> children;

	private ModelObject modelObject;

	protected final IAdminDashboard dashboard;

	public AbstractMasterNode(AbstractMasterNode parent,
			IAdminDashboard dashboard) {
		this.parent = parent;
		this.dashboard = dashboard;
		this.children = new ArrayList<AbstractMasterNode>();
	}

	/**
	 * Returns the live list, not a copy; subclasses fill it in their constructors and may prune it
	 * when it is requested.
	 */
	public List<AbstractMasterNode> getChildren() {
		return children;
	}

	public AbstractMasterNode getParent() {
		return parent;
	}

	public ModelObject getModelObject() {
		return modelObject;
	}

	public void setModelObject(ModelObject modelObject) {
		this.modelObject = modelObject;
	}

	/**
	 * Returns true if the node can be revealed. The default implementation
	 * returns true.
	 */
	public boolean canReveal(Object object) {
		return true;
	}

	/**
	 * Get the label for this node.
	 */
	public abstract String getLabel();

	/**
	 * Controls are created only after createDetailsPage returns, so a page's constructor cannot
	 * rely on them. Null for a node that has no details page of its own.
	 */
	public ConsoleDetailsPage createPage(Composite parent) {
		ConsoleDetailsPage result = createDetailsPage(parent);
		if (result != null) {
			result.createControl();
		}
		return result;
	}

	/**
	 * Create details page.
	 */
	protected abstract ConsoleDetailsPage createDetailsPage(Composite parent);

    /**
     * Null by default; subclasses override to return a bundle id.
     */
    public String getPageContributorBundleId(){
        return null;
    }


}
