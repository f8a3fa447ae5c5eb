/*
 * Holds one trade's fields as a mutable bean, folds other trades into it by summing quantities and
 * merging fees, and writes itself to JSON through the JSONSupport builder. The JSON includes its
 * Fees and, when present, its list of Pair legs, each of which encodes itself the same way.
 * Neither Trade nor Pair can be read back from JSON, because both decodeJSON methods always throw.
 * aggregate relies on price, quantity and fees having been set beforehand.
 */
package com.dallara.wf.senex.model;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONSupport;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;

/**
 * No constructor is declared, so a new Trade has every field null except pairs, which starts as an
 * empty list.
 */
public class Trade implements Serializable, Cloneable, JSONSupport {

  private String id;
  private String orderId;
  private String clientOrderId;
  private String status;
  private String sourceExchange;
  private BigDecimal price;
  private String type;
  private String side;
  private java.util.Date timestamp;
  private String instrument;
  private String displayInstrument;
  private BigDecimal quantity;
  private String instrumentType;
  private String putCall;
  private Date contractDate;
  private BigDecimal strike;
  private BigDecimal bottomQuantity;
  private BigDecimal bottomPrice;

  /**
   * Must be non-null before aggregate is called, because aggregate calls add on it for every
   * merged trade.
   */
  private Fees fees;

  /**
   * One leg of a trade, with quantity, price, side and asset; it supports JSON encoding but not
   * decoding.
   */
  public static class Pair implements Serializable, Cloneable, JSONSupport {
    private BigDecimal quantity;
    private BigDecimal price;
    private String side;
    private String asset;

    public Pair() {}

    public BigDecimal getQuantity() {
      return quantity;
    }

    public void setQuantity(BigDecimal quantity) {
      this.quantity = quantity;
    }

    public BigDecimal getPrice() {
      return price;
    }

    public void setPrice(BigDecimal price) {
      this.price = price;
    }

    public String getSide() {
      return side;
    }

    public void setSide(String side) {
      this.side = side;
    }

    public String getAsset() {
      return asset;
    }

    public void setAsset(String asset) {
      this.asset = asset;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
      // The copy is shallow, but the fields are BigDecimal and String, which are immutable, so
      // sharing them between the clone and the original is harmless.
      return super.clone();
    }

    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder jb)
            throws NoJSONMappingException {
      // Writes the four fields in a fixed order as one JSON object and returns the same builder so
      // calls can be chained.
      jb.startObject();
      jb.append("quantity", quantity);
      jb.append("price", price);
      jb.append("side", side);
      jb.append("asset", asset);
      jb.endObject();
      return jb;
    }

    /**
     * Always throws, so a Pair cannot be built from JSON through this interface.
     */
    public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException {
      throw new JSONException(
              "Decode to EndpointData requires unsupported Attributes");
    }
  }

  /**
   * setPairs can replace this list with null, which is why encodeJSON checks for null before
   * writing it.
   */
  private ArrayList<Pair> pairs = new ArrayList<Pair>();

  /** Merges the given trades into this one: sums quantities and fees, averages the price. */
  public void aggregate(ArrayList<Trade> trades) {
    // n counts this trade plus every merged one; it is used only as the divisor when the summed
    // quantity is zero.
    int n = 1;
    BigDecimal tq = this.quantity;
    // tp accumulates price times quantity at scale 24, and throws NullPointerException if price or
    // quantity is unset. Example: qty 2 at price 10 gives 20.
    BigDecimal tp = this.price.multiply(this.quantity).setScale(24, RoundingMode.HALF_EVEN);

    for( Trade t: trades) {
      tq = tq.add(t.getQuantity());
      tp = tp.add(t.getPrice().multiply(t.getQuantity()).setScale(24, RoundingMode.HALF_EVEN));
      n += 1;
      // Runs once per merged trade, so the fees of every element are passed to this trade's Fees
      // in list order.
      this.fees.add(t.getFees());
    }

    // Example: this trade is 2 at 10 and one other is 3 at 20, so tq = 5, tp = 80 and the price
    // becomes 16 at scale 20. With an empty list and quantity 0, tp is 0, so the price becomes 0
    // rather than staying at its old value.
    this.quantity = tq;
    // quantity-weighted average price
    this.price = tq.signum() != 0
            ? tp.divide(tq, 20, RoundingMode.HALF_EVEN)
            : tp.divide(new BigDecimal(n), 20, RoundingMode.HALF_EVEN);
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getOrderId() {
    return orderId;
  }

  public void setOrderId(String orderId) {
    this.orderId = orderId;
  }

  public String getClientOrderId() {
    return clientOrderId;
  }

  public void setClientOrderId(String clientOrderId) {
    this.clientOrderId = clientOrderId;
  }

  private int exchange;
  private String ticket;
  private String comment;

  public int getExchange() {
    return exchange;
  }

  public void setExchange(int exchange) {
    this.exchange = exchange;
  }

  public String getTicket() {
    return ticket;
  }

  public void setTicket(String ticket) {
    this.ticket = ticket;
  }

  public String getComment() {
    return comment;
  }

  public void setComment(String comment) {
    this.comment = comment;
  }

  private BigDecimal topPrice;

  public BigDecimal getTopPrice() {
    return topPrice;
  }

  public void setTopPrice(BigDecimal topPrice) {
    this.topPrice = topPrice;
  }

  private String marketType;

  public String getMarketType() {
    return marketType;
  }

  public void setMarketType(String marketType) {
    this.marketType = marketType;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public String getSourceExchange() {
    return sourceExchange;
  }

  public void setSourceExchange(String sourceExchange) {
    this.sourceExchange = sourceExchange;
  }

  public BigDecimal getPrice() {
    return price;
  }

  public void setPrice(BigDecimal price) {
    this.price = price;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getSide() {
    return side;
  }

  public void setSide(String side) {
    this.side = side;
  }

  public java.util.Date getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(java.util.Date timestamp) {
    this.timestamp = timestamp;
  }

  public String getInstrument() {
    return instrument;
  }

  public void setInstrument(String instrument) {
    this.instrument = instrument;
  }

  public String getDisplayInstrument() {
    return displayInstrument;
  }

  public void setDisplayInstrument(String displayInstrument) {
    this.displayInstrument = displayInstrument;
  }

  public BigDecimal getQuantity() {
    return quantity;
  }

  public void setQuantity(BigDecimal quantiy) {
    this.quantity = quantiy;
  }

  public String getInstrumentType() {
    return instrumentType;
  }

  public void setInstrumentType(String instrumentType) {
    this.instrumentType = instrumentType;
  }

  public String getPutCall() {
    return putCall;
  }

  public void setPutCall(String putCall) {
    this.putCall = putCall;
  }

  public Date getContractDate() {
    return contractDate;
  }

  public void setContractDate(Date contractDate) {
    this.contractDate = contractDate;
  }

  public BigDecimal getStrike() {
    return strike;
  }

  public void setStrike(BigDecimal strike) {
    this.strike = strike;
  }

  public BigDecimal getBottomQuantity() {
    return bottomQuantity;
  }

  public void setBottomQuantity(BigDecimal bottomQuantity) {
    this.bottomQuantity = bottomQuantity;
  }

  public BigDecimal getBottomPrice() {
    return bottomPrice;
  }

  public void setBottomPrice(BigDecimal bottomPrice) {
    this.bottomPrice = bottomPrice;
  }

  public Fees getFees() {
    return fees;
  }

  public void setFees(Fees fees) {
    this.fees = fees;
  }

  /**
   * Returns the live list rather than a copy, so changes made by a caller show up in this trade
   * and in its JSON.
   */
  public ArrayList<Pair> getPairs() {
    return pairs;
  }

  public void setPairs(ArrayList<Pair> pairs) {
    this.pairs = pairs;
  }

  /**
   * Emits every listed field, including null ones if the builder writes them, but exchange,
   * ticket, comment, topPrice and marketType are not written.
   */
  public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder jb)
          throws NoJSONMappingException {
    jb.startObject();

    jb.append("id", id);
    jb.append("orderId", orderId);
    jb.append("clientOrderId", clientOrderId);
    jb.append("status", status);
    jb.append("sourceExchange", sourceExchange);
    jb.append("price", price);
    jb.append("type", type);
    jb.append("side", side);
    jb.append("timestamp", timestamp);
    jb.append("instrument", instrument);
    jb.append("displayInstrument", displayInstrument);
    jb.append("quantity", quantity);
    jb.append("instrumentType", instrumentType);
    jb.append("putCall", putCall);
    jb.append("contractDate", contractDate);
    jb.append("strike", strike);
    jb.append("bottomQuantity", bottomQuantity);
    jb.append("bottomPrice", bottomPrice);
    jb.append("fees", fees);

    // The pairs key is left out entirely when the list is null or empty.
    if (pairs != null && pairs.size() > 0) {
      jb.append("pairs", pairs);
    }

    jb.endObject();
    return jb;
  }

  /**
   * Always throws, so Trade objects can be serialized but never deserialized through JSONSupport.
   */
  public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException {
    throw new JSONException(
            "Decode to EndpointData requires unsupported Attributes");
  }
}
