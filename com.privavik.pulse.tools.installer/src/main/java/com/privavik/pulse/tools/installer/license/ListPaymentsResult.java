/*
 * Collects the payments parsed by LicenseMachineTool.listPayments and prints them as an indented
 * report. Each payment shows its common fields, then its type-specific fields, then one block per
 * user enablement. Status recorded during the request or parsing is printed after the report
 * whenever the result is not OK.
 */
package com.privavik.pulse.tools.installer.license;

import com.privavik.pulse.tools.installer.model.BaseResult;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class ListPaymentsResult extends BaseResult {

    /**
     * Kept in insertion order, which is the order the payments appeared in the server response.
     */
    private List<PaymentInfo> payments = new ArrayList<PaymentInfo>();
    
    public ListPaymentsResult() {
    }
    
    public void addPayment( PaymentInfo payment ) {
        payments.add( payment );
    }
    
    @Override
    protected void displayInnerResult( PrintWriter writer, int indentLevel ) {
        if ( !payments.isEmpty() ) {
            for ( PaymentInfo payment : payments ) {
                printHeader(writer, 0, "Payment: ", payment.getId() );
                printField(writer, 1, "Order: ", payment.getOrder() );
                printField(writer, 1, "Payment date: ", payment.getPaymentDate() );
                printField(writer, 1, "Type: ", payment.getType().getDescription() );
                switch ( payment.getType() ) {
                case ONEINSTALL_PERPETUAL:
                    printField( writer, 1, "Total enablements: ", payment.getTotalEnablements() );
                    printField( writer, 1, "Remaining enablements: ", payment.getRemainingEnablements() );
                    printField( writer, 1, "Installer version: ", payment.getInstallerAlias() );
                    break;
                case ONEINSTALL_SAAS:
                    String guid = payment.getInstallerGuid();
                    // A SAAS payment with a blank GUID prints neither GUID nor expiry, leaving
                    // just the common fields and enablements.
                    if ( guid == null || ( guid = guid.trim() ).length() <= 0 )
                        break;
                    printField( writer, 1, "Installer GUID: ", payment.getInstallerGuid() );
                    printField( writer, 1, "Expires on: ", payment.getExpiresOn() );
                    break;
                }
                for ( EnablementInfo enablement : payment.getEnablements() ) {
                    // Enablement headers carry no value, so they print as a bare label at indent
                    // 1, with the details one level deeper.
                    printHeader( writer, 1, "Enablement: ", null );
                    printField( writer, 2, "Display name: ", enablement.getDisplayName() );
                    printField( writer, 2, "Email: ", enablement.getEmailAddress() );
                    printField( writer, 2, "Enabled on: ", enablement.getEnabledOn() );
                    printField( writer, 2, "Expires on: ", enablement.getExpiresOn() );
                }
            }
        } else {
            writer.println("No payments found." );
        }
        if (!result.isOK()) {
            displayStatus(result, writer, indentLevel);
        }
    }

    /**
     * Headers print an empty string for a null value, where printField prints unknown; indent 0
     * skips printIndent entirely.
     */
    private void printHeader( PrintWriter writer, int indentLevel, String label, Object value ) {
        if ( indentLevel > 0 )
            printIndent( writer, indentLevel );
        writer.print( label );
        writer.println( value == null ? "" : value );
    }
    
    /**
     * A null value, such as an unparsable date or an absent integer, shows as unknown; dates
     * otherwise print through Date.toString.
     */
    private void printField( PrintWriter writer, int indentLevel, String label, Object value ) {
        printIndent( writer, indentLevel );
        writer.print( label );
        writer.println( value == null ? "unknown" : value );
    }
    
    @Override
    protected String getBaseErrorMessage() {
        return "Errors were detected while listing payments";
    }
}
