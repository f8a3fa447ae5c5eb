/*
 * Workflow error raised by model parsing, carrying the line number and message as attributes.
 */
package com.dallara.wf.senex.model.parser;

import com.dallara.situate.Attribute;
import com.dallara.situate.wf.WorkflowException;

public class ModelParserException extends WorkflowException {
  public static String modelParserException = "modelParserException";

  /**
   * Packs line then message, in that order, as attributes under the modelParserException code.
   */
  public ModelParserException(int line, String mesg) {
    super(modelParserException, new Attribute[] {
        new Attribute(line), new Attribute(mesg)
    });
  }

  public ModelParserException(int line, String mesg, Throwable t) {
    super(modelParserException, new Attribute[] {
        new Attribute(line), new Attribute(mesg)
    }, t);
  }
}
