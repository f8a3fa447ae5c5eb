// Stand-in for the senex table layer's ReportDataByCurrency factory (com.senex is not in the repository).
package com.senex.tableObj;

public class ReportDataByCurrencyFactory extends DatabaseObjectFactory<ReportDataByCurrency>
{
    private static final ReportDataByCurrencyFactory INSTANCE = new ReportDataByCurrencyFactory();

    public static ReportDataByCurrencyFactory instance()
    {
        return INSTANCE;
    }

    @Override
    public ReportDataByCurrency create()
    {
        return new ReportDataByCurrency();
    }
}
