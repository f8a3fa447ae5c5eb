/*
 * Holds a decimal value paired with an integer quality, and the three public constants supply the
 * quality levels 0, 1 and Integer.MAX_VALUE.
 */
package com.dallara.wf.senex;

import java.math.BigDecimal;

public class Quote {
    public static int MISSING = 0;
    public static int ZERO = 1;
    public static int EXACT = Integer.MAX_VALUE;
    
    private BigDecimal value;
    private int quality;
    
    /**
     * Leaves value null and quality 0, which is the same number as MISSING.
     */
    public Quote() {}
    
    public Quote(BigDecimal value, int quality) {
	this.value = value;
	this.quality = quality;
    }
    
    public BigDecimal getValue() {
	return this.value;
    }
    
    public int getQuality() {
	return this.quality;
    }
}
