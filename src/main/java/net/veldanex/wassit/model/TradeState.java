package net.veldanex.wassit.model;

/**
 * A trade's state: 1 open, 2 cancelled, 3 paid by the client, 4 completed.
 */
public class TradeState {
    /**
     * One of 1 to 4, as the class comment lists.
     */
    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
