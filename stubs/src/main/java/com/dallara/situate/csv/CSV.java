// Stand-in for the platform library's csv.CSV (com.dallara.situate is not in the repository).
package com.dallara.situate.csv;

import java.util.List;

/** A parsed CSV file for the template (legacy) variables: its records and where its header is. */
public class CSV
{
    private final List<List<String>> rows;
    private int headerRow;
    private boolean containsHeader;

    CSV(List<List<String>> rows)
    {
        this.rows = rows;
    }

    /** The 0-based record that holds the column names. */
    public void setHeaderRow(int headerRow)
    {
        this.headerRow = headerRow;
    }

    public void setContainsHeader(boolean containsHeader)
    {
        this.containsHeader = containsHeader;
    }

    @Override
    public String toString()
    {
        return rows.toString();
    }
}
