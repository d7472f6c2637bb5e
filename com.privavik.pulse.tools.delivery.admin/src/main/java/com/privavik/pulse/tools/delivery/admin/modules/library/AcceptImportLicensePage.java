/*
 * A wizard page that shows the licenses gathered in LibraryLicenseImportContext and stays
 * incomplete until the acceptance checkbox is ticked. The bindings are sorted into an array that
 * feeds both the optional tree and the initial text display. When there is more than one binding,
 * a tree lists each binding with its installable units as children, and selecting either kind of
 * node shows that binding's license text. With exactly one binding, the tree and separator are
 * left out and the text fills a single column. Going back resets the static license count and
 * clears the bindings from the context.
 */
package com.privavik.pulse.tools.delivery.admin.modules.library;

import com.privavik.pulse.client.trans.ui.TransCheckbox;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransText;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import org.eclipse.core.runtime.URIUtil;
import com.privavik.pulse.installer.container.ui.base.TitledContentPage;
import com.privavik.pulse.installer.license.LicenseBinding;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.module.ui.configure.LicenseAcceptanceKeys;
import com.privavik.pulse.tools.delivery.admin.contexts.LibraryLicenseImportContext;

import java.net.URI;
import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class AcceptImportLicensePage extends TitledContentPage {
    /**
     * Set only by the acceptance checkbox; it starts false, so the page is incomplete until the
     * user ticks it.
     */
    private boolean accepted = false;
    /**
     * Stays null when the tree is hidden, which is why later code checks it before selecting.
     */
    private TreeViewer licenseTree;
    private TransText licenseText;

    public AcceptImportLicensePage() {
        super(LicenseAcceptanceKeys.TITLE);
    }

    public boolean canGoBack() {
        return true;
    }

    public boolean isComplete() {
        return accepted;
    }

    public SequenceResult goForward() {
        return SequenceResult.createNext();
    }

    /**
     * Resets the static count kept by LicenseBinding and nulls the context's bindings before
     * stepping back.
     */
    public SequenceResult goBackward() {
        LicenseBinding.restartLicenseCount();
        //clear out the bindings
        LibraryLicenseImportContext context = getContextProvider().getContext(LibraryLicenseImportContext.class);
        context.setLicenseBindings( null );
        
        return SequenceResult.createBack();
    }

    /**
     * The grid holds three columns (tree, separator, text) when the tree is shown and one column
     * otherwise; the checkbox goes in its own row below.
     */
    protected void createBodyContents(Composite parent) {
        Composite masterComposite = new TransComposite("importlicensemaster", getToolkit().getBranding(), parent, SWT.NONE);
        GridLayout masterLayout = new GridLayout(1, false);
        masterLayout.verticalSpacing = 8;
        masterComposite.setLayout(masterLayout);
        boolean hideLicenseTree = shouldHideLicenseTree();
        
        Composite parentComposite = new TransComposite("importlicensecontainer", getToolkit().getBranding(), masterComposite, SWT.NONE);
        parentComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        GridLayout parentLayout = new GridLayout(hideLicenseTree ? 1 : 3, false);
        parentLayout.marginHeight = 0;
        parentLayout.marginWidth = 0;
        parentLayout.horizontalSpacing = 4;
        parentComposite.setLayout(parentLayout);
                
        // The TreeSet orders the bindings by LicenseBinding's natural ordering and keeps only one
        // of any that compare equal; bindings[0] is therefore the first license shown.
        final Set<LicenseBinding> sortedBindings = new TreeSet<LicenseBinding>();
        LibraryLicenseImportContext context = getContextProvider().getContext(LibraryLicenseImportContext.class);
        sortedBindings.addAll(context.getLicenseBindings());
        final LicenseBinding[] bindings = sortedBindings.toArray(new LicenseBinding[sortedBindings.size()]);
        
        if (!hideLicenseTree) {
            licenseTree = new TreeViewer(parentComposite, SWT.BORDER | SWT.SINGLE);
            // A JFace ViewerComparator built from a Comparator compares the label strings the
            // label provider returns, so LicenseBindingTreeComparator sees binding names and unit
            // labels, not the objects.
            licenseTree.setComparator(new ViewerComparator(new LicenseBindingTreeComparator()));
    
            GridData gd = new GridData(SWT.LEFT, SWT.FILL, false, true);
            gd.widthHint = 120;
            // Slightly taller on macOS; the separator and text area use the same height so the row
            // lines up.
            gd.heightHint =  "macosx".equals(Platform.getOS()) ? 250 : 235;
            licenseTree.getTree().setLayoutData(gd);
    
            final LicenseTreeContentProvider contentProvider = new LicenseTreeContentProvider();
            licenseTree.setContentProvider(contentProvider);
    
            licenseTree.setLabelProvider(new LicenseTreeLabelProvider());
            licenseTree.setInput(bindings);
    
            licenseTree.addSelectionChangedListener(new ISelectionChangedListener() {
                public void selectionChanged(SelectionChangedEvent event) {
                    // Selecting a unit is resolved to the binding that contains it, so the license
                    // shown is always that of a binding.
                    Object selection = ((StructuredSelection) event.getSelection()).getFirstElement();
                    if (selection instanceof IInstallableUnit) 
                        selection = contentProvider.getParent(selection);
    
                    if (selection instanceof LicenseBinding) {
                        showLicenseTextFor((LicenseBinding) selection);
                    }
                }
            });
    
            Label separator = new Label(parentComposite, SWT.SEPARATOR | SWT.VERTICAL);
            GridData gridData = new GridData(SWT.CENTER, SWT.FILL, false,
                    true);
            gridData.heightHint = "macosx".equals(Platform.getOS()) ? 250 : 235;
            separator.setLayoutData(gridData);
        }

        // Read-only, wrapping text area whose background is forced to white.
        licenseText = new TransText(null, getToolkit().getBranding(), parentComposite, SWT.MULTI | SWT.WRAP | SWT.READ_ONLY);
        licenseText.setBackground(new Color(licenseText.getDisplay(),255,255,255));
        GridData licenseGD = new GridData(SWT.FILL, SWT.FILL, true, true);
        licenseGD.widthHint = hideLicenseTree ? 470 : 330;
        licenseGD.heightHint =  "macosx".equals(Platform.getOS()) ? 250 : 235;
        licenseText.setLayoutData(licenseGD);

        // The first binding is preselected and displayed; with no bindings the text area stays
        // empty.
        if (bindings.length > 0) {
            if (licenseTree != null) {
                licenseTree.setSelection(new StructuredSelection(bindings[0]));
            }
            showLicenseTextFor(bindings[0]);
        }

        final TransCheckbox acceptance = getToolkit().createLocalizedCheckbox("licenseimportacceptance", parentComposite, LicenseAcceptanceKeys.ACCEPTANCE);
        GridData acceptanceGD = new GridData(SWT.FILL, SWT.FILL, true, true);
        // When the tree is shown, the checkbox spans all three columns to sit on its own full row.
        if( !hideLicenseTree ) {
            acceptanceGD.horizontalSpan = 3;
        }
        acceptance.setLayoutData(acceptanceGD);
        // After each toggle the container refreshes its buttons, so the enabled state of Next
        // follows isComplete.
        acceptance.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                accepted = acceptance.getSelection();
                getContainer().updateButtons();
            }
        });
    }

    /**
     * Exactly one binding hides the tree; zero or several show it.
     */
    private boolean shouldHideLicenseTree() {
        LibraryLicenseImportContext context = getContextProvider().getContext(LibraryLicenseImportContext.class);
        if( context.getLicenseBindings().size() == 1) {
            return true;
        }
        return false;
    }

    /**
     * The text is an optional "License at <url>" header followed by a blank line and the license
     * body. If setText throws IllegalArgumentException, the body is logged and the earlier text
     * remains.
     */
    private void showLicenseTextFor(LicenseBinding licenseBinding) {
        StringBuffer licenseBuffer = new StringBuffer();
        String licenseURL = getLicenseURL(licenseBinding);
        if (licenseURL != null) {
            licenseBuffer.append("License at "+licenseURL+"\n\n"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        licenseBuffer.append(licenseBinding.getLicense().getBody());
        try {
            licenseText.setText(licenseBuffer.toString());
        } catch (IllegalArgumentException e) {
            DeliveryLog.io().log(Level.SEVERE, "Could not create an HTML version of the license.\n"+licenseBinding.getLicense().getBody());
        }
    }
    
    /**
     * Returns null when the location cannot be turned into a string, is empty, or starts with '%',
     * and in that case no header is shown.
     */
    private String getLicenseURL(LicenseBinding licenseBinding) {
        URI uri = licenseBinding.getLicense().getLocation();
        String url = null;
        try {
            url = URIUtil.toUnencodedString(uri);
        } catch (Exception e) {
            // ignore
        }
        if (url == null || "".equals(url) || url.charAt(0) == '%') { //$NON-NLS-1$
            url = null;
        }
        return url;
    }

    /**
     * Orders labels by the integer parsed from their first digit to the end of the string. For
     * example, "License 2" before "License 10" gives 2 versus 10 and returns -1. A label with no
     * digit, or one where non-digits follow the first digit (such as "Apache 2.0"), gets -1 and
     * makes the result -1. The method returns 1 only when the first number is strictly greater.
     */
    private class LicenseBindingTreeComparator implements Comparator {

        String regex = "\\d"; //$NON-NLS-1$
        Pattern pattern = Pattern.compile(regex);
        
        public int compare(Object first, Object second) {
            String firstString = first.toString();
            String secondString = second.toString();
            int firstDigit = -1;
            int secondDigit = -1;
            Matcher matcher = pattern.matcher(firstString);
            if (matcher.find()) {
                int start = matcher.start();
                try {
                    firstDigit = Integer.parseInt(firstString.substring(start)); 
                } catch (NumberFormatException e) {
                    firstDigit = -1;
                }
            }
            matcher = pattern.matcher(secondString);
            if (matcher.find()) {
                int start = matcher.start();
                try {
                  secondDigit = Integer.parseInt(secondString.substring(start)); 
                } catch (NumberFormatException e) {
                    secondDigit = -1;
                }
            } 
            if ((firstDigit == -1) || (secondDigit == -1)) {
                return -1;
            } else {
                if (firstDigit > secondDigit) {
                    return 1;
                }
                return -1;
            } 
        }
    }
    
    /**
     * Bindings are the roots and each binding's installable units are its children; the input
     * array is captured in inputChanged so that getParent can search it.
     */
    private static class LicenseTreeContentProvider implements ITreeContentProvider {

        private LicenseBinding[] input;

        public Object[] getChildren(Object parentElement) {
            if (parentElement instanceof LicenseBinding) {
                return ((LicenseBinding) parentElement).getIUs().toArray();
            } else {
                return null;
            }
        }

        /**
         * A binding's parent is the whole input array. A unit's parent is the first binding whose
         * unit collection contains it, or null if none does.
         */
        public Object getParent(Object element) {
            if (element instanceof LicenseBinding) {
                return input;
            }
            for (LicenseBinding binding: input) {
                if (binding.getIUs().contains(element)) {
                    return binding;
                }
            }
            return null;
        }

        /**
         * Reports children for every binding, even one whose unit collection is empty.
         */
        public boolean hasChildren(Object element) {
            return element instanceof LicenseBinding;
        }

        /**
         * Expects the input to be an object array, which matches the LicenseBinding[] passed to
         * setInput.
         */
        public Object[] getElements(Object inputElement) {
            return (Object[]) inputElement;
        }

        public void inputChanged(Viewer viewer, Object oldInput,
                Object newInput) {
            if (newInput instanceof LicenseBinding[]) {
                input = (LicenseBinding[]) newInput;
            }
        }

        public void dispose() {
            input = null;
        }
    }

    private static class LicenseTreeLabelProvider implements ILabelProvider {

        public Image getImage(Object element) {
            return null;
        }

        /**
         * Bindings show their name and units show their p2 name property. A name that is null or
         * blank falls back to the unit id, and any other element uses toString.
         */
        public String getText(Object element) {
            if (element instanceof LicenseBinding) {
                return ((LicenseBinding) element).getName();
            } else if (element instanceof IInstallableUnit) {
                IInstallableUnit iu = (IInstallableUnit) element;
                String label = iu.getProperty("equinox.p2.name"); //$NON-NLS-1$
                if (label == null || label.trim().length() == 0) {
                    label = iu.getId();
                }
                return label;
            } else {
                return element.toString();
            }
        }

        public void addListener(ILabelProviderListener listener) {
        }

        public boolean isLabelProperty(Object element, String property) {
            return false;
        }

        public void removeListener(ILabelProviderListener listener) {
        }

        public void dispose() {
        }
    }
}
