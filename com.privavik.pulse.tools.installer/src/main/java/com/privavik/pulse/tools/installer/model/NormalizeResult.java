/*
 * Records the outcome of normalizing files and the file it was written to, if any, and prints a
 * summary through the displayInnerResult override.
 */
package com.privavik.pulse.tools.installer.model;

import java.io.File;
import java.io.PrintWriter;
import java.text.MessageFormat;

public class NormalizeResult extends BaseResult {

	@Override
	protected String getBaseErrorMessage() {
		return "Issues found while normalizing files";
	}
	
	/**
	 * Set if result was written.
	 */
	private File outputFile;
	
	public File getOutputFile() {
		return outputFile;
	}
	
	public void setOutputFile( File outputFile ) {
		this.outputFile = outputFile;
	}

	/**
	 * Prints the one-word outcome, then the status details only when the result is not OK, then
	 * either the absolute output path or a note that nothing was written.
	 */
	@Override
	protected void displayInnerResult(PrintWriter pw, int level) {
		pw.println( "Normalize results: " + this.getShortResult() );
		if( !this.getResult().isOK() )
			this.displayStatus( this.getResult(), pw, level );
		if( this.outputFile == null ) {
			printIndent( pw, level );
			pw.println( "No output written" );
		} else {
			printIndent( pw, level );
			pw.println( MessageFormat.format("Output placed in: {0}",this.outputFile.getAbsolutePath()) );
		}
	}	
	
	/**
	 * Errors are checked first, so a result with both errors and warnings reports Failed.
	 */
	private String getShortResult() {
		if( this.hasErrors() )
			return "Failed";
		else if(this.hasWarnings() )
			return "Success with Warnings";
		else
			return "Success";
	}	
	
}
