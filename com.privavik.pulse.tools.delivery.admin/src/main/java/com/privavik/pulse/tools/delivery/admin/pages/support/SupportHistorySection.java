/*
 * Lists the versions of one support bundle in a two-column table of version and date. When a
 * bundle is set, it selects one version so that the details section follows it. setSupportBundle
 * loads the full version history from DeliveryDataService, keeps only versions ending in ".0", and
 * hands that sorted set to the table as input. Selection changes reach the
 * SupportHistorySelectionListener registered in createControls. That listener must therefore be
 * supplied through setHistoryListener before createControls runs.
 */
package com.privavik.pulse.tools.delivery.admin.pages.support;

import com.privavik.pulse.client.metavc.DeliveryDataService;
import com.privavik.pulse.client.trans.ui.ITransBackgroundContributor;
import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TraditionalTransTableVisualization;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.client.trans.ui.TransTableViewerColumn;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliverySupportBundleMetadata;
import com.privavik.pulse.common.delivery.model.metavc.Commit;
import com.privavik.pulse.common.delivery.model.metavc.History;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.DeliveryGroupBasedAccessControl;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageDetailsKeys;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.osgi.framework.Version;

public class SupportHistorySection {
    
    private IAdminDashboard dashboard; 
    private TransGroup group;    
    private DeliverySupportBundleMetadata supportBundle;
    /**
     * Full history of the current bundle as returned by the data service. The table shows only a
     * filtered subset of it.
     */
    private History supportHistory;
    private TransTableViewer supportHistoryViewer;
    private SupportHistorySelectionListener historyListener;
    
    public SupportHistorySection(IAdminDashboard dashboard) {
        this.dashboard = dashboard;
    }

    public IAdminDashboard getDashboard() {
        return dashboard;
    }
    
    protected void createControls(TransComposite composite) {
        ITransBrandingProvider branding = getDashboard().getBranding();
        group = new TransGroup("supportlistgroup", branding, composite);
        GridLayout layout = new GridLayout();
        layout = GridLayoutUtil.toGroupWithTableLayout(layout);
        group.setLayout(layout);
       
        GridData gridData = GridLayoutUtil.toGroupData( new GridData( SWT.FILL, SWT.FILL, true, true ) );
        gridData.heightHint = 200;
        gridData.widthHint = 50;
        
        group.setLayoutData(gridData);
        group.setText("Assistance Request History");
        group.setAccessControl(new DeliveryGroupBasedAccessControl());        
    
        // The visualization builds the viewer and its columns inside the group, in setupViewer.
        supportHistoryViewer = new SupportHistoryVisualization("support-history-table", branding )
                .createViewer(group);
        
        gridData = new GridData( SWT.FILL, SWT.FILL, true, true );
        gridData.heightHint = 250; // needed to provide minimal height
        supportHistoryViewer.getTable().setLayoutData( gridData );
       
        // ArrayContentProvider accepts a collection input, so the SortedSet given in
        // setSupportBundle is shown element by element, and a null input shows no rows.
        supportHistoryViewer.setContentProvider( new ArrayContentProvider() );
        // Registers whatever listener the field holds at this moment, so setHistoryListener has to
        // be called before createControls.
        supportHistoryViewer.addSelectionChangedListener( historyListener );
    }

    /**
     * Reloads the table for a new bundle and selects a version, which in turn drives the details
     * section through the listener. A null bundle clears the table and selects nothing.
     */
    public void setSupportBundle(DeliverySupportBundleMetadata supportBundle) {
        this.supportBundle = supportBundle;
        if (this.supportBundle != null) {
            supportHistory = DeliveryDataService.getInstance()
                    .getVersionHistoryFor(this.supportBundle);           
            SortedSet<Commit> allVersions = supportHistory.getVersions();
            // A TreeSet with no comparator orders commits by their natural ordering. last() below
            // therefore picks the greatest commit in that ordering, independent of the table's
            // sorter.
            SortedSet<Commit> mainVersions = new TreeSet<Commit>();
            for( Commit commit : allVersions ) {
                // Example: versions 1.0, 1.1 and 2.0 leave 1.0 and 2.0 in the table.
                if( commit.getVersion().endsWith(".0")) { // only parent items
                    mainVersions.add( commit );
                }
            }            
            supportHistoryViewer.setInput(mainVersions);
        } else {
            supportHistoryViewer.setInput(null);
        }
        
        // Refreshes the rows from the new input before the selection is applied.
        supportHistoryViewer.refresh();
        
        if (supportHistoryViewer.getInput() != null
                && !((SortedSet<?>) supportHistoryViewer.getInput()).isEmpty()) {
            // Takes the last element of the filtered set shown in the table. Selecting
            // it fires the history listener, which loads that version into the details section.
            // The step is skipped if no version is shown.
            Commit version = (Commit) ((SortedSet<?>) supportHistoryViewer.getInput()).last();
            StructuredSelection selection = new StructuredSelection(version);
            // setSelection notifies the registered selection listeners, so this call leads to a
            // server fetch for the chosen version.
            supportHistoryViewer.setSelection(selection);
        }        
        
    }

    public DeliverySupportBundleMetadata getSupportBundle() {
        return supportBundle;
    }

    private class SupportHistoryVisualization extends
            TraditionalTransTableVisualization<Commit, SupportHistory> {

        public SupportHistoryVisualization(String baseKey,
                ITransBrandingProvider branding) {
            super(baseKey, branding, SupportHistory.class);
        }

        /**
         * Returns the cell text for each column. A commit time of 0 gives an empty date. Any other
         * value is read as milliseconds and formatted with the pattern configured under
         * HISTORY_VERSION_WHEN_DATE_FORMAT, with a new SimpleDateFormat built for each cell.
         */
        protected String getText(Commit history, SupportHistory column) {
            switch (column) {
                case VERSION:
                    return history.getVersion();
                case DATE:
                    long committedOn = history.getCommittedOn();
                    if (committedOn == 0) {
                        return "";
                    }

                    try {
                        return new SimpleDateFormat(getDashboard()
                                .getConfiguration().get(
                                        PackageDetailsKeys.HISTORY_VERSION_WHEN_DATE_FORMAT))
                                .format(new Date(committedOn));
                    } catch (NumberFormatException e) {
                        return "";
                    }
            }
            return "";
        }       

        /**
         * The arguments are swapped so that higher versions sort first. For example, history1 1.0
         * and history2 2.0 give a positive result, placing 2.0 above 1.0. Both strings must parse
         * as OSGi versions, or the Version constructor throws IllegalArgumentException.
         */
        protected int compare(Commit history1, Commit history2) {
            return new Version(history2.getVersion())
            .compareTo(new Version(history1.getVersion()));
        }

        protected ColumnLayoutData getColumnLayoutData(SupportHistory column,
                TransTableViewer viewer) {
            // Both columns get weight 50, so they split the table width evenly.
            return new ColumnWeightData(50);
        }

        protected String getColumnHeader(SupportHistory column) {
            return column.getHeader();
        }

        protected int getStyleBits() {
            return SWT.NONE;
        }

        protected int getRowHeight() {
            return 18;
        }

        /**
         * Creates one column per SupportHistory value in declaration order, so Version is the
         * first column and Date the second. Header text and layout data are applied only when they
         * are non-null.
         */
        protected void setupViewer(Composite parent) {
            for (SupportHistory column : SupportHistory.values()) {
                TransTableViewerColumn colVersion = new TransTableViewerColumn(
                        viewer, SWT.NONE);
                colVersion.setLabelProvider(getLabelProvider(column));
                colVersion.getColumn().setAlignment(getColumnAlignment(column));
                String header = getColumnHeader(column);
                if (header != null) {
                    colVersion.getColumn().setText(header);
                }
                ColumnLayoutData layoutData = getColumnLayoutData(column,
                        viewer);
                if (layoutData != null) {
                    colVersion.getColumn().setLayoutData(layoutData);
                }
            }

            // A parent that contributes a background hands it to the table, so the table uses the
            // same background as its group.
            if (parent instanceof ITransBackgroundContributor) {
                viewer.getTable().setBackgroundContributor(
                        (ITransBackgroundContributor) parent);
            }
            viewer.setSorter(new TraditionalViewerSorter(this));
        }
    }

    /**
     * Column identities for the history table. Each carries the caption shown in its header.
     */
    private enum SupportHistory {

        VERSION("Version"), DATE("Date");

        private String header;

        private SupportHistory(String header) {
            this.header = header;
        }

        public String getHeader() {
            return header;
        }
    }

    /**
     * Must be called before createControls, which attaches this listener to the viewer.
     */
    public void setHistoryListener(SupportHistorySelectionListener historyListener) {
        this.historyListener = historyListener;
    }
   
}
