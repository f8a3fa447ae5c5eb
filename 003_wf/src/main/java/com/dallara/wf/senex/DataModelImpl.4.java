package com.dallara.wf.senex;

import com.senex.dbManager.DAOException;
import com.senex.tableObj.CurrencyMaster;
import com.senex.tableObj.DatabaseConnector;
import com.senex.tableObj.ExchInstr;
import com.senex.tableObj.ExchInstrFactory;
import com.senex.tableObj.InstrMaster;
import com.senex.tableObj.InstrMasterFactory;
import com.dallara.situate.Any;
import com.dallara.situate.Attribute;
import com.dallara.situate.TypeException;
import com.dallara.situate.sel.CAnyMap;
import com.dallara.situate.sel.CVariableSet;
import com.dallara.situate.sel.Parser;
import com.dallara.situate.sel.Result;
import com.dallara.situate.wf.WorkflowException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

/**
 * Exchange configs and instrument data model. Parsed configs are cached in memory. Inserts and
 * updates go through the session transaction, while direct SQL runs on pool connections taken from
 * connector and returned in finally blocks.
 */
public class DataModelImpl implements DataModel
{
  private final ExchInstrLookup exchInstrLookup = new ExchInstrLookup();
  private final InstrLookup instrLookup = new InstrLookup();
  private DatabaseConnector connector;

  // Parsed exchange configurations, cached by exchange ID
  HashMap<Integer, CAnyMap> exchangeConfig = new HashMap<Integer, CAnyMap>();

  @Override
  public CAnyMap getExchangeConfig( int exchID ) throws WorkflowException
  {
    Parser p = null;
    Result r = null;
    FileInputStream ofs = null;
    // Configs are cached per exchange ID for the life of this object, so later edits to the file
    // are not picked up. Failed loads are not cached and are retried on the next call.
    CAnyMap m = exchangeConfig.get( exchID );
    if( m != null )
      return m;
    try {
        File f = new File( "/data/clarity/config/exchanges/" + exchID + ".json" );
        ofs = new FileInputStream( f );
        // The buffer is sized from the file length, and the whole file is read and decoded as
        // UTF-8.
        byte[] b = new byte[(int)f.length()];
        ofs.read( b );
        String input = new String( b, "UTF8" );
      CVariableSet cvs = Parser.buildRootVarSet();
      p = new Parser( "exchanges/" + exchID + ".json", input, cvs );
      r = p.parseJSON();
      if( !r.isSuccessful() ) {
          com.dallara.situate.sel.Error e = r.getFirstError();
          // Only the first parse error is carried in the exception.
          throw new WorkflowException( "javascriptFailure", new Attribute[]{}, e );
      }
      Any v = r.getExpressionResult();
      try {
        m = (CAnyMap)v.getMap();
        exchangeConfig.put( exchID, m );
        return m;
      }
      catch( TypeException ex ) {
        throw new WorkflowException( "notObject", new Attribute[] { new Attribute( f.getAbsoluteFile() ) } );
      }
    }
    catch( FileNotFoundException ex ) {
        throw new WorkflowException( "senexException", new Attribute[] { new Attribute( "Unable to find config for exchange " + exchID ) } );
    }
    catch( IOException ex ) {
        throw new WorkflowException( "senexException", new Attribute[] { new Attribute( "Unable to read config for exchange " + exchID ) } );
    }
    finally {
      if( p != null )
        p.close();
      if( r != null )
        r.close();
      if( ofs != null ) {
          try { ofs.close(); } catch( IOException ex ) { } 
      }
    }
  }


  /**
   * Finds or creates the instrument for an exchange listing. It returns the new or reused
   * instrument, or the currency for type 13, and returns null when the instrument already existed.
   */
  @Override
  public InstrMaster importInstrument( ImportSession ssn, int exchID, String instrument, int type, String tradeCurrency, String incomeCurrency, int lotDecimal, int pairDecimal ) throws WorkflowException
  {
    CAnyMap exch = getExchangeConfig( exchID );
    
    ssn.taskLog().println("\nImporting instrument = " + instrument + ", type = " + type + ", tradeCurrency = " + tradeCurrency + ", incomeCurrency = " + incomeCurrency );
    // The warning is logged before zero decimals are replaced, so the log shows that a default of
    // 20 was used.
    if( lotDecimal == 0 || pairDecimal == 0 )
        ssn.taskLog().println( "    Warning lot or pair decimal was zero" );
    if( lotDecimal == 0 )
        lotDecimal = 20;
    if( pairDecimal == 0 )
        pairDecimal = 20;
    
    Any a = exch.getAttribute( "name" );
    // An absent attribute, a null value and type 10 are all treated as missing.
    if( a == null || a.isNull() || a.getType() == 10 ) {
        WorkflowException ex = new WorkflowException( "senexException", new Attribute[] { new Attribute( "Unable to find config for exchange " + exchID ) } );
        ssn.taskLog().println( "'name' missing in exchange config" );
        ex.printStackTrace( ssn.taskLog() );
        throw ex;
    }

    String exchangeName;
    try {
        exchangeName = a.getString();
    }
    catch( TypeException ex2 ) {
        WorkflowException ex = new WorkflowException( "senexException", new Attribute[] { new Attribute( "Name of incorrect type in exchange config " + exchID ) }, ex2 );
        ssn.taskLog().println( "'name' missing in exchange config" );
        ex.printStackTrace( ssn.taskLog() );
        throw ex;
    }
    
    a = exch.getAttribute( "types" );
    if( a == null || a.isNull() || a.getType() == 10 ) {
        WorkflowException ex = new WorkflowException( "senexException", new Attribute[] { new Attribute( "Unable to find types section for exchange " + exchID ) } );
        ssn.taskLog().println( "'types' missing in exchange config" );
        ex.printStackTrace( ssn.taskLog() );
        throw ex;
    }
    CAnyMap ca;
    try {
        ca = (CAnyMap)a.getMap();
    }
    catch( TypeException ex2 ) {
        WorkflowException ex = new WorkflowException( "senexException", new Attribute[] { new Attribute( "Unable to find types section for exchange " + exchID ) }, ex2 );
        ssn.taskLog().println( "'types' is expected to be an object" );
        ex.printStackTrace( ssn.taskLog() );
        throw ex;
    }
    String name = null;
    // Type codes 11 to 14 select the section under "types". The same name, upper-cased, ends the
    // rec desc. Any other code leaves name null.
    switch( type ) {
        case 11 : name = "pair"; break;
        case 12 : name = "future"; break;
        case 13 : name = "currency"; break;
        case 14 : name = "option"; break;
    }
    ssn.taskLog().println( "    Type = " + name );
    a = ca.getAttribute( name );
    if( a == null || a.isNull() || a.getType() == 10 ) {
        WorkflowException ex = new WorkflowException( "senexException", new Attribute[] { new Attribute( "Unable to find type/" + name + " section for exchange " + exchID ) } );
        ssn.taskLog().println( "'types." + name + " missing in exchange config" );
        ex.printStackTrace( ssn.taskLog() );
        throw ex;
    }
    CAnyMap tm;
    try {
        tm = (CAnyMap)a.getMap();
    }
    catch( TypeException ex2 ) {
        WorkflowException ex = new WorkflowException( "senexException", new Attribute[] { new Attribute( "Unable to find types." + name + " section for exchange " + exchID ) }, ex2 );
        ssn.taskLog().println( "'types." + name + "' is expected to be an object" );
        ex.printStackTrace( ssn.taskLog() );
        throw ex;
    }
    
    // Currencies are created or found by code, then fetched back under the rec desc
    // "<instrument>-CURRENCY". The types section for the currency still has to exist, because it
    // was checked above.
    if( type == 13 ) {
        importOrFindCurrency( ssn, instrument );
        InstrMaster m = instrLookup.lookupByRecDesc( instrument + "-CURRENCY" );
        if( m == null ) {
            WorkflowException ex = new WorkflowException( "senexException", new Attribute[] { new Attribute( "Instrument missing after just creating it" ) } );
            ssn.taskLog().println( "Instrument missing after just creating it" );
            ex.printStackTrace( ssn.taskLog() );
            throw ex;
        }
        ssn.taskLog().println( "    Currency found or created: id = " + m.getID() );
        return m;
    }
    else {
        String base = instrument;
        // For example, instrument "ETHBTC" on an exchange named "X" with type 11 gives
        // "ETHBTC-X-PAIR".
        String recDesc = base + "-" + exchangeName + "-" + name.toUpperCase();
        ssn.taskLog().println( "    RecDesc = " + recDesc );
        InstrMaster e = instrLookup.lookupByRecDesc( recDesc );
        // An existing instrument only has its decimals corrected, inside the session transaction
        // and without a commit. The method returns null whether or not a correction was made.
        if( e != null ) {
            ssn.taskLog().println("    Already exists");

            // Correct the lot and pair decimals of the existing instrument if they differ
            if( e.getLotDecimal() != lotDecimal || e.getPairDecimal() != pairDecimal ) {
                ssn.taskLog().println( "    lot or pair decimal is incorrect. Fixing.");
                try {
                    // The record is loaded again by ID through the transaction so the update goes
                    // through that transaction, not through the cached lookup object.
                    InstrMaster e3 = (InstrMaster)InstrMasterFactory.instance().loadFromKeys( ssn.getTransaction(), new Object[] { e.getID() } );
                    e3.setLotDecimal( lotDecimal );
                    e3.setPairDecimal( pairDecimal );
                    ssn.getTransaction().update( e3 );
                }
                catch( SQLException | DAOException ex2 ) {
                    WorkflowException ex = new WorkflowException( "senexException", new Attribute[] { new Attribute( "Unable to update instrument" ) }, ex2 );
                    ssn.taskLog().println( "Unable to update instrument" );
                    ex.printStackTrace( ssn.taskLog() );
                    throw ex;
                }
            }
            return null;
        }
        
        // Look for old mapping
        InstrMaster e2 = null;
        // For exchange 263 the older mapping used the bare instrument as rec desc. It is renamed
        // here and saved by the update further down, together with its decimals and currencies.
        if( exchID == 263 ) {
            ssn.taskLog().println( "    Since this is binance, looking for old mapping" );
            e2 = instrLookup.lookupByRecDesc( base );
            if( e2 != null ) {
                ssn.taskLog().println( "    Old mapping found" );
                // Change recdesc
                e2.setRecDesc( recDesc );
                e2.setShortName( base.toUpperCase() );
                e2.setLongName( base.toUpperCase() );
            }
        }
        
        // Also the futures need to be handled
        if( exchID == 268 ) {
            // Only instruments ending in "USDT" had the older futures rec desc. For example,
            // "BTCUSDT" drops its four-character suffix to "BTC", and the fixed future suffix is
            // then appended.
            if( base.endsWith( "USDT" ) ) {
                // Old-style mapping
                String b = base.substring( 0, base.length()-4 );
                b = b + "-BINANCE-FUTURE";
                ssn.taskLog().println( "    Since this is binance futures, looking for old mapping, " + b );
                e2 = instrLookup.lookupByRecDesc( b );
                if( e2 != null ) {
                    ssn.taskLog().println( "    Old mapping found" );
                    // Change recdesc
                    e2.setRecDesc( recDesc );
                    e2.setShortName( base.toUpperCase() );
                    e2.setLongName( base.toUpperCase() );
                }
            }
        }
        
        CurrencyMaster tradeCM = importOrFindCurrency( ssn, tradeCurrency );
        if( tradeCM == null ) {
            WorkflowException ex = new WorkflowException( "senexException", new Attribute[] { new Attribute( "was not able to find or create trade currency" ) } );
            ssn.taskLog().println( "was not able to find or create trade currency" );
            ex.printStackTrace( ssn.taskLog() );
            throw ex;
        }
        final CurrencyMaster incomeCM;
        // If no income currency is passed, the default comes from types.<name>.incomeCurrency in
        // the exchange config.
        if( incomeCurrency == null ) {
            a = tm.getAttribute( "incomeCurrency" );
            if( a == null || a.isNull() || a.getType() == 10 ) {
                WorkflowException ex = new WorkflowException( "senexException", new Attribute[] { new Attribute( "Unable to find types/" + name + "/incomeCurrency for exchange " + exchID ) } );
                ssn.taskLog().println( "Unable to find types/" + name + "/incomeCurrency for exchange " );
                ex.printStackTrace( ssn.taskLog() );
                throw ex;
            }
            String x;
            try {
                x = a.getString();
            }
            catch( TypeException ex2 ) {
                WorkflowException ex = new WorkflowException( "senexException", new Attribute[] { new Attribute( "Unable to find types/" + name + "/incomeCurrency for exchange " + exchID ) }, ex2 );
                ssn.taskLog().println( "Unable to find types/" + name + "/incomeCurrency for exchange " );
                ex.printStackTrace( ssn.taskLog() );
                throw ex;
            }
            incomeCM = importOrFindCurrency( ssn, x );
        }
        else
            incomeCM = importOrFindCurrency( ssn, incomeCurrency );
        if( incomeCM == null ) {
            WorkflowException ex = new WorkflowException( "senexException", new Attribute[] { new Attribute( "was not able to find or create income currency" ) } );
            ssn.taskLog().println( "was not able to find or create income currency" );
            ex.printStackTrace( ssn.taskLog() );
            throw ex;
        }
        final String decimalAction;
        a = tm.getAttribute( "decimalAction" );
        if( a == null || a.isNull() || a.getType() == 10 ) {
            WorkflowException ex = new WorkflowException( "senexException", new Attribute[] { new Attribute( "Unable to find decimalAction for " + name + " section " ) } );
            ssn.taskLog().println( "Unable to find decimalAction for " + name + " section " );
            ex.printStackTrace( ssn.taskLog() );
            throw ex;
        }
        try {
            decimalAction = a.getString();
        }
        catch( TypeException ex2 ) {
            WorkflowException ex = new WorkflowException( "senexException", new Attribute[] { new Attribute( "Unable to find decimalAction for " + name + " section " ) }, ex2 );
            ssn.taskLog().println( "Unable to find decimalAction for " + name + " section " );
            ex.printStackTrace( ssn.taskLog() );
            throw ex;
        }
        
        ssn.taskLog().println( "    Income currency ID = " + incomeCM.getID() );
        ssn.taskLog().println( "    Trade currency ID = " + tradeCM.getID() );
        
        // An older mapping is reused rather than inserting a duplicate instrument. This path
        // updates through the transaction but does not commit.
        if( e2 != null ) {
            e2.setPairDecimal( pairDecimal );
            e2.setLotDecimal( lotDecimal );
            e2.setIncomeCurrCodeID( incomeCM.getID() );
            e2.setTradeCurrCodeID( tradeCM.getID() );
            ssn.getTransaction().update( e2 );
            ssn.taskLog().println( "    Updated entry to become binance mapped" );
            
            // Now, check if any rogue instrument mappings exist, if so, list them.
            PreparedStatement ps = null;
            ResultSet rs = null;
            Connection c = null;
            try {
                c = connector.getPoolConnection();
                // This runs on a pool connection outside the session transaction, so it sees only
                // committed rows. It lists other exchanges' mappings to this instrument and
                // changes none of them.
                ps = c.prepareStatement( "SELECT ExchID, Instrument FROM ExchInstr WHERE (ExchID != 263 AND ExchID != 268) AND InstrID = ?" );
                ps.setInt( 1, e2.getID() );
                rs = ps.executeQuery();
                while( rs.next() ) {
                    int ex = rs.getInt( 1 );
                    String in = rs.getString( 2 );
                    ssn.taskLog().println( "    Rogue mapping: exchange = " + ex + ", instrument = " + in );
                }
            }
            catch( SQLException ex2 ) {
                ssn.taskLog().println( "Could not query ExchInst to find rogue instrument mappings" );
                ex2.printStackTrace( ssn.taskLog() );
                WorkflowException ex = new WorkflowException( "senexException", new Attribute[] { new Attribute( "Could not query ExchInst to find rogue instrument mappings" ) }, ex2 );
                throw ex;
            }
            finally {
              if( ps != null )
                try { ps.close(); } catch( SQLException ex2 ) { /* NA */ }
              if( rs != null )
                try { rs.close(); } catch( SQLException ex2 ) { /* NA */ }
              connector.returnConnection( c );
            }            
            
            return e2;
        }

        InstrMaster m = InstrMasterFactory.instance().create();

        m.setInstrTypeCodeID( type );
        m.setIncomeCurrCodeID( incomeCM.getID() );
        m.setTradeCurrCodeID( tradeCM.getID() );
        // Only pairs record their two currencies, with the trade currency first and the income
        // currency second.
        if( type == 11 ) {
            m.setCurrencyPair1( tradeCM.getID() );
            m.setCurrencyPair2( incomeCM.getID() );
        }
        m.setDecimalAction( decimalAction );
        m.setLotDecimal( lotDecimal );
        m.setPairDecimal( pairDecimal );
        m.setRecDesc( recDesc );
        m.setShortName( instrument.toUpperCase() );
        m.setLongName( instrument.toUpperCase() );

        // The commit must come before the reload, so the lookup picks up the row and its
        // database-assigned ID. The object returned is the reloaded one, not m.
        ssn.getTransaction().insert( m );
        ssn.getTransaction().commit();
        instrLookup.load( connector );

        m = instrLookup.lookupByRecDesc( recDesc );
        ssn.taskLog().println( "    Instrument created. id = " + m.getID() );
        return m;
    }    
  }



  /**
   * Ensures that exchange exchID maps instrument to instrID with the given type. Rows of type 0 or
   * rows pointing at another instrument are updated in place; otherwise a row is inserted and
   * committed.
   */
  @Override
  public void setDefaultExchangeMap( ImportSession is, int exchID, String instrument, int instrID, int type ) throws WorkflowException
  {
    // Makes sure the mapping exists, linked to instrID and of the same type. Entries of type 0,
    // or entries that point to another instrument, are updated; otherwise a new entry is inserted.
    if( exchInstrLookup.exists( exchID, instrument, instrID, type ) )
        return;
    
    // This UPDATE matches on exchange and instrument only, so every row for that pair gets the new
    // type, whatever its current type.
    if( exchInstrLookup.exists( exchID, instrument, instrID, 0 ) ) {
        is.taskLog().println( "    Found an old mapping with type = 0. It will be updated" );

        PreparedStatement ps = null;
        ResultSet rs = null;
        Connection c = null;
        try {
          c = connector.getPoolConnection();
          ps = c.prepareStatement( "UPDATE ExchInstr SET InstrTypeID = ? WHERE ExchID = ? AND Instrument = ?" );
          ps.setInt( 1, type );
          ps.setInt( 2, exchID );
          ps.setString( 3, instrument );
          ps.execute();
        }
        catch( SQLException ex2 ) {
            is.taskLog().println( "Unable to update ExchInstr type" );
            ex2.printStackTrace( is.taskLog() );
            WorkflowException ex = new WorkflowException( "senexException", new Attribute[] { new Attribute( "could not update type in ExchInstr" ) }, ex2 );
            throw ex;
        }
        finally {
          if( ps != null )
            try { ps.close(); } catch( SQLException ex2 ) { /* NA */ }
          if( rs != null )
            try { rs.close(); } catch( SQLException ex2 ) { /* NA */ }
          connector.returnConnection( c );
        }
        
        return;
    }
    
    // The mapping may exist with the same type but point to a different instrument
    PreparedStatement ps = null;
    ResultSet rs = null;
    Connection c = null;
    try {
        // The key is exchange, instrument and type. A row found here has the same type but may
        // point at a different instrument.
        ExchInstr i = (ExchInstr) ExchInstrFactory.instance().loadFromKeys( is.getTransaction(), new Object[] { exchID, instrument, type } );
        if( i != null && i.getInstrID() != instrID ) {
            is.taskLog().println( "    Warning: identified ExchInstr mapping that points to the wrong instrument (" + instrument + "). InstrID = " + i.getInstrID() + ", should be: " + instrID + ", this will be corrected." );
            if( i.getInstrTypeID() == 0 ) {
                c = connector.getPoolConnection();
                ps = c.prepareStatement( "UPDATE ExchInstr SET InstrID = ?, InstrTypeID = ? WHERE ExchID = ? AND Instrument = ? AND InstrTypeID = 0" );
                ps.setInt( 1, instrID );
                ps.setInt( 2, type );
                ps.setInt( 3, exchID );
                ps.setString( 4, instrument );
                ps.execute();
            }
            else {
                c = connector.getPoolConnection();
                ps = c.prepareStatement( "UPDATE ExchInstr SET InstrID = ? WHERE ExchID = ? AND Instrument = ? AND InstrTypeID = ?" );
                ps.setInt( 1, instrID );
                ps.setInt( 2, exchID );
                ps.setString( 3, instrument );
                ps.setInt( 4, type );
                ps.execute();
            }
            // The direct SQL updates bypass the lookup cache, so it is reloaded before returning.
            exchInstrLookup.load( connector );
            return;
        }
    }
    catch( SQLException | DAOException ex2 ) {
        is.taskLog().println( "Unable to update ExchInstr type" );
        ex2.printStackTrace( is.taskLog() );
        WorkflowException ex = new WorkflowException( "senexException", new Attribute[] { new Attribute( "could not update instrument in ExchInstr" ) }, ex2 );
        throw ex;
    }
    finally {
    if( ps != null )
        try { ps.close(); } catch( SQLException ex2 ) { /* NA */ }
    if( rs != null )
        try { rs.close(); } catch( SQLException ex2 ) { /* NA */ }
    if( c != null )
        connector.returnConnection( c );
    }    
        
    // Reached when no existing row was corrected, so a new mapping row is inserted.
    is.taskLog().println( "Updating exchange map: " + instrument + " exchange map entry" );
    
    ExchInstr x = ExchInstrFactory.instance().create();
    x.setExchID( exchID );
    x.setInstrument( instrument );
    x.setInstrID( instrID );
    x.setInstrTypeID( type );
    
    is.getTransaction().insert( x );
    is.commit();
    // After the commit, the cache gets only this entry instead of a full reload.
    exchInstrLookup.set( exchID, instrument, type, instrID  );
  }
}
