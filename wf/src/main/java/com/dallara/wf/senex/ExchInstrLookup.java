/*
 * Maps an exchange ID, instrument name and instrument type number to an instrument ID, loaded by a
 * direct SQL query on the ExchInstr table. find looks up an ID by key, translating a type name
 * through typeFromName and falling back to type 0. exists scans all entries for a given ID. load
 * and exists are synchronized on the instance, but the find methods are not.
 */
package com.dallara.wf.senex;

import com.senex.tableObj.DatabaseConnector;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.wf.WorkflowException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.apache.commons.logging.Log;

/**
 * Map from an exchange + InstrumentType + InstrumentReference
 */
public class ExchInstrLookup extends MultiKeyLookup<Integer> {
	public static Log log = LogFactory.getLog(ExchInstrLookup.class);

	/**
	 * @param exchID
	 * @param instrument
	 * @param instrID
	 * @param type
	 * @return
	 */
	public synchronized boolean exists(int exchID, String instrument, int instrID, int type) {
		// Linear scan over every entry. Key parts are read by the position set in load: 0 is the
		// exchange ID, 1 the instrument name and 2 the type. The instrument comparison is exact
		// and case-sensitive.
		for (Map.Entry<MultiKey, Integer> e : this.entrySet()) {
			MultiKey m = e.getKey();
			if (e.getValue() == instrID) {
				// this is a correct row 
				if (((Integer) m.get()[0]).intValue() == exchID) {
					if (((Integer) m.get()[2]).intValue() == type) {
						if (((String) m.get()[1]).equals(instrument)) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	
	/**
	 * Case-insensitive: "Future" gives 12, "option" 14, "currency" 13 and "pair" 11. Any other
	 * name gives 0, the same type that find falls back to. A null name throws
	 * NullPointerException.
	 */
	public int typeFromName(String type) {
		int t = 0;
		type = type.toLowerCase();
		if (type.equals("option")) {
			t = 14;
		} else if (type.equals("future")) {
			t = 12;
		} else if (type.equals("currency")) {
			t = 13;
		} else if (type.equals("pair")) {
			t = 11;
		}
		return t;
	}
	
	/**
	 * A null type looks only at type 0. Otherwise the typed key is tried first and type 0 after
	 * it. For type "pair" with no row at (exch, instr, 11), the result comes from (exch, instr,
	 * 0), or is null if that key is missing too.
	 */
	public Integer find(int exchID, String instr, String type) {
		if (type==null) {
			return lookup(exchID, instr, 0);
		}
		int t = typeFromName(type);
		Integer i = lookup(exchID, instr, t);
		if (i == null) {
			return lookup(exchID, instr, 0);
		}
		return i;
	}


	
	/**
	 * No fallback here: a missing key gives null instead of retrying with type 0.
	 */
	public Integer find(int exchID, String instr, int type) {
		Integer i = lookup(exchID, instr, type);
		return i;
	}
	
	/**
	 * @param c
	 * @return
	 * @throws WorkflowException
	 */
	public synchronized boolean load(DatabaseConnector c) throws WorkflowException {
		PreparedStatement pps = null;
		ResultSet rs = null;
		clear();
		Connection cx = null;
		try {
			// The connection is borrowed from the connector's pool and handed back in the finally
			// block, whether the query succeeds or throws.
			cx = c.getPoolConnection();
			pps = cx.prepareStatement("SELECT ExchID, Instrument, InstrTypeID, InstrID from ExchInstr");
			rs = pps.executeQuery();
			while (rs.next()) {
				// Key order is exchange, instrument, type, with the instrument ID as the value,
				// and exists depends on this order. Each row is also logged at info level.
				log.info("SNX: ExchInstrLookup: added " + rs.getInt(1) + ", " + rs.getString(2) +", " + rs.getString(3) + " -> " + rs.getInt(4));
				set(rs.getInt(1), rs.getString(2), rs.getInt(3), rs.getInt(4));
			}
			return true;
        } catch (SQLException ex) {
            WorkflowException e = new WorkflowException("databaseOperationFailed", null, ex);
            throw e;
        } finally {
        	// Close failures are swallowed, so they cannot replace the exception already in flight
        	// or stop the connection from being returned.
        	try {
        		if (pps!=null)
        			pps.close();
        	} catch (SQLException e) {}
        	try {
        		if (rs!=null)
        			rs.close();
        	} catch (SQLException e) {}
        	if (cx!=null) 
        		c.returnConnection(cx);
        }
	}
}
