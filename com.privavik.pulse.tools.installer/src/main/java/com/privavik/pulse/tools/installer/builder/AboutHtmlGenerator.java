/*
 * Writes an HTML "About" report for a built installer into the target file handed to the
 * superclass. generate opens the output and then writes, in a fixed order, a header, build
 * summary, table of contents, build result text, target overview, configuration settings and
 * sequence flows, then a footer. The table of contents links by the names passed as the first
 * argument of each section's addTableHeading. Sequence cells link to "seq-<id>" anchors that only
 * the sequence section defines. The inherited colored flag is shared by all row writers and
 * decides the background of the next row.
 */
package com.privavik.pulse.tools.installer.builder;

import com.privavik.pulse.installer.model.MBoolean;
import com.privavik.pulse.installer.model.MConfiguration;
import com.privavik.pulse.installer.model.MImage;
import com.privavik.pulse.installer.model.MImages;
import com.privavik.pulse.installer.model.MImagesEntry;
import com.privavik.pulse.installer.model.MInstallerInstance;
import com.privavik.pulse.installer.model.MInstallerTarget;
import com.privavik.pulse.installer.model.MInteger;
import com.privavik.pulse.installer.model.MKeyedValue;
import com.privavik.pulse.installer.model.MOnRedirect;
import com.privavik.pulse.installer.model.MPath;
import com.privavik.pulse.installer.model.MProcessor;
import com.privavik.pulse.installer.model.MRectangle;
import com.privavik.pulse.installer.model.MRun;
import com.privavik.pulse.installer.model.MSequence;
import com.privavik.pulse.installer.model.MStep;
import com.privavik.pulse.installer.model.MText;
import com.privavik.pulse.installer.model.MUninstaller;
import com.privavik.pulse.tools.installer.model.BaseResult;
import com.privavik.pulse2.client.common.PulseBuild;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SortedSet;

import org.eclipse.equinox.p2.metadata.Version;

public class AboutHtmlGenerator extends AbstractHTMLGenerator {

    private MInstallerInstance instance;
    private MInstallerTarget target;
    /**
     * Build duration supplied by the caller, shown as-is in the summary's elapsed-time cell.
     */
    private long elapsedTime;
    private File packageFile;
    private BaseResult result;
    /**
     * May be null, in which case the summary shows "unknown".
     */
    private Version installerVersion;
    
    public AboutHtmlGenerator(File targetFile,
    		File packageFile,
    		MInstallerInstance instance, MInstallerTarget target, long elapsedTime, BaseResult result,
    		Version installerVersion) 
    		throws Exception
    {
    	super(targetFile);
    	this.instance = instance;
    	this.packageFile = packageFile;
    	this.target = target;
    	this.elapsedTime = elapsedTime;
    	this.result = result;
    	this.installerVersion = installerVersion;
    }
    
    /**
     * Each section appends to the same open output, so the call order here is the order of the
     * page. close sits in finally so the output is released even when a section throws.
     */
    public void generate() throws Exception
    {
    	open();
    	try {        
    		header("About Installer " + targetFile.getName());
    		addBuildDetails();
    		addTableOfContents();
    		addBuildResults();
    		addTargetOverview();
    		addConfiguration();
    		addSequences();
    		footer();
    	} finally {
    		close();
    	}
    }

	/**
	 * The last argument of addTableHeading matches the number of cells each row of that table
	 * uses: one here, two in the summary and five in the configuration table.
	 */
	private void addTableOfContents() {
		startTable();
		addTableHeading("toc", "Table of Contents", 1);
		addLinkRow("Build Summary", "summary");
		addLinkRow("Build Results", "results");
		addLinkRow("Target Overview for [" + target.getName() + "]", "target");
		addLinkRow("Configuration Settings", "configuration");
		addLinkRow("Sequence Flows", "sequences");	
		endTable();
	}
    
    
    protected void addBuildDetails() {
		startTable();
		addTableHeading("summary", "Build Summary", 2);
		startDataRow();
		addLabelCell("Packaged file name:");
		addTextCell(packageFile.getName(), Alignment.LEFT, true);
		stopDataRow();
		startDataRow();
		addLabelCell("Packaged file size:");
		// The size cell needs the package to exist on disk; otherwise it shows "n/a".
		if (packageFile.exists()) {
			addBytesCell(packageFile.length());
		} else {
			addTextCell("n/a", Alignment.LEFT, true);
		}
		stopDataRow();
		startDataRow();
		addLabelCell("Build completed at:");
		// The completion time is the moment the report is written, not a value passed in.
		addDateCell(System.currentTimeMillis());
		stopDataRow();
		startDataRow();
		addLabelCell("Build elapsed time:");
		addElapsedCell(elapsedTime);
		stopDataRow();
		startDataRow();
		addLabelCell("CLI version:");
		addTextCell(PulseBuild.getVersion(new String[] {"com.privavik.pulse2.commandline.common"}).toString(), Alignment.LEFT, true);
		stopDataRow();
		startDataRow();
		addLabelCell("Installer version:");
		addTextCell(installerVersion != null ? installerVersion.toString() : "unknown", Alignment.LEFT, true);
		stopDataRow();
		
		endTable();
    }
    
    /**
     * The result prints its own text into an in-memory writer. That text goes through encodeString
     * before the courier font tag is added, so only the result text is encoded and the tag is not.
     */
    private void addBuildResults() {
    	StringWriter writer = new StringWriter();
    	PrintWriter printWriter = new PrintWriter(writer);
    	result.displayResult(printWriter);
    	String resultText = encodeString(writer.toString());
		startTable();
		addTableHeading("results", "Build Results", 1);
		startDataRow();
		addTextCell("<font face='courier'>" + resultText + "</font>", Alignment.LEFT, true);
		stopDataRow();
		endTable();
    }
    
    
	private void addTargetOverview()
	{
		startTable();
		addTableHeading("target", "Target Overview for [" + target.getName() + "]", 2);
		
		startDataRow();
		addLabelCell("Install primary sequence:");
		addSequenceLinkCell(instance.getPrimarySequence());
		stopDataRow(); 
		
		startDataRow();
		addLabelCell("Install unattended sequence:");
		// A missing unattended installer gives a null id, which addSequenceLinkCell renders as
		// "n/a".
		addSequenceLinkCell(instance.getUnattended() != null ? instance.getUnattended().getPrimarySequence() : null);
		stopDataRow();
		
		MUninstaller uninstaller = instance.getUninstaller();
		// The two uninstall rows appear only when the instance has an uninstaller.
		if (uninstaller != null) {
			startDataRow();
			addLabelCell("Uninstall primary sequence:");
			addSequenceLinkCell(uninstaller.getSequence());
			stopDataRow(); 
			
			startDataRow();
			addLabelCell("Uninstall unattended sequence:");
			addSequenceLinkCell(uninstaller.getUnattended() != null ? uninstaller.getUnattended().getPrimarySequence() : null);
			stopDataRow();
		}
		
		endTable();
	}

		/**
		 * The href must match the anchor written in addSequences; for example, id "main" links to
		 * "#seq-main".
		 */
		private void addSequenceLinkCell(String sequenceId) {
			if (sequenceId == null) {
				addTextCell("n/a", Alignment.LEFT, true);
			} else {
				addTextCell("<a href=\"#seq-" + sequenceId + "\">" + sequenceId + "</a>", Alignment.LEFT, true);
			}
		}

    
    /**
     * All configurations share one five-column table. Each contributes a title row padded to five
     * cells, a column-header row and then one row per keyed value.
     */
    protected void addConfiguration() {
    	startTable();
    	addTableHeading("configuration", "Configuration Settings", 5);
    	for (MConfiguration configuration:  instance.getConfiguration()) {
    		
    		//group
    		startHeadersRow();
    		String title;
    		// A non-global configuration is titled by its locale string; for example, "de" gives
    		// "Locale [de] Settings".
    		if (configuration.isGlobal()) {
    			title = "Global Settings";
    		} else {
    			title = "Locale [" + configuration.getLocaleString() + "] Settings";
    		}
    		addTextCell("<font size=\"+1\"><strong>" + title + "</strong></font> (* indicates default)", Alignment.LEFT, false);
    		addTextCell("&nbsp;", Alignment.LEFT, false);
    		addTextCell("&nbsp;", Alignment.LEFT, false);
    		addTextCell("&nbsp;", Alignment.LEFT, false);
    		addTextCell("&nbsp;", Alignment.LEFT, true);
    		stopHeadersRow();
    		
    		//header
    		startHeadersRow();
    		addHeaderCell("Configuration Key", Alignment.LEFT);
    		addHeaderCell("Type", Alignment.LEFT);
    		addHeaderCell("Scopes", Alignment.LEFT);
    		addHeaderCell("&nbsp;", Alignment.LEFT);
    		addHeaderCell("Value", Alignment.LEFT);
    		stopHeadersRow();
    		
    		//values    		
    		for (MKeyedValue keyedValue : configuration.getValues()) {
    			addKeyedValue(keyedValue);
    		}
    	}
    	endTable();
    }
    
        
    /**
     * Known value types fill five cells: key, type name, scopes, default marker and value. A keyed
     * value of any other type gets only the key cell before the row is closed.
     */
    private void addKeyedValue(MKeyedValue keyedValue) {
    	// The provider's default flag picks both the row shading and the asterisk in the fourth
    	// column.
    	boolean isDefault = keyedValue.getProvider().isDefault();
    	
    	startValuedRow(isDefault);
    	
    	addTextCell("<i>" + keyedValue.getKey() + "</i>", Alignment.LEFT, false);
    	
    	if (keyedValue instanceof MBoolean) {
    		
    		addTextCell("Boolean", Alignment.LEFT, false);
    		addKeyedValueScopes(keyedValue);
    		addAstericForDefault(isDefault);
    		addKeyedValueValue(isDefault, ((MBoolean)keyedValue).getValue());
    		
    	} else if (keyedValue instanceof MImage) {
    		
    		addTextCell("Image", Alignment.LEFT, false);
    		addKeyedValueScopes(keyedValue);
    		addAstericForDefault(isDefault);
    		addKeyedValueValue(isDefault, ((MImage)keyedValue).getOriginalSrc());
    		
    	} else if (keyedValue instanceof MImages) {
    		
    		addTextCell("Image Set", Alignment.LEFT, false);
    		addKeyedValueScopes(keyedValue);
    		addAstericForDefault(isDefault);
    		// An image set is shown as the list form of its original sources, for example "[a.png,
    		// b.png]".
    		List<String> paths = new ArrayList<String>();
    		for (MImagesEntry entry : ((MImages)keyedValue).getImages()) {
    			paths.add(entry.getOriginalSrc());
    		}
    		addKeyedValueValue(isDefault, paths.toString());
    		
    	} else if (keyedValue instanceof MInteger) {
    		
    		addTextCell("Integer", Alignment.LEFT, false);
    		addKeyedValueScopes(keyedValue);
    		addAstericForDefault(isDefault);
    		addKeyedValueValue(isDefault, ((MInteger)keyedValue).getValue());
    		
    	} else if (keyedValue instanceof MPath) {
    		
    		addTextCell("Path", Alignment.LEFT, false);
    		addKeyedValueScopes(keyedValue);
    		addAstericForDefault(isDefault);
    		addKeyedValueValue(isDefault, ((MPath)keyedValue).getPath());
    		
    	} else if (keyedValue instanceof MRectangle) {
    		
    		addTextCell("Rectangle", Alignment.LEFT, false);
    		addKeyedValueScopes(keyedValue);
    		addAstericForDefault(isDefault);
    		addKeyedValueValue(isDefault, ((MRectangle)keyedValue).getPoints());
    		
    	} else if (keyedValue instanceof MText) {
    		
    		addTextCell("Text", Alignment.LEFT, false);
    		addKeyedValueScopes(keyedValue);
    		addAstericForDefault(isDefault);
    		addKeyedValueValue(isDefault, ((MText)keyedValue).getValue());
    		
    	}
    	
    	stopDataRow();
    }

		private void addAstericForDefault(boolean isDefault) {
			addTextCell(isDefault ? "*" : "&nbsp;", Alignment.LEFT, false);
		}
    
	    /**
	     * Alternates shading through the shared colored flag. Default rows use grey or white and
	     * other rows use green shades. For example, colored false on a non-default value gives
	     * "ccffcc", and the flag flips to true for the next row.
	     */
	    protected void startValuedRow(boolean isDefault) {
	    	if (colored) {
	    		print("<tr bgcolor=\"#{0}\">", isDefault ? "eeeeee" : "bbeebb");
	    	} else {
	    		print("<tr bgcolor=\"#{0}\">", isDefault ? "ffffff" : "ccffcc");
	    	}
	    	colored = !colored;
	    }
    
		/**
		 * A null value is printed as the text "null". A value that needs wrapping leaves a
		 * placeholder in the value cell and continues on a new row whose single cell spans all
		 * five columns. The continuation row is closed by the stopDataRow in addKeyedValue.
		 */
		private void addKeyedValueValue(boolean isDefault, Object value) {
			String string = (value != null) ? value.toString() : "null"; 
			if (needsWrapping(string)) {
				print("<td width=100% align=left>... next line ...</td></tr>");
				// startValuedRow flipped the flag when the first row opened. Flipping it back here
				// lets the continuation row take the same shading, and the next startValuedRow
				// flips it again, so the following keyed value still alternates.
				colored = !colored;
				startValuedRow(isDefault);
				print("<td width=100% align=left colspan=5>");
				print(encodeString(string));
				print("</td>");
			} else {
				print("<td width=100% align=left>");
				print(encodeString(string));
				print("</td>");
			}
		}      
        
		/**
		 * Wrapping is needed when the text is longer than 150 characters, or when it has a newline
		 * after its first character.
		 */
		protected boolean needsWrapping(String string) {
			if (string.length() > 150 || string.indexOf('\n') > 0) {
				return true;
			}
			return false;
		}
          
       /**
        * Non-empty scopes print as a list such as "[a, b]"; a null or empty array leaves a blank
        * cell.
        */
       protected void addKeyedValueScopes(MKeyedValue keyedValue) {
       	addTextCell(keyedValue.getScopesArray() != null && keyedValue.getScopesArray().length > 0 ? 
       			Arrays.asList(keyedValue.getScopesArray()).toString() : "&nbsp;", 
       			Alignment.LEFT, false);
       }
       

	/**
	 * Each sequence gets a title row holding its "seq-<id>" anchor, which is the target of
	 * redirect links and target overview links. Shading is set explicitly before each row rather
	 * than alternated: true for sequence titles and false for step rows.
	 */
	private void addSequences() {
		startTable();
		addTableHeading("sequences", "Sequence Flows", 2);
		
		for (MSequence sequence : instance.getSequences()) {
			colored = true;
			startDataRow();
			print("<td nowrap align=left colspan=2>");
			print("<a name=\"seq-" + sequence.getId() + "\"><font size=+1><strong>" + sequence.getId() + "</strong></font></a>");
			print("</td>");
			stopHeadersRow();
			for (MStep step : sequence.getSteps()) {
				colored = false;
				startDataRow();
				// The step label spans one row per run, so three runs give rowspan 3. Null runs
				// keep it at 1, and so do empty runs.
				int rowspan = 1;
				if (step.getRuns() != null && !step.getRuns().isEmpty()) {
					rowspan = step.getRuns().size();
				}
				print("<td nowrap align=right valign=top rowspan=" + rowspan + ">");
				print("step [<strong>" + step.getName() + "</strong>]&nbsp;&nbsp;-");
				print("</td>");
				// Tracks whether any run has been written. The first run shares the row that holds
				// the step label; each later run opens its own row, which the label's rowspan
				// covers.
				boolean first = true;
				if (step.getRuns() != null) {
					for (MRun run : step.getRuns()) {
						if (first) {
							first = false;
						} else {
							colored = false;
							startDataRow();
						}
						print("<td width=100% align=left>");
						println("module [<strong>" + run.getModule() + "</strong>]<br/>");
						if (run.getProcessors() != null) {
							for (MProcessor processor : run.getProcessors()) {
								print("&nbsp;&nbsp;&nbsp; processor [" + processor.getId() + "]");
								if (processor.getKeyScope() != null) {
									print(" scope [" + processor.getKeyScope() + "]");
								}
								println("<br/>");
								if (processor.getOnRedirects() != null) {
									for (MOnRedirect redirect : processor.getOnRedirects()) {
										// The action is shown as its enum name in lower case, and
										// the target sequence links to that sequence's anchor.
										println("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\\-- on [" + redirect.getId() + "] do [" + redirect.getActionType().name().toLowerCase() 
												+ "] to [<a href=\"#seq-" + redirect.getSequence() + "\">" + redirect.getSequence() + "</a>]<br/>");
									}
								}
							}
						}
						if (run.getOnRedirects() != null) {
							for (MOnRedirect redirect : run.getOnRedirects()) {
								println("&nbsp;&nbsp;&nbsp; on [" + redirect.getId() + "] do [" + redirect.getActionType().name().toLowerCase() 
										+ "] to [<a href=\"#seq-" + redirect.getSequence() + "\">" + redirect.getSequence() + "</a>]<br/>");
							}
						}
						
						print("</td>");
						stopDataRow();
					}
				}
				// When no run was written, because runs were null or empty, a placeholder cell
				// fills the step row and closes it.
				if (first) {
					addTextCell("no modules in sequence", Alignment.LEFT, true);
					stopDataRow();
				}
			}
		}
		
		endTable();
	}
	
		    
}
