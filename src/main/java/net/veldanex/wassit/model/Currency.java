package net.veldanex.wassit.model;

/**
 * A currency that offers trade, with its symbol.
 */
public class Currency {
    /**
     * Gson fills these fields by name from the server's JSON.
     */
    private String name;
    private String symbol;

    public String getName() {
        return name;
    }

    public String getSymbol() {
        return symbol;
    }
}
