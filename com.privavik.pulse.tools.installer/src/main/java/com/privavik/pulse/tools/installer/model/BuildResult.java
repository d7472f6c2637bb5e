/*
 * Holds the outcome of building the installer for one named target and OS: the base class's
 * messages plus the packaged binary and output directories set during the build. It keeps a
 * reference to the overall build result, whose errors also make this result count as failed.
 * Display prints a headline, the filtered status tree and where the binary was placed.
 */
package com.privavik.pulse.tools.installer.model;

import java.io.File;
import java.io.PrintWriter;
import java.text.MessageFormat;

/**
 * Represents the result of an installer build.
 * 
 * @see BuildRequest
 * 
 */
public class BuildResult extends BaseResult {

    /**
     * May be null; hasErrors checks for that before use.
     */
    private final InstallerBuildResult overallResult;
    private final String targetName;
    private final PackagedBinaryOS targetOS;
    private PackagedBinary packagedBinary;
    private File installerDirectory;
    private File settingsDirectory;
    private File resourcesTarget;

    public File getInstallerDirectory() {
        return installerDirectory;
    }

    public void setInstallerDirectory(File installerDirectory) {
        this.installerDirectory = installerDirectory;
    }

    public File getSettingsDirectory() {
        return settingsDirectory;
    }

    public void setSettingsDirectory(File settingsDirectory) {
        this.settingsDirectory = settingsDirectory;
    }

    public File getResourcesTarget() {
        return resourcesTarget;
    }

    public void setResourcesTarget(File resourcesTarget) {
        this.resourcesTarget = resourcesTarget;
    }

    public InstallerBuildResult getOverallResult() {
        return overallResult;
    }

    /**
     * overallResult may be null, but a null target name or OS throws IllegalStateException. The
     * base constructor has already created the root status with this class's base message.
     */
    public BuildResult(String targetName, PackagedBinaryOS targetOS, InstallerBuildResult overallResult) {
        this.overallResult = overallResult;
        if (targetName == null) {
            throw new IllegalStateException("You must provide a target name");
        }
        this.targetName = targetName;
        if (targetOS == null) {
            throw new IllegalStateException("You must provide a target OS");
        }
        this.targetOS = targetOS;
    }

    @Override
    protected String getBaseErrorMessage() {
        return "Issues found while building installer";
    }

    public String getTargetName() {
        return targetName;
    }

    public PackagedBinaryOS getTargetOS() {
        return targetOS;
    }

    public void setPackagedBinary(PackagedBinary packagedBinary) {
        this.packagedBinary = packagedBinary;
    }

    public PackagedBinary getPackagedBinary() {
        return packagedBinary;
    }

    @Override
    protected void displayInnerResult(PrintWriter writer, int depth) {
        // Calls this class's private getShortResult, so the headline reads Success where the base
        // class would print Passed.
        writer.println(MessageFormat.format("Build results for [{0}] on {1}: {2}", targetName, targetOS.getName(),
                getShortResult()));
        if (interestingStatus(getResult())) {
            displayStatus(getResult(), writer, depth);
        }
        // This line prints whatever includeInfo says, since it does not go through the status
        // filter.
        if (packagedBinary == null) {
            printIndent(writer, depth);
            writer.println("No installer binary created");
        } else {
            printIndent(writer, depth);
            writer.println(MessageFormat.format("Binary created: {0}", packagedBinary.getName()));
            printIndent(writer, depth);
            writer.println(MessageFormat.format("Binary placed in: {0}", packagedBinary.getLocation()));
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
    public boolean hasErrors() {
        // An error anywhere in the overall result marks this target failed too, even with clean
        // statuses of its own. The overall result reads each build's getResult, not hasErrors, so
        // this does not loop back here.
        if (overallResult != null && overallResult.hasErrors()) {
            return true;
        }
        return super.hasErrors();
    }
}
