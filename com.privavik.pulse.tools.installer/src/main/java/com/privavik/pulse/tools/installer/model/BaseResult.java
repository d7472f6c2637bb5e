/*
 * Collects validation or build messages into one Eclipse MultiStatus and prints them as an
 * indented tree. Messages enter through add and the addWarning, addError and addInfo helpers,
 * which wrap text in a Status and merge it into the root. Severity queries and the short verdict
 * read the status back through getResult, which subclasses override to fold in other results.
 * displayResult prints a headline, then walks the status tree, filtered by includeInfo.
 */
package com.privavik.pulse.tools.installer.model;

import java.io.PrintWriter;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;

public class BaseResult {
    protected static final String DEPTH_STRING = "--";
    /**
     * Formats only the time of day, such as 14:03:07, for timing lines.
     */
    protected static final SimpleDateFormat STATS_DATE = new SimpleDateFormat("HH:mm:ss");
    protected IStatus result;
    /**
     * When true, INFO entries are printed as well; when false, only WARNING and ERROR entries are
     * printed.
     */
    protected boolean includeInfo = true;

    public BaseResult() {
        // The root starts at OK with the base message. getBaseErrorMessage is called from this
        // constructor, so an override must not depend on subclass fields, which are not yet set.
        result = new MultiStatus("com.privavik.pulse.tools.installer", IStatus.OK, getBaseErrorMessage(), null);
    }

    protected String getBaseErrorMessage() {
        return "Validation issues were found";
    }

    /**
     * Merging raises the root severity to the highest severity seen, so one ERROR makes hasErrors
     * true from then on; a merged MultiStatus contributes its children.
     */
    public void add(IStatus status) {
        ((MultiStatus) result).merge(status);
    }

    public void addWarning(String warning) {
        ((MultiStatus) result).merge(new Status(IStatus.WARNING, "com.privavik.pulse.tools.installer", warning));
    }

    public void addWarning(String warning, Throwable t) {
        ((MultiStatus) result).merge(new Status(IStatus.WARNING, "com.privavik.pulse.tools.installer", warning, t));
    }

    public void addError(String error) {
        ((MultiStatus) result).merge(new Status(IStatus.ERROR, "com.privavik.pulse.tools.installer", error));
    }

    public void addError(String error, Throwable t) {
        ((MultiStatus) result).merge(new Status(IStatus.ERROR, "com.privavik.pulse.tools.installer", error, t));
    }

    public void addInfo(String info) {
        ((MultiStatus) result).merge(new Status(IStatus.INFO, "com.privavik.pulse.tools.installer", info));
    }

    public void addInfo(String info, Throwable t) {
        ((MultiStatus) result).merge(new Status(IStatus.INFO, "com.privavik.pulse.tools.installer", info, t));
    }

    public boolean hasErrors() {
        // Tests whatever getResult returns, so a subclass that overrides getResult changes what
        // counts as an error here.
        return getResult().matches(IStatus.ERROR);
    }

    public boolean hasWarnings() {
        return getResult().matches(IStatus.WARNING);
    }

    public boolean hasInfos() {
        return getResult().matches(IStatus.INFO);
    }

    public boolean isOK() {
        return !hasErrors();
    }

    public IStatus getResult() {
        return result;
    }

    private String getShortResult() {
        if (hasErrors()) {
            return "Failed";
        }
        if (hasWarnings()) {
            return "Passed with Warnings";
        }
        return "Passed";
    }

    public void displayResult(PrintWriter writer) {
        displayInnerResult(writer, 0);
    }

    protected void displayInnerResult(PrintWriter writer, int depth) {
        writer.println(new StringBuilder("Verification results: ").append(getShortResult()).toString());
        if (interestingStatus(result)) {
            displayStatus(result, writer, depth);
        }
    }

    protected void displayStatus(IStatus status, PrintWriter writer, int depth) {
        printIndent(writer, depth);
        printStatusSeverity(writer, status);
        writer.println(status.getMessage());
        if (status.getException() != null) {
            printIndent(writer, depth);
            status.getException().printStackTrace(writer);
        }
        for (IStatus subStatus : status.getChildren()) {
            if (interestingStatus(subStatus)) {
                displayStatus(subStatus, writer, depth + 1);
            }
        }
    }

    protected boolean interestingStatus(IStatus status) {
        // With infos included, any non-OK status qualifies; without them, the mask admits only
        // WARNING or ERROR, so an INFO-only status is hidden.
        if (includeInfo && !status.isOK()) {
            return true;
        }
        if (!includeInfo && status.matches(IStatus.WARNING | IStatus.ERROR)) {
            return true;
        }
        return false;
    }

    public void setReportInfos(boolean includeInfo) {
        this.includeInfo = includeInfo;
    }

    protected void printStatusSeverity(PrintWriter writer, IStatus status) {
        // Only leaf statuses get a severity prefix; a status with children is a group heading
        // whose message stands alone.
        if (status.getChildren().length != 0) {
            return;
        }
        switch (status.getSeverity()) {
        case IStatus.INFO:
            writer.print("info: ");
            break;
        case IStatus.WARNING:
            writer.print("warning: ");
            break;
        case IStatus.ERROR:
            writer.print("error: ");
            break;
        default:
            break;
        }
    }

    protected void printIndent(PrintWriter writer, int depth) {
        // Depth 2 prints "---- " before the message: two dashes per level, then one space.
        for (int i = 0; i < depth; i++) {
            writer.print(DEPTH_STRING);
        }
        writer.print(" ");
    }

    public void addTiming(long timing, String secondPart) {
        // A timing of 250 for "packaging" gives "14:03:07 - took 250ms for packaging";
        // MessageFormat groups larger numbers by locale, such as 1,500. The entry is INFO, so it
        // shows only when infos are reported.
        addInfo(MessageFormat.format("{0} - took {1}ms for {2}", STATS_DATE.format(new Date()), timing, secondPart));
    }
}
