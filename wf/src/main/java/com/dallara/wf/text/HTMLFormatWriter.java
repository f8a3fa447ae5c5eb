/*
 * Builds an HTML fragment of table rows in one StringBuilder, and toString returns everything
 * written so far. A label/value pair is written by calling addLabel and then addValue: addLabel
 * opens a row with a right-aligned grey cell, and addValue adds the value cell and closes the row.
 * Section titles and cause headers each write a complete row of their own. startBox and endBox
 * wrap a nested table in a bordered cell. The action methods write nothing, so links and buttons
 * are absent from this output.
 */
package com.dallara.wf.text;

import com.dallara.situate.TimeFormatter;
import com.dallara.situate.text.TextFormatter;
import com.dallara.wf.TaskStatus;
import com.dallara.wf.rootcause.RootCauses;

import java.text.SimpleDateFormat;

public class HTMLFormatWriter extends FormatWriter {

	/**
	 * The cell templates are applied in the order they are appended. The td2 variants carry an
	 * "XXXXXX" placeholder that addValue swaps for the text colour.
	 */
	static final String td1 = "<td class=\"td1\" style=\"font-size: 14px; color: #A0A0A0; font-weight: normal; text-align: right; font-family: Arial, Helvetica, sans-serif; line-height: 20px; vertical-align: top; padding: 2px 2px 2px 20px; \">\n";
	static final String td1_first = "<td class=\"td1_first\" style=\"font-size: 14px; color: #A0A0A0; font-weight: normal; text-align: right; font-family: Arial, Helvetica, sans-serif; line-height: 20px; vertical-align: top; padding: 20px 2px 2px 20px; \">\n";
	static final String td2 = "<td class=\"td2\" width=\"100%\" style=\"word-wrap: break-word; max-width: 1px; font-size: 14px; color: #XXXXXX; font-weight: normal; text-align: left; font-family: Arial, Helvetica, sans-serif; line-height: 20px; vertical-align: top; padding: 2px 5px 2px 2px; \">\n";
	static final String td1_section = "<td class=\"td1_section\" colspan=\"2\" width=\"100%\" style=\"font-size: 14px; color: #000000; font-weight: bold; text-align: left; font-family: Arial, Helvetica, sans-serif; line-height: 20px; vertical-align: top; padding: 10px 5px 2px 20px; \">\n";
	static final String td1_cause = "<td class=\"td1_cause\" colspan=\"2\" width=\"100%\" style=\"font-size: 16px; color: #1976d2; font-weight: bold; text-align: left; font-family: Arial, Helvetica, sans-serif; line-height: 20px; vertical-align: top; padding: 10px 5px 6px 2px; \">\n";
	static final String td2_first = "<td class=\"td2_first\" width=\"100%\" style=\"font-size: 14px; color: #XXXXXX; font-weight: normal; text-align: left; font-family: Arial, Helvetica, sans-serif; line-height: 20px; vertical-align: top; padding: 20px 5px 2px 2px; \">\n";
	static final String td2_black_border = "<td class=\"td2_black_border\" width=\"100%\" style=\"border: 1px solid #d0d0F0; font-size: 14px; color: #000000; font-weight: normal; text-align: left; font-family: Arial, Helvetica, sans-serif; line-height: 20px; vertical-align: top; padding: 2px 5px 2px 2px; \">\n";
	static final String td2_out = "<td class=\"WrapData\" width=\"100%\" style=\"border: 1px solid #d0d0F0; font-size: 12px; color: #000000; font-family: monospace; font-weight: normal; text-align: left; line-height: 20px; vertical-align: top; padding: 2px 5px 2px 2px; \">\n";
	static final String ctd = "</td>";
	static final String tr = "<tr>";
	static final String dtr = "</tr>";
	static final String tb = "<table width=\"100%\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\" align=\"center\">";
	static final String tbc = "</table>";
	
	/**
	 * When true, the next label and value use the variants with 20px top padding. addValue resets
	 * it, so only one row is affected.
	 */
	boolean first = false;
	int indent = 0;
	StringBuilder html = new StringBuilder();
	
	public HTMLFormatWriter(RootCauses rootCauses) {
		super(rootCauses);
	}

	public void addLabel(String key) {
		html.append(tr);
		if (first) {
			html.append(td1_first);
		}
		else {
			html.append(td1);
		}
		// All caller text goes through escapeHTML before it is appended, so keys, values, titles
		// and headers cannot inject markup.
		html.append(TextFormatter.escapeHTML(key, true));
		html.append(ctd);
	}

	/**
	 * When first is set, the first-row cell wins even in fixed mode. Otherwise STYLE_FIXED selects
	 * the monospace cell, and anything else selects the normal wrapping cell.
	 */
	public void addValue(String value, String value1, String color, int fileOutputMode) {
		String td = null;
		if (first) {
			td = td2_first;
		}
		else if (fileOutputMode == STYLE_FIXED) {
			td = td2_out;
		}
		else {
			td = td2;
		}
		first = false;
		// A null colour keeps the '#' and writes 000000 (black). A given colour replaces "#XXXXXX"
		// whole, so it must include its own '#', e.g. "#1976d2". td2_out has no placeholder, so
		// fixed-style values ignore the colour.
		if (color == null) {
			td = td.replace("XXXXXX", "000000");
		}
		else {
			td = td.replace("#XXXXXX", color);
		}
		html.append(td);
		// A non-empty value1 is displayed instead of value. Null or "" falls back to value.
		String value2 = value;
		if (value1 != null && !value1.isEmpty()) {
			value2 = value1;
		}
		html.append(TextFormatter.escapeHTML(value2, true));
		html.append(ctd);
		html.append(dtr);
	}

	public void addSectionTitle(String title) {
		html.append(tr);
		html.append(td1_section);
		html.append(TextFormatter.escapeHTML(title, true));
		html.append(ctd);
		html.append(dtr);
	}

	public void addQuickTailAction(String fileUrl, String encoding) {
	}

	public void addViewLogAction(String fileUrl, String encoding) {
	}

	public void addViewLogAction(String text, String fileUrl, String encoding) {
	}

	public void addOpenWorkflowAction(String text, String workflowId, String workflowInstanceId, boolean open) {
	}

	public void addShowDebugAction(String text, String workflowId, TaskStatus taskStatus) {
	}
	
	public void addViewTextAction(String text, String value) {}

	public SimpleDateFormat getPrefTimeFormattedDateAndTimeSeconds() {
		// Returns the static TimeFormatter instance itself, so every caller formats dates with the
		// same 12-hour, seconds-precision SimpleDateFormat object.
		return TimeFormatter.DATE_TIME_SEC_FORMAT_12_HOUR;
	}

	public void endBox() {
		// Closes in the reverse order of startBox (table, then cell), so the two calls must be
		// paired.
		html.append(tbc);
		html.append(ctd);
	}

	public void startBox() {
		// No <tr> is written here, so the box belongs inside a row the caller has already opened,
		// e.g. after addLabel.
		html.append(td2_black_border);
		html.append(tb);
	}

	public String toString() {
		return html.toString();
	}

	@Override
	public void addCauseHeader(String header) {
		html.append(tr);
		html.append(td1_cause);
		html.append(TextFormatter.escapeHTML(header, true));
		html.append(ctd);
		html.append(dtr);
	}
}
