/*
 * Exception for report model parse errors; it carries the source line number and a message as two
 * attributes under the key "modelParserException", with an optional cause.
 */
package com.dallara.wf.senex.report.model.parser;

import com.dallara.situate.Attribute;
import com.dallara.situate.wf.WorkflowException;

public class ModelParserException extends WorkflowException
{
	public static String modelParserException = "modelParserException";

	public ModelParserException (int line, String mesg)
	{
		super (modelParserException,
				new Attribute[] { new Attribute (line), new Attribute (mesg) });
	}

	public ModelParserException (int line, String mesg, Throwable t)
	{
		super (modelParserException,
				new Attribute[] { new Attribute (line), new Attribute (mesg) }, t);
	}
}
