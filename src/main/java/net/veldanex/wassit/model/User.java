package net.veldanex.wassit.model;

/**
 * A user as the server sends it; feedback is the sum of the rates the user received.
 */
public class User {
    private int id;
    private String name;
    private String username;
    /**
     * Can be negative, since a dislike counts as -1.
     */
    private int feedback;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUsername() {
        return username;
    }

    public int getFeedback() {
        return feedback;
    }
}
