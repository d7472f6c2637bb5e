package com.privavik.pulse.tools.delivery.admin.processors;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.TextKey;

public interface LoadUpdateSitesKeys extends ConsumedKeySet {
	public static final ImageKey STALLING_IMAGE = new ImageKey();
	public static final TextKey STALLING_MESSAGE = new TextKey();
	public static final ImageKey STALLING_BUTTON_IMAGE = new ImageKey();
	public static final TextKey STALLING_BUTTON_TOOLTIP = new TextKey();
	public static final TextKey ERROR_DESCRIPTION = new TextKey();
	public static final TextKey IO_ERROR_DESCRIPTION = new TextKey();
	public static final TextKey STALLING_ERROR_DESCRIPTION = new TextKey();
}
