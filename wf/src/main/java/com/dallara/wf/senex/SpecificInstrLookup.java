/*
 * Maps an exchange id, a specific string and an instrument type id to an instrument id, stored in
 * the inherited MultiKeyLookup. load clears that store and refills it from the SpecificInstr
 * table. find converts a type name to its id before looking up. exists scans every entry for a
 * match on all four values.
 */
package com.dallara.wf.senex;

import com.senex.tableObj.DatabaseConnector;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.wf.WorkflowException;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.apache.commons.logging.Log;

public class SpecificInstrLookup extends MultiKeyLookup<Integer> {
    public static Log log = LogFactory.getLog(SpecificInstrLookup.class);  // Logger
    
    /**
     * A linear scan is used because the instrument id being checked is the stored value, not part
     * of the key; key parts are read as exchange, specific, type.
     */
    public synchronized boolean exists(int exchID, String contract, int type, int instrID) {
	for (Map.Entry<MultiKey, Integer> e : entrySet()) {
	    MultiKey m = e.getKey();
	    if (e.getValue() == instrID && ((Integer)(m.get()[0])) == exchID && 
			    ((String)(m.get()[1])).equals(contract) && ((Integer)(m.get()[2])) == type) return true;
	}
	return false;
    }
    
    void dump(PrintStream ps) {
	ps.println("Dump: ");
	for (Map.Entry<MultiKey, Integer> e : entrySet()) {
	    MultiKey m = e.getKey();
	    ps.println("    " + m.toString() + " -> " + e.getValue());
	}
    }
    
    /**
     * Matching ignores case, and any name not listed yields 0.
     */
    public static int typeFromName(String type) {
	int t = 0;
	type = type.toLowerCase();
	
	// instrument type ids
	if (type.equals("option")) t = 14;
	else if (type.equals("future")) t = 12;
	else if (type.equals("currency")) t = 13;
	else if (type.equals("pair")) t = 11;
	else if (type.equals("lp_token")) t = 16;
	else if (type.equals("nft")) t = 17;
	
	return t;
    }
    
    public Integer find(int exchID, String specific, String type) {
	int t = typeFromName(type);
	// For an unrecognised type name, the lookup runs with type id 0.
	Integer i = lookup(exchID, specific, t);
	return i;
    }
    
    public synchronized boolean load(DatabaseConnector c) throws WorkflowException {
	final String select = "SELECT ExchID, `Specific`, InstrTypeID, InstrID FROM SpecificInstr";
	PreparedStatement pps = null;
	ResultSet rs = null;
	// The store is cleared before querying, so a failed load leaves it empty or only partly
	// filled.
	this.clear();
	Connection cx = null;
	
	try {
	    cx = c.getPoolConnection();
	    pps = cx.prepareStatement(select);
	    
	    rs = pps.executeQuery();
	    while (rs.next()) {
		log.info("SNX: SpecificInstrLookup: added " + rs.getInt(1) + ", " + rs.getString(2) + ", " + rs.getInt(3) +
				" -> " + rs.getInt(4));
		// Passes the columns in the same key order that exists reads back, with InstrID as the
		// value.
		this.set(rs.getInt(1), rs.getString(2), rs.getInt(3), rs.getInt(4));
	    }
	} catch (SQLException ex) {
	    WorkflowException e = new WorkflowException("databaseOperationFailed", null, ex);
	    throw e;
	} finally {
	    if (pps != null) try {pps.close(); } catch (SQLException e) {}
	    if (rs != null) try {rs.close(); } catch (SQLException e) {}
	    // The connection is returned to the pool instead of being closed.
	    if (cx != null) c.returnConnection(cx);
	}
	
	return true;
    }
}
