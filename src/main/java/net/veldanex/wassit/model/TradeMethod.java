package net.veldanex.wassit.model;

/**
 * A way of paying, such as a bank transfer.
 */
public class TradeMethod {
    /**
     * Gson fills this by name from the server's JSON.
     */
    private String name;

    public String getName() {
        return name;
    }
}
