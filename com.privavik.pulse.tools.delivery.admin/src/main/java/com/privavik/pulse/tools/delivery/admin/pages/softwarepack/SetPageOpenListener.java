/*
 * Reacts to an open event in a viewer by taking the first selected element. If isAcceptable
 * passes, the element is handed to the child page stored under pageKey in the parent page, and
 * that child becomes the top page. A selected DeliveryPackage is also recorded in the
 * SelectedDeliveryPackage singleton.
 */
package com.privavik.pulse.tools.delivery.admin.pages.softwarepack;

import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.tools.delivery.admin.delegation.SelectedDeliveryPackage;
import com.privavik.pulse.tools.delivery.admin.pages.StackChildDetailsPage;
import com.privavik.pulse.tools.delivery.admin.pages.StackParentDetailsPage;

import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.OpenEvent;

public class SetPageOpenListener<E extends ModelObject> implements IOpenListener {

    private final Object pageKey;
    private final StackParentDetailsPage<? extends ModelObject> page;

    public SetPageOpenListener( Object pageKey, StackParentDetailsPage<? extends ModelObject> page ) {
        this.pageKey = pageKey;
        this.page = page;
    }

    public void open( OpenEvent event ) {
        // An empty selection yields null, which fails isAcceptable and the DeliveryPackage test,
        // so nothing happens.
        Object selected = ( (IStructuredSelection) event.getSelection() ).getFirstElement();
        if ( isAcceptable( selected ) ) {
            ModelObject element = (ModelObject) selected;
            @SuppressWarnings( "unchecked" )
            StackChildDetailsPage<E> nextPage = (StackChildDetailsPage<E>) page.getPage( pageKey );
            // The cast to E is unchecked, so the page stored under pageKey must accept this
            // element's runtime type.
            nextPage.setModelObject( (E) element );
            page.setTopPage( pageKey );
        }
        
        // Runs whether or not isAcceptable passed, so a subclass that narrows acceptance still
        // records the package.
        if (selected instanceof DeliveryPackage) {
            SelectedDeliveryPackage.getInstance().setLastSelected((DeliveryPackage)selected);
        }
    }

    /**
     * Subclasses override this to limit which elements open a page; this version accepts any
     * ModelObject.
     */
    protected boolean isAcceptable( Object elem ) {
        return elem instanceof ModelObject;
    }
}
