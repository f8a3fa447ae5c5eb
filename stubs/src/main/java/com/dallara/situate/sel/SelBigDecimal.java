// Stand-in for the platform library's sel.SelBigDecimal (com.dallara.situate is not in the repository).
package com.dallara.situate.sel;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;

/** A decimal number value of the expression language (Any type code 30000). */
public class SelBigDecimal implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final BigDecimal value;

    public SelBigDecimal(BigDecimal value)
    {
        this.value = value;
    }

    public BigDecimal getBigDecimal()
    {
        return value;
    }

    public SelBigDecimal setScale(int scale, RoundingMode mode)
    {
        return new SelBigDecimal(value.setScale(scale, mode));
    }

    @Override
    public String toString()
    {
        return value.toPlainString();
    }
}
