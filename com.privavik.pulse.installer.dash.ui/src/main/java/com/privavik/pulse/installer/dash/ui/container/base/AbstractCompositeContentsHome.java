/*
 * Base for a branded composite that acts as a contents home and routes showIn requests through
 * nested homes. Each call strips one leading path segment and forwards the shorter path to
 * whichever home the subclass returns for the full path.
 */
package com.privavik.pulse.installer.dash.ui.container.base;

import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.dash.ui.container.IDashContents;
import com.privavik.pulse.installer.dash.ui.container.IDashContentsHome;

import org.eclipse.core.runtime.IPath;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public abstract class AbstractCompositeContentsHome extends TransComposite
        implements IDashContentsHome {

    public AbstractCompositeContentsHome(String transName,
            IShellBrandingContext branding, Composite parent) {
        super(transName, branding, parent);
    }

    public abstract IDashContentsHome getContentsFor(IPath id);

    public abstract void setInitSequenceID(String initSequenceID);

    public abstract String getInitSequenceID();

    /**
     * Lays out a child that takes the given number of columns and rows.
     */
    protected abstract void layoutControl(Control control, int widthRequest, int heightRequest);

    /**
     * Example: id a/b/c asks getContentsFor for a/b/c and passes it subpath b/c. An empty id is
     * passed on unchanged, so a home reached with an empty path must not route it back here.
     */
    public void showIn(IPath id, IDashContents contents) {
        IPath subpath;
        if (id.isEmpty())
            subpath = id;
        else
            subpath = id.removeFirstSegments(1);
        getContentsFor(id).showIn(subpath, contents);
    }
}
