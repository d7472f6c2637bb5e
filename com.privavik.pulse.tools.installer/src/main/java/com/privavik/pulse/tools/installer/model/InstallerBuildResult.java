/*
 * Aggregates one whole build run: its own messages, an optional verification result and one
 * BuildResult per target. getResult is rebuilt on each call from whichever parts are not OK, so
 * the inherited severity checks see errors from every part, while getBaseResults exposes only this
 * object's own status. Display prints its own tree, then each child one level deeper with this
 * object's info setting.
 */
package com.privavik.pulse.tools.installer.model;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;

/**
 * The result of the overall build process, as you might do if creating a single release. This contains the results of
 * each individual build request.
 * 
 */
public class InstallerBuildResult extends BaseResult {

    private BaseResult verifyResult;
    private List<BuildResult> buildResults = new ArrayList<BuildResult>();

    @Override
    protected String getBaseErrorMessage() {
        return "Issues found while building installers";
    }

    public List<BuildResult> getBuildResults() {
        // Returns the list itself, so callers' changes affect later results.
        return buildResults;
    }

    public void addBuildResult(BuildResult originalResult) {
        buildResults.add(originalResult);
    }

    public void removeBuildResult(BuildResult originalResult) {
        // Neither BuildResult nor BaseResult overrides equals, so only the same instance is
        // removed.
        buildResults.remove(originalResult);
    }

    public BaseResult getVerifyResult() {
        return verifyResult;
    }

    public void setVerifyResult(BaseResult verifyResult) {
        this.verifyResult = verifyResult;
    }

    public IStatus getBaseResults() {
        return super.getResult();
    }

    @Override
    protected void displayInnerResult(PrintWriter writer, int depth) {
        writer.println(new StringBuilder("Overall result of build: ").append(getShortResult()).toString());
        if (interestingStatus(super.getResult())) {
            displayStatus(super.getResult(), writer, depth);
        }
        if (verifyResult != null) {
            // The child's info flag is overwritten before printing, so the overall setting governs
            // the whole report.
            verifyResult.setReportInfos(includeInfo);
            verifyResult.displayInnerResult(writer, depth + 1);
        }
        for (BuildResult buildResult : buildResults) {
            buildResult.setReportInfos(includeInfo);
            buildResult.displayInnerResult(writer, depth + 1);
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

    /**
     * This override recursively checks for all errors from the various sub-results appended to this one.
     */
    @Override
    public IStatus getResult() {
        List<IStatus> statuses = new ArrayList<IStatus>();
        // super.getResult() is this object's own root status; calling getResult() here would
        // recurse.
        if (!super.getResult().isOK()) {
            statuses.add(super.getResult());
        }
        if (verifyResult != null && !verifyResult.isOK()) {
            statuses.add(verifyResult.getResult());
        }
        for (BuildResult buildResult : buildResults) {
            if (!buildResult.getResult().isOK()) {
                statuses.add(buildResult.getResult());
            }
        }
        if (statuses.isEmpty()) {
            // When nothing has failed, OK_STATUS is returned, so hasErrors, hasWarnings and
            // hasInfos are all false.
            return Status.OK_STATUS;
        }
        IStatus[] statusArray = statuses.toArray(new IStatus[statuses.size()]);
        // The wrapper is created at OK, but it takes the highest severity of its children: one
        // WARNING part and one ERROR part give ERROR.
        return new MultiStatus("com.privavik.pulse.tools.installer", IStatus.OK, statusArray,
                "Installer build failed with the following error(s)", null);
    }

}
