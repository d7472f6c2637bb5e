/*
 * Lets the user pick a MyEclipse pack version from a combo and a license group from radio buttons,
 * then stores that choice in the shared SoftwarePackContext. createBodyContents filters the
 * family's packs into myeclipsePacks, builds the combo and one radio per license group, and
 * restores any choice already held in the context. The combo and radio listeners keep
 * selectedVersion, selectedPack and selectedLicenseGroup in step, and updateRadios enables only
 * the groups offered at the chosen version. isComplete reports whether the current choice may
 * proceed. goForward writes the choice to the context, then either moves on for an existing
 * package or runs a child sequence built from the pack's installer definition.
 */
package com.privavik.pulse.tools.delivery.admin.myeclipse.modules;

import static com.privavik.pulse.common.delivery.model.MyEclipsePackVersionUtil.isUnified;

import com.privavik.pulse.client.metavc.DataService;
import com.privavik.pulse.client.metavc.IContent;
import com.privavik.pulse.client.trans.ui.TransCompatibility;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransRadio;
import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.MyEclipsePackVersionUtil;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.license.LicenseUtil;
import com.privavik.pulse.common.delivery.model.logging.DeliveryErrorService;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackFamily;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionLicenseGroup;
import com.privavik.pulse.installer.container.IContainer;
import com.privavik.pulse.installer.container.ui.base.TitledContentPage;
import com.privavik.pulse.installer.context.IBaseContextProvider;
import com.privavik.pulse.installer.context.base.IInstallerInstanceContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.machine.ISequenceMachine;
import com.privavik.pulse.installer.model.MInstallerDefinition;
import com.privavik.pulse.installer.model.MInstallerInstance;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.validation.ValidatedModelMarshaller;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.AdvancedTeamDelegationHelper;
import com.privavik.pulse.tools.delivery.admin.contexts.SoftwarePackContext;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.osgi.framework.Version;

public class ChooseMyEclipsePackPage extends TitledContentPage {

    /**
     * Parameter name read from each license of a pack's latest version to get its license group
     * string, which is also the key into licensesMap.
     */
    static private final String LICENSE_GROUP = "license.group";

    /**
     * Filled once in createBodyContents and read by the content provider, updateRadios and both
     * listeners, so those all need createBodyContents to have run first.
     */
    private SortedSet<SoftwarePack> myeclipsePacks;

    private String selectedLicenseGroup = null;
    private SoftwarePack selectedPack;
    private Version selectedVersion;

    private ComboViewer packVersionCombo;

    /**
     * License group string mapped to its radio and description label; createRadio fills it, and a
     * repeated group replaces the earlier entry.
     */
    private Map<String, LicenseRadio> licensesMap = new HashMap<>();

    public ChooseMyEclipsePackPage() {
        super(ChooseMyEclipsePackKeys.TITLE);
    }

    /**
     * Back is offered on every step except the first step of the sequence machine.
     */
    public boolean canGoBack() {
        return !getContextProvider().getSequenceMachine().isFirstStep();
    }

    @Override
    public SequenceResult goBackward() {
        return SequenceResult.createBack();
    }

    /**
     * Returns null, which keeps the page, both when the choice is incomplete and after the child
     * sequence has run; only an existing package to update or a failed definition load returns
     * next.
     */
    public SequenceResult goForward() {
        SequenceResult result = null;

        if (selectedPack != null && selectedVersion != null) {
            // A unified pack offers several licenses, so without a chosen group there is nothing
            // to store yet.
            if (MyEclipsePackVersionUtil.isUnified(selectedPack) && selectedLicenseGroup == null) {
                return result;
            }

            SoftwarePackContext softwarePackContext = getContextProvider()
                    .getContext(SoftwarePackContext.class);
            softwarePackContext.setSoftwarePack(selectedPack);

            // The pack's latest version is stored rather than selectedVersion; the listeners only
            // pick packs whose latest version equals selectedVersion, so the two match.
            SoftwarePackVersion recentVersion = selectedPack.getLatestVersion();
            softwarePackContext.setSoftwarePackVersion(recentVersion);
            DeliveryPackage deliveryPackage = softwarePackContext.getPackageToUpdate();
            // For a package that skips license choice, the package's individual license id
            // replaces whatever radio the user chose.
            if (MyEclipsePackVersionUtil.isSkipLicense(deliveryPackage)) {
                softwarePackContext.setLicenseGroup(MyEclipsePackVersionUtil.getIndividualLicense(deliveryPackage).getId());
            } else {
                softwarePackContext.setLicenseGroup(selectedLicenseGroup);
            }
            // Updating an existing package needs no child sequence; the context already holds the
            // new pack and group.
            if (deliveryPackage != null) {
                return SequenceResult.createNext();
            }
            // A new container branch runs an isolated child machine on the latest version's create
            // sequence, with a context branched onto that container.
            IContainer cchild = getContainer().startBranch();

            ISequenceMachine packSequence = getContextProvider().getSequenceMachine()
                    .newIsolatedChildMachine(recentVersion.getBindings().getCreateSequence().getId());
            IBaseContextProvider childContext = getContextProvider().branchContext(null, cchild, packSequence);
            childContext.setContainer(cchild);

            // The installer instance is taken from the child context scoped to the new container,
            // so the merge below affects only the branch.
            IInstallerInstanceContext isc = childContext.scopedContext(cchild)
                    .getContext(IInstallerInstanceContext.class);
            MInstallerInstance installerInstance = isc.getInstallerInstance();

            ValidatedModelMarshaller marshaller = ValidatedModelMarshaller.getInstance();
            // The definition is read from extensions/admin-console/installer.xml under the latest
            // version's local non-VC path.
            IContent installerContent = DataService.getInstance()
                    .getNonVCContentFromLocalSystem(recentVersion.getNonVCPath()
                            .append("extensions/admin-console/installer.xml")); //$NON-NLS-1$
            MInstallerDefinition resultDefinition = null;
            try {
                resultDefinition = marshaller.unmarshalDefinition(installerContent.getPathOnLocalSystem());
            } catch (Exception e) {
                DeliveryErrorService.getDefault().handle(IStatus.ERROR, 0,
                        "No valid installer definition found for latest version of pack [" + selectedPack.getId() + "]", //$NON-NLS-1$ //$NON-NLS-2$
                        e);
                return SequenceResult.createNext();
            }
            // The merge comes first, and the optional software is then looked up by id in the same
            // loaded definition.
            installerInstance.mergeWith(resultDefinition);
            IDValue optionalSoftware = recentVersion.getBindings().getOptionalSoftware();
            if (optionalSoftware != null) {
                installerInstance.setOptionalSoftware(resultDefinition.getOptionalSoftwareByID(optionalSoftware.getId()));
            }
            SequenceResult prepareResult = packSequence.run(childContext, cchild);

            // A BREAK from the child sequence makes the container clean up.
            if (prepareResult.getType() == SequenceResult.SequenceResultType.BREAK) {
                getContainer().cleanup();
            }
        }
        return result;
    }

    public boolean canCancel() {
        return true;
    }

    /**
     * Not complete when the package to update would keep the same pack and license group.
     */
    public boolean isComplete() {
        // Example: updating a package whose primary pack is P with group G; choosing P and G again
        // gives false, while choosing P with another group or any other pack gives true.
        if (selectedPack == null || selectedVersion == null) {
            return false;
        }
        if (MyEclipsePackVersionUtil.isUnified(selectedPack) && selectedLicenseGroup == null) {
            return false;
        }

        SoftwarePackContext softwarePackContext = getContextProvider()
                .getContext(SoftwarePackContext.class);
        DeliveryPackage deliveryPackage = softwarePackContext.getPackageToUpdate();

        // The pack is compared by reference with selectedPack, not with equals.
        SoftwarePack pack = AdvancedTeamDelegationHelper.getPrimaryPackReference(deliveryPackage);

        return !(deliveryPackage != null && pack == selectedPack
                && LicenseUtil.getLicenseGroup(softwarePackContext.getSoftwarePackVersion(), deliveryPackage)
                        .equals(selectedLicenseGroup));

    }

    protected void createBodyContents(Composite body) {
        IShellBrandingContext sbc = getContextProvider()
                .getContext(IShellBrandingContext.class);

        TransComposite mainContent = new TransComposite("body", sbc, body); //$NON-NLS-1$
        mainContent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // Two columns: the message spans both, the version label and combo share one row, and each
        // radio sits left of its description.
        mainContent.setLayout(GridLayoutUtil.toNoMarginLayout(new GridLayout(2, false)));

        getToolkit().createLocalizedMessageLabel(mainContent, ChooseMyEclipsePackKeys.MESSAGE)
                .setLayoutData(new GridData(SWT.LEFT, SWT.FILL, true, false, 2, 1));

        SoftwarePackContext softwarePackContext = getContextProvider()
                .getContext(SoftwarePackContext.class);

        SoftwarePackFamily packFamily = softwarePackContext.getSoftwarePackFamily();

        myeclipsePacks = new TreeSet<>();

        SoftwarePack oldSelectedPack = null;

        // Packs with no versions are skipped, as are non-unified packs whose latest version has no
        // license group.
        for (SoftwarePack softwarePack : packFamily.getPacks()) {
            if (softwarePack.getVersions().isEmpty()) {
                continue;
            }
            if (!isUnified(softwarePack) && getOldMELicenseGroup(softwarePack) == null) {
                continue;
            }

            // oldSelectedPack ends as the unified pack with the lowest latest version: for latest
            // versions 3 then 2 it moves to the 2 pack, and for 2 then 3 it stays on the 2 pack.
            if (isUnified(softwarePack)) {
                if (oldSelectedPack != null) {
                    if (oldSelectedPack.getLatestVersion().getVersion()
                            .compareTo(softwarePack.getLatestVersion().getVersion()) > 0) {
                        oldSelectedPack = softwarePack;
                    }
                } else {
                    oldSelectedPack = softwarePack;
                }
            }
            myeclipsePacks.add(softwarePack);
        }

        TransLabel versionLabel = new TransLabel(sbc, mainContent);
        versionLabel.setText("MyEclipse Version:"); //$NON-NLS-1$
        versionLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, true));
        getToolkit().makeBold(versionLabel);

        packVersionCombo = new ComboViewer(mainContent);
        TransCompatibility.setupControl(packVersionCombo.getCombo());

        GridData gidLayout = new GridData(SWT.LEFT, SWT.CENTER, false, true);

        packVersionCombo.getCombo().setLayoutData(gidLayout);

        packVersionCombo.setContentProvider(new LicenseGroupVersionsContentProvider());
        packVersionCombo.setLabelProvider(new SoftwarePackLabelProvider());
        packVersionCombo.addSelectionChangedListener(new PackVersionSelectionChangedListener());

        // Radios come from that unified pack's latest licenses; with no unified pack, the four
        // legacy flavors supply the groups.
        if (oldSelectedPack != null) {
            for (SoftwarePackVersionLicenseGroup license : oldSelectedPack.getLatestVersion().getLicenses()) {
                String licenseGroup = license.getParameter(LICENSE_GROUP);
                createRadio(sbc, mainContent, licenseGroup, license.getDescription());
            }
        } else {
            for (LegacyMyEclipseFlavors flavor : LegacyMyEclipseFlavors.values()) {
                createRadio(sbc, mainContent, flavor.getLicenseGroup(), flavor.getDescription());
            }
        }

        // The input object is ignored; the content provider reads myeclipsePacks instead.
        packVersionCombo.setInput(new Object());

        String existingLicenseGroup = softwarePackContext.getLicenseGroup();
        SoftwarePack currentSoftwarePack = softwarePackContext.getSoftwarePack();

        // With no earlier choice, the first combo entry, the highest version, is selected; this
        // assumes at least one pack passed the filter.
        if (existingLicenseGroup == null || currentSoftwarePack == null) {
            selectedVersion = ((LicensePackVersion) packVersionCombo.getElementAt(0)).getInternalVersion();
            packVersionCombo.setSelection(new StructuredSelection((LicensePackVersion) packVersionCombo.getElementAt(0)));
        } else {
            selectedVersion = currentSoftwarePack.getLatestVersion().getVersion();
            // A new LicensePackVersion with an empty public version still matches the combo entry,
            // because equals compares only internal versions.
            packVersionCombo.setSelection(new StructuredSelection(
                    new LicensePackVersion("", selectedVersion))); //$NON-NLS-1$

            // The restored group must be a key of licensesMap, that is, one of the radios created
            // above.
            licensesMap.get(existingLicenseGroup).setSelection(true);
            selectedLicenseGroup = existingLicenseGroup;

            // selectedPack is assigned after setSelection, because the combo listener recomputes
            // selectedPack from its previous value; updateRadios then runs again with the restored
            // pack.
            this.selectedPack = currentSoftwarePack;
            updateRadios();
        }
    }

    /**
     * Each radio starts disabled until updateRadios enables it, and its listener is bound to its
     * own license group.
     */
    private void createRadio(IShellBrandingContext sbc, TransComposite mainContent, String licenseGroup,
            String description) {
        TransRadio radio = new TransRadio("radio-" + licenseGroup, sbc, mainContent); //$NON-NLS-1$
        getToolkit().makeBold(radio);
        radio.setText(cleanLicenseGroup(licenseGroup));
        radio.setEnabled(false);
        radio.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, true));
        radio.addSelectionListener(new LicensesSelectionListener(licenseGroup));

        TransLabel descriptionLabel = new TransLabel(sbc, mainContent);
        descriptionLabel.setText(description);
        descriptionLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        licensesMap.put(licenseGroup, new LicenseRadio(radio, descriptionLabel));
    }

    /**
     * Strips the first nine characters, the length of "MyEclipse": "MyEclipse Blue" becomes "
     * Blue" with its leading space, so each group must be at least that long.
     */
    private String cleanLicenseGroup(String licenseGroup) {
        return licenseGroup.substring("MyEclipse".length()); //$NON-NLS-1$
    }

    /**
     * Fallback groups used when the family has no unified pack; the constructor takes the
     * description first, then the group.
     */
    private enum LegacyMyEclipseFlavors {
        PROFESSIONAL(
                "A robust tool suite for all your app development with the latest developer technologies to create any desktop, mobile or cloud app.", //$NON-NLS-1$
                "MyEclipse Professional"), BLUE( //$NON-NLS-1$
                "A full tool suite that supports your WebSphere investment as an adjunct or replacement technology to IBM Rational.", //$NON-NLS-1$
                "MyEclipse Blue"), //$NON-NLS-1$
        SPRING(
                "Bootstrap Spring projects with auto-scaffolding technology that allows developers to get started fast on their Spring Projects.", //$NON-NLS-1$
                "MyEclipse Spring"), //$NON-NLS-1$
        BLING("The power and capabilities of both MyEclipse Blue and MyEclipse Spring. If you are WebSphere and Spring shop, this is the perfect fit.", //$NON-NLS-1$
                "MyEclipse Bling"); //$NON-NLS-1$

        private String description;
        private String licenseGroup;

        LegacyMyEclipseFlavors(String description, String licenseGroup) {
            this.description = description;
            this.licenseGroup = licenseGroup;
        }

        public String getDescription() {
            return description;
        }

        public String getLicenseGroup() {
            return licenseGroup;
        }
    }

    /**
     * The group of the pack's latest version, looked up with no delivery package; null is read as
     * a pack with no group.
     */
    private String getOldMELicenseGroup(SoftwarePack pack) {
        return LicenseUtil.getLicenseGroup(pack.getLatestVersion(), null);
    }

    /**
     * Example: if version 10 has only Blue and Spring packs, those two radios are enabled and
     * Professional and Bling are disabled, clearing the group if one of them was selected. A
     * unified pack at that version enables every radio and returns without disabling any.
     */
    private void updateRadios() {
        ArrayList<String> newSelectedLicenseGroups = new ArrayList<>(licensesMap.keySet());

        SortedSet<SoftwarePack> validPacks = new TreeSet<>();

        for (SoftwarePack pack : myeclipsePacks) {
            // selectedVersion must be set before this runs.
            if (selectedVersion.equals(pack.getLatestVersion().getVersion())) {
                validPacks.add(pack);
            }
        }
        for (SoftwarePack pack : validPacks) {
            if (isUnified(pack)) {
                for (LicenseRadio radio : licensesMap.values()) {
                    radio.setEnabled(true);
                }
                return;
            }
            String licenseGroup = getOldMELicenseGroup(pack);
            // Each matching non-unified pack's group must be a radio key and appear once among the
            // matching packs, or the lookup or removal below fails.
            licensesMap.get(licenseGroup).setEnabled(true);
            newSelectedLicenseGroups.remove(newSelectedLicenseGroups.indexOf(licenseGroup));
        }

        for (String licenseGroup : newSelectedLicenseGroups) {
            LicenseRadio radio = licensesMap.get(licenseGroup);
            if (radio.getRadio().getSelection()) {
                radio.setSelection(false);
                selectedLicenseGroup = null;
            }
            radio.setEnabled(false);
        }
    }

    /**
     * Linear search of the latest version's licenses for a matching group parameter, giving null
     * when none matches; licenseGroup must not be null.
     */
    public SoftwarePackVersionLicenseGroup getLicenseByGroup(String licenseGroup, SoftwarePack pack) {
        for (SoftwarePackVersionLicenseGroup license : pack.getLatestVersion().getLicenses()) {
            if (licenseGroup.equals(license.getParameter(LICENSE_GROUP))) {
                return license;
            }
        }
        return null;
    }

    /**
     * Supplies one combo entry per distinct latest version of myeclipsePacks.
     */
    private class LicenseGroupVersionsContentProvider implements IStructuredContentProvider {

        @Override
        public void dispose() {
        }

        @Override
        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        }

        @Override
        public Object[] getElements(Object inputElement) {
            // Packs whose latest versions compare equal give one entry, keeping the public version
            // of the first one added.
            SortedSet<LicensePackVersion> packVersions = new TreeSet<>();
            for (SoftwarePack pack : myeclipsePacks) {
                // The branding version is the text shown, while the internal version decides order
                // and identity.
                packVersions.add(new LicensePackVersion(pack.getLatestVersion().getBranding().getVersion(),
                        pack.getLatestVersion().getVersion()));
            }

            return packVersions.toArray();
        }

    }

    private class PackVersionSelectionChangedListener implements ISelectionChangedListener {

        @Override
        public void selectionChanged(SelectionChangedEvent event) {
            // The selection is read from the combo itself, not from the event.
            IStructuredSelection selection = (IStructuredSelection) packVersionCombo.getSelection();
            Object packVersionObj = selection.getFirstElement();

            if (packVersionObj instanceof LicensePackVersion) {
                // selectedVersion is set before the pack lookup, which reads it.
                selectedVersion = ((LicensePackVersion) packVersionObj).getInternalVersion();
                selectedPack = getPackForNewSelectedVersion();

                updateRadios();
            }

            // Buttons are refreshed even when the selection holds no LicensePackVersion.
            getContainer().updateButtons();
        }

        /**
         * returns null if no pack is found
         */
        private SoftwarePack getPackForNewSelectedVersion() {
            String licenseGroup = null;
            if (selectedPack == null) {
                return null;
            }

            if (isUnified(selectedVersion)) {
                for (SoftwarePack pack : myeclipsePacks) {
                    if (pack.getLatestVersion().getVersion().equals(selectedVersion)) {
                        return pack;
                    }
                }
            }

            // A unified pack carries the group in the radio choice, and a legacy pack carries its
            // own group.
            if (isUnified(selectedPack)) {
                licenseGroup = selectedLicenseGroup;
            } else {
                licenseGroup = getOldMELicenseGroup(selectedPack);
            }

            for (SoftwarePack pack : myeclipsePacks) {
                if (pack.getLatestVersion().getVersion().equals(selectedVersion)
                        && getOldMELicenseGroup(pack).equals(licenseGroup)) {
                    return pack;
                }
            }

            return null;
        }
    }

    /**
     * Enabling touches both radio and description, while selection touches only the radio.
     */
    private class LicenseRadio {
        private TransRadio radio;
        private TransLabel descriptionLabel;

        public LicenseRadio(TransRadio radio, TransLabel label) {
            this.radio = radio;
            this.descriptionLabel = label;
        }

        public TransRadio getRadio() {
            return radio;
        }

        public void setSelection(boolean newSelection) {
            radio.setSelection(newSelection);
        }

        public void setEnabled(boolean newEnabled) {
            radio.setEnabled(newEnabled);
            descriptionLabel.setEnabled(newEnabled);
        }

    }

    private final class LicensesSelectionListener extends SelectionAdapter {

        private String eventLicense;

        public LicensesSelectionListener(String licenseGroup) {
            this.eventLicense = licenseGroup;
        }

        public void widgetSelected(SelectionEvent e) {
            // The radios are kept exclusive by hand, clearing every radio but the one clicked.
            for (String licenseGroup : licensesMap.keySet()) {
                if (!licenseGroup.equals(eventLicense)) {
                    licensesMap.get(licenseGroup).setSelection(false);
                }
            }

            // For a unified version, the first pack at that version is taken; otherwise a legacy
            // pack needs both the clicked group and the version. When nothing matches, the earlier
            // pack and group are kept.
            for (SoftwarePack pack : myeclipsePacks) {
                if (isUnified(selectedVersion) && pack.getLatestVersion().getVersion().equals(selectedVersion)) {
                    selectedPack = pack;
                    selectedLicenseGroup = eventLicense;
                    break;
                }
                if (!isUnified(pack) && getOldMELicenseGroup(pack).equals(eventLicense)
                        && pack.getLatestVersion().getVersion().equals(selectedVersion)) {
                    selectedPack = pack;
                    selectedLicenseGroup = eventLicense;
                    break;
                }
            }

            getContainer().updateButtons();
        }
    }

    /**
     * Two pack versions are equal when their internal versions compare equal.
     */
    private class LicensePackVersion implements Comparable<LicensePackVersion> {

        /**
         * Text shown in the combo.
         */
        private String publicVersion;

        private Version internalVersion;

        public LicensePackVersion(String publicVersion, Version internalVersion) {
            this.publicVersion = publicVersion;
            this.internalVersion = internalVersion;
        }

        public String getPublicVersion() {
            return publicVersion;
        }

        public Version getInternalVersion() {
            return internalVersion;
        }

        @Override
        /*
         * sort ordering for internal version
         */
        public int compareTo(LicensePackVersion o) {
            if(this == o) {
                return 0;
            }
            // The other element's version is passed first, which reverses the usual order, so
            // higher internal versions sort first.
            return CompareUtil.nullSafeCompare(o.getInternalVersion(), getInternalVersion());
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof LicensePackVersion)) {
                return false;
            }
            // Matches compareTo, so a fresh instance with the same internal version selects the
            // existing combo entry.
            if (CompareUtil.nullSafeCompare(((LicensePackVersion) obj).getInternalVersion(), getInternalVersion()) == 0) {
                return true;
            }
            return false;
        }

    }

    private class SoftwarePackLabelProvider extends LabelProvider {
        public SoftwarePackLabelProvider() {
            super();
        }

        @Override
        public String getText(Object element) {
            // Elements that are not LicensePackVersion show as empty text.
            if (element instanceof LicensePackVersion) {
                return ((LicensePackVersion) element).getPublicVersion();
            }
            return ""; //$NON-NLS-1$
        }
    }

    public void cancelAndWait() {
    }
}
