package net.veldanex.wassit.model;

/**
 * A user's feedback on a trade, with a rate of 1 for a like and -1 for a dislike.
 */
public class Feedback {
    private User user;
    private String feedback;
    /**
     * Stays 0 when the JSON has no rate.
     */
    private int rate;

    public User getUser() {
        return user;
    }

    public String getFeedback() {
        return feedback;
    }

    public int getRate() {
        return rate;
    }
}
