/*
 * Supplies a JFace structured viewer with the admin console's navigation, plus labels, fonts and
 * enablement for it: a flat list of master nodes once the console is authenticated, otherwise only
 * the login node. The constructor builds every node once from the same dashboard. getElements
 * rebuilds the list on each call, walking the six top-level nodes in a fixed order, appending a
 * parent followed by its surviving children and dropping identified nodes whose id is in the
 * system-wide filter list. Nodes with children count as disabled and are drawn bold;
 * getInitialSelection and getNodes both work from getElements.
 */
package com.privavik.pulse.tools.delivery.admin.container;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.IEnablementProvider;
import com.privavik.pulse.common.delivery.model.config.AdminConsoleSettings;
import com.privavik.pulse.tools.delivery.admin.internal.ConsoleStartupServices;
import com.privavik.pulse.tools.delivery.admin.model.AbstractMasterNode;
import com.privavik.pulse.tools.delivery.admin.model.AdministrationNode;
import com.privavik.pulse.tools.delivery.admin.model.AdvancedTeamsNode;
import com.privavik.pulse.tools.delivery.admin.model.DashboardNode;
import com.privavik.pulse.tools.delivery.admin.model.IIdentifiedMasterNode;
import com.privavik.pulse.tools.delivery.admin.model.LoginNode;
import com.privavik.pulse.tools.delivery.admin.model.MasterNodeFactory;
import com.privavik.pulse.tools.delivery.admin.model.PoliciesNode;
import com.privavik.pulse.tools.delivery.admin.model.SecureDeliveryCenterNode;
import com.privavik.pulse.tools.delivery.admin.model.SoftwareCollectionsNode;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.IFontProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

public class AdminConsoleNavigationProvider extends LabelProvider
    implements IStructuredContentProvider, ILabelProvider, IFontProvider, IEnablementProvider {

    private LoginNode login;
    private DashboardNode dashboardNode;
    private SecureDeliveryCenterNode center;
    private AdvancedTeamsNode advancedTeams;
    private SoftwareCollectionsNode libraries;
    private PoliciesNode policies;
    private AdministrationNode administration;
    /**
     * Supplied by the caller and handed back by getFont for the dashboard and for parent nodes; no
     * code here disposes it.
     */
    private Font boldFont;

    public AdminConsoleNavigationProvider( IAdminDashboard dashboard, Font boldFont ) {
        this.boldFont = boldFont;
        // The factory is initialized with the dashboard before any node is constructed.
        MasterNodeFactory.getInstance().initialize( dashboard );
        login = new LoginNode( dashboard );
        dashboardNode = new DashboardNode( dashboard );
        center = new SecureDeliveryCenterNode( dashboard );
        advancedTeams = new AdvancedTeamsNode( dashboard );
        libraries = new SoftwareCollectionsNode( dashboard );
        policies = new PoliciesNode( dashboard );
        administration = new AdministrationNode( dashboard );
    }

    /**
     * Picks the first leaf in the flat list: if the dashboard has children, its first unfiltered
     * child is returned when that child is itself a leaf. When unauthenticated, or when no listed
     * node is a leaf, the login node is returned, even though the authenticated list never
     * contains it.
     */
    public Object getInitialSelection() {
        if( ConsoleStartupServices.getInstance().isAuthenticated() ) {
            Object[] elements = getElements( null );
            if( elements != null ) {
                for( Object o : elements ) {
                    if( isEnabled( o ) ) {
                        return o;
                    }
                }
            }
        }
        return login;
    }

    public Image getImage( Object element ) {
        return null;
    }

    /**
     * Master nodes show their own label; any other element gets the LabelProvider default, its
     * toString, or an empty string for null.
     */
    public String getText( Object element ) {
        if( element instanceof AbstractMasterNode ) {
            return ( (AbstractMasterNode)element ).getLabel();
        } else {
            return super.getText( element );
        }
    }

    /**
     * Nothing is kept from the input, and getElements ignores its argument, so the viewer's input
     * value has no effect on the node list.
     */
    public void inputChanged( Viewer viewer, Object oldInput, Object newInput ) {

    }

    /**
     * A new list is built on every call, so changes to the filter settings or to a node's children
     * appear on the next refresh. Only the top-level nodes and their direct children are listed;
     * grandchildren are never walked.
     */
    public Object[] getElements( Object arg ) {
        if( ConsoleStartupServices.getInstance().isAuthenticated() ) {
            List<AbstractMasterNode> list = new ArrayList<AbstractMasterNode>();

            addNodeAndChildren( list, dashboardNode );
            addNodeAndChildren( list, center );
            addNodeAndChildren( list, advancedTeams );
            addNodeAndChildren( list, libraries );
            addNodeAndChildren( list, policies );
            addNodeAndChildren( list, administration );

            return list.toArray();
        } else {
            return new Object[] { login };
        }
    }
    
    /**
     * Matching uses isAssignableFrom, so asking for a superclass returns the listed nodes of all
     * its subclasses; when unauthenticated, only the login node can match.
     */
    public Set<AbstractMasterNode> getNodes( Class<? extends AbstractMasterNode> clazz ) {
        Set<AbstractMasterNode> set = new HashSet<>();
        addNodes( clazz, getElements( null ), set );
        return set;
    }
    
    private void addNodes( Class<? extends AbstractMasterNode> clazz, Object[] elements, Set<AbstractMasterNode> set ) {
        if( elements == null ) {
            return;
        }
        for( Object e : elements ) {
            // The cast holds because getElements returns only master nodes.
            AbstractMasterNode node = (AbstractMasterNode)e;
            if( clazz.isAssignableFrom( node.getClass() ) ) {
                set.add( node );
            }
        }
    }

    /**
     * Identified children are dropped when filtered, and other children are always kept. With
     * survivors, the parent is added ahead of them without a filter check. With none, the node is
     * added only if it is a leaf, identified and not filtered. Example: for a parent whose two
     * identified children are both filtered, the list here ends empty, but isEnabled still sees
     * the original children and returns false, so the parent is dropped too.
     */
    private void addNodeAndChildren( List<AbstractMasterNode> list, AbstractMasterNode node ) {
        List<AbstractMasterNode> children = new ArrayList<AbstractMasterNode>();
        
        if( node.getChildren() != null && !node.getChildren().isEmpty() ) {
            // check children that should be added
            for( AbstractMasterNode child : node.getChildren() ) {
                if( child instanceof IIdentifiedMasterNode ) {
                    if( shouldFilterNode( (IIdentifiedMasterNode)child ) ) {
                        continue;
                    }
                }
                children.add( child );
            }
        }
        
        if( children.isEmpty() ) {
            if( isEnabled( node ) ) {
                if( node instanceof IIdentifiedMasterNode && !shouldFilterNode( (IIdentifiedMasterNode)node ) ) {
                    list.add( node );
                }
            }
        } else {
            list.add( node );
            list.addAll( children );            
        }
    }
    
    /**
     * A null settings object or a null filter list means nothing is filtered; otherwise a node is
     * filtered when its id is in the list, which is read again on every call.
     */
    private boolean shouldFilterNode( IIdentifiedMasterNode node ) {
        AdminConsoleSettings adminConsoleSettings =
            AdminConsoleRoot.getRoot().getSystemWideSettings().getAdminConsoleSettings();
        if( adminConsoleSettings == null ) {
            return false;
        }
        if( adminConsoleSettings.getNodesToFilter() == null ) {
            return false;
        }
        return adminConsoleSettings.getNodesToFilter().contains( node.getNodeId() );
    }

    /**
     * The dashboard is bold even when it has no children. For other elements, a null return makes
     * the viewer use its default font, so only parents are bold; the cast assumes a master node.
     */
    public Font getFont( Object element ) {
        if( element.equals( dashboardNode ) ) {
            return boldFont;
        } else {
            List<AbstractMasterNode> children = ( (AbstractMasterNode)element ).getChildren();
            if( children == null || children.isEmpty() ) {
                return null;
            } else {
                return boldFont;
            }
        }
    }

    /**
     * Checked on the node's full child list, before any filtering, so a parent stays disabled even
     * when all its children are filtered away.
     */
    public boolean isEnabled( Object o ) {
        List<AbstractMasterNode> children = ( (AbstractMasterNode)o ).getChildren();
        if( children == null || children.isEmpty() ) {
            return true;
        } else {
            return false;
        }
    }

    public DashboardNode getDashboardNode() {
        return dashboardNode;
    }

    /**
     * Disabled nodes may not be selected.
     */
    public boolean isAllowSelectDisabled() {
        // Together with isEnabled, this leaves only nodes without children selectable.
        return false;
    }

}
