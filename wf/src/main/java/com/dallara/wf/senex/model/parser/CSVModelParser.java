/*
 * Reads a comma-separated positions export into an Onboard tree. Each row's Position goes under an
 * account that is found or created by its numeric id. parsePositionsToOnboard reads the file line
 * by line and skips the header. It turns each row into a Position, using makeDate for the date
 * columns and BigDecimal for the numeric ones. Any bad number or date stops the whole parse and
 * reports the line number. makeDate first rewrites month-first, day-first and plain ISO dates into
 * one timestamp form. main runs the positions parse on a file and prints the result as indented
 * JSON.
 */
package com.dallara.wf.senex.model.parser;

import com.dallara.situate.AnyConverter;
import com.dallara.situate.Attribute;
import com.dallara.situate.DataConversionException;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.senex.ImportSession;
import com.dallara.wf.senex.model.Onboard;
import com.dallara.wf.senex.model.Position;
import com.dallara.wf.senex.model.Trade;
import com.dallara.wf.senex.model.Transaction;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.logging.Log;

public class CSVModelParser
{
	private final Log log = LogFactory.getLog(getClass());

	/**
	 * Column 18 holds a numeric type. Type 17 yields "NFT_<contract>_<tokenId>" from columns 13
	 * and 14, and any other type returns column 3 as it is. For example, contract "C" and token
	 * "42" give "NFT_C_42". A non-numeric column 18 throws NumberFormatException out of this
	 * method.
	 */
	private String makeInstrument(int line, String[] fields)
		throws ModelParserException
	{
		int type = Integer.parseInt(fields[18]);
		if (type != 17)
		{
			return fields[3];
		}
		else if (type == 17)
		{
			String contract = fields[13];
			String tokenId = fields[14];
  			// The parsed value is thrown away; a token such as "abc" raises ModelParserException
  			// carrying the row number.
  			try
  			{
  				// Only validates that the token ID is numeric
  				BigDecimal bigDecimal = new BigDecimal(tokenId);  
  			}
  			catch (NumberFormatException ex)
  			{
  				throw new ModelParserException(line, "tokenID for NFT was not an integer, value = '" + tokenId + "'", ex); 
  			}
			String s = "NFT_" + contract + '_' + tokenId;
			return s;
		}
		else
		{
			throw new ModelParserException(line, "Unable to decode instrument");
		}
	}

	/**
	 * Searches the accounts by id and returns the first match. Otherwise it creates the accounts
	 * list if needed and adds a new account with empty trade, transaction and position lists, so
	 * callers can add to them at once. It mutates o.
	 */
	public Onboard.Account findOrCreate(Onboard o, int account)
	{
		if (o.getAccounts() != null)
		{
			for (Onboard.Account a : o.getAccounts())
			{
				if (a.getAccountId() == account)
				{
					return a;
				}
			}
		}

		if (o.getAccounts() == null)
		{
			o.setAccounts(new ArrayList<>());
		}

		Onboard.Account a = new Onboard.Account();
		a.setAccountId(account);
		a.setTrades(new ArrayList<>());
		a.setTransactions(new ArrayList<>());
		a.setPositions(new ArrayList<>());

		o.getAccounts().add(a);
		return a;
	}

	public Date makeDate(String d)
		throws DataConversionException
	{
		if (d.contains("/"))
		{
			// Slash form is month/day/year: "3/7/2022" becomes "2022-03-07T00:00:00Z", with each
			// one-digit part padded with a leading zero.
			String[] parts = d.split("/");
			d = parts[2] + '-';
			if (parts[0].length() > 1)
			{
				d = d + parts[0];
			}
			else
			{
				d = d + '0' + parts[0];
			}

			d = d + '-';
			if (parts[1].length() > 1)
			{
				d = d + parts[1];
			}
			else
			{
				d = d + '0' + parts[1];
			}

			d = d + "T00:00:00Z";
		}
		else if (d.contains("."))
		{
			// Dotted form is day.month.year: "07.03.2022 14:30" becomes "2022-03-07T14:30:00Z",
			// and ":00" is added only when the time has two parts. Parts are not zero-padded in
			// this branch.
			if (d.contains(":"))
			{
				// Assume this is a full dd.mm.yyyy HH:mm[:ss]
				String[] dateTimeParts = d.split(" ");
				String[] dateParts = dateTimeParts[0].split("\\.");
				d = dateParts[2] + '-' + dateParts[1] + '-' + dateParts[0] + 'T';

				String[] timeParts = dateTimeParts[1].split(":");
				d = d + dateTimeParts[1];
				if (timeParts.length == 2)
				{
					// Seconds not provided
					d = d + ":00";
				}

				d = d + 'Z';
			}
			else
			{
				String[] dateParts = d.split("\\.");
				d = dateParts[2] + '-' + dateParts[1] + '-' + dateParts[0] + "T00:00:00Z";	
			}
		}
		else if (d.contains("T") == false)
		{
			d = d + "T00:00:00Z";
		}

		// Every branch ends in an ISO-style timestamp string; a failed conversion surfaces as
		// DataConversionException, which the parse loop wraps with the line number.
		Date out = AnyConverter.convertToDate(new Attribute(d), "timestamp");
		return out;
	}

	public Onboard parsePositionsToOnboard(ImportSession iss, String fileName)
		throws ModelParserException
	{
		// Columns:
		// Account,Asset,Contract Year,Strike Price,Put Call,Instrument Type,Qty,Tax Acquired Date,Tax Cost/Share,Conversion Factor2

		Onboard o = new Onboard();
		ArrayList<Transaction> tl = new ArrayList<>();
		ArrayList<Trade> trades = new ArrayList<>();
		
		int id = 1;
		int lineNo = 1;
		try (BufferedReader r = new BufferedReader(new FileReader(fileName)))
		{
			String line;
			while ((line = r.readLine()) != null)
			{
				String fields[] = line.split(",");
				
				// A trailing empty column is dropped by split, so pad it
				if (fields.length == 9)
				{
					if (line.endsWith(","))
					{
						line = line + '0';
						fields =  line.split(",");
					}
				}

				// Skip the header line
				if (lineNo == 1)
				{
					lineNo++;
					continue;
				}

				try
				{
					// Columns follow the header above: 0 account, 1 asset, 2 contract date, 3
					// strike, 4 put/call, 5 type, 6 quantity, 7 acquired date, 8 cost, 9
					// conversion factor.
					int accountId = Integer.parseInt(fields[0]);

					Onboard.Account a = findOrCreate(o, accountId);
					Position position = new Position();
					position.setInstrument(fields[1]);
					if (fields[2].isEmpty() == false)
					{
						position.setContractDate(makeDate(fields[2]));	
					}
					
					if (fields[3].isEmpty() == false)
					{
						position.setStrike(new BigDecimal(fields[3]));
					}
					
					if (fields[4].isEmpty() == false)
					{
						position.setPutCall(fields[4]);	
					}
					
					position.setInstrumentType(fields[5]);
					position.setQuantity(new BigDecimal(fields[6].trim()));
					position.setTradeDate(makeDate(fields[7]));
					position.setPurchasePrice(new BigDecimal(fields[8].trim()));
					if (fields[9].isEmpty() == false)
					{
						position.setConversionRate(new BigDecimal(fields[9].trim()));
					}

					a.getPositions().add(position);
					// Counted only after a row succeeds, so an error reports the failing row's
					// 1-based file line; the first data row is 2.
					lineNo++;
				}
				catch (NumberFormatException | DataConversionException ex)
				{
					throw new ModelParserException(lineNo, "Error encountered parsing CSV onboard file", ex);
				}
			}
		}
		catch (IOException e)		
		{
			throw new ModelParserException(0, "Unable to parse onboard .CSV", e); 
		}
		return o;
	}
	
	/**
	 * Exits with status 1 unless given exactly two arguments. It parses the file named by the
	 * first one and prints the Onboard as JSON indented by 2. A JSON mapping error prints its
	 * stack trace without stopping, and a parse or conversion error prints its stack trace too.
	 */
	public static void main(String[] args)
	{
		if (args.length != 2)
		{
			System.out.println("Expected <inputFile> <mappingFile>");
			System.exit(1);
		}

		try
		{
			ImportSession iss = new ImportSession(null, new PrintStream(System.out), null, null, 0);
			CSVModelParser c = new CSVModelParser();
			Date start = AnyConverter.convertToDate(new Attribute("2022-01-01T00:00:00Z"), "timestamp");
			Date end = AnyConverter.convertToDate(new Attribute("2022-07-01T00:00:00Z"), "timestamp");

			Onboard o = c.parsePositionsToOnboard(iss, args[0]);
			try
			{
				System.out.println(JSONUtils.convertToJSON(2, null, o));
			}
			catch (NoJSONMappingException ex)
			{
				ex.printStackTrace();
			}
		}
		catch (WorkflowException | DataConversionException e)
		{
			e.printStackTrace();
		}
	}
}
