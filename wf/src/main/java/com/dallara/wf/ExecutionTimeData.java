/*
 * Accumulates run-time samples as minimum, maximum, sum, sum of squares and count, and derives the
 * mean and population standard deviation from them without keeping the samples. The five numbers
 * round-trip through JSON and through a comma-separated attribute string in the same order, and
 * clone copies all five.
 */
package com.dallara.wf;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONSupport;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;

import java.io.Serializable;
import java.util.StringTokenizer;

public class ExecutionTimeData implements Serializable, Cloneable, JSONSupport {

    private long minRuntime = 0;
    private long maxRuntime = 0;

    private long s1; // Sum
    private long s2; // Sum of Squares

    private long N; // Population

    private static final long serialVersionUID = -6789925349695250672L;

    

    public ExecutionTimeData() {
    }

    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException {

        b.startObject();
        b.append("minRuntime",minRuntime);
        b.append("maxRuntime",maxRuntime);
        b.append("s1", s1);
        b.append("s2", s2);
        b.append("N", N);

        return b.endObject();
    }

    public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb)  throws JSONException {

        minRuntime = jb.readLong("minRuntime");
        maxRuntime = jb.readLong("maxRuntime");
        s1 = jb.readLong("s1");
        s2 = jb.readLong("s2");
        N = jb.readLong("N");

        return (jb);
    }

    static public ExecutionTimeData fromAttributeString(String execattr) {

        StringTokenizer t = new StringTokenizer(execattr, ",");
        // StringTokenizer skips empty fields, so anything other than exactly five non-empty fields
        // returns null; a non-numeric field makes parseLong throw NumberFormatException.
        if (t.countTokens() != 5) {
            return (null);
        }

        ExecutionTimeData d = new ExecutionTimeData();
        d.minRuntime = Long.parseLong(t.nextToken());
        d.maxRuntime = Long.parseLong(t.nextToken());
        d.s1 = Long.parseLong(t.nextToken());
        d.s2 = Long.parseLong(t.nextToken());
        d.N = Long.parseLong(t.nextToken());

        return (d);
    }

    public String toAttributeString() {
        // Uses the field order fromAttributeString expects; for example, samples 5, 3 and 8 give
        // "3,8,16,98,3".
        return (minRuntime + "," + maxRuntime + "," + s1 + "," + s2 + "," + N);
    }

    /**
     * Add a sample to this execution time struct
     * @param t
     */
    public void addSample(long t) {
        s1 += t;
        s2 += (t * t);
        N++;
        // A bound of 0 counts as not yet set, so the first sample fills both bounds. Example:
        // samples 5, 3 and 8 leave min 3, max 8, s1 16, s2 98 and N 3.
        if (minRuntime == 0 || minRuntime > t) {
            minRuntime = t;
        }
        if (maxRuntime == 0 || maxRuntime < t) {
            maxRuntime = t;
        }
    }

    public long getMinRuntime() {
        return minRuntime;
    }

    public void setMinRuntime(long minRuntime) {
        this.minRuntime = minRuntime;
    }

    public long getMaxRuntime() {
        return maxRuntime;
    }

    public void setMaxRuntime(long maxRuntime) {
        this.maxRuntime = maxRuntime;
    }

    public double getMean() {
        // The division is in double, so with no samples 0/0 gives NaN rather than an exception.
        return ((double) s1) / N;
    }

    public double getStdDev() {
        // Uses the population form sqrt(N * s2 - s1 * s1) / N. Example: samples 2 and 4 give N 2,
        // s1 6, s2 20, and sqrt(40 - 36) / 2 = 1.
        double s2 = Math.sqrt((double) N * this.s2 - (double) s1 * s1);
        return (s2 / N);
    }

    public long getSampleCount() {
        return N;
    }

    @Override
    public Object clone() {
        ExecutionTimeData d = new ExecutionTimeData();
        d.maxRuntime = maxRuntime;
        d.minRuntime = minRuntime;
        d.s1 = s1;
        d.s2 = s2;
        d.N = N;
        return d;
    }

}
