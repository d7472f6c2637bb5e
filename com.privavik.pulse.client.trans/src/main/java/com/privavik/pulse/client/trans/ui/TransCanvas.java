package com.privavik.pulse.client.trans.ui;

import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Base of the painted trans widgets: a canvas with a name, a branding, an access control and a
 * background contributor.
 */
public class TransCanvas extends Canvas implements ITransBackgroundContributorAware {
	/** Key of the ITransAccessControl set as data on a control. */
	public static final String ACCESS_CONTORL_DATA_KEY = "trans.access.control";

	protected final String transName;
	protected ITransBrandingProvider branding;
	protected ITransBackgroundContributor backgroundContributor;

	public TransCanvas(String transName, Composite parent, int style) {
		this(transName, null, parent, style);
	}

	public TransCanvas(String transName, ITransBrandingProvider branding, Composite parent, int style) {
		super(parent, style);
		this.transName = transName;
		this.branding = branding;
	}

	public ITransBrandingProvider getBranding() {
		return branding;
	}

	public void setBackgroundContributor(ITransBackgroundContributor contributor) {
		backgroundContributor = contributor;
		TransCompatibility.applyBackground(this, contributor);
	}

	public void setAccessControl(ITransAccessControl accessControl) {
		setData(ACCESS_CONTORL_DATA_KEY, accessControl);
		redraw();
	}

	/** The access control set on this canvas or on its nearest parent that has one. */
	public ITransAccessControl findAccessControl() {
		return TransCompatibility.findAccessControl(this);
	}

	/** Applies the access control of the parent, or of the parent's nearest ancestor that has one, to this control. */
	protected void applyAccessControl(Composite parent) {
		applyAccessControl(TransCompatibility.findAccessControl(parent), this);
	}

	/** Shows and enables the control as the access control allows; a null access control allows all. */
	protected void applyAccessControl(ITransAccessControl accessControl, Control control) {
		if (accessControl != null) {
			control.setVisible(accessControl.isVisible(control));
			control.setEnabled(accessControl.isEnabled(control));
		}
	}

	/** The names of the trans canvases from the nearest AutomationRoot down to this one, dot-separated. */
	public String getBaseAutomationID() {
		String parentID = automationID(getParent());
		return parentID == null ? transName : parentID + "." + transName;
	}

	private static String automationID(Control control) {
		for (Control c = control; c != null; c = c.getParent()) {
			if (c instanceof TransCanvas)
				return ((TransCanvas) c).getBaseAutomationID();
			if (c.getData() instanceof AutomationRoot)
				return ((AutomationRoot) c.getData()).getId();
		}
		return null;
	}
}
