/*
 * Keeps launch arguments in two lists, program and VM, with each entry tagged with an os or none.
 * Readers filter one OSScope and join the matching texts, separated by newlines for editing or by
 * spaces for launching. replaceAll swaps out just one scope's entries and keeps the others in
 * their order. Scope matching is shared by all of them: OSScope.ALL matches entries with a null
 * os, and any other scope matches entries whose os equals its own.
 */
package com.privavik.pulse.common.delivery.model.deliverypack;

import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.OSScope;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Program and VM arguments that a package or environmental policy adds when launching.
 */
@XmlType(name = "delivery-package-launching")
public class DeliveryPackageLaunching extends ModelObject {

	private List<DeliveryPackageArgument> commandLineArguments;
	private List<DeliveryPackageArgument> vmArguments;

	@XmlElement(name = "argument")
	public List<DeliveryPackageArgument> getCommandLineArguments() {
		return commandLineArguments;
	}

	public void setCommandLineArguments(List<DeliveryPackageArgument> commandLineArguments) {
		this.commandLineArguments = commandLineArguments;
	}

	@XmlElement(name = "vm-argument")
	public List<DeliveryPackageArgument> getVmArguments() {
		return vmArguments;
	}

	public void setVmArguments(List<DeliveryPackageArgument> vmArguments) {
		this.vmArguments = vmArguments;
	}

	/**
	 * The arguments of the given scope, one per line.
	 */
	public String getCommandLineArgumentsForEditing(OSScope scope) {
		return forEditing(commandLineArguments, scope);
	}

	public String getVMArgumentsForEditing(OSScope scope) {
		return forEditing(vmArguments, scope);
	}

	/**
	 * The arguments of the given scope as one command-line string, separated by spaces.
	 */
	public String getCommandLineArgumentsString(OSScope scope) {
		return join(commandLineArguments, scope, ' ');
	}

	public String getVMArgumentsString(OSScope scope) {
		return join(vmArguments, scope, ' ');
	}

	/**
	 * Replaces the arguments of the given scope, keeping those of other scopes.
	 */
	public void replaceAllCommandLineArguments(OSScope scope, List<DeliveryPackageArgument> arguments) {
		// Creates the list on first use so replacing into an unset list works; arguments must not
		// be null, because replaceAll iterates it.
		if (commandLineArguments == null) {
			commandLineArguments = new ArrayList<DeliveryPackageArgument>();
		}
		replaceAll(commandLineArguments, scope, arguments);
	}

	public void replaceAllVMArguments(OSScope scope, List<DeliveryPackageArgument> arguments) {
		if (vmArguments == null) {
			vmArguments = new ArrayList<DeliveryPackageArgument>();
		}
		replaceAll(vmArguments, scope, arguments);
	}

	private static boolean inScope(DeliveryPackageArgument argument, OSScope scope) {
		String os = argument.getOs();
		// For ALL, scope.getOs() is not used; for any other scope it must be non-null, because
		// equals is called on it.
		return scope == OSScope.ALL ? os == null : scope.getOs().equals(os);
	}

	private static String forEditing(List<DeliveryPackageArgument> arguments, OSScope scope) {
		return join(arguments, scope, '\n');
	}

	private static String join(List<DeliveryPackageArgument> arguments, OSScope scope, char separator) {
		StringBuilder text = new StringBuilder();
		if (arguments != null) {
			for (DeliveryPackageArgument argument : arguments) {
				if (inScope(argument, scope)) {
					// The separator goes only between items, so "-clean" and "-console" in scope
					// give "-clean -console", a single argument gives its text alone, and none
					// gives an empty string.
					if (text.length() > 0) {
						text.append(separator);
					}
					text.append(argument.getArgument());
				}
			}
		}
		return text.toString();
	}

	private void replaceAll(List<DeliveryPackageArgument> target, OSScope scope, List<DeliveryPackageArgument> arguments) {
		List<DeliveryPackageArgument> kept = new ArrayList<DeliveryPackageArgument>();
		// Entries of other scopes are kept first, in their order, and the new ones are appended
		// after them, so an edited scope moves to the end of the list.
		for (DeliveryPackageArgument argument : target) {
			if (!inScope(argument, scope)) {
				kept.add(argument);
			}
		}
		for (DeliveryPackageArgument argument : arguments) {
			// Stamps each new argument with the scope's os and makes this object its parent,
			// changing the caller's objects rather than copies.
			argument.setOs(scope.getOs());
			argument.setParent(this);
			kept.add(argument);
		}
		// Clears and refills the same list object instead of assigning a new one, so anyone
		// holding the field's list sees the change.
		target.clear();
		target.addAll(kept);
	}
}
