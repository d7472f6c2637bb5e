/*
 * Tells the user that a marketplace cannot be deleted, listing the objects that still reference it
 * in a table, with a single OK button. Callers use the static open method, which builds the dialog
 * from the dashboard, branding, parent shell, title, marketplace name and the set of referencing
 * objects. createDialogArea lays out an optional icon, the message and the table in a two-column
 * grid.
 */
package com.privavik.pulse.tools.delivery.admin.pages.marketplaces;

import com.privavik.pulse.client.trans.ui.ITransDialogBrandingProvider;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransDialog;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import java.text.MessageFormat;
import java.util.Set;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

class MarketplaceInUseDialog extends TransDialog {

  private Button okButton;
  private String title;
  /**
   * Kept here for the message image lookup in createDialogArea.
   */
  private ITransDialogBrandingProvider branding;
  private String marketplaceName;
  /**
   * Read once in createDialogArea, where it is copied to an array as the table's input.
   */
  private final Set<Object> objectsUsingMarketplace;
  private final IAdminDashboard dashboard;

  public MarketplaceInUseDialog(IAdminDashboard dashboard, ITransDialogBrandingProvider branding, Shell parent, String title,
      String marketplaceName, Set<Object> objectsUsingMarketplace) {
    super(branding, parent);
    this.dashboard = dashboard;
    this.title = title;
    this.branding = branding;

    this.marketplaceName = marketplaceName;
    this.objectsUsingMarketplace = objectsUsingMarketplace;
  }

  @Override
  protected void configureShell(Shell newShell) {
    super.configureShell(newShell);
    // A null title leaves the shell text as the base class set it.
    if (title != null)
      newShell.setText(title);
  }

  @Override
  protected void createButtonsForButtonBar(Composite parent) {
    // The OK button is the only button and the default one (the true argument).
    okButton = createButton(parent, IDialogConstants.OK_ID, getDialogBranding().getOKButtonLabel(), true);
  }

  public static void open(IAdminDashboard dashboard, ITransDialogBrandingProvider branding, Shell parent, String title,
      String marketplaceName, Set<Object> objectsUsingMarketplace) {
    MarketplaceInUseDialog dialog = new MarketplaceInUseDialog(dashboard, branding, parent, title, marketplaceName, objectsUsingMarketplace);
    dialog.setShellStyle(dialog.getShellStyle());
    dialog.open();
  }

  private GridLayout createGridLayout() {
    // Outer margins are zero and the 10-pixel gap on each side comes from the per-side fields,
    // which SWT adds to marginWidth and marginHeight.
    GridLayout layout = new GridLayout(2, false);
    layout.marginWidth = 0;
    layout.marginHeight = 0;
    layout.marginBottom = 10;
    layout.marginLeft = 10;
    layout.marginRight = 10;
    layout.marginTop = 10;
    layout.horizontalSpacing = 10;
    layout.verticalSpacing = 5;
    return layout;
  }

  @Override
  protected Control createDialogArea(Composite parent) {

    TransComposite container = new TransComposite("inusedialog", getBranding(), parent); //$NON-NLS-1$
    container.setLayoutData(new GridData(GridData.FILL_BOTH));
    container.setLayout(createGridLayout());

    // When branding supplies an image, it spans two rows on the left so that the message and the
    // table stack in the second column.
    Image image = branding.getMessageDialogImage(1);
    if (image != null) {
      TransLabel label = new TransLabel(getBranding(), container);
      // Transparent pixels of the image are painted in the label's background colour.
      image.setBackground(label.getBackground());
      label.setImage(image);
      GridData gd = new GridData(SWT.LEFT, SWT.CENTER, false, true);
      gd.verticalSpan = 2;
      label.setLayoutData(gd);
    }
    TransLabel label = new TransLabel(getBranding(), container);
    GridData gd = new GridData(GridData.FILL, SWT.CENTER, true, false);
    gd.widthHint = 400;
    label.setLayoutData(gd);
    label.setText(MessageFormat.format("{0} can not be deleted because it's being referenced by other models:", marketplaceName)); //$NON-NLS-1$ //TODO: i18n

    TransTableViewer viewer = new MarketplaceUsedInViewer("usedinviewer", dashboard, getBranding()).createViewer(container);
    // The table asks for 400 by 100 pixels and grabs extra space in both directions.
    gd = new GridData(GridData.FILL, GridData.FILL, true, true);
    gd.widthHint = 400;
    gd.heightHint = 100;
    viewer.getTable().setLayoutData(gd);
    viewer.setContentProvider(new ArrayContentProvider());
    // toArray takes a snapshot, so later changes to the set do not reach the table.
    viewer.setInput(objectsUsingMarketplace.toArray());

    // Runs after all children exist so the dialog font reaches every one of them.
    applyDialogFont(container);

    return container;
  }

  protected Button getOkButton() {
    return okButton;
  }

}
