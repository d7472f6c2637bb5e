/*
 * Builds the "Launching" sub-tab of an environmental policy's details, where command-line and VM
 * arguments are edited for each OS scope in four nested tabs: all OSs, Linux, Mac and Windows.
 * Each tab is an ArgumentsComposite whose two text fields get modify listeners through the parent
 * section. On an edit, an ApplyArgumentChange turns that field's text into DeliveryPackageArgument
 * lists and writes them into the policy's DeliveryPackageLaunching for that scope. A preview under
 * the tabs shows the combined command for one scope and is redrawn on tab selection, on populate
 * and after each applied change. createContents must run before populate or updatePreview, because
 * both use the widgets it creates.
 */
package com.privavik.pulse.tools.delivery.admin.pages.policies;

import com.privavik.pulse.client.trans.ui.ITransBackgroundContributor;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransTabFolderRenderer;
import com.privavik.pulse.client.trans.ui.TransText;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.OSScope;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageArgument;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageLaunching;
import com.privavik.pulse.common.delivery.model.policy.EnvironmentalPolicy;
import com.privavik.pulse.tools.delivery.admin.internal.Activator;
import com.privavik.pulse.tools.delivery.admin.model.persist.IApplyModelChanges;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Sub-tab for Environmental Policy Details
 * 
 */
public class EnvironmentalPolicyLaunchingTab implements
        IEnvironmentalTab, SelectionListener {
    /**
     * MessageFormat pattern; updatePreview fills {0} with the scope's name, so a scope named Linux
     * gives "Preview of arguments on Linux:".
     */
    private final String PREVIEW_LABEL = "Preview of arguments on {0}:";
    /**
     * Shown when the policy has no launching, or when both argument strings for the scope are
     * empty.
     */
    private final String NO_ARGS_TEXT = "No arguments set";

    private Image image;
    private CTabFolder tabFolder;    
    /**
     * Filled through parentSection.createTabItem as the tabs are made. widgetSelected looks up a
     * composite by the tab folder's selection index, so this list must keep the same order as the
     * tabs.
     */
    private List<EnvironmentalPolicyTabComposite> composites;
    private TransLabel previewTitle;
    private TransLabel previewLabel;

    private final IAdminDashboard dashboard;
    private final EnvironmentalPolicyDetailsSection parentSection;

    /**
     * Creates Environmental Policy Launching Tab.
     * 
     * @param dashboard
     * @param parentSection
     */
    public EnvironmentalPolicyLaunchingTab(IAdminDashboard dashboard,
            EnvironmentalPolicyDetailsSection parentSection) {
        this.dashboard = dashboard;
        this.parentSection = parentSection;
        // The icon key is read from the dashboard configuration and loaded at 24x24.
        this.image = Activator.getImage(ImageSize.SIZE_24x24,
                dashboard.getConfiguration().get(EnvironmentalPoliciesKeys.LAUNCHING_TAB_ICON));
        this.composites = new ArrayList<EnvironmentalPolicyTabComposite>();
    }

    public String getTitle() {
        return "Launching";
    }

    public Font getFont() {
        return null;
    }

    public Image getImage() {
        return image;
    }
    
    /**
     * Builds an intro label, the four-tab folder and a bold preview title with a preview label
     * under it, then fills everything from the model. The returned composite fills its parent in
     * both directions.
     */
    public Control createContents(TransComposite composite, ITransBackgroundContributor backgroundContributor) {
        // main composite
        TransComposite launchingComposite = new TransComposite(
                "launchingcomp", dashboard.getBranding(), composite);
        GridLayout layout = GridLayoutUtil.toNoMarginLayout(new GridLayout());
        layout.verticalSpacing = 10;
        launchingComposite.setLayout(layout);
        launchingComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
                true));
        launchingComposite.setBackgroundContributor(backgroundContributor);

        // label above tabs
        TransLabel label = new TransLabel(dashboard.getBranding(), launchingComposite);
        label.setText("Set the commandline and VM arguments.  Each argument must be on it's own line.  All OSs arguments will be combined with arguments for the installation operating system.");
        label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        label.setBackgroundContributor(backgroundContributor);

        // Create tab folder for arguments
        this.tabFolder = new CTabFolder(launchingComposite, SWT.TOP | SWT.BORDER);
        GridData tabFolderData = new GridData(SWT.FILL, SWT.FILL, true, true);
        // Gives the tab folder a preferred height of 150 pixels, so the argument fields keep room
        // even when space is tight.
        tabFolderData.heightHint = 150;
        this.tabFolder.setLayoutData(tabFolderData);
        this.tabFolder.setRenderer(new TransTabFolderRenderer(tabFolder, dashboard.getBranding(),
                backgroundContributor));
        // Lets this tab follow tab changes, so the preview always shows the scope of the tab in
        // front.
        this.tabFolder.addSelectionListener(this);

        // --- Create tabs ---
        // All OSs tab
        ArgumentsComposite allComposite = new ArgumentsComposite(OSScope.ALL);
        allComposite.createControls(tabFolder, backgroundContributor);
        // The composite builds its controls inside tabFolder first and is then passed with
        // composites, the list that populate and widgetSelected read later.
        parentSection.createTabItem(tabFolder, allComposite, composites);

        // Linux tab
        ArgumentsComposite linuxComposite = new ArgumentsComposite(OSScope.LINUX);
        linuxComposite.createControls(tabFolder, backgroundContributor);
        parentSection.createTabItem(tabFolder, linuxComposite, composites);

        // Mac tab
        ArgumentsComposite macComposite = new ArgumentsComposite(OSScope.MAC);
        macComposite.createControls(tabFolder, backgroundContributor);
        parentSection.createTabItem(tabFolder, macComposite, composites);

        // Windows tab
        ArgumentsComposite windowsComposite = new ArgumentsComposite(OSScope.WINDOWS);
        windowsComposite.createControls(tabFolder, backgroundContributor);
        parentSection.createTabItem(tabFolder, windowsComposite, composites);

        // select first tab
        tabFolder.setSelection(0);

        // Preview of arguments
        this.previewTitle = new TransLabel(dashboard.getBranding(),
                launchingComposite);
        // A managed bold font from the dashboard toolkit, so the title stands out from the preview
        // text.
        previewTitle.setFont(dashboard.getToolkit().createManagedFont(
                previewTitle, SWT.NORMAL, SWT.BOLD));
        GridData previewTitleData = new GridData(SWT.FILL, SWT.FILL, true,
                false);
        previewTitle.setLayoutData(previewTitleData);
        previewTitle.setBackgroundContributor(backgroundContributor);

        previewLabel = new TransLabel(dashboard.getBranding(), launchingComposite);
        previewLabel.setText(NO_ARGS_TEXT);
        GridData previewLabelData = new GridData(SWT.FILL, SWT.FILL, true, true);
        // Reserves 75 pixels of height, so previews of several lines fit without resizing the
        // page.
        previewLabelData.heightHint = 75;
        previewLabel.setLayoutData(previewLabelData);
        previewLabel.setBackgroundContributor(backgroundContributor);
        
        // do initial population
        boolean doPopulate = !parentSection.isRefreshing();
        // If the parent section is already refreshing, its updating flag is left as the section
        // set it. Otherwise the flag is raised around populate and lowered afterward.
        if (doPopulate) {
        	parentSection.setUpdating(true);
        }
        populate();
        if (doPopulate) {
        	parentSection.setUpdating(false);
        }
        
        return launchingComposite;
    }

    /**
     * Update all the controls with information from the model.
     */
    public void populate() {
        EnvironmentalPolicy policy = parentSection.getModelObject();
        // Does nothing until a policy is loaded. Each composite's populate draws the preview for
        // its own scope, and the final call below leaves the all-OS preview showing, which matches
        // the first tab selected in createContents.
        if (policy != null) {
            // update composites
            for (EnvironmentalPolicyTabComposite composite : this.composites) {
                composite.populate();
            }
            // update preview
            updatePreview(OSScope.ALL);
        }        
    }

    /**
     * Updates the preview for the given OS scope.
     * 
     * @param scope
     */
    protected void updatePreview(OSScope scope) {
        // Title and body are both rebuilt on every call, so the two always name the same scope.
        previewTitle.setText(MessageFormat.format(PREVIEW_LABEL, scope.getName()));
        previewLabel.setText(buildPreview(scope));
        previewLabel.layout(true, true);
    }

    /**
     * Gets arguments preview string.
     * 
     * @param scope
     * @return
     */
    private String buildPreview(OSScope scope) {
        // Needs a loaded policy with a launching, or the default text is returned. Both argument
        // strings must be non-null, since length() is called on them. For example, command
        // "-clean" with VM "-Xmx512m" gives "eclipse -clean -vmargs -Xmx512m", and a VM argument
        // alone gives "eclipse -vmargs -Xmx512m".
        if (parentSection.getModelObject() != null 
                && parentSection.getModelObject().getLaunching() != null) {
            // get arguments
            String command = parentSection.getModelObject().getLaunching().getCommandLineArgumentsString(scope);
            boolean hasCommand = command.length() > 0;
            String vm = parentSection.getModelObject().getLaunching().getVMArgumentsString(scope);
            boolean hasVM = vm.length() > 0;
            
            // check for nothing set
            if (!hasCommand && !hasVM) {
                return NO_ARGS_TEXT; // return default text                
            }
            
            // build arguments display
            StringBuffer sb = new StringBuffer();

            // start with "eclipse" as program
            sb.append("eclipse ");

            // add command line arguments
            if (hasCommand) {
                sb.append(command);
            }
            
            // add VM arguments
            if (hasVM) {
                // separate
                if (hasCommand) {
                    // A space is added only when command-line text comes before, so a VM-only
                    // preview has no double space.
                    sb.append(" ");
                }
                sb.append("-vmargs ");
                sb.append(vm);
            }

            // The trim drops whitespace left at either end of the argument strings.
            return sb.toString().trim();
        }

        // return default text
        return NO_ARGS_TEXT;
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.swt.events.SelectionListener#widgetDefaultSelected(org.eclipse.swt.events.SelectionEvent)
     */
    public void widgetDefaultSelected(SelectionEvent e) {
    }
    
    /*
     * (non-Javadoc)
     * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
     */
    public void widgetSelected(SelectionEvent e) {
        // The index maps straight into composites, so the tab order and the list order must agree.
        int index = tabFolder.getSelectionIndex();
        updatePreview(this.composites.get(index).getScope());                
    }
    
    /**
     * Chooses which text field ApplyArgumentChange reads and which launching list it replaces.
     */
    private enum ArgumentChangeType { COMMAND_LINE, VM };
    
    //
    // Arguments composite class
    //
    private final class ArgumentsComposite implements EnvironmentalPolicyTabComposite {
        private TransComposite composite;
        private TransText commandLineText;
        private TransText vmText;
        private OSScope scope;
        /**
         * A warning marker on the VM label. It stays hidden until checkForSpaces finds a VM
         * argument line with a space inside it.
         */
        private ControlDecoration vmWarning;
        
        /**
         * Creates an ArgumentsComposite.
         * 
         * @param scope
         */
        public ArgumentsComposite(OSScope scope) {
            this.scope = scope;
        }
        
        public OSScope getScope() {
            return this.scope;
        }

        /**
         * A two-column grid with columns of equal width: the two labels fill the first row and the
         * two text areas the second, so command-line arguments sit on the left and VM arguments on
         * the right.
         */
        public void createControls(Composite composite, ITransBackgroundContributor backgroundContributor) {
            // create composite for arguments
            this.composite = new TransComposite("argumentstab", dashboard.getBranding(), composite);
            GridLayout layout = new GridLayout(2, true);
            layout.horizontalSpacing = 10;
            this.composite.setLayout(layout);
            GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
            this.composite.setLayoutData(data);
            this.composite.setBackgroundContributor(backgroundContributor);

            // command-line label
            TransLabel label = new TransLabel(dashboard.getBranding(), this.composite);
            label.setText("Command line arguments:");
            label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
            label.setBackgroundContributor(backgroundContributor);

            // VM label
            TransLabel vmLabel = new TransLabel(dashboard.getBranding(), this.composite);
            vmLabel.setText("VM arguments:");
            vmLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
            vmLabel.setBackgroundContributor(backgroundContributor);
            
            // create the warning for undetected spaces in args
            vmWarning = new ControlDecoration(vmLabel, SWT.TOP | SWT.LEFT);
            // Hidden from the start; only checkForSpaces shows it.
            vmWarning.hide();
            
            // command line text
            commandLineText = new TransText("commandline", dashboard.getBranding(), this.composite, 
                    TransText.getStyleConstantsForHorizontalAndVerticalScrolling());
            GridData commandLineData = new GridData(SWT.FILL, SWT.FILL, true, true);
            commandLineData.heightHint = 50;
            commandLineText.setLayoutData(commandLineData);
            // Both listeners carry this composite and its scope, so an edit in either field only
            // rewrites the arguments of this tab's OS scope.
            parentSection.addApplyingModifyListener(commandLineText, 
                    new ApplyArgumentChange(this, getScope(), ArgumentChangeType.COMMAND_LINE));
            
            // VM text
            vmText = new TransText("vm", dashboard.getBranding(), this.composite, 
                    TransText.getStyleConstantsForHorizontalAndVerticalScrolling());
            GridData vmData = new GridData(SWT.FILL, SWT.FILL, true,true);
            vmData.heightHint = 50;
            vmText.setLayoutData(vmData);
            parentSection.addApplyingModifyListener(vmText,
                    new ApplyArgumentChange(this, getScope(), ArgumentChangeType.VM));
        }
        
        public void populate() {
            // Calls getLaunching on the model object directly, so a policy must be loaded; the
            // tab's populate checks for that before calling here. With no launching, both fields
            // are cleared.
            DeliveryPackageLaunching launching = parentSection.getModelObject().getLaunching();
            if (launching != null) {
                commandLineText.setText(launching.getCommandLineArgumentsForEditing(getScope()));
                vmText.setText(launching.getVMArgumentsForEditing(getScope()));
            } else {
                commandLineText.setText("");
                vmText.setText("");
            }
            
            // update preview
            updatePreview();
            // Rechecks the VM text after loading, so the warning matches the loaded arguments.
            checkForSpaces();
        }
        
        protected void updatePreview() {
            EnvironmentalPolicyLaunchingTab.this.updatePreview(this.getScope());
        }

        public Control getControl() {
            return this.composite;
        }

        protected TransText getCommandLineText() {
            return commandLineText;
        }

        protected TransText getVMText() {
            return vmText;
        }

		/**
		 * Splits the trimmed VM text on newlines and trims each line, so only a space inside an
		 * argument counts. For example, "-Xmx512m -Xms256m" on one line shows the warning, while
		 * the same two arguments on separate lines hide it.
		 */
		private void checkForSpaces() {
			// Warn user if there are spaces in vmargs
			String vmString = vmText.getText().trim();
			StringTokenizer st = new StringTokenizer(vmString, "\n");
			boolean isWarningNecessary = false;
			while (st.hasMoreTokens()) {
				String argument = st.nextToken().trim();
				if (argument.contains(" ")) {
					isWarningNecessary = true;
					break;
				}
			}
			if (isWarningNecessary == false) {
				vmWarning.hide();
				return;
			}
			
			vmWarning.setDescriptionText("You have white spaces in an argument.\n" +
				  	"Did you intend to have two arguments each on its own line?");
			// Uses the standard warning image from the JFace field decoration registry.
			Image image = FieldDecorationRegistry
					.getDefault()
					.getFieldDecoration(
							FieldDecorationRegistry.DEC_WARNING)
					.getImage();
			vmWarning.setImage(image);
			
			// Now display the warning
			vmWarning.show();
			System.out.println("Show warning");
		}
    }
    
    private final class ApplyArgumentChange implements IApplyModelChanges<EnvironmentalPolicy> {
        
        private final ArgumentsComposite composite;
        private final OSScope scope;
        private final ArgumentChangeType type;
        
        public ApplyArgumentChange(ArgumentsComposite composite, OSScope scope, ArgumentChangeType type) {
            this.composite = composite;
            this.scope = scope;
            this.type = type;
        }
        
        /**
         * Reads the trimmed text of the field chosen by type; VM edits also rerun the space check.
         * Non-empty text is split on runs of CR and LF characters, so each line becomes one
         * argument and consecutive line breaks yield no extra entries.
         */
        public ModelObject[] apply(EnvironmentalPolicy ip) {
            String text;
            switch (this.type) {
            case COMMAND_LINE:
                text = this.composite.getCommandLineText().getText().trim();
                break;
            case VM:
                text = this.composite.getVMText().getText().trim();
                this.composite.checkForSpaces();
                break;
            default:
                text = "";
            }

            DeliveryPackageLaunching launching = ip.getLaunching();            
            if (text.length() != 0) {
                // create list from text in text widget
                List<DeliveryPackageArgument> arguments = new ArrayList<DeliveryPackageArgument>();
                for (String string : text.split("[\n\r]+")) {
                    string = string.trim();
                    // strip quotes
                    while (string.startsWith("\"") && string.endsWith("\"") && string.length() > 1) {
                        string = string.substring(1, string.length() - 1).trim();    
                    }
                    DeliveryPackageArgument argument = new DeliveryPackageArgument();
                    argument.setArgument(string);
                    // Arguments on the all-OS tab get no OS; on the other tabs each argument is
                    // tagged with the scope's OS.
                    if (OSScope.ALL != this.scope) {
                        argument.setOs(this.scope.getOs());
                    }
                    arguments.add(argument);
                }
                
                // add list for package or create launching if needed
                if (launching == null) {
                    launching = new DeliveryPackageLaunching();
                    ip.setLaunching(launching);
                }
                switch (this.type) {
                case COMMAND_LINE:
                    // Makes sure the list exists before this scope's arguments in it are replaced
                    // by the new ones.
                    if (launching.getCommandLineArguments() == null) {
                        launching.setCommandLineArguments(new ArrayList<DeliveryPackageArgument>());
                    }
                    launching.replaceAllCommandLineArguments(this.scope, arguments);
                    break;
                case VM:
                    if (launching.getVmArguments() == null) {
                        launching.setVmArguments(new ArrayList<DeliveryPackageArgument>());
                    }
                    launching.replaceAllVMArguments(this.scope, arguments);
                    break;
                }                
            } else {
                // no text so empty list
                if (launching == null) {
                    // Empty text with no launching leaves the model untouched, and null is
                    // returned instead of a changed object.
                    return null; // nothing to do
                } else {
                    // delete arguments
                    switch (this.type) {
                    case COMMAND_LINE:
                        if (launching.getCommandLineArguments() != null) {
                            launching.replaceAllCommandLineArguments(this.scope, new ArrayList<DeliveryPackageArgument>());
                            // Once this scope's entries are cleared, an empty list is turned back
                            // into null. For example, clearing the only Linux VM argument empties
                            // the VM list and nulls it.
                            if (launching.getCommandLineArguments().isEmpty()) {
                                launching.setCommandLineArguments(null);
                            }
                        }
                        break;
                    case VM:
                        if (launching.getVmArguments() != null) {
                            launching.replaceAllVMArguments(this.scope, new ArrayList<DeliveryPackageArgument>());
                            if (launching.getVmArguments().isEmpty()) {
                                launching.setVmArguments(null);
                            }
                        }
                        break;
                    }
                    // When neither list is left, the launching is removed from the policy, so an
                    // all-empty launching is not kept.
                    if (launching.getCommandLineArguments() == null && launching.getVmArguments() == null) {
                        ip.setLaunching(null);
                    }
                }
            }
            // Redraws the preview for this composite's scope, so it shows the arguments just
            // written.
            this.composite.updatePreview();
            // The changed policy is the one model object reported back.
            return new ModelObject[] { ip };
        }
    }
    
}
