package com.privavik.pulse.tools.delivery.admin.modules.getpacks;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.packs.install.SoftwarePackInstaller;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class PackInstallerDependencyComparatorTest {

	/**
	 * As an install of "suite" collects its requirements: "suite" requires "editor", which requires
	 * "runtime". The direct requirement is in the set first, the transitive one is added to it after.
	 */
	@Test
	void aRequirementIsInstalledBeforeThePackThatNeedsIt() {
		SoftwarePackInstaller runtime = installer("runtime");
		SoftwarePackInstaller editor = installer("editor", "runtime");

		SortedSet<SoftwarePackInstaller> requirements = new TreeSet<SoftwarePackInstaller>(new PackInstallerDependencyComparator());
		requirements.add(editor);
		requirements.add(runtime);

		List<String> order = new ArrayList<String>();
		for (SoftwarePackInstaller installer : requirements)
			order.add(installer.getId());
		assertEquals(Arrays.asList("runtime", "editor"), order, "install order");
	}

	private static SoftwarePackInstaller installer(String id, String... requires) {
		SoftwarePackInstaller installer = new SoftwarePackInstaller();
		installer.setId(id);
		SortedSet<IDValue> requirements = new TreeSet<IDValue>();
		for (String required : requires)
			requirements.add(new IDValue(required));
		installer.setRequirements(requirements);
		return installer;
	}
}
