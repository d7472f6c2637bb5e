/*
 * Declares the configurable login-page settings as typed keys, each bound by @KeyMeta to a name
 * string. Text keys cover labels, messages, errors and progress text; PASSWORD_MINIMUM_LENGTH
 * holds an integer and ERROR_IMAGE an image. Values are read through the dashboard configuration,
 * as DownloadAndRunConsoleInstallerJob does with DOWNLOAD_PROGRESS_MESSAGE. Interface fields are
 * implicitly public, static and final, so each key is a single shared instance.
 */
package com.privavik.pulse.tools.delivery.admin.pages.login;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.IntegerKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface LoginKeys extends ConsumedKeySet {

	@KeyMeta(name = "login.node.label")
	TextKey NODE_LABEL = new TextKey();
	
	@KeyMeta(name = "login.page.title" )
	TextKey PAGE_TITLE = new TextKey();

	@KeyMeta(name = "login.page.message")
	TextKey PAGE_MESSAGE = new TextKey();

	@KeyMeta(name = "login.username.label")
	TextKey LOGIN_USERNAME = new TextKey();

	@KeyMeta(name = "login.password.label")
	TextKey LOGIN_PASSWORD = new TextKey();

	@KeyMeta(name = "login.button.label")
	TextKey LOGIN_BUTTON = new TextKey();

	/**
	 * Declared as an IntegerKey, unlike the text entries around it, so its value is a number
	 * rather than display text.
	 */
	@KeyMeta(name = "login.password.minimum.length")
	IntegerKey PASSWORD_MINIMUM_LENGTH = new IntegerKey();

	@KeyMeta(name = "login.error.username.required")
	TextKey ERROR_USERNAME_REQUIRED = new TextKey();

	@KeyMeta(name = "login.error.password.required")
	TextKey ERROR_PASSWORD_REQUIRED = new TextKey();

	@KeyMeta(name = "login.error.password.too.short")
	TextKey ERROR_PASSWORD_TOO_SHORT = new TextKey();

	@KeyMeta(name = "login.error.result.authentication.not.available")
	TextKey ERROR_RESULT_AUTHENTICATION_NOT_AVAILABLE = new TextKey();

	@KeyMeta(name = "login.error.result.invalid.user")
	TextKey ERROR_RESULT_INVALID_USER = new TextKey();

	@KeyMeta(name = "login.error.result.invalid.password")
	TextKey ERROR_RESULT_INVALID_PASSWORD = new TextKey();

	@KeyMeta(name = "login.error.result.server.unavailable")
	TextKey ERROR_RESULT_SERVER_UNAVAILABLE = new TextKey();
	
	@KeyMeta(name = "login.error.result.unknown")
	TextKey ERROR_RESULT_UNKNOWN = new TextKey();

	/**
	 * The only key whose name starts with "credentials." rather than "login.", so a configuration
	 * must use that prefix to set it.
	 */
	@KeyMeta(name = "credentials.error.image")
	ImageKey ERROR_IMAGE = new ImageKey();

	@KeyMeta(name = "login.progress.authenticating")
	TextKey PROGRESS_AUTHENTICATING = new TextKey();

	@KeyMeta(name = "login.progress.retrieving.data")
	TextKey PROGRESS_RETRIEVING_DATA = new TextKey();

	@KeyMeta(name = "login.expired.title")
	TextKey EXPIRED_TITLE = new TextKey();

	@KeyMeta(name = "login.expired.message")
	TextKey EXPIRED_MESSAGE = new TextKey();

	@KeyMeta(name = "login.expired.close.link")
	TextKey EXPIRED_CLOSE_LINK = new TextKey();

	/**
	 * Supplies the task name shown for the installer download progress in
	 * DownloadAndRunConsoleInstallerJob.doDownload.
	 */
	@KeyMeta(name = "login.download.progress.message")
	TextKey DOWNLOAD_PROGRESS_MESSAGE = new TextKey();
	
	@KeyMeta(name = "login.server.unavailable.title" )
	TextKey ERROR_SERVER_UNAVAILABLE_TITLE = new TextKey();

	@KeyMeta(name = "login.server.unavailable.message")
	TextKey ERROR_SERVER_UNAVAILABLE_MESSAGE = new TextKey();
	
	@KeyMeta(name = "login.discarded.local.changes.message")
	TextKey DISCARDED_LOCAL_CHANGES_MESSAGE = new TextKey();
	
	@KeyMeta(name = "login.discarded.local.changes.title")
	TextKey DISCARDED_LOCAL_CHANGES_TITLE = new TextKey();
}
