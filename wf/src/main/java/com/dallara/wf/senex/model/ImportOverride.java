package com.dallara.wf.senex.model;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONSupport;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;

/**
 * Override record tied to an account and a transaction. It can be written to JSON only.
 */
public class ImportOverride implements JSONSupport
{
    private int     accountID;
    private String  type;
    private String  transactionId;
    private int     ledgerAccount;
    private String  tradeAcctNum;


    /**
     * @return the accountID
     */
    public int getAccountID()
    {
        return accountID;
    }

    /**
     * @param accountID the accountID to set
     */
    public void setAccountID(int accountID)
    {
        this.accountID = accountID;
    }

    /**
     * @return the type
     */
    public String getType()
    {
        return type;
    }

    /**
     * @param type the type to set
     */
    public void setType(String type)
    {
        this.type = type;
    }

    /**
     * @return the transactionId
     */
    public String getTransactionId()
    {
        return transactionId;
    }

    /**
     * @param transactionId the transactionId to set
     */
    public void setTransactionId(String transactionId)
    {
        this.transactionId = transactionId;
    }

    /**
     * @return the ledgerAccount
     */
    public int getLedgerAccount()
    {
        return ledgerAccount;
    }

    /**
     * @param ledgerAccount the ledgerAccount to set
     */
    public void setLedgerAccount(int ledgerAccount)
    {
        this.ledgerAccount = ledgerAccount;
    }

    /**
     * @return the tradeAcctNum
     */
    public String getTradeAcctNum()
    {
        return tradeAcctNum;
    }

    /**
     * @param tradeAcctNum the tradeAcctNum to set
     */
    public void setTradeAcctNum(String tradeAcctNum)
    {
        this.tradeAcctNum = tradeAcctNum;
    }

    /**
     * Int fields are always written, so an unset account or ledger account appears as 0.
     */
    @Override
    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder jb) throws NoJSONMappingException
    {
        jb.startObject();

        jb.append("accountID", this.accountID);
        jb.append("type", this.type);
        jb.append("transactionId", this.transactionId);
        jb.append("ledgerAccount", this.ledgerAccount);
        jb.append("tradeAcctNum", this.tradeAcctNum);

        jb.endObject();

        return jb;
    }

    /**
     * Always throws UnsupportedOperationException; instances cannot be read back from JSON.
     */
    @Override
    public JSONUtils.JReader decodeJSON(JSONUtils.JReader reader) throws JSONException
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
