/*
 * Holds one exchange transaction as a mutable bean: identifiers, direction, asset and option
 * details, amounts, dates, fees, and the nested trades and parts, each reached through a plain
 * getter and setter. encodeJSON writes most fields into one JSON object in a fixed key order, and
 * adds the raw exchange record only when one was stored. transferId and assetShortName are never
 * written to JSON. decodeJSON always throws, so through JSONSupport the type can be written to
 * JSON but not read back. Setters store the references they are given, so lists, maps and dates
 * stay shared with the caller.
 */
package com.dallara.wf.senex.model;

import com.dallara.situate.AnyMap;
import com.dallara.situate.JSONException;
import com.dallara.situate.JSONSupport;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

public class Transaction
	implements Serializable, Cloneable, JSONSupport
{
	
	/**
	 * A unique ID of this transaction
	 */
	private String id;
	
	/**
	 * The transaction ID returned by the exchange
	 */
	private String transactionId;
	
	/**
	 * The transaction type returned by the exchange
	 */
	private String type;
	
	/**
	 * Which exchange this transaction happened on
	 */
	private int exchange;
	
	/**
	 * Number of the account on which the trade occurred
	 */
	private String tradeAcctNum;
	
	/**
	 * Indicates whether this was a "buy" or a "sell"
	 */
	private String direction;
	
	/**
	 * The asset associated with this transaction
	 */
	private String asset;
	
	/**
	 * The asset type returned
	 */
	private String assetType;
	
	/**
	 * Stored as given and written to JSON under "contractType", next to assetType and
	 * instrumentType.
	 */
	private String contractType;
	
	/**
	 * The public address of the account
	 */
	private String address;
	
	/**
	 * The quantity transacted
	 */
	private BigDecimal amount;
	
	/**
	 * The transaction creation time
	 */
	private Date time;
	
	/**
	 * The exact date and time a trade was filled
	 */
	private Date tradeDate;
	
	
	/**
	 * Only stored and emitted as "basisPrice"; this class does no arithmetic with it.
	 */
	private BigDecimal basisPrice;
	
	/**
	 * The fees associated with this transaction
	 */
	private Fees fees;
	
	/**
	 * A primitive, so it is false until set, and encodeJSON always writes it; a consumer therefore
	 * sees false rather than a missing key.
	 */
	private boolean createPeerTransfer;
	
	private String ticket;
	
	private String comment;
	
	private BigDecimal settlePrice;
	
	private String instrumentType;
	private String putCall;
	
	/**
	 * If an option, the contract date specified
	 */
	private Date contractDate;
	
	/**
	 * Together with putCall and contractDate this describes an option; all three stay null unless
	 * a setter is called.
	 */
	private BigDecimal strike;
	
	/**
	 * today's close price minus yesterdays close price
	 */
	private BigDecimal changeInPNL;
	
	/**
	 * Which crypto this was sent to, similar to asset
	 */
	private String assetTo;
	
	/**
	 * A primitive like exchange, so an unset value reads and encodes as 0.
	 */
	private int ledgerAccount;

	/**
	 * Null until setParts is called; getParts hands back this same list, so adding to it changes
	 * what encodeJSON later writes.
	 */
	private ArrayList<Part> parts;

	/**
	 * Same sharing as parts: the list given to setTrades is the one encodeJSON emits under
	 * "trades".
	 */
	private ArrayList<Trade> trades;

	/**
	 * Exchange record as received; encodeJSON emits it under the key "transaction", and only when
	 * it is non-null.
	 */
	private AnyMap rawTransaction;
	
	/**
	 * Never written by encodeJSON, so it lives only in the Java object and in Java serialization,
	 * where non-transient fields are kept.
	 */
	private String transferId = null;

	/**
	 * Null by default; unlike transferId it is written to JSON.
	 */
	private String specificAsset = null;
	
	/**
	 * Not written by encodeJSON.
	 */
	private String assetShortName;


	public String getSpecificAsset()
	{
		return specificAsset;
	}


	public void setSpecificAsset(String specificAsset)
	{
		this.specificAsset = specificAsset;
	}


	public AnyMap getRawTransaction()
	{
		return rawTransaction;
	}


	public void setRawTransaction(AnyMap rawTransaction)
	{
		this.rawTransaction = rawTransaction;
	}


	public String getTransferId()
	{
		return transferId;
	}


	public void setTransferId(String transferId)
	{
		this.transferId = transferId;
	}


	public ArrayList<Part> getParts()
	{
		return parts;
	}
	
	
	public String getAssetShortName()
	{
		return assetShortName;
	}


	public void setAssetShortName(String assetShortName)
	{
		this.assetShortName = assetShortName;
	}


	public void setParts(ArrayList<Part> parts)
	{
		this.parts = parts;
	}


	public String getId()
	{
		return id;
	}
	
	
	public void setId(String id)
	{
		this.id = id;
	}
	
	
	public String getAssetType()
	{
		return assetType;
	}
	
	
	public void setAssetType(String assetType)
	{
		this.assetType = assetType;
	}
	
	public String getContractType()
	{
		return contractType;
	}
	
	
	public void setContractType(String contractType)
	{
		this.contractType = contractType;
	}
	
	public BigDecimal getSettlePrice()
	{
		return settlePrice;
	}
	
	
	public void setSettlePrice(BigDecimal settlePrice)
	{
		this.settlePrice = settlePrice;
	}
	
	
	public String getInstrumentType()
	{
		return instrumentType;
	}
	
	
	public void setInstrumentType(String instrumentType)
	{
		this.instrumentType = instrumentType;
	}
	
	
	public String getPutCall()
	{
		return putCall;
	}
	
	
	public void setPutCall(String putCall)
	{
		this.putCall = putCall;
	}
	
	
	public Date getContractDate()
	{
		return contractDate;
	}
	
	
	public void setContractDate(Date contractDate)
	{
		this.contractDate = contractDate;
	}
	
	
	public BigDecimal getStrike()
	{
		return strike;
	}
	
	
	public void setStrike(BigDecimal strike)
	{
		this.strike = strike;
	}
	
	
	public BigDecimal getChangeInPNL()
	{
		return changeInPNL;
	}
	
	
	public void setChangeInPNL(BigDecimal changeInPNL)
	{
		this.changeInPNL = changeInPNL;
	}
	
	
	public String getAddress()
	{
		return address;
	}
	
	
	public void setAddress(String address)
	{
		this.address = address;
	}
	
	
	
	public String getTransactionId()
	{
		return transactionId;
	}
	
	
	public void setTransactionId(String transactionId)
	{
		this.transactionId = transactionId;
	}
	
	
	public String getType()
	{
		return type;
	}
	
	
	public void setType(String type)
	{
		this.type = type;
	}
	
	
	public int getExchange()
	{
		return exchange;
	}
	
	
	public void setExchange(int exchange)
	{
		this.exchange = exchange;
	}
	
	
	public String getTradeAcctNum() 
	{
		return tradeAcctNum;
	}
	
	
	public void setTradeAcctNum(String tradeAcctNum)
	{
		this.tradeAcctNum = tradeAcctNum;
	}
	
	
	public String getDirection()
	{
		return direction;
	}
	
	
	public void setDirection(String direction)
	{
		this.direction = direction;
	}
	
	
	public String getAsset()
	{
		return asset;
	}
	
	
	public void setAsset(String asset)
	{
		this.asset = asset;
	}
	
	
	public BigDecimal getAmount()
	{
		return amount;
	}
	
	
	public void setAmount(BigDecimal amount)
	{
		this.amount = amount;
	}
	
	
	public Date getTime()
	{
		return time;
	}
	
	
	public void setTime(Date time)
	{
		this.time = time;
	}
	
	
	public Date getTradeDate()
	{
		return tradeDate;
	}
	
	
	public void setTradeDate(Date tradeDate)
	{
		this.tradeDate = tradeDate;
	}
	
	
	public BigDecimal getBasisPrice()
	{
		return basisPrice;
	}
	
	
	public void setBasisPrice(BigDecimal basisPrice)
	{
		this.basisPrice = basisPrice;
	}
	
	
	public Fees getFees()
	{
		return fees;
	}
	
	
	public void setFees(Fees fees)
	{
		this.fees = fees;
	}
	
	
	public boolean isCreatePeerTransfer()
	{
		return createPeerTransfer;
	}
	
	
	public void setCreatePeerTransfer(boolean createPeerTransfer)
	{
		this.createPeerTransfer = createPeerTransfer;
	}
	
	
	public String getTicket()
	{
		return ticket;
	}
	
	
	public void setTicket(String ticket)
	{
		this.ticket = ticket;
	}
	
	
	public String getComment()
	{
		return comment;
	}
	
	
	public void setComment(String comment)
	{
		this.comment = comment;
	}
	
	
	public String getAssetTo()
	{
		return assetTo;
	}
	
	
	public void setAssetTo(String assetTo)
	{
		this.assetTo = assetTo;
	}
	
	
	public int getLedgerAccount()
	{
		return ledgerAccount;
	}
	
	
	public void setLedgerAccount(int ledgerAccount)
	{
		this.ledgerAccount = ledgerAccount;	
	}
	
	
	/**
	 * Opens an object on the caller's builder, appends the fields in a fixed order, closes the
	 * object and returns the same builder so calls can chain. Two keys differ from their field
	 * names: fees goes out as "transactionFees" and rawTransaction as "transaction".
	 */
	public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder jb)
		throws NoJSONMappingException
	{
		jb.startObject();
		jb.append("id", this.id);
		jb.append("transactionId", this.transactionId);
		jb.append("type", this.type);
		jb.append("exchange", this.exchange);
		jb.append("tradeAcctNum", this.tradeAcctNum);
		jb.append("direction", this.direction);
		jb.append("asset", this.asset);
		jb.append("assetType", this.assetType);
		jb.append("contractType", this.contractType);
		jb.append("instrumentType", this.instrumentType);
		jb.append("address", this.address);
		jb.append("amount", this.amount);
		jb.append("time", this.time);
		jb.append("tradeDate", this.tradeDate);
		jb.append("basisPrice", this.basisPrice);
		// JSON readers must look for "transactionFees", not "fees".
		jb.append("transactionFees", this.fees);
		jb.append("createPeerTransfer", this.createPeerTransfer);
		jb.append("ticket", this.ticket);
		jb.append("comment", this.comment);
		jb.append("settlePrice", this.settlePrice);
		jb.append("contractDate", this.contractDate);
		jb.append("strike", this.strike);
		jb.append("putCall", this.putCall);
		jb.append("changeInPNL", this.changeInPNL);
		jb.append("assetTo", this.assetTo);
		jb.append("ledgerAccount", this.ledgerAccount);
		jb.append("trades", this.trades);
		jb.append("parts", this.parts);
		jb.append("specificAsset", this.specificAsset);
		// The "transaction" key appears only when a raw record was attached.
		if (this.rawTransaction != null)
		{
			jb.append("transaction", this.rawTransaction);			
		}
		jb.endObject();
		return jb;
	}


	public ArrayList<Trade> getTrades()
	{
		return trades;
	}


	public void setTrades(ArrayList<Trade> trades)
	{
		this.trades = trades;	
	}
	
	
	/**
	 * Always throws whatever the reader holds, so a Transaction can't be rebuilt from JSON through
	 * this interface.
	 */
	public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb)
		throws JSONException
	{
		throw new JSONException("Decode to EndpointData requires unsupported Attributes");
	}
}
