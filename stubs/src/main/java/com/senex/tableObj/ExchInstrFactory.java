// Stand-in for the senex table layer's ExchInstr factory (com.senex is not in the repository).
package com.senex.tableObj;

public class ExchInstrFactory extends DatabaseObjectFactory<ExchInstr>
{
    private static final ExchInstrFactory INSTANCE = new ExchInstrFactory();

    public static ExchInstrFactory instance()
    {
        return INSTANCE;
    }

    @Override
    public ExchInstr create()
    {
        return new ExchInstr();
    }
}
