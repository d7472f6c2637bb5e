/*
 * Holds a parameter id and a label, both fixed at construction, and a value of type T that can be
 * replaced later.
 */
package com.privavik.pulse2.client.common.provisioning.customizer;

/**
 * A value a customizer asks the user for, by id.
 */
public class ProvisioningParameter<T> {

	private final String parameterId;
	private final String label;
	private T value;

	public ProvisioningParameter(String parameterId, String label, T value) {
		this.parameterId = parameterId;
		this.label = label;
		this.value = value;
	}

	public String getParameterId() {
		return parameterId;
	}

	public String getLabel() {
		return label;
	}

	public T getValue() {
		return value;
	}

	public void setValue(T value) {
		this.value = value;
	}
}
