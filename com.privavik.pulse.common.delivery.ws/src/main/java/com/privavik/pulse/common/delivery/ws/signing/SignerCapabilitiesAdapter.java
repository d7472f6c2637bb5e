/*
 * Maps SignerCapabilities to and from their exact constant names in XML.
 */
package com.privavik.pulse.common.delivery.ws.signing;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class SignerCapabilitiesAdapter extends XmlAdapter<String, SignerCapabilities> {

    @Override
    public SignerCapabilities unmarshal(String v) throws Exception {
        // valueOf is case-sensitive, so a lower-case or unknown name throws
        // IllegalArgumentException.
        return SignerCapabilities.valueOf(v);
    }

    @Override
    public String marshal(SignerCapabilities v) throws Exception {
        return v.name();
    }

}
