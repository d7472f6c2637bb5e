/*
 * Runs the wizard window and hands the user's choice back to the sequence machine. showPage swaps
 * the page control on the UI thread and clears the pending result, the button handlers store a
 * SequenceResult in the root container and notify, and waitForModule blocks until a result is
 * there. A branch container shares the root's shell, page slot, result and unattended flags,
 * keeping only its own module and context provider, so every synchronized block locks the root.
 * cleanup on the root disposes the shell, after which hasFinished reports true, as it also does
 * after cancel.
 */
package com.privavik.pulse.installer.container.ui.base;

import com.privavik.pulse.installer.annotation.CloseWithoutCancel;
import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.container.IContainer;
import com.privavik.pulse.installer.container.ui.IContentPage;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInstallerInstanceContext;
import com.privavik.pulse.installer.context.ui.base.IImagesContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.context.ui.base.ShellBrandingKeys;
import com.privavik.pulse.installer.context.ui.base.ShellCloseKeys;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.Processor;

import java.io.File;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * A wizard window: the page of the running module above Back, Next and Cancel. Modules may run
 * on the UI thread (waitForModule then runs the event loop) or on another thread. A branch shows
 * its sequence's pages in the same window; a page merges the definition it runs into the
 * instance of the branch's scope.
 */
@ContextConsumer({ IShellBrandingContext.class, IConfigurationContext.class, IImagesContext.class, IInstallerInstanceContext.class })
@ConfigurationConsumer({ ShellBrandingKeys.class, ShellCloseKeys.class })
public class BaseInstallerGUIContainer implements IGUIContainer {

	protected Shell shell;
	protected IScopedContextProvider contextProvider;

	// The container that owns the window and the shared state. A branch takes its creator's root,
	// so a branch of a branch still shares the first window.
	private final BaseInstallerGUIContainer root;
	// The page area, buttons, page and page control are only set on the root, and branches reach
	// them through root.
	private Composite pageArea;
	private Button back, next, cancel;
	private IContentPage page;
	private Control pageControl;
	// The choice made on the shown page: written by leave, cleared by showPage and taken by
	// waitForPage, always under the root's monitor.
	private SequenceResult result;
	private Module module;
	// The module whose page is shown, set on the root when the page is installed. confirmCancel
	// reads it for the CloseWithoutCancel check.
	private Module pageModule;
	private boolean unattended;
	private File unattendedFile;
	// Set only by cleanup on the root; together with cancelled it makes hasFinished true.
	private boolean finished;
	private boolean cancelled;

	public BaseInstallerGUIContainer() {
		this.root = this;
	}

	private BaseInstallerGUIContainer(BaseInstallerGUIContainer root) {
		// Starts with the root's current context provider, which prepareContainer later replaces
		// without building a second window.
		this.root = root;
		this.contextProvider = root.contextProvider;
	}

	// Overridable; createWindow calls it first and expects shell to be set afterwards.
	protected void createShell() {
		shell = new Shell(Display.getDefault(), SWT.TITLE | SWT.CLOSE | SWT.MIN);
	}

	/**
	 * Where the window goes: centred on the primary monitor.
	 */
	protected Point getShellLocation(Rectangle rect) {
		Rectangle screen = Display.getDefault().getPrimaryMonitor().getBounds();
		// For example, on a 1920x1080 monitor at the origin, a 540x460 window lands at (690, 310).
		return new Point(screen.x + (screen.width - rect.width) / 2, screen.y + (screen.height - rect.height) / 2);
	}

	public void prepareContainer(IScopedContextProvider contextProvider) {
		this.contextProvider = contextProvider;
		// A branch only records its contexts and reuses the root's window.
		if (root != this) {
			return;
		}
		// syncExec builds the window on the UI thread and returns only once the shell is open, so
		// showPage can follow at once.
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				createWindow();
			}
		});
	}

	private void createWindow() {
		createShell();
		IShellBrandingContext branding = contextProvider.getContext(IShellBrandingContext.class);
		String title = branding.getInstallerTitle();
		// A null title becomes empty, because SWT's setText rejects null.
		shell.setText(title == null ? "" : title);
		Image icon = branding.getWindowIcon32();
		if (icon != null) {
			shell.setImage(icon);
		}
		shell.setLayout(new GridLayout(1, false));
		pageArea = new Composite(shell, SWT.NONE);
		// StackLayout shows only topControl, which showPage sets to each new page's control.
		pageArea.setLayout(new StackLayout());
		GridData pageData = new GridData(SWT.FILL, SWT.FILL, true, true);
		// The hints give the page area a preferred size of 520x380 when the shell is packed.
		pageData.widthHint = 520;
		pageData.heightHint = 380;
		pageArea.setLayoutData(pageData);
		Composite buttons = new Composite(shell, SWT.NONE);
		buttons.setLayout(new GridLayout(3, true));
		buttons.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
		back = button(buttons, "< Back");
		next = button(buttons, "Next >");
		cancel = button(buttons, "Cancel");
		back.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Passes on the page's own result; a null from goBackward keeps the page, because
				// leave ignores null.
				leave(page.goBackward());
			}
		});
		next.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Goes through goForward so that an incomplete page cannot be left.
				goForward();
			}
		});
		cancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				confirmCancel();
			}
		});
		shell.addShellListener(new ShellAdapter() {
			@Override
			public void shellClosed(ShellEvent e) {
				// Keeps the shell open; closing goes only through confirmCancel, and the window is
				// disposed later by cleanup.
				e.doit = false;
				confirmCancel();
			}
		});
		shell.setDefaultButton(next);
		// Packing first makes the bounds hold the packed size that getShellLocation centres.
		shell.pack();
		Rectangle bounds = shell.getBounds();
		shell.setLocation(getShellLocation(bounds));
		shell.open();
	}

	private static Button button(Composite parent, String text) {
		Button button = new Button(parent, SWT.PUSH);
		button.setText(text);
		button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		return button;
	}

	/**
	 * Closing asks whether to cancel, except on a page of a module marked CloseWithoutCancel (in
	 * a branch too), which just ends.
	 */
	private void confirmCancel() {
		// A page that forbids cancelling also ignores the close box.
		if (root.page != null && !root.page.canCancel()) {
			return;
		}
		if (pageModule != null && pageModule.getClass().isAnnotationPresent(CloseWithoutCancel.class)) {
			cancel();
			return;
		}
		IConfigurationContext config = contextProvider.getContext(IConfigurationContext.class);
		// Both texts come from configuration keys; a missing key gives an empty title or message.
		MessageBox box = new MessageBox(root.shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
		String title = config.get(ShellCloseKeys.TITLE);
		String message = config.get(ShellCloseKeys.MESSAGE);
		box.setText(title == null ? "" : title);
		box.setMessage(message == null ? "" : message);
		// Only YES cancels; NO leaves the page as it is.
		if (box.open() == SWT.YES) {
			cancel();
		}
	}

	private void leave(SequenceResult chosen) {
		// Null means stay on the page, so nothing is stored and the waiter keeps waiting.
		if (chosen != null) {
			synchronized (root) {
				root.result = chosen;
				// notifyAll wakes a non-UI thread waiting in waitForPage; a waiter on the UI
				// thread sees the result on its next loop turn.
				root.notifyAll();
			}
		}
	}

	public void showPage(final IContentPage newPage) {
		// Worked out on the caller's thread: the current module's contexts, or this container's
		// own when no module is set.
		final IScopedContextProvider pageContext = module == null ? contextProvider : module.getContextProvider();
		runInContainer(new Runnable() {
			public void run() {
				if (root.pageControl != null) {
					root.pageControl.dispose();
				}
				// init comes before createContents, and the page gets this container, which may be
				// a branch.
				newPage.init(pageContext, BaseInstallerGUIContainer.this);
				root.page = newPage;
				root.pageModule = module;
				root.pageControl = newPage.createContents(root.pageArea);
				((StackLayout) root.pageArea.getLayout()).topControl = root.pageControl;
				root.pageArea.layout(true, true);
				// Drops any choice left from the old page, so the next wait starts fresh.
				synchronized (root) {
					root.result = null;
				}
				updateButtons();
			}
		});
	}

	/**
	 * A result that names a page (createNext(page), createBack(page)) shows that page of the same
	 * module and waits on.
	 */
	public SequenceResult waitForModule() {
		while (true) {
			// For example, if goForward returns createNext(page2), page2 is shown and the loop
			// waits again, until a result with no page goes back to the machine.
			SequenceResult chosen = waitForPage();
			if (chosen.getPage() == null) {
				return chosen;
			}
			showPage(chosen.getPage());
		}
	}

	private SequenceResult waitForPage() {
		Display display = root.shell.getDisplay();
		// On the UI thread the event loop must keep running, or the buttons that set the result
		// could never fire. Any other thread waits on the root's monitor instead.
		if (Display.getCurrent() == display) {
			while (chosen() == null && !root.shell.isDisposed()) {
				if (!display.readAndDispatch()) {
					display.sleep();
				}
			}
		} else {
			synchronized (root) {
				while (root.result == null && !root.shell.isDisposed()) {
					try {
						// The timeout lets the loop recheck whether the shell was disposed, which
						// sends no notify.
						root.wait(200);
					} catch (InterruptedException e) {
						// Restores the interrupt flag and stops waiting; with no result this
						// yields BREAK below.
						Thread.currentThread().interrupt();
						break;
					}
				}
			}
		}
		synchronized (root) {
			// A disposed window or an interrupt leaves no result, which counts as BREAK. Taking
			// the result clears it for the next wait.
			SequenceResult chosen = root.result == null ? SequenceResult.createBreak() : root.result;
			root.result = null;
			return chosen;
		}
	}

	private SequenceResult chosen() {
		synchronized (root) {
			return root.result;
		}
	}

	public void updateButtons() {
		runInContainer(new Runnable() {
			public void run() {
				IContentPage current = root.page;
				if (current == null || root.shell.isDisposed()) {
					return;
				}
				root.back.setEnabled(current.canGoBack());
				root.next.setEnabled(current.isComplete());
				root.cancel.setEnabled(current.canCancel());
				// Null texts fall back to the standard labels.
				root.next.setText(current.getForwardText() == null ? "Next >" : current.getForwardText());
				root.cancel.setText(current.getCancelText() == null ? "Cancel" : current.getCancelText());
				// the buttons take the widths of their new texts
				root.shell.layout(true, true);
			}
		});
	}

	public void goForward() {
		runInContainer(new Runnable() {
			public void run() {
				// Completion is checked again because this public method may be called while Next
				// is disabled.
				if (root.page != null && root.page.isComplete()) {
					leave(root.page.goForward());
				}
			}
		});
	}

	public void cancel() {
		synchronized (root) {
			// Makes hasFinished true even before cleanup runs.
			root.cancelled = true;
		}
		leave(SequenceResult.createBreak());
		Shell window = root.shell;
		if (window != null && !window.isDisposed()) {
			// wake rouses a sleeping UI event loop so that it notices the BREAK stored by leave.
			window.getDisplay().wake();
		}
	}

	public Shell getShell() {
		return root.shell;
	}

	public boolean isBranched() {
		return root != this;
	}

	public IContainer startBranch() {
		// The branch shares this window through root but gets its own module slot.
		return new BaseInstallerGUIContainer(root);
	}

	public void updateSteps() {
		// this window lists no steps
	}

	public boolean hasFinished() {
		synchronized (root) {
			return root.finished || root.cancelled;
		}
	}

	public void cleanup() {
		// a branch leaves its window to the root; a window is closed once
		if (root != this || finished) {
			return;
		}
		finished = true;
		runInContainer(new Runnable() {
			public void run() {
				if (!shell.isDisposed()) {
					shell.dispose();
				}
			}
		});
	}

	public boolean isUnattended() {
		return root.unattended;
	}

	public File getUnattendedResponseFile() {
		return root.unattendedFile;
	}

	public void setUnattended(boolean unattended, File responseFile) {
		// Stored on the root so that every branch reports the same unattended state.
		root.unattended = unattended;
		root.unattendedFile = responseFile;
	}

	public void setModule(Module module) {
		// Kept per container, so a branch's module does not replace the root's.
		this.module = module;
	}

	public Module getModule() {
		return module;
	}

	public void runInContainer(Runnable runnable) {
		// Before the window exists, the default display is used.
		Display display = root.shell == null ? Display.getDefault() : root.shell.getDisplay();
		// Calls from the UI thread run at once; other threads block in syncExec until the UI
		// thread has run the task.
		if (Display.getCurrent() == display) {
			runnable.run();
		} else {
			display.syncExec(runnable);
		}
	}

	public void runInBackground(final Processor processor) {
		Thread thread = new Thread("background-work") {
			@Override
			public void run() {
				// Progress is not reported anywhere, and the caller does not wait for the work to
				// end.
				processor.run(new NullProgressMonitor());
			}
		};
		// A daemon thread does not keep the JVM alive after the window closes.
		thread.setDaemon(true);
		thread.start();
	}

	public void cleanupProcessors() {
		// background processors end by themselves
	}

	public String getMode() {
		return "graphical";
	}

	public void notifyExpiredInstaller() {
		runInContainer(new Runnable() {
			public void run() {
				MessageBox box = new MessageBox(root.shell, SWT.ICON_WARNING | SWT.OK);
				box.setMessage("This installer has expired.\n\nPlease download a licensed version of this installer and retry.");
				box.open();
			}
		});
	}
}
