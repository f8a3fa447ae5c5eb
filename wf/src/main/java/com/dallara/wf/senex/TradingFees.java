/*
 * Accumulates trading fees per source and asset in two tables, one holding positive totals and one
 * holding negative totals. They are filled either from a CAnyMap of per-source fee entries or by
 * merging another TradingFees. Each incoming amount is added only to the existing total of the
 * same sign, so charges and credits for the same key are never netted against each other. Callers
 * read the totals back through the two entry-set getters.
 */
package com.dallara.wf.senex;

import com.dallara.situate.TypeException;
import com.dallara.situate.log.Log;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.sel.CAnyMap;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class TradingFees {
    /**
     * Static log
     */
    public static Log log = LogFactory.getLog(TradingFees.class);

    public void add(CAnyMap fees)
    {
        // Each attribute name is a fee source whose value is a nested map with a "fee" string
        // parsed as a BigDecimal and an "asset" string that is upper-cased.
        Iterator<String> it = java.util.Arrays.asList(fees.getAttributeNames()).iterator();
        while (it.hasNext())
        {
            String source = it.next();

            BigDecimal amount = new BigDecimal(0);
            String asset = null;

            // A TypeException is swallowed; if it happens before the fee is read, amount stays
            // zero and the entry is skipped below.
            try {
                CAnyMap inner = (CAnyMap) fees.getAttribute(source).getMap();
                amount = new BigDecimal(inner.getAttribute("fee").getString());
                asset = inner.getAttribute("asset").getString().toUpperCase();
            }catch (TypeException e){
            }
            if (amount.compareTo(DataModel.zero) == 0)
                continue;

            // Sign picks the table: a fee of 0.5 onto an existing 1.0 becomes 1.5 in positiveFees,
            // and -0.2 onto -0.3 becomes -0.5 in negativeFees. A sum of two same-signed amounts
            // keeps that sign, so it goes back into the table it came from.
            BigDecimal existing = null;
            if (amount.compareTo(DataModel.zero)>0)
            {
                existing = positiveFees.lookup(source, asset);
            }else{
                existing = negativeFees.lookup(source, asset);
            }
            if (existing != null)
            {
                amount = amount.add(existing);
            }

            if (amount.compareTo(DataModel.zero)>0)
            {
                positiveFees.set(source, asset, amount);
            }else{
                negativeFees.set(source, asset, amount);
            }
        }
    }

    /**
     * Folds entries from fees.positiveFees and fees.negativeFees into this instance by the same source-and-asset key,
     * with the same sign rules as add(CAnyMap).
     */
    public void add(TradingFees fees)
    {
        // Both of the other instance's entry sets are gathered into one list so a single loop
        // handles them.
        java.util.List<Map.Entry<MultiKey, BigDecimal>> entries = new java.util.ArrayList<Map.Entry<MultiKey, BigDecimal>>(fees.positiveFees.entrySet());
        entries.addAll(fees.negativeFees.entrySet());
        Iterator<Map.Entry<MultiKey, BigDecimal>> it = entries.iterator();
        while(it.hasNext())
        {
            Map.Entry<MultiKey, BigDecimal> entry = it.next();
            BigDecimal amount = entry.getValue();
            if (amount.compareTo(DataModel.zero) == 0)
                continue;

            BigDecimal existing = null;
            if (amount.compareTo(DataModel.zero)>0)
            {
                existing = positiveFees.get(entry.getKey());
            }else{
                existing = negativeFees.get(entry.getKey());
            }
            if (existing != null)
            {
                amount = amount.add(existing);
            }

            if (amount.compareTo(DataModel.zero)>0)
            {
                positiveFees.put(entry.getKey(), amount);
            }else{
                negativeFees.put(entry.getKey(), amount);
            }
        }
    }

    public Set<Map.Entry<MultiKey, BigDecimal>> getPositiveFees()
    {
        return positiveFees.entrySet();
    }

    public Set<Map.Entry<MultiKey, BigDecimal>> getNegativeFees()
    {
        return negativeFees.entrySet();
    }

    /**
     * Zero totals never end up here, because zero amounts are skipped and same-signed sums never
     * reach zero.
     */
    MultiKeyLookup<BigDecimal> positiveFees = new MultiKeyLookup<BigDecimal>();
    MultiKeyLookup<BigDecimal> negativeFees = new MultiKeyLookup<BigDecimal>();

}
