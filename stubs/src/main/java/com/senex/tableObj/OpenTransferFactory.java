// Stand-in for the senex table layer's OpenTransfer factory (com.senex is not in the repository).
package com.senex.tableObj;

public class OpenTransferFactory extends DatabaseObjectFactory<OpenTransfer>
{
    private static final OpenTransferFactory INSTANCE = new OpenTransferFactory();

    public static OpenTransferFactory instance()
    {
        return INSTANCE;
    }

    @Override
    public OpenTransfer create()
    {
        return new OpenTransfer();
    }
}
