package net.veldanex.wassit.model;

/**
 * A chat message of a trade; a sender with id 0 is the system.
 */
public class TradeMessage {
    /**
     * Check the sender's id to tell system messages from user messages.
     */
    private User sender;
    private String content;
    private String date;

    public User getSender() {
        return sender;
    }

    public String getContent() {
        return content;
    }

    public String getDate() {
        return date;
    }
}
