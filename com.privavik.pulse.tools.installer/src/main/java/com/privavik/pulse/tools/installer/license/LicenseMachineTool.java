/*
 * Talks to the license server for two jobs: granting or revoking a machine's right to build
 * installers against a payment, and listing the caller's payments with their user enablements.
 * Each public method builds a MaynstallActionRequest and executes it. On failure it maps transport
 * or server errors to messages on its result object and returns early; progress advances only on
 * success. listPayments then walks the response XML through readPayment and readEnablement. These
 * use the shared attribute helpers and record parse problems on the same result instead of failing
 * the whole listing.
 */
package com.privavik.pulse.tools.installer.license;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.maynstall.client.core.HttpErrorResponse;
import org.eclipse.maynstall.client.core.MaynstallActionException;
import org.eclipse.maynstall.client.core.MaynstallActionRequest;
import org.eclipse.maynstall.client.core.MaynstallActionResponse;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LicenseMachineTool {

    /**
     * Grant or revoke a machine's rights to create installers using a payment.
     * 
     * @return result
     */
    public static MachinePrivilegesResult modifyMachinePrivileges(
            String paymentId, String machineAlias, PrivilegesAction action,
            IProgressMonitor monitor ) {
        // One unit of work, reported after the request succeeds; failures return without reporting
        // it.
        SubMonitor progress = SubMonitor.convert( monitor, 1 );
        MachinePrivilegesResult result = new MachinePrivilegesResult();
        MaynstallActionRequest request = new MaynstallActionRequest();
        request.setAction( "modifyMachinePrivileges" );
        Element requestData = request.getRequestData();
        requestData.setAttribute( "payment", paymentId );
        requestData.setAttribute( "machineAlias", machineAlias );
        // The enum constant name, GRANT or REVOKE, is sent as the action value.
        requestData.setAttribute( "action", action.toString() );
        try {
            request.execute();
        } catch (HttpErrorResponse hex ) {
            result.addError( "Could not communicate with the server." );
            return result;
        } catch ( MaynstallActionException e ) {
            if ( "java.lang.IllegalArgumentException"
                    .equals( e.getServerSideExceptionClassName() ) ) {
                result.addError( e.getMessage() );
            } else {
                result.addError( "An unexpected exception occurred while communicating with the server." );
            }
            return result;
        } catch ( IOException e ) {
            result.addError( "An I/O exception occurred while communicating with the server." );
            return result;
        }
        progress.worked( 1 );
        // Recorded only after the server accepted the change, so a failed call leaves the result
        // without it.
        result.machinePrivilegesModified( paymentId, machineAlias, action );
        return result;
    }

    public static ListPaymentsResult listPayments( IProgressMonitor monitor ) {
        // Two units: one for the server round trip and one for parsing the payments.
        SubMonitor progress = SubMonitor.convert( monitor, 2 );

        ListPaymentsResult result = new ListPaymentsResult();
        MaynstallActionRequest request = new MaynstallActionRequest();
        request.setAction( "getLicenseInfo" );
        MaynstallActionResponse response;
        try {
            response = request.execute();
        } catch ( HttpErrorResponse hex ) {
            result.addError( "Could not communicate with the server." );
            return result;
        } catch ( MaynstallActionException e ) {
            if ( "java.lang.IllegalArgumentException"
                    .equals( e.getServerSideExceptionClassName() ) ) {
                result.addError( e.getMessage() );
            } else {
                result.addError( "An unexpected exception occurred while communicating with the server." );
            }
            return result;
        } catch ( IOException e ) {
            result.addError( "An I/O exception occurred while communicating with the server." );
            return result;
        }
        progress.worked( 1 );
        // Only direct payment children of the response are read, in document order; a response
        // with none yields an empty list, which displays as no payments.
        List<Element> paymentElements = children( response.getResponseData(),
                "payment" );
        for ( Element paymentElement : paymentElements ) {
            result.addPayment( readPayment( paymentElement, result ) );
        }

        progress.worked( 1 );
        return result;
    }

    private static PaymentInfo readPayment( Element paymentElement,
            ListPaymentsResult result ) {
        // Fields common to every payment are read first, then type-specific ones. A bad date adds
        // an error, but the payment is still returned with that date left null.
        PaymentInfo payment = new PaymentInfo();
        payment.setId( paymentElement.getAttribute( "id" ) );
        try {
            payment.setPaymentDate( getDateAttribute( paymentElement,
                    "paymentDate" ) );
        } catch ( ParseException e ) {
            result.addError( "Could not determine the payment date of Payment "
                    + payment.getId() + "." );
        }
        payment.setOrder( getIntegerAttribute( paymentElement, "order" ) );
        payment.setType( PaymentInfo.PaymentType.fromString( paymentElement
                .getAttribute( "type" ) ) );
        payment.setKind( paymentElement.getAttribute( "paymentType" ) );
        // PERPETUAL payments carry enablement counts and an installer alias, while SAAS payments
        // carry an installer GUID and an expiry date.
        switch ( payment.getType() ) {
        case ONEINSTALL_PERPETUAL:
            payment.setTotalEnablements( getIntegerAttribute( paymentElement,
                    "totalEnablements" ) );
            payment.setRemainingEnablements( getIntegerAttribute(
                    paymentElement, "remainingEnablements" ) );
            payment.setInstallerAlias(paymentElement.getAttribute( "alias" ) );
            break;
        case ONEINSTALL_SAAS:
            payment.setInstallerGuid( paymentElement.getAttribute( "guid" ) );
            try {
                payment.setExpiresOn( getDateAttribute( paymentElement,
                        "expiresOn" ) );
            } catch ( ParseException e ) {
                result
                        .addError( "Could not determine the payment date of Payment "
                                + payment.getId() + "." );
            }
            break;
        }
        List<Element> enablements = children( paymentElement, "user_enablement" );
        for ( Element enablementElement : enablements ) {
            payment.addEnablement( readEnablement( enablementElement, result ) );
        }
        return payment;
    }
    
    private static EnablementInfo readEnablement( Element enablementElement,
            ListPaymentsResult result ) {
        // Unparsable enablement dates are recorded as warnings, unlike the errors readPayment adds
        // for payment dates, and the enablement is still returned.
        EnablementInfo enablement = new EnablementInfo();
        try {
            enablement.setEnabledOn( getDateAttribute( enablementElement,
                    "enabledOn" ) );
        } catch ( ParseException e ) {
            result.addWarning( "Could not determine an enablement date." );
        }
        try {
            enablement.setExpiresOn( getDateAttribute( enablementElement,
                    "expires_on" ) );
        } catch ( ParseException e ) {
            result.addWarning( "Could not determine an expiration date." );
        }
        enablement.setEmailAddress( enablementElement
                .getAttribute( "email_address" ) );
        enablement
                .setDisplayName( enablementElement.getAttribute( "display_name" ) );
        enablement.setUserId( getIntegerAttribute( enablementElement, "user_id" ) );
        return enablement;
    }

    /**
     * Trims and parses a decimal integer: " 42 " gives 42, while blank or missing gives null, so
     * callers can tell unknown from zero. Non-numeric text throws NumberFormatException out to the
     * caller.
     */
    private static Integer getIntegerAttribute( Element element, String name ) {
        String attr = element.getAttribute( name );
        if ( attr == null || ( attr = attr.trim() ).length() == 0 )
            return null;
        return Integer.parseInt( attr );
    }

    /**
     * Expects year-month-day hour:minute:second with a 24-hour clock, parsed in the default time
     * zone. Blank gives null, and unparsable text throws ParseException for the caller to record.
     */
    private static Date getDateAttribute( Element element, String name )
            throws ParseException {
        String dateString = element.getAttribute( name );
        if ( dateString == null
                || ( dateString = dateString.trim() ).length() == 0 )
            return null;
        SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
        return sdf.parse( dateString );
    }

    /**
     * Collects direct child elements whose node name equals name, ignoring text nodes and deeper
     * descendants; no matches gives an empty list.
     */
    private static List<Element> children( Element element, String name ) {
        List<Element> matching = new ArrayList<Element>();
        NodeList children = element.getChildNodes();
        if ( children == null )
            return matching;
        for ( int i = 0; i < children.getLength(); i++ ) {
            Node child = children.item( i );
            if ( child instanceof Element ) {
                Element childElement = (Element)child;
                if ( name.equals( childElement.getNodeName() ) ) {
                    matching.add( childElement );
                }
            }
        }
        return matching;
    }
    
    /**
     * Sent to the server by constant name in modifyMachinePrivileges.
     */
    public enum PrivilegesAction {
        GRANT, REVOKE;
    }
    
}
