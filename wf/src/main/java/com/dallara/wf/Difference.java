/*
 * Records one change between an old and a new value: a kind (added, modified or deleted), a
 * description, and both values as strings. compareStringList fills a caller's list with such
 * records by comparing two string lists, taking the first as the new values and the second as the
 * old ones. fromBoolean gives booleans a fixed string form so they can be stored as these values.
 * Equality, hashing and clone all use the four fields.
 */
package com.dallara.wf;

import java.io.Serializable;
import java.util.List;

public class Difference implements Serializable {

    public final static long serialVersionUID = -4861538359550057881L;

    /**
     * Codes held in kind; nothing checks that kind holds one of them.
     */
    public final static int DF_ADDED = 1;
    public final static int DF_MODIFIED = 2;
    public final static int DF_DELETED = 3;

    private int kind;
    private String description;
    private String newValue;
    private String oldValue;

    public Difference() {}

    public Difference(int kind, String description, String newValue, String oldValue) {
        this.kind = kind;
        this.description = description;
        this.newValue = newValue;
        this.oldValue = oldValue;
    }

    public int getKind() {
        return kind;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getNewValue() {
        return newValue;
    }

    public void setNewValue(String newValue) {
        this.newValue = newValue;
    }

    public String getOldValue() {
        return oldValue;
    }

    public void setOldValue(String oldValue) {
        this.oldValue = oldValue;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 79 * hash + this.kind;
        hash = 79 * hash + (this.description != null ? this.description.hashCode() : 0);
        hash = 79 * hash + (this.newValue != null ? this.newValue.hashCode() : 0);
        hash = 79 * hash + (this.oldValue != null ? this.oldValue.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Difference other = (Difference) obj;
        if (this.kind != other.kind) {
            return false;
        }
        if ((this.description == null) ? (other.description != null) : !this.description.equals(other.description)) {
            return false;
        }
        if ((this.newValue == null) ? (other.newValue != null) : !this.newValue.equals(other.newValue)) {
            return false;
        }
        if ((this.oldValue == null) ? (other.oldValue != null) : !this.oldValue.equals(other.oldValue)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "{\"kind\":" + kind + ", \"description\":" + description + ", \"newValue\":" + newValue + ", \"oldValue\":" + oldValue + '}';
    }

    @Override
    public Object clone() {
        // Builds a new object from the four fields instead of calling super.clone; the strings are
        // immutable, so the copy is independent.
        return new Difference(kind, description, newValue, oldValue);
    }

    public static void compareStringList(List<Difference> diffs, String field, List<String> a, List<String> b) {
        // When both lists hold exactly one element and those elements differ, a MODIFIED record is
        // added, and the loops below still add an ADDED and a DELETED record for the same pair.
        // Example: a = [x] and b = [y] give MODIFIED (new x, old y), then ADDED x, then DELETED y.
        if (a.size() == 1 && b.size() == 1) {
            if (!(a.get(0).equals(b.get(0)))) {
                diffs.add(new Difference(DF_MODIFIED, field + " was changed", a.get(0), b.get(0)));
            }
        }
        // Membership uses List.contains, so order is ignored, and a value missing from the other
        // list is reported once for each time it occurs.
        for(String as : a) {
            if (!(b.contains(as))) {
                diffs.add(new Difference(DF_ADDED, field + " was added", as, null));
            }
        }
        for(String bs : b) {
            if (!(a.contains(bs))) {
                diffs.add(new Difference(DF_DELETED, field + " was removed", null, bs));
            }
        }
    }

    public static String fromBoolean(boolean v) {
        // "TRUE" or "FALSE", so boolean settings can be stored as newValue or oldValue strings.
        return v ? "TRUE" : "FALSE";
    }


}
