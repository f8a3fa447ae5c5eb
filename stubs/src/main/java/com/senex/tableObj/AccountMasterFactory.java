// Stand-in for the senex table layer's AccountMaster factory (com.senex is not in the repository).
package com.senex.tableObj;

public class AccountMasterFactory extends DatabaseObjectFactory<AccountMaster>
{
    private static final AccountMasterFactory INSTANCE = new AccountMasterFactory();

    public static AccountMasterFactory instance()
    {
        return INSTANCE;
    }

    @Override
    public AccountMaster create()
    {
        return new AccountMaster();
    }
}
