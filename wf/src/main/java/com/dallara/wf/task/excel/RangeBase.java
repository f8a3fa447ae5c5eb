package com.dallara.wf.task.excel;

/**
 * A block of cells in one column: rows firstRow to lastRow (0-based, inclusive) of column.
 */
public class RangeBase
{
    private final int firstRow;
    private final int lastRow;
    private final int column;

    public RangeBase(int firstRow, int lastRow, int column)
    {
        this.firstRow = firstRow;
        this.lastRow = lastRow;
        this.column = column;
    }

    public int getFirstRow()
    {
        return firstRow;
    }

    public int getLastRow()
    {
        return lastRow;
    }

    public int getColumn()
    {
        return column;
    }
}
