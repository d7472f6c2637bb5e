/*
 * Reports a run that collects NLS keys lacking translations: its own messages, an optional
 * verification result and the file the output was written to. getResult combines this object's
 * status and a failed verification result into one status on each call, so the inherited severity
 * checks cover both.
 */
package com.privavik.pulse.tools.installer.model;

import java.io.File;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;

public class MissingNLSResult extends BaseResult {

    private BaseResult verifyResult;
    private File outputFile;

    @Override
    protected String getBaseErrorMessage() {
        return "Issues found while generating missing NLS values";
    }

    public void setVerifyResult(BaseResult verifyResult) {
        this.verifyResult = verifyResult;
    }

    public BaseResult getVerifyResult() {
        return verifyResult;
    }

    public File getOutputFile() {
        return outputFile;
    }

    public void setOutputFile(File outputFile) {
        this.outputFile = outputFile;
    }

    @Override
    protected void displayInnerResult(PrintWriter writer, int depth) {
        writer.println(new StringBuilder("Generation results: ").append(getShortResult()).toString());
        // The root status is printed whenever it is not OK, whatever includeInfo says, though its
        // children are still filtered. The verification result keeps its own info setting.
        if (!super.getResult().isOK()) {
            displayStatus(super.getResult(), writer, depth);
        }
        if (verifyResult != null) {
            verifyResult.displayInnerResult(writer, depth + 1);
        }
        // A null output file prints the no-untranslated-keys line.
        if (outputFile == null) {
            printIndent(writer, depth);
            writer.println("No non-translated NLS keys found");
        } else {
            printIndent(writer, depth);
            writer.println(MessageFormat.format("Output placed in: {0}", outputFile.getAbsolutePath()));
        }
    }

    private String getShortResult() {
        if (hasErrors()) {
            return "Failed";
        }
        if (hasWarnings()) {
            return "Success with Warnings";
        }
        return "Success";
    }

    @Override
    public IStatus getResult() {
        List<IStatus> statuses = new ArrayList<IStatus>();
        if (!super.getResult().isOK()) {
            statuses.add(super.getResult());
        }
        if (verifyResult != null && !verifyResult.isOK()) {
            statuses.add(verifyResult.getResult());
        }
        if (statuses.isEmpty()) {
            return Status.OK_STATUS;
        }
        IStatus[] statusArray = statuses.toArray(new IStatus[statuses.size()]);
        // The wrapper takes the highest severity among the failed parts, so an ERROR in the
        // verification result makes the whole result ERROR.
        return new MultiStatus("com.privavik.pulse.tools.installer", IStatus.OK, statusArray,
                "Missing NLS value generation failed with the following error(s)", null);
    }
}
