/*
 * Turns the server's reply to a GUID allocate or authorize request into console messages. The tool
 * builds it with the action and user list. It hands over the response element through setResponse
 * when the call succeeds, or adds errors when it fails. The inherited display logic then calls
 * displayInnerResult, which reports the GUID outcome if a response was set and then any error
 * status.
 */
package com.privavik.pulse.tools.installer.license;

import com.privavik.pulse.tools.installer.model.BaseResult;

import java.io.PrintWriter;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class InstallerGUIDResult extends BaseResult {

    private final InstallerGUIDAction action;
    private final List<String> users;
    /**
     * Stays null when the request failed, so displayInnerResult prints only the status.
     */
    private Element responseData;

    public InstallerGUIDResult( InstallerGUIDAction action, List<String> users ) {
        this.action = action;
        this.users = users;
    }

    @Override
    protected void displayInnerResult( PrintWriter writer, int indentLevel ) {
        if ( responseData != null ) {
            NodeList children = responseData.getChildNodes();
            Element guidElement = null;
            // Takes the first direct child element tagged guid and skips other nodes such as
            // whitespace text.
            for ( int i = 0; i < children.getLength(); i++ ) {
                Node currentChild = children.item( i );
                if ( currentChild instanceof Element ) {
                    if ( ( (Element)currentChild ).getTagName().equals( "guid" ) ) {
                        guidElement = (Element)currentChild;
                        break;
                    }
                }
            }
            String guid = guidElement.getAttribute( "value" );
            // Only the exact string true counts as authorized; a missing attribute reads as an
            // empty string and so as not authorized.
            boolean authorized = "true".equals( guidElement.getAttribute( "authorized" ) );
            switch ( action ) {
            case ALLOCATE:
                if ( authorized ) {
                    writer.println( "GUID " + guid + " is ready for you to use." );
                    if ( !users.isEmpty() ) {
                        writer.println( "GUID " + guid + " may also be used by " + users
                                + "." );
                    }
                } else {
                    writer.println( "Could not allocate a GUID for you to use." );
                }
                break;
            case AUTHORIZE:
                if ( authorized ) {
                    // With one user the message names that user alone; with several it prints the
                    // whole list, e.g. [a, b].
                    if ( users.size() > 1 )
                        writer.println( "Users " + users
                                + " have been authorized to use GUID "
                                + guid + "." );
                    else
                        writer.println( "User "
                                + users.get( 0 )
                                + " has been authorized to use GUID "
                                + guid + "." );
                } else {
                    writer.println( "Could not authorize " + users
                            + " to use GUID " + guid );
                }
                break;
            }
        }
        // Runs whether or not a response arrived, so errors recorded by the tool are printed in
        // both cases.
        if ( !result.isOK() ) {
            displayStatus( result, writer, indentLevel );
        }
    }

    @Override
    protected String getBaseErrorMessage() {
        return "Errors were detected while managing the GUID.";
    }

    public void setResponse(Element responseData ) {
        this.responseData = responseData;
    }
}
