/*
 * Splits a task's text output into lines and returns them as an array of string values. Only the
 * stream refine works: it throws notImplemented when option bit 1 is set, and the file refine does
 * nothing. Lines are trimmed when the LineListRefinerConfig asks for it, and resultStream is
 * closed in the finally block, either through the reader or directly.
 */
package com.dallara.wf.refiner;

import com.dallara.situate.Any;
import com.dallara.situate.Attribute;
import com.dallara.situate.SitFile;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.sel.CAny;
import com.dallara.situate.sel.CAnyArray;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.ExecutionModel;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowConfigObject;
import com.dallara.wf.config.LineListRefinerConfig;
import com.dallara.wf.var.VarEvalContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.logging.Log;

public class LineListRefiner
    implements Refiner
{
    private static final Log logger = LogFactory.getLog(LineListRefiner.class);
    
    
    /**
     * LineListRefiner
     */
    public Any refine(VarEvalContext vc, String debugObjectName,
                      InputStream resultStream,
                      int workflowOptions,
                      WorkflowConfigObject refinerConfig)
        throws WorkflowException
    {
        InputStreamReader r = null;
        BufferedReader rr = null;
        CAnyArray a = new CAnyArray();
        LineListRefinerConfig rc;
        
        try
        {
            if ((workflowOptions & 1) != 0)
            {
                // TODO: i18n
                throw new WorkflowException("notImplemented", null);
            }
            
            // Any other config type throws ClassCastException here, which is not turned into a
            // WorkflowException.
            rc = (LineListRefinerConfig)refinerConfig;
            
            r = new InputStreamReader(resultStream);
            rr = new BufferedReader(r);
            String s;
            // readLine strips line endings, so "a\r\nb" gives the entries "a" and "b"; empty input
            // gives an empty array, and a blank line gives an empty string.
            while ((s = rr.readLine()) != null)
            {
                // Lines are trimmed only when the config asks for it.
                if (rc.isRemoveWhitespace())
                {
                    s = s.trim();
                }
                Any e = CAny.createString(s);
                a.add(e);
            }
        }
        catch (IOException ex)
        {
            // TODO: i18n
            throw new WorkflowException("refinerFailed", 
                                        new Attribute[] {
                                           new Attribute(ex.toString())
                                        });
        }
        finally
        {
            try {
                if (rr != null)
                {
                    rr.close();
                }
                if (r != null)
                {
                    r.close();
                }
                // When the reader was never built, as after the notImplemented throw, the stream
                // is closed directly; otherwise closing the reader has already closed it.
                if (r == null && resultStream != null)
                {
                    resultStream.close();
                }
            } catch (IOException ex) {
                logger.warn("Unable to close input stream for refiner", ex);
            }
        }
        // Reached only when no exception was thrown, and the array of lines is wrapped as a single
        // value.
        return CAny.create(a);
    }
    
    
    
    public void refine(SitFile inputFile, Workflow.TaskRef task, Workflow.RefinerRef refinerRef,
                       ExecutionModel em)
        throws WorkflowException
    {
        // Not used
    }
}
