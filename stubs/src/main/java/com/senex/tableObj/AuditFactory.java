// Stand-in for the senex table layer's Audit factory (com.senex is not in the repository).
package com.senex.tableObj;

public class AuditFactory extends DatabaseObjectFactory<Audit>
{
    private static final AuditFactory INSTANCE = new AuditFactory();

    public static AuditFactory instance()
    {
        return INSTANCE;
    }

    @Override
    public Audit create()
    {
        return new Audit();
    }
}
