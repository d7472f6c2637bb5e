/*
 * Applies fixed pixel values to SWT grid and stack layouts and to grid data. Each helper changes
 * the passed object in place and returns it, so a call can wrap a constructor, as in
 * toGroupLayout(new GridLayout(2, false)). Every GridLayout helper goes through margins, which
 * also sets both spacings.
 */
package com.privavik.pulse.tools.delivery.admin.pages;

import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;

import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;

/**
 * Gives the console's layouts and layout data their common margins and spacings.
 */
public class GridLayoutUtil {

	/**
	 * The tab layout mixes these values: 10 at the sides and 6 at the top and bottom.
	 */
	private static final int PAGE_MARGIN = 10;
	private static final int GROUP_MARGIN = 6;
	private static final int SPACING = 6;
	private static final int WRAP_WIDTH = 300;
	private static final int CHECK_INDENT = 20;

	/**
	 * Only the margins drop to zero; margins still sets both spacings to 6, so the children stay
	 * apart.
	 */
	public static GridLayout toNoMarginLayout(GridLayout layout) {
		return margins(layout, 0, 0);
	}

	public static GridLayout toPageLayout(GridLayout layout) {
		return margins(layout, PAGE_MARGIN, PAGE_MARGIN);
	}

	/**
	 * The page margins for a page whose children are stacked.
	 */
	public static StackLayout toPageLayout(StackLayout layout) {
		layout.marginWidth = PAGE_MARGIN;
		layout.marginHeight = PAGE_MARGIN;
		return layout;
	}

	public static GridLayout toTabLayout(GridLayout layout) {
		return margins(layout, PAGE_MARGIN, GROUP_MARGIN);
	}

	public static GridLayout toGroupLayout(GridLayout layout) {
		return margins(layout, GROUP_MARGIN, GROUP_MARGIN);
	}

	/**
	 * margins resets verticalSpacing to 6, so the halving to 3 must come after that call.
	 */
	public static GridLayout toGroupWithTableLayout(GridLayout layout) {
		margins(layout, GROUP_MARGIN, GROUP_MARGIN);
		layout.verticalSpacing = SPACING / 2;
		return layout;
	}

	/**
	 * In SWT marginRight adds to marginWidth, which is 0 here, so the column gets 6 on its right
	 * only. Paired with toRightColumnLayout, which adds 6 on the left, two neighbouring columns
	 * stand 12 apart, plus the spacing of the grid that holds them.
	 */
	public static GridLayout toLeftColumnLayout(GridLayout layout) {
		margins(layout, 0, 0);
		layout.marginRight = SPACING;
		return layout;
	}

	public static GridLayout toRightColumnLayout(GridLayout layout) {
		margins(layout, 0, 0);
		layout.marginLeft = SPACING;
		return layout;
	}

	public static GridData toGroupData(GridData data) {
		data.verticalIndent = SPACING;
		return data;
	}

	public static GridData toWrapData(GridData data) {
		data.widthHint = WRAP_WIDTH;
		return data;
	}

	/**
	 * Indents the control under a radio button or check box, level with its text. The indent is
	 * the same for every branding.
	 */
	public static GridData toIndentedData(GridData data, ITransBrandingProvider branding) {
		data.horizontalIndent = CHECK_INDENT;
		return data;
	}

	/**
	 * Sets the given margins and always both spacings to SPACING. It leaves marginLeft,
	 * marginRight, marginTop and marginBottom as they were.
	 */
	private static GridLayout margins(GridLayout layout, int width, int height) {
		layout.marginWidth = width;
		layout.marginHeight = height;
		layout.horizontalSpacing = SPACING;
		layout.verticalSpacing = SPACING;
		return layout;
	}
}
