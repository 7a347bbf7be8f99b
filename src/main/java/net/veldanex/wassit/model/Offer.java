package net.veldanex.wassit.model;

/**
 * An offer of a user to trade a currency at a price in DZD, paid and received by two methods.
 */
public class Offer {
    private User user;
    /**
     * Kept as the server's string and shown as it comes.
     */
    private String date;
    private TradeMethod sellMethod;
    private TradeMethod buyMethod;
    /**
     * Whole DZD; OfferDetailsActivity shows it with the DZD label appended.
     */
    private int price;
    private Currency currency;

    public User getUser() {
        return user;
    }

    public String getDate() {
        return date;
    }

    public TradeMethod getSellMethod() {
        return sellMethod;
    }

    public TradeMethod getBuyMethod() {
        return buyMethod;
    }

    public int getPrice() {
        return price;
    }

    public Currency getCurrency() {
        return currency;
    }
}
