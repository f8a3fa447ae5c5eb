/*
 * Builds a ReportModel from a parsed attribute map. parseReportModel reads the required "columns"
 * array, parseColumnList turns each element map into a Column through parseColumn, and
 * parseIntegerList converts the account filter arrays. Each attribute is read in its own try
 * block, so a type error is reported with the map's line number and its own message in a
 * ModelParserException. Missing, null and undefined values are treated alike: a required attribute
 * throws, and an optional one leaves the Column's default.
 */
package com.dallara.wf.senex.report.model.parser;

import com.dallara.situate.Any;
import com.dallara.situate.TypeException;
import com.dallara.situate.sel.CAny;
import com.dallara.situate.sel.CAnyArray;
import com.dallara.situate.sel.CAnyMap;
import com.dallara.wf.senex.report.model.Column;
import com.dallara.wf.senex.report.model.ReportModel;

import java.util.ArrayList;

public class ReportModelParser
{
	/**
	 * Required attributes are name, source and keep; category, moment, range, accounts and
	 * accountTypes are optional. The checks run in a fixed order, so the first failing attribute
	 * decides the error reported.
	 */
	public static Column parseColumn (CAnyMap m) throws ModelParserException
	{
		Column column = new Column ();
		try
		{
			Any a = m.getAttribute ("name");
			if (a == null || a.isNull () || a.isUndefined ())
			{
				throw new ModelParserException (m.getLine (),
						"name is a required property and may not be null");
			}
			column.setName (a.getString ());
		}
		catch (TypeException ex)
		{
			throw new ModelParserException (m.getLine (), "name must be a string", ex);
		}
		try
		{
			Any a = m.getAttribute ("source");
			if (a == null || a.isNull () || a.isUndefined ())
			{
				throw new ModelParserException (m.getLine (),
						"source is a required property and may not be null");
			}
			column.setSource (a.getString ());
		}
		catch (TypeException ex)
		{
			throw new ModelParserException (m.getLine (), "source must be a string", ex);
		}
		try
		{
			Any a = m.getAttribute ("category");
			if (a != null && !a.isNull () && !a.isUndefined ())
			{
				String x = a.getString ();
				if (x.isEmpty ())
				{
					throw new ModelParserException (m.getLine (), "category may not be empty");
				}
				// Only the first character is upper-cased and the rest is kept as given: "equity"
				// becomes "Equity", and "x" becomes "X". The empty check above keeps substring
				// from failing.
				x = x.substring (0, 1).toUpperCase () + x.subSequence (1, x.length ());
				column.setCategory (x);
			}
		}
		catch (TypeException ex)
		{
			throw new ModelParserException (m.getLine (), "category must be a string", ex);
		}
		try
		{
			Any a = m.getAttribute ("keep");
			if (a == null || a.isNull () || a.isUndefined ())
			{
				throw new ModelParserException (m.getLine (),
						"keep is a required property and may not be null");
			}
			column.setKeep (a.getString ());
		}
		catch (TypeException ex)
		{
			throw new ModelParserException (m.getLine (), "keep must be a string", ex);
		}
		try
		{
			Any a = m.getAttribute ("moment");
			if (a != null && !a.isNull () && !a.isUndefined ())
			{
				column.setMoment (a.getString ());
			}
		}
		catch (TypeException ex)
		{
			throw new ModelParserException (m.getLine (), "keep must be a string", ex);
		}
		try
		{
			Any a = m.getAttribute ("range");
			if (a != null && !a.isNull () && !a.isUndefined ())
			{
				column.setRange (a.getString ());
			}
		}
		catch (TypeException ex)
		{
			throw new ModelParserException (m.getLine (), "range must be a string", ex);
		}
		try
		{
			Any a = m.getAttribute ("accounts");
			if (a != null && !a.isNull () && !a.isUndefined ())
			{
				column.setAccounts (parseIntegerList (a));
			}
		}
		catch (TypeException ex)
		{
			throw new ModelParserException (m.getLine (), "range must be a string", ex);
		}
		try
		{
			Any a = m.getAttribute ("accountTypes");
			if (a != null && !a.isNull () && !a.isUndefined ())
			{
				column.setAccountTypes (parseIntegerList (a));
			}
		}
		catch (TypeException ex)
		{
			throw new ModelParserException (m.getLine (), "range must be a string", ex);
		}
		return column;
	}

	/**
	 * A null argument returns null, but a value with no array returns an empty list, because the
	 * loop guard stops at once on a null array.
	 */
	public static ArrayList<Integer> parseIntegerList (Any c) throws TypeException
	{
		if (c == null)
		{
			return null;
		}
		CAnyArray ca = (CAnyArray) ((CAny) c).getArray ();
		ArrayList<Integer> al = new ArrayList<Integer> ();
		for (int i = 0; ca != null && i < ca.size (); i++)
		{
			// A TypeException from reading an element is not caught here; parseColumn wraps it
			// with the column's line.
			al.add (Integer.valueOf (ca.get (i).getInt32 ()));
		}
		return al;
	}

	public static ArrayList<Column> parseColumnList (Any c)
			throws TypeException, ModelParserException
	{
		if (c == null)
		{
			return null;
		}
		CAnyArray ca = (CAnyArray) ((CAny) c).getArray ();
		ArrayList<Column> al = new ArrayList<Column> ();
		for (int i = 0; ca != null && i < ca.size (); i++)
		{
			// Every element is cast to a map, and the first column error propagates with no
			// partial list returned.
			al.add (parseColumn((CAnyMap) ca.get (i).getMap ()));
		}
		return al;
	}
	
	/**
	 * Only the columns are read, and a missing list is reported at the line of the model map.
	 */
	public static ReportModel parseReportModel (CAnyMap m) throws ModelParserException
	{
		ReportModel rm = new ReportModel();
		try
		{
			Any a = m.getAttribute ("columns");
			if (a == null || a.isNull () || a.isUndefined ())
			{
				throw new ModelParserException (m.getLine (),
						"columns must be specified and cannot be null");
			}
			rm.setColumns (parseColumnList (a));
		}
		catch (TypeException ex)
		{
			throw new ModelParserException (m.getLine (), "range must be a string", ex);
		}
		return rm;
	}
}
