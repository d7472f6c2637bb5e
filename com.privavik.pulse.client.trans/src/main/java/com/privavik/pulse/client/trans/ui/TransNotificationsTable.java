/*
 * Keeps one Row per to-do item, progress monitor or alert and shows it as a table item. The item
 * is created on the first show, at the position its kind gives, and disposed on hide, so the table
 * holds only shown rows: to-dos, then tasks, then alerts. Row fields are set by the calling
 * thread, while show and hide pass the table work through inUI. inUI runs it at once on a thread
 * with a display and queues it on the display otherwise. The renderer reads each Row from the item
 * data to paint its image, title and subtitle on two lines.
 */
package com.privavik.pulse.client.trans.ui;

import com.privavik.pulse.client.common.widgets.ITransProgressMonitor;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TableItem;

/**
 * List of to-do items, running tasks and alerts, in that order. Each row shows an image, a title
 * and a subtitle. Double-clicking a to-do runs its action; selecting an alert is reported to the
 * alert selection delegate. The providers may be called from any thread.
 */
public class TransNotificationsTable extends TransTable
		implements ITransAlertsProvider, ITransProgressProvider, ITransToDoProvider {
	private final Image warningImage;
	private final Image errorImage;
	private final Image infoImage;
	private final Image workingImage;

	/** Data of one row; kind orders the rows: 0 to-do, 1 task, 2 alert. */
	private class Row {
		final int kind;
		Image image;
		String title;
		String subtitle;
		String tooltip;
		Runnable onClick;
		TransAlertData alert;
		ITransToDoItem toDo;
		TableItem item;
		/** Kept by the UI thread so that other threads can ask for it. */
		volatile boolean selected;

		Row(int kind) {
			this.kind = kind;
		}

		void show() {
			inUI(() -> {
				if (isDisposed())
					return;
				if (item == null || item.isDisposed()) {
					int index = 0;
					// A new item goes after every item of the same or a lower kind, so it lands at
					// the end of its group; e.g. with kinds 0, 1, 2 shown, a new task gets index
					// 2.
					while (index < getItemCount() && ((Row) getItem(index).getData()).kind <= kind)
						index++;
					item = new TransTableItem(TransNotificationsTable.this, SWT.NONE, index);
					item.setData(this);
				}
				// Only the title goes into the item text; the renderer reads image and subtitle
				// from the Row itself.
				item.setText(title == null ? "" : title);
				// The relayout and redraw let the renderer show a changed image or subtitle, which
				// the item does not carry.
				relayout();
				redraw();
			});
		}

		void hide() {
			inUI(() -> {
				if (item != null && !item.isDisposed())
					item.dispose();
				// Clearing item makes a later show create a new item at the right position.
				item = null;
			});
		}
	}

	public TransNotificationsTable(String transName, ITransBrandingProvider branding, Composite parent,
			Image warningImage, Image errorImage, Image infoImage, Image workingImage,
			final IAlertSelectionDelegate alertSelectionDelegate) {
		super(parent, SWT.SINGLE | SWT.FULL_SELECTION | SWT.V_SCROLL, new NotificationRenderer());
		this.warningImage = warningImage;
		this.errorImage = errorImage;
		this.infoImage = infoImage;
		this.workingImage = workingImage;
		new TransTableColumn(this, SWT.NONE);
		addListener(SWT.Selection, e -> {
			for (TableItem item : getItems())
				((Row) item.getData()).selected = isSelected(indexOf(item));
			Row row = e.item == null ? null : (Row) e.item.getData();
			// Only alert rows reach the delegate; selecting a to-do or task reports nothing.
			if (row != null && row.alert != null && alertSelectionDelegate != null)
				alertSelectionDelegate.alertNotificationSelected(row.alert);
		});
		addListener(SWT.MouseHover, e -> {
			TableItem item = getItem(new org.eclipse.swt.graphics.Point(e.x, e.y));
			setToolTipText(item == null ? null : ((Row) item.getData()).tooltip);
		});
		addListener(SWT.DefaultSelection, e -> {
			Row row = e.item == null ? null : (Row) e.item.getData();
			// Double-click or Enter runs onClick; only to-do rows set one, so alerts and tasks do
			// nothing here.
			if (row != null && row.onClick != null)
				row.onClick.run();
		});
	}

	private void inUI(Runnable runnable) {
		// Display.getCurrent is non-null only on a thread that has a display. From other threads
		// the work is queued with asyncExec and runs later in call order; once the table is
		// disposed, nothing is queued.
		if (Display.getCurrent() != null)
			runnable.run();
		else if (!isDisposed())
			getDisplay().asyncExec(runnable);
	}

	private Image imageFor(int severity) {
		switch (severity) {
		case IStatus.ERROR:
			return errorImage;
		case IStatus.WARNING:
			return warningImage;
		case IStatus.INFO:
			return infoImage;
		default:
			// Severities other than ERROR, WARNING and INFO, such as OK or CANCEL, get the working
			// image.
			return workingImage;
		}
	}

	public TransAlertData addAlert(int severity, String message, String title, double progress, long startedAt,
			long stoppedAt, String taskId) {
		TransAlertData data = new TransAlertData(taskId, severity);
		Row row = new Row(2);
		row.alert = data;
		// The link back lets updateAlert and removeAlert find the row from the data the caller
		// holds.
		data.row = row;
		updateAlert(data, severity, message, title, progress, startedAt, stoppedAt);
		return data;
	}

	public void updateAlert(TransAlertData data, int severity, String message, String title, double progress,
			long startedAt, long stoppedAt) {
		data.severity = severity;
		Row row = (Row) data.row;
		row.image = imageFor(severity);
		row.title = title;
		row.subtitle = message;
		row.show();
	}

	public void removeAlert(TransAlertData data) {
		((Row) data.row).hide();
	}

	public ITransToDoItem newToDoItem() {
		final Row row = new Row(0);
		return row.toDo = new ITransToDoItem() {
			public void show(Image image, String title, String subtitle, String tooltip, int count, Runnable onClick) {
				row.image = image;
				row.title = title;
				// A negative count leaves the subtitle as it is; otherwise the count is appended,
				// e.g. "Reviews" with 3 gives "Reviews (3)".
				row.subtitle = count >= 0 ? subtitle + " (" + count + ")" : subtitle;
				row.tooltip = tooltip;
				row.onClick = onClick;
				row.show();
			}

			public void hide() {
				row.hide();
			}

			public boolean isSelected() {
				return row.selected;
			}
		};
	}

	public void select(final ITransToDoItem toDo) {
		inUI(() -> {
			for (TableItem item : getItems()) {
				Row row = (Row) item.getData();
				// Every other row is marked unselected; for a to-do that is not shown, all flags
				// clear and the table selection stays as it was.
				row.selected = row.toDo == toDo;
				if (row.selected)
					setSelection(item);
			}
		});
	}

	public ITransProgressMonitor newProgressMonitor() {
		final Row row = new Row(1);
		// Tasks always show the working image, since nothing in ProgressMonitor changes it.
		row.image = workingImage;
		return new ProgressMonitor(row);
	}

	/**
	 * Turns progress calls into row text: each setter or work call stores its value and rebuilds
	 * the title and subtitle in update, which shows the row; done hides it.
	 */
	private static final class ProgressMonitor extends NullProgressMonitor implements ITransProgressMonitor {
		private final Row row;
		private String overallTitle;
		private String taskName;
		private boolean hideDetails;
		private int total;
		private double worked;

		ProgressMonitor(Row row) {
			this.row = row;
		}

		public void setOverallTitle(String title) {
			overallTitle = title;
			update();
		}

		public void hideDetails() {
			hideDetails = true;
			update();
		}

		@Override
		public void beginTask(String name, int totalWork) {
			taskName = name;
			total = totalWork;
			update();
		}

		@Override
		public void setTaskName(String name) {
			taskName = name;
			update();
		}

		@Override
		public void worked(int work) {
			// worked forwards to internalWorked so both kinds of work add to the same amount.
			internalWorked(work);
		}

		@Override
		public void internalWorked(double work) {
			worked += work;
			update();
		}

		@Override
		public void done() {
			// Hiding keeps the counts; a later call that reaches update shows the row again.
			row.hide();
		}

		private void update() {
			row.title = overallTitle != null ? overallTitle : taskName;
			// The percent is worked over total, truncated and capped at 100; e.g. 7 of 20 gives
			// 35%. Without a positive total there is no percent.
			String percent = total > 0 ? (int) Math.min(100, worked * 100 / total) + "%" : null;
			// Without an overall title the task name is already the title, so the subtitle is the
			// percent alone. With one, it is the task name followed by the percent, or the percent
			// alone after hideDetails.
			row.subtitle = hideDetails || overallTitle == null ? percent
					: percent == null ? taskName : taskName + " " + percent;
			row.show();
		}
	}

	private static final class NotificationRenderer extends TransTableRowRenderer {
		NotificationRenderer() {
			setShowHeader(false);
		}

		@Override
		public void layout(TransTableContext context) {
			super.layout(context);
			GC gc = new GC(context.table);
			// Each row fits two text lines plus 6 pixels and is at least 36 high; e.g. a 15-pixel
			// font gives 36 and an 18-pixel font gives 42.
			rowHeight = Math.max(2 * gc.getFontMetrics().getHeight() + 6, 36);
			gc.dispose();
		}

		@Override
		protected boolean renderCell(GC gc, TransTableContext ctx, int yDelta, TransTableItem item, int col, int xDelta) {
			Object data = item.getData();
			// Items whose data is not a Row keep the default cell painting.
			if (!(data instanceof TransNotificationsTable.Row))
				return super.renderCell(gc, ctx, yDelta, item, col, xDelta);
			TransNotificationsTable.Row row = (TransNotificationsTable.Row) data;
			Rectangle cell = item.bounds[col];
			int x = cell.x + 2;
			if (row.image != null) {
				gc.drawImage(row.image, x, cell.y + Math.max(0, (cell.height - row.image.getBounds().height) / 2));
				x += row.image.getBounds().width + 6;
			}
			int line = gc.getFontMetrics().getHeight();
			// Title and subtitle get the width left after the image, and the method returns both
			// renderCropped results combined with and.
			boolean fit = renderCropped(gc, row.title, x, cell.y + 2, cell.x + cell.width - x);
			if (row.subtitle != null)
				fit &= renderCropped(gc, row.subtitle, x, cell.y + 3 + line, cell.x + cell.width - x);
			return fit;
		}
	}
}
