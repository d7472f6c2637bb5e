/*
 * Supplies default page behaviour. init stores the module's context provider and the container and
 * builds a PageToolkit from that provider, which subclasses reach through the getters when
 * building contents. Next and Back return plain results that name no page, cancelling and
 * completion are always allowed, and null button texts make the container keep its own labels.
 */
package com.privavik.pulse.installer.container.ui.base;

import com.privavik.pulse.installer.container.ui.IContentPage;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.module.SequenceResult;

/**
 * Base of pages: the module's contexts, the container and a toolkit; Back is possible except on
 * the first step.
 */
public abstract class BaseContentPage implements IContentPage {

	private IScopedContextProvider contextProvider;
	private IGUIContainer container;
	private PageToolkit toolkit;

	public void init(IScopedContextProvider contextProvider, IGUIContainer container) {
		this.contextProvider = contextProvider;
		this.container = container;
		this.toolkit = new PageToolkit(contextProvider);
	}

	public IScopedContextProvider getContextProvider() {
		return contextProvider;
	}

	public IGUIContainer getContainer() {
		return container;
	}

	public PageToolkit getToolkit() {
		return toolkit;
	}

	public boolean canGoBack() {
		// Needs init to have run first; before it, contextProvider is null and this call fails.
		return !contextProvider.getSequenceMachine().isFirstStep();
	}

	public boolean isComplete() {
		return true;
	}

	public boolean canCancel() {
		return true;
	}

	public SequenceResult goForward() {
		return SequenceResult.createNext();
	}

	public SequenceResult goBackward() {
		return SequenceResult.createBack();
	}

	public String getForwardText() {
		return null;
	}

	public String getCancelText() {
		return null;
	}
}
