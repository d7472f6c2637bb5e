/*
 * Links the history table to the details section. When a version row is selected, it fetches that
 * version of the bundle from the server and shows it in the details section. An empty selection is
 * ignored. A failed fetch is logged, and the details section keeps its previous content.
 */
package com.privavik.pulse.tools.delivery.admin.pages.support;

import com.privavik.pulse.client.metavc.DeliveryDataService;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliverySupportBundleMetadata;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.metavc.Commit;

import java.util.logging.Level;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;

public class SupportHistorySelectionListener implements ISelectionChangedListener {
    
    private SupportHistorySection supportHistorySection; // master
    private SupportHistoryDetailsSection historyDetails; // slave
    
    public SupportHistorySelectionListener( SupportHistorySection supportHistorySection, 
                                            SupportHistoryDetailsSection historyDetails ) {
       this.supportHistorySection = supportHistorySection;
       this.historyDetails = historyDetails;
    }    

    public void selectionChanged(SelectionChangedEvent event) {
        StructuredSelection selection = (StructuredSelection)event.getSelection();
        if (selection.isEmpty()) {
            return;
        }
        // The bundle comes from the history section rather than the event, so it is the bundle
        // whose history is currently listed.
        DeliverySupportBundleMetadata supportBundle = supportHistorySection.getSupportBundle();
        Commit historyItem = (Commit)selection.getFirstElement();      
        try {
            // setSupportBundle comes before refresh because refresh queues an update from the
            // stored bundle. If the fetch throws, neither call runs.
            historyDetails.setSupportBundle( (DeliverySupportBundleMetadata)DeliveryDataService.getInstance().getVersionedFromServer(
                    supportBundle, historyItem.getVersion() ) );    
            historyDetails.refresh();
        } catch (Exception e) {
            DeliveryLog.io()
                .log(
                        Level.SEVERE,
                        "Unable to get version ["
                                + historyItem.getVersion()
                                + "] from server",
                        e);
        }      
    }

    
}
