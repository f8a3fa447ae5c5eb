/*
 * Reads a comma-separated file line by line and stores it as a workflow variable. Only the file
 * refine does any work, and the stream refine always throws notImplemented. Each line is split on
 * commas, and the rows become a list of string arrays, or a flat list of first-column values when
 * no line has more than one field. The value goes into the legacy variable set under the
 * configured name, and a read-only set leaves it unset.
 */
package com.dallara.wf.refiner;

import com.dallara.situate.Any;
import com.dallara.situate.Attribute;
import com.dallara.situate.SitFile;
import com.dallara.situate.SitInputStream;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.sel.ReadOnlyVariableSetException;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.ExecutionModel;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowConfigObject;
import com.dallara.wf.config.CSV2RefinerConfig;
import com.dallara.wf.config.CSVRefinerConfig;
import com.dallara.wf.var.VarEvalContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.commons.logging.Log;

public class CSVRefiner
    implements Refiner
{
    private static final Log logger = LogFactory.getLog(CSVRefiner.class);
    
    
    public Any refine(VarEvalContext vc, String debugObjectName,
                      InputStream resultStream,
                      int workflowOptions,
                      WorkflowConfigObject refinerConfig)
        throws WorkflowException
    {
        // TODO: i18n
        throw new WorkflowException("notImplemented", null);
    }
    
    
    public void refine(SitFile inputFile, Workflow.TaskRef task, Workflow.RefinerRef refinerRef,
                       ExecutionModel em)
        throws WorkflowException
    {
        // Declared outside the inner try so the outer finally can close the file stream even when
        // reading fails.
        InputStream is = null;
        
        try
        {
            is = new SitInputStream(inputFile);
            WorkflowConfigObject refinerConfig = refinerRef.getRefinerConfig();
            // A CSVRefinerConfig is wrapped in a CSV2RefinerConfig; any other type is cast and
            // throws ClassCastException if it does not match.
            CSV2RefinerConfig rc;
            if (refinerConfig instanceof CSVRefinerConfig)
            {
                rc = new CSV2RefinerConfig((CSVRefinerConfig)refinerConfig);
            }
            else
            {
                rc = (CSV2RefinerConfig)refinerConfig;
            }
            
            InputStreamReader r = null;
            BufferedReader rr = null;
            try
            {
                // No charset is given, so the file is decoded with the platform default.
                r = new InputStreamReader(is);
                rr = new BufferedReader(r);
                ArrayList<String[]> lines = new ArrayList();
                boolean moreThanOne = false;
                String line;
                while ((line = rr.readLine()) != null)
                {
                    // String.split drops trailing empty fields: "a,b," gives [a, b], and ",,"
                    // gives an empty array.
                    String[] lnx = line.split(",");
                    lines.add(lnx);
                    // One line with two or more fields is enough to keep the whole file as rows of
                    // arrays.
                    if (lnx.length > 1)
                    {
                        moreThanOne = true;
                    }
                }
                
                if (!moreThanOne)
                {
                    // There's a single column in the CSV. Treat it as an array
                    // rather than an array of arrays.
                    ArrayList<String> lx = new ArrayList();
                    for (String[] x: lines)
                    {
                        // A line that split to an empty array contributes an empty string, so the
                        // list still holds one entry per line.
                        lx.add(x.length > 0 ? x[0] : "");
                    }
                    try
                    {
                        em.getLegacyVariableSet().defineVariable(rc.getVarName(), lx);
                    }
                    catch (ReadOnlyVariableSetException e)
                    {
                        // Ignored: the variable is left unset
                    }
                }
                else
                {
                    try
                    {
                        // Each row keeps its own length; rows are not padded to match the widest
                        // one.
                        em.getLegacyVariableSet().defineVariable(rc.getVarName(), lines);
                    }
                    catch (ReadOnlyVariableSetException e)
                    {
                        // Ignored: the variable is left unset
                    }
                }
            }
            catch (IOException ex)
            {
                // TODO: i18n
                throw new WorkflowException("unableToReadRefinerInputBufferFail", 
                                            null, ex);
            }
            finally
            {
                // Closing rr already closes r and the file stream beneath it; the close of r here
                // and of is in the outer finally repeat that on the same chain.
                try {
                    if (rr != null)
                    {
                        rr.close();
                    }
                    if (r != null)
                    {
                        r.close();
                    }
                } catch (IOException ex) {
                    logger.warn("Unable to close input stream for refiner", ex);
                }
            }
        }
        catch (IOException ex)
        {
            // TODO: i18n
            throw new WorkflowException("unableToReadRefinerInputFromFile", 
                                        new Attribute[] {
                                            new Attribute(inputFile.getPath())
                                        }, ex);
        }
        finally
        {
            try
            {
                if (is != null)
                {
                    is.close();
                }
            }
            catch (IOException ex)
            {
                logger.warn("Unable to close input stream in refiner", ex);
            }
        }
    }
}
