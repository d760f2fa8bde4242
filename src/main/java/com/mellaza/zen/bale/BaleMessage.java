package com.mellaza.zen.bale;

/**
 * A text message posted in the Bale group, as one update of getUpdates carries it.
 */
public class BaleMessage {
    private final long updateId;
    private final long timestamp;
    private final String username;
    private final String displayName;
    private final String text;

    public BaleMessage(long updateId, long timestamp, String username, String displayName, String text) {
        this.updateId = updateId;
        this.timestamp = timestamp;
        this.username = username;
        this.displayName = displayName;
        this.text = text;
    }

    public long getUpdateId() {
        return updateId;
    }

    /** The message's date, in unix seconds. */
    public long getTimestamp() {
        return timestamp;
    }

    /** The sender's username, or null where the sender has none. */
    public String getUsername() {
        return username;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getText() {
        return text;
    }
}
