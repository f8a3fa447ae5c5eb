// Stand-in for the senex table layer's instrument type codes (com.senex is not in the repository).
// The ids are the ones the module's own lookups use (ExchInstrLookup.typeFromName).
package com.senex.tableObj;

public class InstrTypeMaster
{
    private static final int PAIR = 11;
    private static final int FUTURE = 12;
    private static final int CURRENCY = 13;
    private static final int OPTION = 14;

    public static boolean isFuture(int typeID)
    {
        return typeID == FUTURE;
    }

    public static boolean isOption(int typeID)
    {
        return typeID == OPTION;
    }

    /**
     * The instrument type name of a trade ("pair", "future", "currency", "option"), or null.
     */
    public static String typeFromID(int typeID)
    {
        switch (typeID)
        {
            case PAIR: return "pair";
            case FUTURE: return "future";
            case CURRENCY: return "currency";
            case OPTION: return "option";
            default: return null;
        }
    }
}
