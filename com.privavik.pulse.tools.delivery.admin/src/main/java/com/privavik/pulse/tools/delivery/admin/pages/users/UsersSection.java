/*
 * Builds the dashboard's Users panel: one group holding an administrators table and a user search
 * table, with add, remove and help actions in its toolbar. createControls must run before any
 * other method, because populate, the asyncExec helpers and the selection hooks all use the group
 * and the two visualizations it creates. It registers itself with the group-users model root and
 * the events service, and refreshes the tables on the display thread when users change or an
 * AdminChangedEvent arrives. The dispose listener removes both registrations. The two tables share
 * one selection listener, so only one of them holds a selection at a time.
 */
package com.privavik.pulse.tools.delivery.admin.pages.users;

import com.privavik.pulse.client.delivery.ws.events.DeliveryEventListener;
import com.privavik.pulse.client.delivery.ws.events.EventsService;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransSeparator;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.common.delivery.model.IImmutableModelObjectListener;
import com.privavik.pulse.common.delivery.model.ImmutableModelObject;
import com.privavik.pulse.common.delivery.model.group.DeliveryGroupUsers;
import com.privavik.pulse.common.delivery.ws.event.AdminChangedEvent;
import com.privavik.pulse.common.delivery.ws.event.DeliveryEvent;
import com.privavik.pulse.common.delivery.ws.user.ResolvedUser;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.SystemUsersAccessControl;
import com.privavik.pulse.tools.delivery.admin.help.AdminHelpLink;
import com.privavik.pulse.tools.delivery.admin.help.DeliveryHelpAction;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.system.AddUserAction;
import com.privavik.pulse.tools.delivery.admin.pages.system.AdminsVisualization;
import com.privavik.pulse.tools.delivery.admin.pages.system.RemoveUserAction;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Control;

/**
 * Implements both listener interfaces so that one instance can be handed to the model root and to
 * the events service; each callback defers its widget work to the display with asyncExec instead
 * of touching widgets directly.
 */
public class UsersSection
    implements IImmutableModelObjectListener<ImmutableModelObject>,
        DeliveryEventListener {

  /**
   * Supplies branding and the toolkit for fonts, and is handed on to every visualization and
   * action built here.
   */
  private final IAdminDashboard dashboard;

  /**
   * These three stay null until createControls runs, so any public method called earlier fails on
   * them.
   */
  private TransGroup group;
  private UserSearchVisualization userSearchVisualization;
  private AdminsVisualization adminsVisualization;

  public UsersSection(IAdminDashboard dashboard) {
    this.dashboard = dashboard;
  }

  public IAdminDashboard getDashboard() {
    return dashboard;
  }

  /**
   * Order matters: the admins visualization is built before the search visualization, because the
   * search one is given the admins table viewer. The listener registrations come last, once every
   * widget their callbacks touch exists.
   */
  protected void createControls(TransComposite parent) {
    ITransBrandingProvider branding = getDashboard().getBranding();

    group = new TransGroup("administratorsgroup", branding, parent);
    GridLayout gl = new GridLayout();
    gl = GridLayoutUtil.toGroupLayout(gl);
    group.setLayout(gl);
    // The 100-pixel hints keep the preferred size small, and FILL with grab in both directions
    // lets the group expand into whatever room the parent gives it.
    GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
    gd.heightHint = 100;
    gd.widthHint = 100;
    gd = GridLayoutUtil.toGroupData(gd);
    group.setLayoutData(gd);
    group.setText("Users");
    group.setAccessControl(new SystemUsersAccessControl());
    // Added right after the group exists, so the model and event registrations made at the end of
    // this method are always paired with a removal on dispose.
    group.addDisposeListener(new UserSectionDisposeListener(this));

    TransLabel label = new TransLabel(branding, group);
    label.setBackgroundContributor(group);
    label.setFont(
        getDashboard().getToolkit().createManagedFont(label, SWT.NORMAL, 1));
    label.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
    label.setText("Administrators");

    label = new TransLabel(branding, group);
    label.setBackgroundContributor(group);
    label.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
    label.setText(
        "Group administrators have access to modify only the delivery groups and packages in delivery groups of which they are members.");

    adminsVisualization =
        new AdminsVisualization(
            "adminsvisualization", branding, dashboard, group, group);
    adminsVisualization.setBackgroundContributor(group);
    gd = new GridData(SWT.FILL, SWT.FILL, true, true);
    adminsVisualization.setLayoutData(gd);
    // One shared instance is attached to both tables, so it can tell from the event source which
    // table to clear.
    UsersSelectionChangeListener deselectVisualization =
        new UsersSelectionChangeListener();
    adminsVisualization.addSelectionChangedListener(deselectVisualization);

    label = new TransLabel(branding, group);
    label.setBackgroundContributor(group);
    label.setFont(
        getDashboard().getToolkit().createManagedFont(label, SWT.NORMAL, 1));
    label.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
    label.setText("All Users");

    label = new TransLabel(branding, group);
    label.setBackgroundContributor(group);
    label.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
    label.setText(
        "Enter a search query to search all users that have access to delivery groups and packages.");

    userSearchVisualization =
        new UserSearchVisualization(
            "searchuservisualization",
            branding,
            dashboard,
            group,
            group,
            adminsVisualization.getTableViewer(),
            false);
    userSearchVisualization.setBackgroundContributor(group);
    gd = new GridData(SWT.FILL, SWT.FILL, true, true);
    userSearchVisualization.setLayoutData(gd);
    userSearchVisualization.addSelectionChangedListener(deselectVisualization);
    // Gives the admins visualization a back-reference to the search visualization created just
    // above.
    adminsVisualization.setSearchVisualization(userSearchVisualization);

    group.addAction(new AddUserAction(getDashboard(), group, this));
    // Listens to both tables, so the remove action sees a selection made in either one.
    RemoveUserAction removeUserAction =
        new RemoveUserAction(getDashboard(), group, this);
    adminsVisualization.addSelectionChangedListener(removeUserAction);
    userSearchVisualization.addSelectionChangedListener(removeUserAction);
    group.addAction(removeUserAction);
    group.addAction(new TransSeparator());
    group.addAction(
        new DeliveryHelpAction(
            getDashboard(), AdminHelpLink.system_administrators));

    DeliveryGroupUsers usersRoot =
        AdminConsoleRoot.getRoot().getGroupUsersRoot();
    usersRoot.addImmutableModelObjectListener(this);
    EventsService.getInstance().addListener(this);
  }


  public Control getControl() {
    return group;
  }

  /**
   * Runs on the display thread (populateInUiThread queues it there). The selection is read before
   * doSearch and reapplied afterwards, so re-running the admin search does not drop the user's
   * current pick.
   */
  public void populate() {
    ISelection currentSelection = adminsVisualization.getSelection();
    adminsVisualization.doSearch();
    adminsVisualization.setSelection(currentSelection);
    group.layout(true);
  }

  /**
   * Returns without effect once the group is disposed; otherwise it queues the rename to run later
   * on the display.
   */
  public void userModified(ResolvedUser userChanged, String name) {
    if (group.isDisposed())
      return;
    group.getDisplay().asyncExec(new UserModifiedRunnable(userChanged, name));
  }

  /**
   * Queues a search for the given name on the display; once the group is disposed the call does
   * nothing.
   */
  public void searchForUser(final String name) {
    if (group.isDisposed())
      return;
    group.getDisplay().asyncExec(new SearchForUserRunnable(name));
  }

  /**
   * Also checks the display, since asyncExec on a disposed display cannot run the refresh.
   */
  public void populateInUiThread() {
    if (!group.isDisposed() && !group.getDisplay().isDisposed()) {
      group.getDisplay().asyncExec(new PopulateOnUiRunnable());
    }
  }

  /**
   * Registers the caller's listener on both tables, so it hears selections from either one.
   */
  public void addSelectionChangeListener(
      ISelectionChangedListener groupSelectionListener) {
    userSearchVisualization.addSelectionChangedListener(groupSelectionListener);
    adminsVisualization.addSelectionChangedListener(groupSelectionListener);
  }

  /**
   * Only DeliveryGroupUsers changes trigger work. Disposal is checked again inside the runnable
   * because it runs later, when either visualization may already be gone. The search table is
   * refreshed in place with label updates, while the admins table is re-queried through doSearch.
   */
  @Override
  public void modelReceivedInboundChanges(ImmutableModelObject model) {

    if (model instanceof DeliveryGroupUsers && !group.isDisposed()) {
      group.getDisplay().asyncExec(new Runnable() {

        @Override
        public void run() {
          if (!userSearchVisualization.isDisposed()) {
            userSearchVisualization.getTableViewer().refresh(true);
          }

          if (!adminsVisualization.isDisposed()) {
            adminsVisualization.doSearch();
          }
        }

      });

    }
  }

  /**
   * Only AdminChangedEvent triggers a refresh, which is a full populate on the display; every
   * other event type is ignored.
   */
  @Override
  public void received(DeliveryEvent event) {
    if (event instanceof AdminChangedEvent) {
      populateInUiThread();
    }
  }

  // Selecting in one table clears the selection in the other one.
  private final class UsersSelectionChangeListener
      implements ISelectionChangedListener {
    /**
     * Empty selections are ignored. The empty selection pushed into the other table comes back
     * through this same listener, and returning early keeps it from clearing the table the user
     * just picked in.
     */
    public void selectionChanged(SelectionChangedEvent event) {
      TransTableViewer source = (TransTableViewer) event.getSource();
      if (source.getSelection().isEmpty())
        return;
      if (adminsVisualization.getTableViewer().equals(source)) {
        userSearchVisualization.setSelection(new StructuredSelection());
      } else {
        adminsVisualization.setSelection(new StructuredSelection());
      }
    }
  }

  /**
   * Renames the matching user inside the arrays already shown by both tables, then sets each array
   * back as input so the viewers re-read the new name. A null admins input ends the run before the
   * search table is examined.
   */
  private final class UserModifiedRunnable implements Runnable {
    private final ResolvedUser userChanged;
    private final String name;

    public UserModifiedRunnable(ResolvedUser userChanged, String name) {
      this.userChanged = userChanged;
      this.name = name;
    }

    public void run() {
      ResolvedUser[] admins =
          (ResolvedUser[]) adminsVisualization.getTableViewer().getInput();
      if (admins == null)
        return;
      for (ResolvedUser admin : admins) {
        // Matching uses ResolvedUser.equals, and only the first equal entry in each array is
        // renamed.
        if (admin.equals(userChanged)) {
          admin.getUser().setName(name);
          break;
        }
      }

      // The selection is captured before setInput and restored only when it was non-empty, so the
      // rename keeps whatever row was selected.
      ISelection selection = adminsVisualization.getSelection();
      adminsVisualization.getTableViewer().setInput(admins);
      if (!selection.isEmpty()) {
        adminsVisualization.setSelection(selection);
      }


      ResolvedUser[] results =
          (ResolvedUser[]) userSearchVisualization.getTableViewer()
              .getInput();
      if (results == null)
        return;
      for (ResolvedUser user : results) {
        if (user.equals(userChanged)) {
          user.getUser().setName(name);
          break;
        }
      }

      ISelection selection2 = userSearchVisualization.getSelection();
      userSearchVisualization.getTableViewer().setInput(results);
      if (!selection2.isEmpty()) {
        userSearchVisualization.setSelection(selection2);
      }
    }
  }

  /**
   * Runs on the display. It sets the name both as the search visualization's auto-select target
   * and as its search text, in that order.
   */
  private final class SearchForUserRunnable implements Runnable {
    private final String name;

    private SearchForUserRunnable(String name) {
      this.name = name;
    }

    public void run() {
      userSearchVisualization.setAutoSelect(name);
      userSearchVisualization.setSearchText(name);
    }
  }

  private final class PopulateOnUiRunnable implements Runnable {
    @Override
    public void run() {
      populate();
    }
  }

  /**
   * Holds the section explicitly because both removals need the same object that createControls
   * registered.
   */
  private final class UserSectionDisposeListener implements DisposeListener {
    private final UsersSection section;

    public UserSectionDisposeListener(UsersSection section) {
      this.section = section;
    }

    @Override
    public void widgetDisposed(DisposeEvent e) {
      DeliveryGroupUsers usersRoot =
          AdminConsoleRoot.getRoot().getGroupUsersRoot();
      // When the model root is null, neither the model listener nor the events-service listener is
      // removed.
      if (usersRoot != null) {
        usersRoot.removeImmutableModelObjectListener(section);
        EventsService.getInstance().removeListener(section);
      }
    }
  }

}
