/*
 * Holds a report writer's output settings and an ordered list of Transaction trees, where each
 * node carries a type code, a variable, flags and its own children, and subclasses add query,
 * script or formatting fields. Copying, dependency lookup and replacement all start at the
 * config's top-level list and recurse through each node's children, so every node in every tree is
 * reached. JSON encoding shares one static helper for the common node fields, while decoding
 * chains through super.decodeJSON before each subclass reads its own keys. DatabaseQuery is the
 * one node kind here that reports or rewrites anything, namely its endpoint.
 */
package com.dallara.wf.config;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONSupport;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.wf.WorkflowConfigObject;
import com.dallara.wf.dependency.DependencyQuery2;
import com.dallara.wf.dependency.DependencyQueryEngine;
import com.dallara.wf.dependency.ReplaceSession;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Report writer settings: a tree of transactions run against a JSON base document, plus where the
 * report is written and whether it is compressed.
 */
public class ReportWriterConfig extends WorkflowConfigObject {
    /**
     * Transaction kinds, stored in Transaction's type field.
     */
    public static final int QT_SINGLE = 1;
    public static final int QT_ARRAY = 2;
    public static final int QT_CHILD_FOREACH = 3;
    public static final int QT_CHILD_MERGE = 4;
    public static final int QT_FORMATTER = 5;
    public static final int QT_CHILD_FOREACH_ARRAY = 6;

    /**
     * A node in a transaction tree. The child list starts empty, is kept in insertion order, and
     * is swapped for a new list by clone and by decodeJSON.
     */
    public static class Transaction implements Serializable, Cloneable, JSONSupport
    {
        @Override
        public Object clone()
        throws CloneNotSupportedException
        {
            // Children are cloned one by one, and recursively, so editing a cloned tree never
            // changes the original's children.
            Transaction obj = (Transaction)super.clone();
            // super.clone copies only the list reference, so without a fresh list the copy and the
            // original would share children and an add to one would show in both.
            obj._children = new ArrayList<Transaction>();
            Iterator<Transaction> it = _children.iterator();
            while ( it.hasNext() ) {
                Transaction q = it.next();
                // Each child's clone runs for its runtime class, so a Formatter or DatabaseQuery
                // child comes back as the same subclass with its own fields.
                obj._children.add( (Transaction)q.clone() );
            }
            return ( obj );
        }

        public int getType() {
            return _type;
        }

        /**
         * Any int is accepted; nothing here checks that it is one of the QT_* codes.
         */
        public void setType( int t ) {
            _type = t;
        }

        public String getVariable() {
            return _variable;
        }

        public void setVariable( String v ) {
            _variable = v;
        }

        /**
         * Returns the live list: changes made through it change this transaction.
         */
        public ArrayList<Transaction> getChildren() {
            return ( _children );
        }

        /**
         * Appends at the end, and duplicates are allowed; the list order is the order children are
         * encoded, queried and replaced.
         */
        public void addTransaction( Transaction q ) {
            _children.add( q );
        }

        /**
         * Transaction does not override equals, so this removes the first entry that is this very
         * object, and does nothing if it is absent.
         */
        public void removeTransaction( Transaction o ) {
            _children.remove( o );
        }

        public boolean isComputeSums() {
            return ( _computeSums );
        }

        public void setComputeSums( boolean v ) {
            _computeSums = v;
        }

        /**
         * New transactions start enabled and share the enclosing scope.
         */
        public boolean isEnabled()
        {
            return _enabled;
        }

        public void setEnabled( boolean enabled )
        {
            this._enabled = enabled;
        }

        public boolean useOwnScope() {
            return _useOwnScope;
        }

        /**
         * Defaults to false, so a new transaction shares the enclosing scope until this is set.
         */
        public void setUseOwnScope( boolean v ) {
            _useOwnScope = v;
        }

        /**
         * Opens and closes the object around the shared fields. Subclasses do not call this,
         * because its endObject would close the object before they could append their own keys.
         */
        public JSONUtils.JBuilder encodeJSON( JSONUtils.JBuilder b )
        throws NoJSONMappingException {
            return ( appendFields( b.startObject(), this ).
                       endObject() );
        }

        /**
         * Static and private, yet the nested subclasses can call it, since nested classes may use
         * private members of the same top-level class. It writes the common keys but never opens
         * or closes an object.
         */
        private static JSONUtils.JBuilder appendFields( JSONUtils.JBuilder b, Transaction t )
        throws NoJSONMappingException {
            return ( b.append( "type", t._type ).
                       append( "variable", t._variable ).
                       append( "computeSums", t._computeSums ).
                       append( "enabled", t._enabled ).
                       append( "useOwnScope", t._useOwnScope ).
                       append( "children", t._children ) );
        }

        /**
         * Each key is read by name, so the subclasses can read their extra keys from the same
         * reader after this call returns.
         */
        public JSONUtils.JReader decodeJSON( JSONUtils.JReader jb )
        throws JSONException {
            _type = jb.readInt( "type" );
            _variable = jb.readString( "variable" );
            _computeSums = jb.readBoolean( "computeSums" );
            _variable = jb.readString( "variable" );
            _enabled = jb.readBoolean( "enabled" );
            _useOwnScope = jb.readBoolean( "useOwnScope" );
            // Replaces the whole child list with the one read from JSON.
            _children = jb.readArrayList( ReportWriterConfig.Transaction.class, "children" );
            return ( jb );
        }

        /**
         * The base transaction reports nothing itself. Subclasses that hold references, such as
         * DatabaseQuery, override this.
         */
        public void queryDependencies( DependencyQueryEngine e ) {
            // Depth-first walk: each child handles its own subtree in list order before the next
            // sibling is visited.
            for ( Transaction t : _children ) {
                t.queryDependencies( e );
            }
        }

        /**
         * Recurses so that every transaction in the subtree gets the replacement.
         */
        public void replace( ReplaceSession e ) {
            // Visits children in list order and lets each one recurse into its own subtree.
            Iterator it = _children.iterator();
            while ( it.hasNext() ) {
                Transaction t = (Transaction)it.next();
                t.replace( e );
            }
        }


        /**
         * One of the QT_* codes above, written under "type" and read back with readInt.
         */
        private int _type;
        private String _variable;
        private ArrayList<Transaction> _children = new ArrayList<Transaction>();
        private boolean _computeSums;

        private boolean _enabled = true;
        private boolean _useOwnScope = false;

        public static final long serialVersionUID = 9039006037285280116L;
    }

    /**
     * A transaction that also names a field. Its subclasses are listed for callers in the
     * formatters and formatterClasses arrays below.
     */
    public static class Formatter extends Transaction implements Cloneable, JSONSupport {
        public String getFieldName() {
            return _fieldName;
        }

        public void setFieldName( String v ) {
            _fieldName = v;
        }

        @Override
        public Object clone()
        throws CloneNotSupportedException {
            // The field copy and the deep copy of children both happen in Transaction.clone.
            return ( super.clone() );
        }

        /**
         * Builds the whole object itself rather than calling Transaction.encodeJSON, so
         * "fieldName" lands in the same object as the common keys.
         */
        public JSONUtils.JBuilder encodeJSON( JSONUtils.JBuilder b )
        throws NoJSONMappingException {
            return ( Transaction.appendFields( b.startObject(), this ).
                       append( "fieldName", _fieldName ).
                       endObject() );
        }

        public JSONUtils.JReader decodeJSON( JSONUtils.JReader jb )
        throws JSONException {
            // Reads the common keys first, then "fieldName" from the same reader.
            super.decodeJSON( jb );
            _fieldName = jb.readString( "fieldName" );
            return ( jb );
        }

        private String _fieldName;

        public static final long serialVersionUID = 8257770364312223345L;

    }

    /**
     * A transaction that carries one extra string, written and read under the "js" key.
     */
    public static class Computation extends Transaction implements Cloneable, JSONSupport
    {
        public String getJS() {
            return _js;
        }

        public void setJS( String js ) {
            _js = js;
        }

        @Override
        public Object clone()
        throws CloneNotSupportedException {
            // The only added field is a String, so the field copy made by Transaction.clone
            // already covers it.
            return ( super.clone() );
        }

        public JSONUtils.JBuilder encodeJSON( JSONUtils.JBuilder b )
        throws NoJSONMappingException {
            return ( Transaction.appendFields( b.startObject(), this ).
                       append( "js", _js ).
                       endObject() );
        }

        public JSONUtils.JReader decodeJSON( JSONUtils.JReader jb )
        throws JSONException {
            super.decodeJSON( jb );
            _js = jb.readString( "js" );
            return ( jb );
        }

        private String _js;

        public static final long serialVersionUID = 8257770364313333345L;

    }

    /**
     * A transaction that holds query text and an endpoint name; only the endpoint is reported as a
     * dependency.
     */
    public static class DatabaseQuery extends Transaction implements Cloneable, JSONSupport
    {
        public void setQuery( String query ) {
            _query = query;
        }

        public String getQuery() {
            return _query;
        }

        public String getEndpoint() {
            return _endpoint;
        }

        public void setEndpoint(String endpoint) {
            this._endpoint = endpoint;
        }

        @Override
        public Object clone()
        throws CloneNotSupportedException {
            return ( super.clone() );
        }

        public JSONUtils.JBuilder encodeJSON( JSONUtils.JBuilder b )
        throws NoJSONMappingException {
            return ( Transaction.appendFields( b.startObject(), this ).
                       append( "query", _query ).
                       append( "endpoint", _endpoint ).
                       endObject() );
        }

        public JSONUtils.JReader decodeJSON( JSONUtils.JReader jb )
        throws JSONException {
            super.decodeJSON( jb );
            _query = jb.readString( "query" );
            _endpoint = jb.readString( "endpoint" );
            return ( jb );
        }

		/**
		 * The endpoint is reported as dependency type 7, the same type RestTaskConfig uses for its
		 * endpoint.
		 */
		@Override
		public void queryDependencies( DependencyQueryEngine e ) {
			// The superclass call walks this node's children first, so endpoints held deeper in
			// the subtree are reported too.
			super.queryDependencies( e );
			e.testMatch( DependencyQuery2.OBJ_ENDPOINT, _endpoint );
		}

        @Override
        public void replace( ReplaceSession e ) {
            super.replace( e );
            // Rewritten under the same type 7 that queryDependencies reports, so a rename reaches
            // every query using that endpoint.
            _endpoint = e.replaceString( DependencyQuery2.OBJ_ENDPOINT, _endpoint );
        }

        private String _query;
        private String _endpoint;

        public static final long serialVersionUID = -9125978236120056114L;
    }

    /**
     * CF_OTHERTYPE_* values go in otherFieldType. CF_PAIR, CF_LOT and CF_BASECURRENCY go in
     * decimalType.
     */
    public static final int CF_OTHERTYPE_CURRENCY = 1;
    public static final int CF_OTHERTYPE_INSTRUMENT = 2;
    public static final int CF_PAIR = 1;
    public static final int CF_LOT = 2;
    public static final int CF_BASECURRENCY = 3;

    /**
     * Adds a decimalType code, an otherFieldType code and an otherField string to Formatter's
     * fieldName.
     */
    public static class CurrencyFormatter extends Formatter {

        @Override
        public Object clone()
        throws CloneNotSupportedException {
            return ( super.clone() );
        }

        public int getDecimalType() {
            return _decimalType;
        }

        public void setDecimalType( int decimalType ) {
            _decimalType = decimalType;
        }

        public int getOtherFieldType() {
            return _otherFieldType;
        }

        public void setOtherFieldType( int otherFieldType ) {
            _otherFieldType = otherFieldType;
        }

        public String getOtherField() {
            return _otherField;
        }

        public void setOtherField( String otherField ) {
            _otherField = otherField;
        }

        public JSONUtils.JBuilder encodeJSON( JSONUtils.JBuilder b )
        throws NoJSONMappingException {
            // Writes fieldName through its getter because the field is private to Formatter.
            // Formatter.encodeJSON is not called, because it would close the object before the
            // three extra keys were added.
            return ( Transaction.appendFields( b.startObject(), this ).
                       append( "fieldName", getFieldName() ).
                       append( "decimalType", _decimalType ).
                       append( "otherFieldType", _otherFieldType ).
                       append( "otherField", _otherField ).
                       endObject() );
        }

        public JSONUtils.JReader decodeJSON( JSONUtils.JReader jb )
        throws JSONException {
            // This goes through Formatter.decodeJSON, so the common keys and "fieldName" are both
            // read before the three keys below.
            super.decodeJSON( jb );
            _decimalType = jb.readInt( "decimalType" );
            _otherFieldType = jb.readInt( "otherFieldType" );
            _otherField = jb.readString( "otherField" );
            return ( jb );
        }
        /**
         * Defaults for a formatter that never had these values set.
         */
        private int _decimalType = CF_BASECURRENCY;
        private int _otherFieldType = CF_OTHERTYPE_CURRENCY;
        private String _otherField;

        public static final long serialVersionUID = 8257770364311113345L;
    }

    /**
     * Parallel to formatterClasses: the name at index i belongs to the class at index i. Keep both
     * arrays the same length and order.
     */
    public static String [] formatters = {
                                             "Currency Formatter"
                                         };

    public static Class [] formatterClasses = {
                CurrencyFormatter.class
    };

    @Override
    public Object clone()
    throws CloneNotSupportedException {
        // Null entries are dropped from the copy, so a clone can hold fewer transactions than the
        // original.
        ReportWriterConfig obj = (ReportWriterConfig)super.clone();
        // The copy needs its own list, because super.clone leaves both configs pointing at one
        // list.
        obj._transactions = new ArrayList<Transaction>();
        Iterator<Transaction> it = _transactions.iterator();
        while ( it.hasNext() ) {
            Transaction q = it.next();
            if ( q != null ) {
                // Each top-level transaction is cloned as a whole tree, through
                // Transaction.clone's recursion over children.
                obj._transactions.add( (Transaction)q.clone() );
            }
        }
        return ( obj );
    }

    public String getReportName() {
        return _reportName;
    }

    public void setReportName( String reportName ) {
        _reportName = reportName;
    }

    public String getReportBaseName() {
        // Splits on either "/" or "\\" and returns the last part. Example: "out/q1/summary.pdf"
        // gives "summary.pdf", and "C:\\out\\r.pdf" gives "r.pdf". A path made only of separators,
        // such as "/", splits to an empty array, so the path itself is returned.
        String [] strArr = _reportPath.split("/|\\\\");
        if ((strArr != null) && strArr.length > 0) {
            return strArr[strArr.length-1];
        } 
        return _reportPath;
    }

    public String getJsonBase() {
        return _jsonBase;
    }

    public void setJsonBase( String jsonBase ) {
        _jsonBase = jsonBase;
    }

    /**
     * Returns the live list: callers that add to or remove from it change this config.
     */
    public ArrayList<Transaction> getTransactions() {
        return ( _transactions );
    }

    /**
     * Appends at the end; encodeJSON, queryDependencies and replace all process transactions in
     * this list order.
     */
    public void addTransaction( Transaction q ) {
        _transactions.add( q );
    }

    public void removeTransaction( Transaction t ) {
        // Removal is by identity, for the same reason as Transaction.removeTransaction: the first
        // entry that is this exact object goes, and an absent one changes nothing.
        _transactions.remove( t );
    }

    public String getReportAsset() {
        return _reportAsset;
    }

    public void setReportAsset( String reportAsset ) {
        _reportAsset = reportAsset;
    }

	public String getReportPath() {
		return (_reportPath);
	}
	public void setReportPath( String reportPath ) {
		_reportPath = reportPath;
	}

	/**
	 * Written and read under the JSON key "isDoCompress", not under the field's name.
	 */
	public boolean isDoCompressOutput()
	{
		return doCompressOutput;
	}
	public void setDoCompressOutput( boolean doCompressOutput )
	{
		this.doCompressOutput = doCompressOutput;
	}

    public JSONUtils.JBuilder encodeJSON( JSONUtils.JBuilder b )
    throws NoJSONMappingException {
        // Neither super.encodeJSON nor testParametersMap is written, so only these six keys
        // survive a round trip through encodeJSON and decodeJSON.
        return ( b.startObject().
                   append( "reportAsset", _reportAsset ).
                   append( "reportPath", _reportPath ).
                   append( "reportName", _reportName ).
                   append( "jsonBase", _jsonBase ).
                   append( "transactions", _transactions ).
		    	   append( "isDoCompress", doCompressOutput).
                   endObject() );
    }

    public JSONUtils.JReader decodeJSON( JSONUtils.JReader jb )
    throws com.dallara.situate.JSONException {
        // The key names must match the ones written in encodeJSON; a renamed key on one side
        // leaves the field unset on read.
        _reportAsset = jb.readString( "reportAsset" );
        _reportPath = jb.readString( "reportPath" );
        _reportName = jb.readString( "reportName" );
        _jsonBase = jb.readString( "jsonBase" );
    	doCompressOutput = jb.readBoolean( "isDoCompress" );
        // Replaces the whole top-level list with the one read from JSON, rather than adding to the
        // current one.
        _transactions = jb.readArrayList( ReportWriterConfig.Transaction.class, "transactions" );
        return ( jb );
    }


	@Override
	public void queryDependencies( DependencyQueryEngine e ) {
		// Dependencies and replacements are delegated to each top-level transaction, which handles
		// its own references.
		for ( Transaction t : _transactions ) {
			t.queryDependencies( e );
		}
	}

	@Override
	public void replace( ReplaceSession e ) {
		// Each top-level tree rewrites its own references in list order, mirroring
		// queryDependencies above.
		for ( Transaction t : _transactions ) {
			t.replace( e );
		}
	}

    public TriggerVarMap getTestParametersMap() {
        return testParametersMap;
    }

    public void setTestParametersMap(TriggerVarMap testParametersMap)
    {
        this.testParametersMap = testParametersMap;
    }

    
    /**
     * Starts as null; it is not part of the JSON encoding.
     */
    private TriggerVarMap testParametersMap = null;
    private String _reportAsset;
    private String _reportPath;
    private String _reportName = null;
    /**
     * The default base is an empty JSON object.
     */
    private String _jsonBase = "{\n}\n";
	/**
	 * Defaults to false, so output stays uncompressed unless this is set or read as true from
	 * "isDoCompress".
	 */
	private boolean doCompressOutput = false;
    /**
     * Starts empty; clone and decodeJSON both replace this list rather than editing it in place.
     */
    private ArrayList<Transaction> _transactions = new ArrayList<Transaction>();

    /**
     * Serial version UID -- used by java serialization
     */
    static final long serialVersionUID = -3872594529957386245L;
}
