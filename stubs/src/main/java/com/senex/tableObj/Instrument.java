// Stand-in for the senex table layer's instrument key (com.senex is not in the repository).
// An instrument id, with contract date, strike and put/call for futures and options.
package com.senex.tableObj;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Objects;

public class Instrument implements Comparable<Instrument>, Cloneable
{
    private int instrID;
    private final Timestamp contractDate;
    private final BigDecimal strikePrice;
    private final String putCall;

    public Instrument(int instrID, Date contractDate, BigDecimal strikePrice, String putCall)
    {
        this.instrID = instrID;
        this.contractDate = contractDate == null ? null : new Timestamp(contractDate.getTime());
        this.strikePrice = strikePrice;
        this.putCall = putCall;
    }

    public int getInstrID()
    {
        return instrID;
    }

    public void setInstrID(int instrID)
    {
        this.instrID = instrID;
    }

    public Date getContractDate()
    {
        return contractDate;
    }

    public Timestamp getContractDateAsTimestamp()
    {
        return contractDate;
    }

    public BigDecimal getStrikePrice()
    {
        return strikePrice;
    }

    public String getPutCall()
    {
        return putCall;
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof Instrument))
        {
            return false;
        }
        return compareTo((Instrument) o) == 0;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(instrID, contractDate == null ? null : contractDate.getTime(),
                strikePrice == null ? null : strikePrice.stripTrailingZeros(), putCall);
    }

    @Override
    public int compareTo(Instrument o)
    {
        int c = Integer.compare(instrID, o.instrID);
        if (c == 0) c = compareNullable(contractDate == null ? null : contractDate.getTime(), o.contractDate == null ? null : o.contractDate.getTime());
        if (c == 0) c = compareNullable(strikePrice, o.strikePrice);
        if (c == 0) c = compareNullable(putCall, o.putCall);
        return c;
    }

    private static <C extends Comparable<C>> int compareNullable(C a, C b)
    {
        if (a == null || b == null)
        {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return a.compareTo(b);
    }

    @Override
    public Instrument clone() throws CloneNotSupportedException
    {
        return (Instrument) super.clone();
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder().append(instrID);
        if (contractDate != null) sb.append('/').append(contractDate);
        if (strikePrice != null) sb.append('/').append(strikePrice.toPlainString());
        if (putCall != null) sb.append('/').append(putCall);
        return sb.toString();
    }
}
