/*
 * Declares the text and image keys that the environmental policies pages consume, each a fresh key
 * object tagged with the name it is looked up by. As interface fields they are implicitly public,
 * static and final. Callers such as EnvironmentalPoliciesPage pass them to the dashboard
 * configuration to get the string or image to show.
 */
package com.privavik.pulse.tools.delivery.admin.pages.policies;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface EnvironmentalPoliciesKeys extends ConsumedKeySet {

	/**
	 * Keys for the navigation node and for the page header: title, message and image.
	 */
	@KeyMeta(name = "environmental.policies.node.label")
	static TextKey NODE_LABEL = new TextKey();

	@KeyMeta(name = "environmental.policies.page.title")
	static TextKey PAGE_TITLE = new TextKey();

	@KeyMeta(name = "environmental.policies.page.message")
	static TextKey PAGE_MESSAGE = new TextKey();

	@KeyMeta(name = "environmental.policies.page.image")
	static ImageKey PAGE_IMAGE = new ImageKey();

	/**
	 * Policy icons in two variants, the second named with a 16 suffix.
	 */
	@KeyMeta(name = "environmental.policies.details.icon")
	static ImageKey POLICY_ICON  = new ImageKey();

	@KeyMeta(name = "environmental.policies.details.icon16")
	static ImageKey POLICY_ICON_16 = new ImageKey();

	/**
	 * Label, dialog title, message and the two validation errors for adding a policy: one for a
	 * missing title and one for a title already in use.
	 */
	@KeyMeta(name = "environmental.policies.add.policy")
	static TextKey ADD_POLICY_LABEL = new TextKey();

	@KeyMeta(name = "environmental.policies.add.policy.title")
	static TextKey ADD_POLICY_TITLE = new TextKey();

	@KeyMeta(name = "environmental.policies.add.policy.message")
	static TextKey ADD_POLICY_MESSAGE = new TextKey();

	@KeyMeta(name = "environmental.policies.add.policy.error.title.required")
	static TextKey ERROR_POLICY_TITLE_REQUIRED = new TextKey();

	@KeyMeta(name = "environmental.policies.add.policy.error.title.not.unique")
	static TextKey ERROR_POLICY_TITLE_NOT_UNIQUE = new TextKey();

	/**
	 * Removal keys: the action label, the labels shown when a policy can't be removed, including
	 * when it is the default, and the confirmation dialog text.
	 */
	@KeyMeta(name = "environmental.policies.remove.policy")
	static TextKey REMOVE_POLICY_LABEL = new TextKey();

	@KeyMeta(name = "environmental.policies.cannot.remove.policy")
	static TextKey CANT_REMOVE_POLICY_LABEL = new TextKey();

	@KeyMeta(name = "environmental.policies.cannot.remove.is.default")
	static TextKey CANT_REMOVE_POLICY_IS_DEFAULT = new TextKey();

	@KeyMeta(name = "environmental.policies.remove.policy.title")
	static TextKey REMOVE_POLICY_TITLE = new TextKey();

	@KeyMeta(name = "environmental.policies.remove.policy.message")
	static TextKey REMOVE_POLICY_MESSAGE = new TextKey();

	/**
	 * Labels for setting a policy as default and for when that isn't allowed.
	 */
	@KeyMeta(name = "environmental.policies.set.default.policy")
	static TextKey SET_DEFAULT_POLICY_LABEL = new TextKey();

	@KeyMeta(name = "environmental.policies.cannot.set.default.policy")
	static TextKey CANT_SET_DEFAULT_POLICY_LABEL = new TextKey();

	/**
	 * Headings of the master, usage and details groups; EnvironmentalPoliciesPage reads the first
	 * two.
	 */
	@KeyMeta(name = "environmental.policies.details.master.group")
	static TextKey MASTER_GROUP = new TextKey();

	@KeyMeta(name = "environmental.policies.details.usage.group")
	static TextKey USAGE_GROUP = new TextKey();

	@KeyMeta(name = "environmental.policies.details.details.group")
	static TextKey DETAILS_GROUP = new TextKey();

	/**
	 * Icons for the four tabs of the details section.
	 */
	@KeyMeta(name = "environmental.policies.details.launching.tab.icon")
	static ImageKey LAUNCHING_TAB_ICON = new ImageKey();

	@KeyMeta(name = "environmental.policies.details.properties.tab.icon")
	static ImageKey PROPERTIES_TAB_ICON = new ImageKey();

	@KeyMeta(name = "environmental.policies.details.workspace.tab.icon")
	static ImageKey WORKSPACE_TAB_ICON = new ImageKey();

	@KeyMeta(name = "environmental.policies.details.software.tab.icon")
	static ImageKey SOFTWARE_TAB_ICON = new ImageKey();

	/**
	 * Keys for the details title field, the usage table and its empty state, and the title errors
	 * shown on a group.
	 */
	@KeyMeta(name = "environmental.policies.details.title.label")
	static TextKey TITLE_LABEL = new TextKey();

	@KeyMeta(name = "environmental.policies.usage.no.usage.label")
	static TextKey USAGE_NO_USAGE_LABEL = new TextKey();

	@KeyMeta(name = "environmental.policies.usage.table.column")
	static TextKey USAGE_TABLE_COLUMN = new TextKey();

	@KeyMeta(name = "environmental.policies.title.required.group.error")
	static TextKey TITLE_REQUIRED_GROUP_ERROR = new TextKey();

	@KeyMeta(name = "environmental.policies.title.not.unique.group.error")
	static TextKey TITLE_NOT_UNIQUE_GROUP_ERROR = new TextKey();

	/**
	 * Action text, input dialog message and input dialog title for duplicating a policy.
	 */
	@KeyMeta(name = "environmental.policies.duplicate.action.text")
	static TextKey DUPLICATE_ACTION_TEXT = new TextKey();

	@KeyMeta(name = "environmental.policies.duplicate.input.message")
	static TextKey DUPLICATE_INPUT_MESSAGE = new TextKey();

	@KeyMeta(name = "environmental.policies.duplicate.input.title")
	static TextKey DUPLICATE_INPUT_TITLE = new TextKey();

}
