/*
 * The closing page of the success wizard: an image from configuration, centered in a bordered box,
 * with an Ok button that advances and no way back or cancel. Page, contents and the bordered body
 * are nested single-column grids with zero margins. Their vertical spacing comes from the branding
 * title indent.
 */
package com.privavik.pulse.tools.delivery.admin.modules.success;

import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.installer.container.ui.base.BaseContentPage;
import com.privavik.pulse.installer.context.NamedInputStream;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.module.SequenceResult;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

public class SDCSuccessThanksPage extends BaseContentPage {
    /**
     * Builds the nesting page, then contents, then body. The contents composite is set to fill the
     * page, so the centered image sits in the middle of the space available.
     */
    public Control createContents(Composite parent) {
        IShellBrandingContext brandingContext = getContextProvider().getContext(IShellBrandingContext.class);
        
        Composite pageComposite = new TransComposite("page", brandingContext, parent);
        pageComposite.setLayout(createBasicLayout());
        
        Composite contentsComposite = new TransComposite("contents", brandingContext, pageComposite);
        contentsComposite.setLayout(createBasicLayout());
        
        createBodyContents(contentsComposite);
        
        contentsComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        
        return pageComposite;
    }
    
    private GridLayout createBasicLayout() {
        GridLayout layout = new GridLayout(1, false);
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        layout.verticalSpacing = getVerticalSpacing();
        return layout;
    }
    
    private void createBodyContents(Composite parent) {
        IShellBrandingContext brandingContext = getContextProvider().getContext(IShellBrandingContext.class);
        
        IConfigurationContext configurationContext = getContextProvider().getContext(IConfigurationContext.class);
        NamedInputStream namedInputStream = configurationContext.get(SDCSuccessKeys.SDC_SUCCESS_THANKS_IMAGE);
        // An SWT Image holds an operating-system resource and is not freed with its widget, so it
        // must be disposed explicitly.
        final Image img = new Image(Display.getDefault(), namedInputStream);
        
        Composite contentsComposite = new TransComposite("sdc.thanks.contents", //$NON-NLS-1$
                brandingContext, parent, SWT.BORDER);
        
        GridLayout contentsLayout = new GridLayout(1, false);
        contentsLayout.marginHeight = 0;
        contentsLayout.marginWidth = 0;
        contentsLayout.verticalSpacing = getVerticalSpacing();
        contentsComposite.setLayout(contentsLayout);
        contentsComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        TransLabel imgLabel = new TransLabel(brandingContext, contentsComposite);
        imgLabel.setImage(img);
        // Ties the image's lifetime to the label, so closing the page releases it; disposing it
        // earlier would leave the label drawing a disposed image.
        imgLabel.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                img.dispose();
            }
        });
        imgLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
    }

    public boolean canGoBack() {
        return false;
    }

    /**
     * Reads the branding context on each call; all three layouts on this page take their spacing
     * from here.
     */
    private int getVerticalSpacing() {
        IShellBrandingContext brandingContext = getContextProvider().getContext(IShellBrandingContext.class);
        return brandingContext.getTitleIndent();
    }

    /**
     * Always true: the page has no input to validate.
     */
    public boolean isComplete() {
        return true;
    }
    
    /**
     * Ok advances the sequence to its next step.
     */
    public SequenceResult goForward() {
        return SequenceResult.createNext();
    }

    public SequenceResult goBackward() {
        return null;
    }

    public String getForwardText() {
        return "Ok"; //$NON-NLS-1$
    }

    /**
     * The label text comes from configuration; whether the button is offered is governed by
     * canCancel.
     */
    public String getCancelText() {
        IConfigurationContext configurationContext = getContextProvider().getContext(IConfigurationContext.class);
        return configurationContext.get(SDCSuccessKeys.SDC_SUCCESS_NO_THANKS_BUTTON);
    }

    @Override
    public boolean canCancel() {
    	return false;
    }
}
