/*
 * Asks the signing/installer/settings path of the WSADMIN service, as an authenticated request, to
 * set, clear or leave alone the Windows and the OS X signing settings. Each platform pairs an
 * Action with an optional settings object. The two pairs are independent, so one request can set
 * Windows while clearing OS X.
 */
package com.privavik.pulse.common.delivery.ws.signing;

import com.privavik.pulse.common.delivery.model.runtime.ServerRuntimeOSXSigning;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntimeWindowsSigning;
import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Retrieves or changes server signing settings
 * 
 */
@XmlRootElement(name = "signing-setting")
public class SigningSettingRequest extends AuthenticatedWebServiceRequest<SigningSettingResponse> {

    public enum Action { set, clear, nothing }
    
    /**
     * Both actions start at nothing, so a request that changes one platform still holds an
     * explicit nothing, not null, for the other. Passing null to setWindowsAction or setOSXAction
     * removes that default.
     */
    private Action                     windowsAction = Action.nothing;
    /**
     * Nothing here ties a settings object to its action: it may be null under set, or non-null
     * under clear or nothing.
     */
    private ServerRuntimeWindowsSigning windowsSigning;
    private Action                     osxAction     = Action.nothing;
    private ServerRuntimeOSXSigning     osxSigning;

    public SigningSettingRequest() {
        super(SigningSettingResponse.class);
    }

    @Override
    public WSPath getWSRelativePath() {
        return new WSPath(WSType.WSADMIN, "signing/installer/settings");
    }
    
    public Action getWindowsAction() {
        return windowsAction;
    }
    
    public void setWindowsAction(Action windowsAction) {
        this.windowsAction = windowsAction;
    }
    
    public ServerRuntimeWindowsSigning getWindowsSigning() {
        return windowsSigning;
    }
    
    public void setWindowsSigning(ServerRuntimeWindowsSigning windowsSigning) {
        this.windowsSigning = windowsSigning;
    }
    
    public Action getOSXAction() {
        return osxAction;
    }
    
    public void setOSXAction(Action osxAction) {
        this.osxAction = osxAction;
    }
    
    public ServerRuntimeOSXSigning getOSXSigning() {
        return osxSigning;
    }
    
    public void setOSXSigning(ServerRuntimeOSXSigning osxSigning) {
        this.osxSigning = osxSigning;
    }
}
