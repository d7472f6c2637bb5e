/*
 * Prints the outcome of granting or revoking a machine's right to create installers under a
 * payment. It prints a confirmation once a change has been recorded, then any errors held in the
 * inherited result status.
 */
package com.privavik.pulse.tools.installer.license;

import com.privavik.pulse.tools.installer.model.BaseResult;

import java.io.PrintWriter;

public class MachinePrivilegesResult extends BaseResult {

    private LicenseMachineTool.PrivilegesAction action;
    private String alias;
    private String payment;
    
    /**
     * Called only after the server accepted the change. Until then action stays null and no
     * confirmation is printed.
     */
    public void machinePrivilegesModified( String payment, String alias, LicenseMachineTool.PrivilegesAction action ) {
        this.payment = payment;
        this.alias = alias;
        this.action = action;
    }
    
    @Override
    protected void displayInnerResult( PrintWriter writer, int indentLevel ) {
        // A null action means machinePrivilegesModified was never called, so this part prints
        // nothing and only errors can appear.
        if ( action != null ) {
            switch ( action ) {
            case GRANT:
                writer.println("Authorized " + alias + " to create installers using payment "
                        + payment );
                break;
            case REVOKE:
                writer.println( "Revoked " + alias
                        + " from creating installers via payment " + payment );
                break;
            }
        }
        // This check runs after the confirmation, so a recorded change and errors can both be
        // printed.
        if ( !result.isOK() ) {
            displayStatus( result, writer, indentLevel );
        }
    }

    @Override
    protected String getBaseErrorMessage() {
        return "Errors were detected while modifying machine rights";
    }
    
}
