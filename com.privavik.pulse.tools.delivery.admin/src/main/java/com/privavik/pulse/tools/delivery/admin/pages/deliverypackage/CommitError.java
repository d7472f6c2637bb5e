package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

/**
 * An error that keeps a model object from being committed: its id, the text shown for it and,
 * optionally, the data it is about (e.g. a rejected value).
 */
public class CommitError {

	private final String id;
	private final String title;
	private final Object data;

	public CommitError(String id, String title) {
		this(id, title, null);
	}

	public CommitError(String id, String title, Object data) {
		this.id = id;
		this.title = title;
		this.data = data;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public Object getData() {
		return data;
	}
}
