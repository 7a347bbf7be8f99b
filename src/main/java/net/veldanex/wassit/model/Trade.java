package net.veldanex.wassit.model;

/**
 * A trade on an offer, made by its client; Gson fills it from the server's JSON.
 */
public class Trade {
    private int id;
    /**
     * An object with both id and name, not a bare number; see TradeState.
     */
    private TradeState state;
    private String date;
    private Offer offer;
    /**
     * Whole units, as the server sends them.
     */
    private int amount;
    private User client;

    public int getId() {
        return id;
    }

    public TradeState getState() {
        return state;
    }

    public String getDate() {
        return date;
    }

    public Offer getOffer() {
        return offer;
    }

    public int getAmount() {
        return amount;
    }

    public User getClient() {
        return client;
    }
}
