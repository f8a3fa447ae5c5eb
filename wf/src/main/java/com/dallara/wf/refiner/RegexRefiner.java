/*
 * Extracts named values from text by matching each line against a list of configured regular
 * expressions, each yielding one capture group. Both refine methods compile the patterns from a
 * RegexRefinerConfig in order and scan lines with full-line matching. A pattern is dropped once it
 * has matched, and the call fails with unableToReadRefinerInput if a required pattern never
 * matched. The stream-based refine returns the values as a map Any; the file-based refine defines
 * them in a VariableSet and attaches it as a subset of the execution model's legacy variable set
 * under the config's variable name.
 */
package com.dallara.wf.refiner;

import com.dallara.situate.Any;
import com.dallara.situate.Attribute;
import com.dallara.situate.SitFile;
import com.dallara.situate.SitInputStream;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.sel.CAny;
import com.dallara.situate.sel.CAnyMap;
import com.dallara.situate.sel.ReadOnlyVariableSetException;
import com.dallara.situate.sel.VariableSet;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.ExecutionModel;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowConfigObject;
import com.dallara.wf.config.RegexRefinerConfig;
import com.dallara.wf.var.VarEvalContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.logging.Log;

public class RegexRefiner implements Refiner
{
    private static final Log log = LogFactory.getLog(RegexRefiner.class);

    /*##########################################################################*\
     * CREATORS
    \*##########################################################################*/

    public RegexRefiner()
    {
        super();
    }

    /*##########################################################################*\
     * PUBLIC MEMBERS
    \*##########################################################################*/

    public Any refine(VarEvalContext vc, String debugObjectName,
            InputStream input, int workflowOptions,
            WorkflowConfigObject refinerConfig)
            throws WorkflowException
    {

        // The result stays null unless bit value 2 of workflowOptions is set; only then are lines
        // read and a map built.
        Any ret = null;

        if ((workflowOptions & 1) != 0) {
            /*
             * TODO: Implement this.
             */
            throw new WorkflowException ("notImplemented", null);
        }

        // The readers are declared outside the try so the finally block can close them; closing
        // them also closes the caller's input stream, which cannot be read again after refine
        // returns.
        InputStreamReader reader = null;
        BufferedReader bufferedReader = null;

        try {
            // Bytes are decoded with the platform default charset.
            reader = new InputStreamReader(input);
            bufferedReader = new BufferedReader (reader);

            RegexRefinerConfig regexConfig = (RegexRefinerConfig) refinerConfig;
            // dataList and patternList are parallel: patternList.get(i) is compiled from
            // dataList.get(i), and both shrink together. They are fresh lists, so removals never
            // touch the config's own list.
            ArrayList<RegexRefinerConfig.RegexRefinerConfigData> dataList =
                new ArrayList<RegexRefinerConfig.RegexRefinerConfigData>();
            ArrayList<Pattern> patternList = new ArrayList<Pattern>();

            for (RegexRefinerConfig.RegexRefinerConfigData d :
                    regexConfig.getRegexList()) {
                dataList.add (d);
                // A flag of 0 keeps matching case-sensitive. An invalid regex throws
                // PatternSyntaxException, which is reported below as an invalid expression.
                Pattern pattern = Pattern.compile(d.getRegex(),
                        d.isCaseSensitive() ? 0 : Pattern.CASE_INSENSITIVE);
                patternList.add (pattern);
            }

            if ((workflowOptions & 2) != 0) {
                String line;
                CAnyMap values = new CAnyMap();
                while ((line = bufferedReader.readLine()) != null) {
                    for (int i = 0; i < dataList.size(); ++i) {
                        RegexRefinerConfig.RegexRefinerConfigData d =
                                dataList.get(i);

                        Matcher m = patternList.get(i).matcher(line);
                        // matches() must cover the whole line: with regex Version: (\d+) and group
                        // 1, the line "Version: 42" yields "42", but "Build Version: 42" yields
                        // nothing.
                        if (m.matches()) {
                            String result = m.group (d.getMatchingGroup());
                            values.setAttribute (d.getSubVariableName(),
                                                 CAny.createString (result));
                            // Removing the matched entry and stepping i back makes the next entry
                            // get checked against the same line. With entries A and B, if A
                            // matches at i = 0 it is removed, i returns to 0 and B is tried on
                            // that line. Each entry therefore takes its value from the first line
                            // it matches.
                            dataList.remove (i);
                            patternList.remove (i);
                            --i;
                        }
                    }
                }
                // Entries left in dataList never matched; the first required one aborts the call,
                // and optional ones are simply missing from the map.
                for (RegexRefinerConfig.RegexRefinerConfigData d :
                        dataList) {
                    if (d.isRequired()) {
                        throw new WorkflowException("unableToReadRefinerInput",
                                new Attribute[] {
                                    new Attribute(
                                         "Expression for "
                                         + d.getSubVariableName()
                                         + " was not found but is required") });
                    }
                }
                ret = CAny.create (values);
            }
        } catch (PatternSyntaxException patternEx) {
            log.error("Refiner failed", patternEx);
            throw new WorkflowException("unableToReadRefinerInput",
                    new Attribute[] {
                        new Attribute(
                             "The regular expression was invalid") });
        } catch (IOException ex) {
            log.error("Refiner failed", ex);
            throw new WorkflowException("unableToReadRefinerInput",
                    new Attribute[] { new Attribute(ex.getMessage()) });
        } finally {
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException closeEx) {
                log.warn("Unable to close input stream for refiner", closeEx);
            }
        }
        return ret;
    }

    /**
     * Does its work only when bit value 1 of the execution model's options is set; otherwise the
     * file is just opened and closed. I/O failures while opening or reading become
     * unableToReadRefinerInputFromFile carrying the file path.
     */
    public void refine (SitFile input,
                        Workflow.TaskRef taskRef, Workflow.RefinerRef config, ExecutionModel em)
        throws WorkflowException
    {
        InputStream stream = null;
        try {
            // The one-argument SitInputStream is used, so no encoding from the config is passed.
            stream = new SitInputStream (input);

            RegexRefinerConfig r = (RegexRefinerConfig) config.getRefinerConfig();
            if ((em.getWorkflowOptions() & 1) != 0) {
                InputStreamReader reader = new InputStreamReader(stream);
                BufferedReader bufferedReader = new BufferedReader (reader);
                // Values go into a fresh VariableSet as plain strings. The set is handed to the
                // legacy variable set only after the required check passes, so a missing required
                // expression leaves that set unchanged.
                VariableSet variables = new VariableSet();

                ArrayList<RegexRefinerConfig.RegexRefinerConfigData> dataList =
                    new ArrayList<RegexRefinerConfig.RegexRefinerConfigData>();
                ArrayList<Pattern> patternList = new ArrayList<Pattern>();

                for (RegexRefinerConfig.RegexRefinerConfigData d : r.getRegexList()) {
                    dataList.add (d);
                    Pattern pattern = Pattern.compile (d.getRegex(),
                            d.isCaseSensitive() ? 0 : Pattern.CASE_INSENSITIVE);
                    patternList.add (pattern);
                }
                try {
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        for (int i = 0; i < dataList.size(); ++i) {
                            RegexRefinerConfig.RegexRefinerConfigData d = dataList.get(i);
                            // This uses the same full-line matching and remove-and-step-back rule
                            // as the stream-based refine, so each entry takes its value from the
                            // first line it matches.
                            Matcher m = patternList.get(i).matcher(line);
                            if (m.matches()) {
                                String result = m.group (d.getMatchingGroup());
                                try {
                                    variables.defineVariable (d.getSubVariableName(),
                                            result);
                                } catch (ReadOnlyVariableSetException ex) {
                                }
                                dataList.remove (i);
                                patternList.remove (i);
                                --i;
                            }
                        }
                    }
                    for (RegexRefinerConfig.RegexRefinerConfigData d : dataList) {
                        if (d.isRequired()) {
                            throw new WorkflowException("unableToReadRefinerInput",
                                    new Attribute[] {
                                        new Attribute(
                                        "Expression for " + d.getSubVariableName()
                                        + " was not found but is required") });
                        }
                    }
                    // The sub-variables reach the workflow as the subset named by the refiner.
                    try {
                        em.getLegacyVariableSet().defineSubSet(r.getVarName(), variables);
                    } catch (ReadOnlyVariableSetException ex) {
                    }
                } finally {
                    try {
                        bufferedReader.close();
                        reader.close();
                    } catch (IOException closeEx) {
                        log.warn("Unable to close input stream for refiner");
                    }
                }
            }
        } catch (IOException ex) {
            throw new WorkflowException ("unableToReadRefinerInputFromFile",
                                new Attribute[] {
                                    new Attribute(input.getPath()) }, ex);
        } finally {
            // stream is closed here on every path, including when bit 1 was not set and no reader
            // was built.
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException ex) {
                log.warn("Unable to close input stream in refiner", ex);
            }
        }
    }

}
