package com.privavik.pulse.client.trans.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Builds a table viewer for elements of type E: createViewer makes the viewer with the renderer
 * and style bits of the visualization, then setupViewer adds its columns.
 */
public abstract class TransTableVisualization<E> {
	protected final String transName;
	protected final ITransBrandingProvider branding;
	@SuppressWarnings("rawtypes")
	protected TransTableViewer viewer;

	protected TransTableVisualization(String transName, ITransBrandingProvider branding) {
		this.transName = transName;
		this.branding = branding;
	}

	@SuppressWarnings("rawtypes")
	public TransTableViewer createViewer(Composite parent) {
		viewer = new TransTableViewer<E>(transName, branding, getRenderer(), parent, getStyleBits());
		setupViewer(parent);
		return viewer;
	}

	protected int getStyleBits() {
		return SWT.SINGLE;
	}

	protected abstract ITransTableRenderer<?> getRenderer();

	protected abstract void setupViewer(Composite parent);
}
