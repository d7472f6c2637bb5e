/*
 * Declares the configuration keys whose text the unattended console result display prints, each
 * bound to its KeyMeta name. The console keys supply labels, while the two unattended.result keys,
 * marked not required, carry the outcome code and message being reported.
 */
package com.privavik.pulse.installer.module.cli.message;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.IntegerKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface UnattendedConsoleDisplayResultKeys extends ConsumedKeySet {

    @KeyMeta(name = "unattended.console.result.message")
    public TextKey MESSAGE = new TextKey();

    @KeyMeta(name = "unattended.console.result.code")
    public TextKey CODE = new TextKey();

    @KeyMeta(name = "unattended.console.result.description")
    public TextKey DESCRIPTION = new TextKey();

    @KeyMeta(name = "unattended.console.result.error")
    public TextKey ERROR = new TextKey();
    
    @KeyMeta(name = "unattended.result.message", required = false)
    public TextKey UNATTENDED_RESULT_MESSAGE = new TextKey();

    /**
     * The only IntegerKey here; the display prints its value after the CODE label.
     */
    @KeyMeta(name = "unattended.result.code", required = false)
    public IntegerKey UNATTENDED_RESULT_CODE = new IntegerKey();
    
	@KeyMeta(name = "unattended.console.result.file.location")
	public TextKey RESULT_FILE_LOCATION = new TextKey();
	
	@KeyMeta(name = "unattended.console.result.support.bundle.location")
	public TextKey SUPPORT_BUNDLE_LOCATION = new TextKey();
}
