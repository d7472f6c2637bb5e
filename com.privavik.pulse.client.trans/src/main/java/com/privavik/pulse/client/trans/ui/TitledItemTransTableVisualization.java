package com.privavik.pulse.client.trans.ui;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

/**
 * One-column table whose rows show an image, a title and a subtitle under it, and optionally an
 * image at the right edge.
 */
public abstract class TitledItemTransTableVisualization<E> extends TransTableVisualization<E> {
	int imageSize;

	public TitledItemTransTableVisualization(String transName, ITransBrandingProvider branding, int imageSize) {
		super(transName, branding);
		this.imageSize = imageSize;
	}

	/** Takes effect for viewers created afterwards. */
	protected void setImageSize(int imageSize) {
		this.imageSize = imageSize;
	}

	protected abstract String getTitle(E element);

	protected String getSubtitle(E element) {
		return null;
	}

	protected Image getImage(E element) {
		return null;
	}

	protected Image getRightAlignedImage(E element) {
		return null;
	}

	/** Font of the title; null uses the table font. */
	protected Font getTitleFont(E element) {
		return null;
	}

	@Override
	protected ITransTableRenderer<?> getRenderer() {
		return new TitledItemRowRenderer(this);
	}

	@Override
	protected void setupViewer(Composite parent) {
		TransTableViewerColumn column = new TransTableViewerColumn(viewer, SWT.NONE);
		column.setLabelProvider(new ColumnLabelProvider() {
			@SuppressWarnings("unchecked")
			@Override
			public String getText(Object element) {
				return getTitle((E) element);
			}

			@SuppressWarnings("unchecked")
			@Override
			public Image getImage(Object element) {
				return TitledItemTransTableVisualization.this.getImage((E) element);
			}
		});
		column.getColumn().setLayoutData(new ColumnWeightData(100));
		if (parent instanceof ITransBackgroundContributor)
			viewer.getTable().setBackgroundContributor((ITransBackgroundContributor) parent);
	}
}
