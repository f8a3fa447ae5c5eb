/*
 * Holds a report's columns as one ordered list that starts empty; getColumns returns that list
 * itself, so callers may add to it directly.
 */
package com.dallara.wf.senex.report.model;

import java.util.ArrayList;

/**
 * A report specification: its columns, in order.
 */
public class ReportModel
{
    private ArrayList<Column> columns = new ArrayList<Column>();

    public ReportModel()
    {
    }

    public ArrayList<Column> getColumns()
    {
        return columns;
    }

    public void setColumns(ArrayList<Column> columns)
    {
        this.columns = columns;
    }
}
