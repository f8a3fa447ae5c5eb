// Stand-in for the senex table layer's ExchInstr row (com.senex is not in the repository).
package com.senex.tableObj;

public class ExchInstr extends DatabaseObject
{
    public ExchInstr()
    {
        super("ExchInstr", "ExchID", "Instrument", "InstrTypeID");
    }

    public void setExchID(int value)
    {
        set("ExchID", value);
    }

    public int getInstrID()
    {
        return getInt("InstrID");
    }

    public void setInstrID(int value)
    {
        set("InstrID", value);
    }

    public int getInstrTypeID()
    {
        return getInt("InstrTypeID");
    }

    public void setInstrTypeID(int value)
    {
        set("InstrTypeID", value);
    }

    public void setInstrument(String value)
    {
        set("Instrument", value);
    }
}
