/*
 * Walks a nested CAnyMap report and flattens it into a tree of Level nodes whose cells are keyed
 * by column index, then walks that tree depth-first and adds one row per root-to-leaf path.
 * Session carries the cursor level, the root and a column counter shared by the whole walk.
 * convertObject must run before generate, because generate only reads the tree that convertObject
 * builds.
 */
package com.dallara.wf.csv;

import com.dallara.situate.TypeException;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.sel.CAny;
import com.dallara.situate.sel.CAnyArray;
import com.dallara.situate.sel.CAnyMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import org.apache.commons.logging.Log;

/**
 * CSVHelper offers support for converting structured data to CSV format for
 * reports.
 *
 */
public class CSVHelper {

    public static Log log = LogFactory.getLog(CSVHelper.class);

    /**
     * One tree node: data maps column index to value, colMap maps column name to index, nameList
     * is the stack of enclosing map keys used for naming, children hold one level per array
     * element, and prior is the parent used to move the cursor back.
     */
    private static class Level {

        HashMap<Integer, CAny> data = new HashMap<Integer, CAny>();
        HashMap<String, Integer> colMap = new HashMap<String, Integer>();
        LinkedList<String> nameList = new LinkedList<String>();
        ArrayList<Level> children = new ArrayList<Level>();
        Level prior;
    }

    private static class Session {

        Level cur;
        Level first;
        /**
         * The next unused column index, shared across all levels so indices never collide between
         * levels.
         */
        int cols;
        ArrayList<CAnyArray> results = new ArrayList<CAnyArray>();
    }

    /**
     * Converts a hierarchical structure into a summary array.
     *
     * @param report Report to convert
     * @return Converted report
     */
    @SuppressWarnings("unused")
    public static CAnyArray convertToCSV(CAnyMap report) {
        Session ssn = new Session();
        Level l = new Level();
        ssn.cur = l;
        ssn.first = l;
        convertObject(ssn, report);
        generate(ssn);
        return null;
    }

    private static void generate(Session ssn) {
        ArrayList<Level> levels = new ArrayList<Level>();
        levels.add(ssn.first);
        generate(ssn, levels);
    }

    /**
     * levels is the current path from the root; each child is pushed, recursed into and popped, so
     * the list is the path again after each child. A root with two leaf children gives two rows.
     */
    private static void generate(Session ssn, ArrayList<Level> levels) {
        Level l = levels.get(levels.size() - 1);
        if (l.children.size() == 0) {
            makeRow(ssn, levels);
        } else {
            for (Level x : l.children) {
                levels.add(x);
                generate(ssn, levels);
                levels.remove(levels.size() - 1);
            }
        }
    }

    private static void makeRow(Session ssn, ArrayList<Level> levels) {
        CAnyArray row = new CAnyArray();
        ssn.results.add(row);
    }

    private static void convertObject(Session ssn, CAnyMap cursor) {
        for (String name : cursor.getAttributeNames()) {
            CAny value = (CAny) cursor.getAttribute(name);
            // Null and undefined attributes produce no column at all.
            if (value.isNull() || value.isUndefined()) {
                continue;
            }
            if (value.isPrimative() || value.getType() == 7) {
                String n = colName(ssn, name);
                Integer c = ssn.cur.colMap.get(n);
                // The first time a name appears in this level's colMap, a fresh global index is
                // allocated.
                if (c == null) {
                    c = newColumn(ssn, n);
                }
                ssn.cur.data.put(c, value);
            } else {
                // A nested map stays on the same level: its key is pushed onto nameList so its
                // fields get prefixed names, then popped.
                try {
                    CAnyMap m = (CAnyMap) value.getMap();
                    ssn.cur.nameList.addLast(name);
                    convertObject(ssn, m);
                    ssn.cur.nameList.removeLast();
                } catch (TypeException e) {
                    // Not a map
                }
                // Each array element must be a map and becomes a new child level; the cursor moves
                // into it and back through prior. Sibling elements share one colMap, so the same
                // field name maps to the same column. A non-map element throws TypeException,
                // which ends the loop but keeps the children already added.
                try {
                    CAnyArray array = (CAnyArray) value.getArray();
                    HashMap<String, Integer> shared = new HashMap<String, Integer>();
                    for (int i = 0; i < array.size(); i++) {
                        CAnyMap m = (CAnyMap) array.get(i).getMap();
                        Level l = new Level();
                        l.colMap = shared;
                        ssn.cur.children.add(l);
                        l.prior = ssn.cur;
                        ssn.cur = l;
                        convertObject(ssn, m);
                        ssn.cur = ssn.cur.prior;
                    }
                } catch (TypeException e) {
                    // Not an array of maps
                }
            }
        }
    }

    /**
     * Joins the enclosing keys and the name with "_": nameList [a, b] and name c give "a_b_c", and
     * an empty list gives "c". A child level starts with an empty nameList, so fields inside array
     * elements carry no prefix from the array key.
     */
    private static String colName(Session ssn, String name) {
        String n = "";
        for (String s : ssn.cur.nameList) {
            if (n.length() > 0) {
                n += "_";
            }
            n += s;
        }
        if (n.length() > 0) {
            n += "_";
        }
        n += name;
        return n;
    }

    private static int newColumn(Session ssn, String name) {
        // Post-increment returns the current count as the index, then advances it.
        int n = ssn.cols++;
        ssn.cur.colMap.put(name, n);
        return n;
    }
}
