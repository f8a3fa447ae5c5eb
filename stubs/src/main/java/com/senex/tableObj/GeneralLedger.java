// Stand-in for the senex table layer's GeneralLedger row (com.senex is not in the repository).
package com.senex.tableObj;

import java.io.PrintStream;
import java.math.BigDecimal;
import java.sql.Timestamp;

public class GeneralLedger extends DatabaseObject
{
    public GeneralLedger()
    {
        super("GeneralLedger", "ID");
    }

    public void setEntityID(int value)
    {
        set("EntityID", value);
    }

    public void setTradeAcctNumID(int value)
    {
        set("TradeAcctNumID", value);
    }

    public void setGLAcctNumID(int value)
    {
        set("GLAcctNumID", value);
    }

    public int getCurrCodeID()
    {
        return getInt("CurrCodeID");
    }

    public void setCurrCodeID(int value)
    {
        set("CurrCodeID", value);
    }

    public BigDecimal getNativeAmount()
    {
        return getBigDecimal("NativeAmount");
    }

    public void setNativeAmount(BigDecimal value)
    {
        set("NativeAmount", value);
    }

    public void setBaseAmount(BigDecimal value)
    {
        set("BaseAmount", value);
    }

    public void setLastM2MNativeAmount(BigDecimal value)
    {
        set("LastM2MNativeAmount", value);
    }

    public void setEffectDate(Timestamp value)
    {
        set("EffectDate", value);
    }

    public void setEntryDate(Timestamp value)
    {
        set("EntryDate", value);
    }

    public void setSource(String value)
    {
        set("Source", value);
    }

    public void setTradeNum(String value)
    {
        set("TradeNum", value);
    }

    public void setTradeNum2(String value)
    {
        set("TradeNum2", value);
    }

    public void setLinkedTrade(String value)
    {
        set("LinkedTrade", value);
    }

    public void setTicket(String value)
    {
        set("Ticket", value);
    }

    public void setMemo(String value)
    {
        set("Memo", value);
    }

    public void setJeNumId(String value)
    {
        set("JeNumID", value);
    }

    public void setImportID(int value)
    {
        set("ImportID", value);
    }

    public void setFirmNameID(int value)
    {
        set("FirmNameID", value);
    }

    public void setTraderIdentID(int value)
    {
        set("TraderIdentID", value);
    }

    public void setIsBaseLocked(boolean value)
    {
        set("IsBaseLocked", value);
    }

    public void setCreated(boolean value)
    {
        set("Created", value);
    }

    private static final String[] PRINTED = { "ID", "EntityID", "TradeAcctNumID", "GLAcctNumID", "CurrCodeID", "EffectDate", "EntryDate", "NativeAmount", "BaseAmount", "Source", "TradeNum", "TradeNum2", "Memo" };

    public static void printHeading(PrintStream out)
    {
        printNames(out, PRINTED);
    }

    @Override
    public void print(PrintStream out)
    {
        printColumns(out, PRINTED);
    }
}
