// Stand-in for the senex table layer's ReportData factory (com.senex is not in the repository).
package com.senex.tableObj;

public class ReportDataFactory extends DatabaseObjectFactory<ReportData>
{
    private static final ReportDataFactory INSTANCE = new ReportDataFactory();

    public static ReportDataFactory instance()
    {
        return INSTANCE;
    }

    @Override
    public ReportData create()
    {
        return new ReportData();
    }
}
