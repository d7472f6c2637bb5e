/*
 * Declares the configuration keys for the SDC success screens, grouped by the dotted segment after
 * sdc.success in each name: welcome, progress, participation form, and the addresses used. Each
 * constant is a new key object whose lookup name comes only from its KeyMeta annotation. Renaming
 * a field therefore does not change what the configuration must supply, and changing an annotation
 * name does.
 */
package com.privavik.pulse.tools.delivery.admin.modules.success;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/**
 * SDC success messages
 */
public interface SDCSuccessKeys extends ConsumedKeySet {

	@KeyMeta(name = "sdc.success.welcome.title")
	public static final TextKey SDC_SUCCESS_WELCOME_TITLE = new TextKey();

	/**
	 * The field name and the lookup name differ: code refers to SDC_SUCCESS_SHOW_ME_SEND, while
	 * the configuration must supply sdc.success.show.me.
	 */
	@KeyMeta(name = "sdc.success.show.me")
	public static final TextKey SDC_SUCCESS_SHOW_ME_SEND = new TextKey();
	
	@KeyMeta(name = "sdc.success.welcome.image")
	public static final ImageKey SDC_SUCCESS_WELCOME_IMAGE = new ImageKey();
	
	@KeyMeta(name = "sdc.success.thanks.image")
	public static final ImageKey SDC_SUCCESS_THANKS_IMAGE = new ImageKey();

	@KeyMeta(name = "sdc.success.no.show.again")
	public static final TextKey SDC_SUCCESS_NO_SHOW = new TextKey();
	
	@KeyMeta(name = "sdc.success.no.thanks.button")
	public static final TextKey SDC_SUCCESS_NO_THANKS_BUTTON = new TextKey();

	@KeyMeta(name = "sdc.success.progress.title")
	public static final TextKey SDC_SUCCESS_PROGRESS_TITLE = new TextKey();

	@KeyMeta(name = "sdc.success.progress.subtitle")
	public static final TextKey SDC_SUCCESS_PROGRESS_SUBTITLE = new TextKey();

	@KeyMeta(name = "sdc.success.progress.description")
	public static final TextKey SDC_SUCCESS_PROGRESS_DESCRIPTION = new TextKey();
	
	/**
	 * Declared as a TextKey like the other strings, so this address and the ping and participation
	 * addresses are supplied as plain configuration text.
	 */
	@KeyMeta(name = "sdc.success.statistics.url")
	public static final TextKey SDC_SUCCESS_STATISTICS_URL = new TextKey();
	
	@KeyMeta(name = "sdc.success.ping.url")
	public static final TextKey SDC_SUCCESS_PING_URL = new TextKey();
	
	@KeyMeta(name = "sdc.success.participate.title")
	public static final TextKey SDC_SUCCESS_PARTICIPATE_TITLE = new TextKey();
	
	@KeyMeta(name = "sdc.success.participate.message")
	public static final TextKey SDC_SUCCESS_PARTICIPATE_MESSAGE = new TextKey();
	
	@KeyMeta(name = "sdc.success.participate.name.label")
	public static final TextKey SDC_SUCCESS_PARTICIPATE_NAME_LABEL = new TextKey();
	
	@KeyMeta(name = "sdc.success.participate.email.label")
	public static final TextKey SDC_SUCCESS_PARTICIPATE_EMAIL_LABEL = new TextKey();
	
	@KeyMeta(name = "sdc.success.participate.phone.label")
	public static final TextKey SDC_SUCCESS_PARTICIPATE_PHONE_LABEL = new TextKey();
	
	/**
	 * Each of the name, email and phone fields has both a label key and an error key that share
	 * the same middle segment.
	 */
	@KeyMeta(name = "sdc.success.participate.name.error")
	public static final TextKey SDC_SUCCESS_PARTICIPATE_NAME_ERROR = new TextKey();
	
	@KeyMeta(name = "sdc.success.participate.email.error")
	public static final TextKey SDC_SUCCESS_PARTICIPATE_EMAIL_ERROR = new TextKey();
	
	@KeyMeta(name = "sdc.success.participate.phone.error")
	public static final TextKey SDC_SUCCESS_PARTICIPATE_PHONE_ERROR = new TextKey();
	
	@KeyMeta(name = "sdc.success.participate.uri")
	public static final TextKey SDC_SUCCESS_PARTICIPATE_URI = new TextKey();
	
	
}
