package com.privavik.pulse.installer.dash.ui.container;

import org.eclipse.core.runtime.IPath;

public interface IDashContentsHome {
    
    /**
     * Allow home to initialize itself
     * 
     * @param container
     */
    public void initialize(IDashContainer container);

    /**
     * Shows the contents at the given path; the segments of the path select nested homes.
     */
    public void showIn(IPath path, IDashContents contents);

}
