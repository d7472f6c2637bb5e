/*
 * Supplies the title, subtitle, image and title font for each row of a dependency table holding
 * source URIs, pack dependencies and third-party library dependencies. The title is a configured
 * section label for the row's kind, and the subtitle names the specific item. Images are 32x32
 * icons whose configured values are handed to `Activator`. Elements of any other type get null for
 * every text and image.
 */
package com.privavik.pulse.tools.delivery.admin.pages.libraries;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.TitledItemTransTableVisualization;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.URIValue;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackDependency;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrary;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryDependency;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.tools.delivery.admin.internal.Activator;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

public class DependencyVisualization
    extends
        TitledItemTransTableVisualization<Object> {

    private static final ImageSize IMAGE_SIZE = ImageSize.SIZE_32x32;
    private final IAdminDashboard dashboard;

    public DependencyVisualization( IAdminDashboard dashboard ) {
        super( "dependencies", dashboard.getBranding(),
            IMAGE_SIZE.getX() );
        this.dashboard = dashboard;
    }

    @Override
    protected String getTitle( Object element ) {
        // Each kind maps to one section label key. An element of no known kind returns null
        // without consulting the configuration.
        TextKey key = null;
        if ( element instanceof URIValue ) {
            key = LibrariesKeys.LIBRARY_VERSION_DEPENDENCIES_SECTION_SOURCE;
        }
        if ( element instanceof SoftwarePackDependency ) {
            key = LibrariesKeys.LIBRARY_VERSION_DEPENDENCIES_SECTION_PACK;
        }
        if ( element instanceof ThirdPartyLibraryDependency ) {
            key = LibrariesKeys.LIBRARY_VERSION_DEPENDENCIES_SECTION_THIRD_PARTY;
        }
        if ( key == null )
            return null;
        return dashboard.getConfiguration().get( key );
    }

    @Override
    protected String getSubtitle( Object element ) {
        if ( element instanceof URIValue ) {
            URIValue value = (URIValue) element;
            return value.getURI();
        }
        if ( element instanceof SoftwarePackDependency ) {
            SoftwarePackDependency sd = (SoftwarePackDependency) element;
            // Looks the pack up by id to show its branded title. An id with no matching pack is
            // shown as it is, so an unknown id "pack.x" is displayed literally.
            SoftwarePack pack = AdminConsoleRoot.getRoot().getPackByID(
                sd.getId() );
            return pack != null ? pack.getBranding().getTitle() : sd.getId();
        }
        if ( element instanceof ThirdPartyLibraryDependency ) {
            ThirdPartyLibraryDependency dep = (ThirdPartyLibraryDependency) element;
        	// Same fallback as for packs: the library's title when the id resolves, otherwise the
        	// raw dependency id.
        	ThirdPartyLibrary thirdPartyLibrary = AdminConsoleRoot.getRoot().getThirdPartyLibraryByID( dep.getId() );
        	return thirdPartyLibrary != null ? thirdPartyLibrary.getTitle() : dep.getId();
        }
        return null;
    }

    @Override
    protected Image getImage( Object element ) {
        ImageKey key = null;
        if ( element instanceof URIValue ) {
            key = LibrariesKeys.SOURCE_SITE_IMAGE;
        }
        if ( element instanceof SoftwarePackDependency ) {
            key = LibrariesKeys.PACK_DEPENDENCY_IMAGE;
        }
        if ( element instanceof ThirdPartyLibraryDependency ) {
            key = LibrariesKeys.THIRD_PARTY_LIBRARY_DEPENDENCY_IMAGE;
        }
        if ( key == null )
            return null;
        // The configured value for the kind's image key is passed to `Activator` together with the
        // 32x32 size to obtain the image.
        return Activator.getImage( IMAGE_SIZE, dashboard.getConfiguration().get( key ) );
    }

    @Override
    protected Image getRightAlignedImage( Object element ) {
        return null;
    }

    /**
     * Created on the first `getTitleFont` call, using the viewer's table, and then shared by every
     * row.
     */
    private Font titleFont;

    @Override
    protected Font getTitleFont( Object element ) {
        if ( titleFont == null ) {
            titleFont = dashboard.getToolkit().createManagedFont(
                viewer.getTable(),
                SWT.NORMAL,
                1 );
        }
        return titleFont;
    }

}
