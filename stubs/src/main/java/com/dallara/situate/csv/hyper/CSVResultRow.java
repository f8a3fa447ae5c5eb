// Stand-in for the platform library's csv.hyper.CSVResultRow (com.dallara.situate is not in the repository).
package com.dallara.situate.csv.hyper;

import com.dallara.situate.AnyArray;

/** One converted record of a HyperCSV reader: the column values and the errors of this record. */
public class CSVResultRow
{
    private final AnyArray results;
    private final com.dallara.situate.sel.Error[] errors;

    CSVResultRow(AnyArray results, com.dallara.situate.sel.Error[] errors)
    {
        this.results = results;
        this.errors = errors;
    }

    public AnyArray getResults()
    {
        return results;
    }

    public com.dallara.situate.sel.Error[] getErrors()
    {
        return errors;
    }

    public void close()
    {
        // nothing to release
    }
}
