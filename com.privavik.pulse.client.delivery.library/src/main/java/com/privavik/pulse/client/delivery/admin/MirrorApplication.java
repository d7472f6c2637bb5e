package com.privavik.pulse.client.delivery.admin;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.internal.p2.director.PermissiveSlicer;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.internal.repository.mirroring.Mirroring;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.IQueryable;
import org.eclipse.equinox.p2.query.QueryUtil;

/**
 * p2's mirror application with the slice open to subclasses and a step run on the slice before
 * anything is mirrored: the slice (the source units, or all units of the sources, with what they
 * require) is mirrored into the destination's metadata and its artifacts are mirrored, then the
 * repositories are finalized.
 */
@SuppressWarnings("restriction")
public class MirrorApplication extends org.eclipse.equinox.p2.internal.repository.tools.MirrorApplication {

	private IMirrorSliceStep sliceStep;
	private boolean failOnError = true;
	private boolean verbose;

	/**
	 * @param step run on the slice before mirroring; a status that is not OK ends the run with it
	 */
	public void setSliceStep(IMirrorSliceStep step) {
		this.sliceStep = step;
	}

	@Override
	public void setIgnoreErrors(boolean value) {
		super.setIgnoreErrors(value);
		failOnError = !value;
	}

	@Override
	public void setVerbose(boolean value) {
		super.setVerbose(value);
		verbose = value;
	}

	protected IQueryable<IInstallableUnit> slice(IProgressMonitor monitor) throws ProvisionException {
		Map<String, String> filter = slicingOptions.getFilter() != null ? slicingOptions.getFilter() : new HashMap<String, String>();
		PermissiveSlicer slicer = new PermissiveSlicer(getCompositeMetadataRepository(), filter, slicingOptions.includeOptionalDependencies(),
				slicingOptions.isEverythingGreedy(), slicingOptions.forceFilterTo(), slicingOptions.considerStrictDependencyOnly(),
				slicingOptions.followOnlyFilteredRequirements());
		Set<IInstallableUnit> roots = sourceIUs != null ? new java.util.HashSet<IInstallableUnit>(sourceIUs)
				: getCompositeMetadataRepository().query(slicingOptions.latestVersionOnly() ? QueryUtil.createLatestIUQuery() : QueryUtil.createIUAnyQuery(),
						monitor).toUnmodifiableSet();
		IQueryable<IInstallableUnit> slice = slicer.slice(roots.toArray(new IInstallableUnit[roots.size()]), monitor);
		if (slice == null)
			throw new ProvisionException(slicer.getStatus());
		return slice;
	}

	@Override
	public IStatus run(IProgressMonitor monitor) throws ProvisionException {
		SubMonitor progress = SubMonitor.convert(monitor, 10);
		try {
			initializeRepos(progress.newChild(1));
			IQueryable<IInstallableUnit> slice = slice(progress.newChild(2));
			if (sliceStep != null) {
				IStatus stepStatus = sliceStep.run(slice);
				if (!stepStatus.isOK())
					return stepStatus;
			}
			if (getDestinationMetadataRepository() != null)
				getDestinationMetadataRepository().addInstallableUnits(slice.query(QueryUtil.createIUAnyQuery(), new NullProgressMonitor()).toUnmodifiableSet());
			IStatus status = Status.OK_STATUS;
			if (getDestinationArtifactRepository() != null) {
				Mirroring mirroring = getMirroring(slice, progress.newChild(7));
				status = mirroring.run(failOnError, verbose);
			}
			return status;
		} finally {
			finalizeRepositories();
		}
	}
}
