/*
 * Writes an HTML report to targetFile through one PrintWriter, using table markup with inline
 * attributes and a short embedded stylesheet. A subclass implements generate() and calls the
 * protected helpers in order: open(), header(), then tables made of heading, header and data rows
 * with their cells, then footer() and close(). Every writing helper uses the writer that open()
 * creates, so nothing can be written before open(), and close() is what flushes the buffered
 * output to disk. The colored flag is row state shared by the table methods, and it makes data
 * rows alternate between grey and white.
 */
package com.privavik.pulse.tools.installer.builder;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class AbstractHTMLGenerator {
	
	/**
	 * The pattern used by both formatDate methods and by the addDateCell overloads that take no
	 * format; it prints the time zone after the time.
	 */
	protected static final SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd 'at' HH:mm:ss z");

	protected File targetFile;
	/**
	 * Whether the next data row gets the grey background; startDataRow flips it on every row.
	 */
	protected boolean colored = false;
	
	// writer for the generated file, set by open()
	private PrintWriter out;
	
	// cell alignment types
	
	public enum Alignment {
		LEFT, CENTER, RIGHT
	}

	protected AbstractHTMLGenerator(File targetFile) throws Exception {
		this.targetFile = targetFile;
	}
	
	public abstract void generate() throws Exception;

	// HTML file access methods
	
	protected void header(String string) {
		print("<html><head><title>");
		print(string);
		println("</title>");
		println("<style type=\"text/css\">body { font-family:sans-serif; font-size:10pt;} #content th { font-size:10pt; border-top: 1px #888888 solid; border-collapse: collapse; border-spacing: 0px; } #content td { font-size:9pt;} table { border: 1px #888888 solid; border-collapse: collapse; border-spacing: 0px; } #content td { border-top: 1px #888888 solid; border-collapse: collapse; border-spacing: 0px; }</style></head>");
		print("<body>");
	}
	
	protected void title(String text) {
	}
	
	/**
	 * Resetting colored here makes the first data row of a table that has no header row white.
	 */
	protected void startTable() {
		out.println("<table id=\"content\" width=100% cellpadding=3>");
		colored = false;
	}	
	
	protected void endTable() {
		out.println("</table>");
	}
	
	/**
	 * The anchor goes through MessageFormat, so a single quote in it is taken as a quoting
	 * character, while text is printed as given. The named anchor is what addLinkRow links point
	 * to through "#anchor".
	 */
	protected void addTableHeading(String anchor, String text, int colspan) {
		out.print("<tr bgcolor=#6688cc><td align=left colspan=");
		out.print(colspan);
		print("><font size=1>&nbsp;<br></font><font size=+1 color=white><b><a name=\"{0}\">", anchor);
		out.print(text);
		out.println("</a></b></font><font size=1><br>&nbsp;</font></td></tr>");
	}
	
	/**
	 * Draws the same heading bar, with a nested borderless table so rightText sits at the right
	 * edge in a lighter colour.
	 */
	protected void addTableHeading(String anchor, String text, String rightText, int colspan) {
		out.print("<tr bgcolor=#6688cc><td align=left colspan=");
		out.print(colspan);
		out.print("><table style='border: 0px; margin-top: 8px; margin-bottom: 9px;' cellspacing=0 cellpadding=0 border=0 width=100%><tr><td align=left style='border-top: 0px;'>");
		print("<font size=+1 color=white><b><a name=\"{0}\">", anchor);
		out.print(text); 
		out.print("</a></b></font>");
		out.print("</td><td align=right style='border-top: 0px; padding-right: 5px;'><font size=+1 color=#cfcfff><i>");
		out.print(rightText);
		out.println("</font></td></tr></table></font></td></tr>");
	}
	
	/**
	 * Setting colored to true means the first data row after a header row is grey, and the rows
	 * alternate from there.
	 */
	protected void startHeadersRow() {
		colored = true;
		out.print("<tr>");
	}

	protected void addHeaderCell(String text, Alignment alignment) {
		out.print("<th align=");
		// Lower-casing the enum name yields left, center or right, which are the HTML align
		// values.
		out.print(alignment.name().toLowerCase());
		out.print(">");
		out.print(text);
		out.print("</th>");
	}

	protected void stopHeadersRow() {
		out.println("</tr>");
	}
	
	/**
	 * The background is chosen from colored before the flag flips, so starting from false the rows
	 * go white, grey, white, and so on.
	 */
	protected void startDataRow() {
		if (colored)
			out.print("<tr bgcolor='#eeeeee'>");
		else
			out.print("<tr>");
			
		colored = !colored;
	}

	protected void addNumberCell(long value) {
		// Zero is shown as a grey 0. Other values use the default locale's grouping, so 1234567
		// prints as 1,234,567 in an English locale.
		if (value == 0)
			out.print("<td nowrap align=left><font color=#888888>0</font></td>");
		else {
			out.print("<td nowrap align=left>");
			out.print(NumberFormat.getInstance().format(value));
			out.print("</td>");
		}
	}

	protected void addBytesCell(long size) {
		out.print("<td nowrap align=left>");
		out.print(formatSize(size));
		out.print("</td>");
	}

	/**
	 * Formats with the given format instead of the shared one.
	 */
	protected void addDateCell(Date date, SimpleDateFormat format) {
		out.print("<td nowrap align=left>");
		out.print(format.format(date));
		out.print("</td>");
	}

	protected void addDateCell(long millis) {
		out.print("<td nowrap align=left>");
		out.print(formatDate(millis));
		out.print("</td>");
	}
	
	protected void addDateCell(Date date) {
		out.print("<td nowrap align=left>");
		out.print(formatDate(date));
		out.print("</td>");
	}

	protected void addLabelCell(String text) {
		out.print("<td nowrap align=left valign=top><strong>");
		out.print(text);
		out.print("</strong></td>");
	}

	protected void addTextCell(String text, Alignment alignment, boolean fullWidth) {
		addTextCell(text, alignment, fullWidth, 1, true);
	}
		
	/**
	 * colspan is written only when it is above 1, so 0, 1 or a negative value leaves the cell one
	 * column wide. The text is written as given; encodeString can prepare it.
	 */
	protected void addTextCell(String text, Alignment alignment, boolean fullWidth, int colspan, boolean noWrap) {
		
		out.print("<td ");
		if (fullWidth)
			out.print("width=100% ");
		
		if (noWrap)
			out.print("nowrap ");
		
		out.print("align=");
		out.print(alignment.name().toLowerCase());
		if (colspan > 1) {
			out.print(" colspan=");
			out.print(colspan);
		}

		out.print(">");
		out.print(text);
		out.print("</td>");
	}


	protected void addElapsedCell(long millis) {
		out.print("<td nowrap align=left>");
		out.print(formatElapsed(millis));
		out.print("</td>");
	}

	/**
	 * Writes a grey n/a placeholder, whereas addSpacingCell writes a blank non-breaking space.
	 */
	protected void addEmptyCell(boolean fullWidth, Alignment alignment) {
		out.print("<td ");
		if (fullWidth)
			out.print("width=100% ");
			
		out.print("nowrap align=");
		out.print(alignment.name().toLowerCase());
		out.print("><font color=#888888>n/a</font></td>");
	}

	protected void addSpacingCell(boolean fullWidth, Alignment alignment) {
		out.print("<td ");
		if (fullWidth)
			out.print("width=100% ");
			
		out.print("nowrap align=");
		out.print(alignment.name().toLowerCase());
		out.print(">&nbsp;</td>");
	}

	protected void addPaddingCell(int percent) {
		// The percent goes through MessageFormat, so 25 yields width=25%.
		print("<td width={0}% nowrap>&nbsp;</td>", percent);
	}

	protected void stopDataRow() {
		println("</tr>");
	}

	protected void footer() {
		println("</body></html>");
	}
	
	/**
	 * FileWriter uses the platform default charset and replaces any existing file. This must run
	 * before any other writing method, because out stays null until then.
	 */
	protected void open() throws Exception {
		out = new PrintWriter(new BufferedWriter(new FileWriter(targetFile)));
	}
	
	/**
	 * MessageFormat is applied only when arguments are passed, so text written without arguments
	 * keeps its braces and single quotes literally.
	 */
	protected void print(String text, Object... params) {
		if (params != null && params.length > 0)
			out.print(MessageFormat.format(text, params));
		else
			out.print(text);
	}
	
	protected void println(String text, Object... params) {
		if (params != null && params.length > 0)
			out.println(MessageFormat.format(text, params));
		else
			out.println(text);
	}
	
	/**
	 * Closing the PrintWriter flushes the BufferedWriter beneath it; output from a writer that is
	 * never closed may not reach the file.
	 */
	protected void close() throws Exception {
		out.close();
	}
	
	/**
	 * Builds a link to the anchor named target and appends each non-null extra after a space. It
	 * writes the whole result as one full-width, left-aligned, no-wrap cell in its own striped
	 * data row.
	 */
	protected void addLinkRow( String label, String target, String ... extras ) {
		startDataRow();
		String html = new StringBuilder("<a href=\"#").append(target).append("\">").append( label ).append("</a>").toString();
		for( String extra : extras ) {
			if( extra != null ) {
				html = new StringBuilder(String.valueOf(html)).append(" ").append(extra).toString();
			}
		}
		addTextCell(html, AbstractHTMLGenerator.Alignment.LEFT, true);
		stopDataRow();		
	}
	
	protected String formatDate(long millis) {
		return format.format(new Date(millis));
	}
	
	protected String formatDate(Date date) {
		return format.format(date);
	}
	
	
	/**
	 * Splits millis into whole days, hours, minutes and seconds and drops the sub-second
	 * remainder. For a day or more it gives the day count and then a clock: 93784000 ms gives 1
	 * days 2:03:04, with minutes and seconds padded to two digits. Otherwise hours appear only
	 * when non-zero: 3725000 ms gives 1 hours 2 minutes 5 seconds, and 5000 ms gives 0 minutes 5
	 * seconds.
	 */
	protected String formatElapsed(long millis) {
		long seconds = millis / 1000;
		long days = seconds / (24 * 3600);
		seconds -= days * (24 * 3600);
		long hours = seconds / (3600);
		seconds -= hours * 3600;
		long minutes = seconds / 60;
		seconds -= minutes * 60;
		
		StringBuffer buffer = new StringBuffer();
	
		if (days > 0)
		{
			buffer.append(String.valueOf(days));
			buffer.append(" days ");
			buffer.append(String.valueOf(hours));
			buffer.append(':');
			if (minutes < 10)
				buffer.append('0');

			buffer.append(String.valueOf(minutes));
			buffer.append(':');
			if (seconds < 10)
				buffer.append('0');

			buffer.append(String.valueOf(seconds));
			return buffer.toString();
		}
		
		if (hours > 0) {
			buffer.append(String.valueOf(hours));
			buffer.append(" hours ");
		}
			
		buffer.append(String.valueOf(minutes));
		buffer.append(" minutes ");
		buffer.append(String.valueOf(seconds));
		buffer.append(" seconds");
		
		return buffer.toString();
	}

	/**
	 * The thresholds are decimal while the divisors are binary. 1500 bytes is above 1000, so it
	 * prints 1500/1024, shown as 1.465 KB with the default three fraction digits. 2000000 bytes
	 * gives 1.907 MB, and 1000 bytes or fewer prints as a plain number with no unit.
	 */
	protected String formatSize(long bytes) {
		
		if (bytes > 1000 * 1000) {
			return NumberFormat.getInstance().format((double) bytes / (double)(1024 * 1024)) + " MB";
		}
		
		else if (bytes > 1000) {
			return NumberFormat.getInstance().format((double) bytes / (double)1024) + " KB";
		}
			
		else
			return NumberFormat.getInstance().format(bytes);
	}
	
	protected String encodeString(String description) {
		// "&" is replaced first so the "&nbsp;" inserted afterwards is not escaped again. "<" and
		// ">" pass through. Each pair of spaces becomes two &nbsp;, so a lone third space stays. A
		// null description throws.
		return description.trim().replace("&", "&amp;").replace("\r", "").replace("\n", "<br/>\n").replace("  ", "&nbsp;&nbsp;");
	}	
}
