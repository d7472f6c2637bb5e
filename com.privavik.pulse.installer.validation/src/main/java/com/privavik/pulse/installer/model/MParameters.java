/*
 * Holds parameters as a list that is merged by id.
 */
package com.privavik.pulse.installer.model;

import java.util.ArrayList;
import java.util.Iterator;

public class MParameters {

	private ArrayList<MParam> params;

	public ArrayList<MParam> getParams() {
		return params;
	}

	public void setParams(ArrayList<MParam> params) {
		this.params = params;
	}

	/**
	 * Each incoming param first removes every existing param with the same id and is then
	 * appended, so a replaced id moves to the end. For example, [a=1, b=2] merged with [a=3] gives
	 * [b=2, a=3].
	 */
	void mergeWith(MParameters other) {
		if (params == null) {
			params = new ArrayList<MParam>();
		}
		if (other.params != null) {
			for (MParam param : other.params) {
				for (Iterator<MParam> it = params.iterator(); it.hasNext();) {
					if (param.getId().equals(it.next().getId())) {
						it.remove();
					}
				}
				params.add(param);
			}
		}
	}
}
