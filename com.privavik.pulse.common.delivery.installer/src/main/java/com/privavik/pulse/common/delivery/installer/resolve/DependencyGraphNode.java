package com.privavik.pulse.common.delivery.installer.resolve;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;

/**
 * One installable unit in the dependency graph of a set of units. Its children are the units of
 * the set that meet one of its requirements; requirements that forbid a unit (max 0) add no edge.
 */
public class DependencyGraphNode {

	private final IInstallableUnit iu;
	private final List<DependencyGraphNode> children = new ArrayList<DependencyGraphNode>();

	private DependencyGraphNode(IInstallableUnit iu) {
		this.iu = iu;
	}

	/**
	 * @return one node per unit of the set, in the set's order, each linked to the units it needs
	 */
	public static List<DependencyGraphNode> calculateDependencyGraph(Set<IInstallableUnit> ius) {
		Map<IInstallableUnit, DependencyGraphNode> nodes = new LinkedHashMap<IInstallableUnit, DependencyGraphNode>();
		for (IInstallableUnit iu : ius)
			nodes.put(iu, new DependencyGraphNode(iu));
		for (DependencyGraphNode node : nodes.values()) {
			for (IRequirement requirement : node.iu.getRequirements()) {
				if (requirement.getMax() == 0)
					continue;
				for (DependencyGraphNode candidate : nodes.values()) {
					if (candidate != node && candidate.iu.satisfies(requirement))
						node.children.add(candidate);
				}
			}
		}
		return new ArrayList<DependencyGraphNode>(nodes.values());
	}

	public IInstallableUnit getIU() {
		return iu;
	}

	/**
	 * Adds the unit of this node and of every node reachable from it to result.
	 *
	 * @param visited the nodes already walked, or null to start a new walk
	 */
	public void collect(Set<IInstallableUnit> result, Set<DependencyGraphNode> visited) {
		if (visited == null)
			visited = new HashSet<DependencyGraphNode>();
		List<DependencyGraphNode> pending = new ArrayList<DependencyGraphNode>();
		pending.add(this);
		while (!pending.isEmpty()) {
			DependencyGraphNode node = pending.remove(pending.size() - 1);
			if (!visited.add(node))
				continue;
			result.add(node.iu);
			pending.addAll(node.children);
		}
	}
}
