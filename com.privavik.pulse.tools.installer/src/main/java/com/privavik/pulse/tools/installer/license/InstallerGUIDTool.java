/*
 * Sends generateGUID requests to the server, either to allocate a GUID or to authorize users for
 * an existing one, and wraps the outcome in an InstallerGUIDResult. Both public methods build the
 * same request shape: a guid element under the request data, carrying generate_action, an optional
 * authorize_guid, and a user_list child of user elements. Server and transport failures are caught
 * and turned into error messages on the result, so callers inspect the result rather than catching
 * exceptions.
 */
package com.privavik.pulse.tools.installer.license;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.maynstall.client.core.HttpErrorResponse;
import org.eclipse.maynstall.client.core.MaynstallActionException;
import org.eclipse.maynstall.client.core.MaynstallActionRequest;
import org.eclipse.maynstall.client.core.MaynstallActionResponse;
import org.w3c.dom.Element;

public class InstallerGUIDTool {

    /**
     * Requests a new GUID and lists the given users alongside it; an empty list sends no
     * user_list.
     */
    public InstallerGUIDResult allocate( List<String> users, IProgressMonitor monitor ) {
        // "generateGUID", parameters: generate_action=allocate|authorize
        //                             authorize_guid=<guid to authorize the users for>
        MaynstallActionRequest request = new MaynstallActionRequest();
        request.setAction( "generateGUID" );
        // The element is created from the request's own document because DOM nodes cannot be
        // appended into a different document.
        Element guidElement = request.getRequestData().getOwnerDocument()
                .createElement( "guid" );
        request.getRequestData().appendChild( guidElement );
        guidElement.setAttribute( "generate_action", "allocate" );
        if ( !users.isEmpty() ) {
            encodeUsers( guidElement, users );
        }
        // The result keeps the same list so its messages can name the users.
        InstallerGUIDResult result = new InstallerGUIDResult( InstallerGUIDAction.ALLOCATE, users );
        
        try {
            MaynstallActionResponse response = request.execute();
            result.setResponse( response.getResponseData() );
        } catch (HttpErrorResponse hex ) {
            result.addError( "Could not communicate with the server." );
        } catch ( MaynstallActionException e ) {
            if ( "java.lang.IllegalArgumentException".equals( e.getServerSideExceptionClassName() ) ) {
                result.addError( e.getMessage() );
            } else {
                result.addError("An unexpected exception occurred while communicating with the server.");
            }
        } catch ( IOException e ) {
            result.addError("An I/O exception occurred while communicating with the server." );
        }
        return result;
    }

    /**
     * Grants the listed users access to an existing GUID, which is sent as authorize_guid.
     */
    public InstallerGUIDResult authorize( List<String> users, String guid,
            IProgressMonitor monitor ) throws HttpErrorResponse, IOException {
        MaynstallActionRequest request = new MaynstallActionRequest();
        request.setAction( "generateGUID" );
        Element guidElement = request.getRequestData().getOwnerDocument()
                .createElement( "guid" );
        request.getRequestData().appendChild( guidElement );
        guidElement.setAttribute( "generate_action", "authorize" );
        guidElement.setAttribute( "authorize_guid", guid );
        if ( !users.isEmpty() ) {
            encodeUsers( guidElement, users );
        }
        InstallerGUIDResult result = new InstallerGUIDResult( InstallerGUIDAction.AUTHORIZE, users );

        try {
            MaynstallActionResponse response = request.execute();
            result.setResponse( response.getResponseData() );
        } catch ( HttpErrorResponse hex ) {
            result.addError( "Could not communicate with the server." );
        } catch ( MaynstallActionException e ) {
            if ( "java.lang.IllegalArgumentException".equals( e.getServerSideExceptionClassName() ) ) {
                result.addError( e.getMessage() );
            } else if ( "java.security.AccessControlException".equals( e.getServerSideExceptionClassName() ) ) {
                result.addError( MessageFormat
                        .format(
                                "You are not permitted to authorize users for GUID {0}; contact the owner of the GUID for authorization",
                                guid ) );
            } else {
                result.addError( "An unexpected exception occurred while communicating with the server." );
            }
        } catch ( IOException e ) {
            result.addError( "An I/O exception occurred while communicating with the server." );
        }
        return result;
    }

    /**
     * Appends one user_list element holding one user element per name, with the name in its value
     * attribute; e.g. [a, b] yields two user children. The guard keeps an empty list from adding
     * an empty user_list.
     */
    private void encodeUsers( Element groupElement, List<String> users ) {
        if ( users.isEmpty() )
            return;

        Element element = groupElement.getOwnerDocument().createElement( "user_list" );
        for ( String user : users ) {
            Element userElement = element.getOwnerDocument().createElement( "user" );
            userElement.setAttribute( "value", user );
            element.appendChild( userElement );
        }
        groupElement.appendChild( element );
    }
}
