/*
 * Parses one getUpdates body of three updates through BaleUpdate.parse and checks which ones
 * survive and how their senders are named.
 */
package com.mellaza.zen.bale;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class BaleUpdateTest {
    @Test
    void parseKeepsTextMessagesAndNamesTheirSenders() {
        // Update 8 carries a sticker and no text, so it is left out; update 9 has only a username,
        // so sara becomes its display name, while update 7 joins the first and last name.
        List<BaleMessage> messages = BaleUpdate.parse("{\"ok\":true,\"result\":["
                + "{\"update_id\":7,\"message\":{\"from\":{\"first_name\":\"Ali\",\"last_name\":\"Rezaei\",\"username\":\"ali\"},\"date\":1765400000,\"text\":\"salam\"}},"
                + "{\"update_id\":8,\"message\":{\"from\":{\"first_name\":\"Ali\"},\"date\":1765400001,\"sticker\":{}}},"
                + "{\"update_id\":9,\"message\":{\"from\":{\"username\":\"sara\"},\"date\":1765400002,\"text\":\"hi\"}}]}");
        assertEquals(2, messages.size());
        BaleMessage first = messages.get(0);
        assertEquals(List.of(7L, 1765400000L, "ali", "Ali Rezaei", "salam"),
                List.of(first.getUpdateId(), first.getTimestamp(), first.getUsername(), first.getDisplayName(), first.getText()));
        assertEquals("sara", messages.get(1).getDisplayName());
    }
}
