// Stand-in for the platform library's csv.hyper.CSVRow (com.dallara.situate is not in the repository).
package com.dallara.situate.csv.hyper;

/**
 * One output column of a HyperCSV reader: it takes the file's column fromRow (1-based), is placed
 * at index (1-based) of the result row, is converted to type (2 boolean, 3 int32, 4 int64, 5/6
 * number, 7 string, 13 date, 30000 decimal) and may be computed by a script that sees the field as
 * the variable "value" and the whole record as "row".
 */
public class CSVRow
{
    final int fromRow;
    final int index;
    final int type;
    final String script;

    public CSVRow(int fromRow, int index, int type, String script)
    {
        this.fromRow = fromRow;
        this.index = index;
        this.type = type;
        this.script = script;
    }
}
