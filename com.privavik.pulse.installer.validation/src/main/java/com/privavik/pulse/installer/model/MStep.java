/*
 * A step of a sequence, holding its runs in list order; the validator walks these runs for
 * modules, processors and redirects.
 */
package com.privavik.pulse.installer.model;

import java.util.ArrayList;

public class MStep {

	private String id;
	private String name;
	private ArrayList<MRun> runs;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ArrayList<MRun> getRuns() {
		return runs;
	}

	public void setRuns(ArrayList<MRun> runs) {
		this.runs = runs;
	}
}
