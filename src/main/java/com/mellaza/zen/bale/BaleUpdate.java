package com.mellaza.zen.bale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the messages out of a getUpdates body: {"ok":true,"result":[{"update_id":..,"message":{..}}]}.
 */
public final class BaleUpdate {

    private BaleUpdate() {
    }

    /** One BaleMessage per update whose message has text; other updates are left out. */
    public static List<BaleMessage> parse(String body) {
        List<BaleMessage> messages = new ArrayList<>();
        for (JsonElement element : JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("result")) {
            JsonObject update = element.getAsJsonObject();
            JsonObject message = update.getAsJsonObject("message");
            if (message == null || !message.has("text")) {
                continue;
            }
            JsonObject from = message.getAsJsonObject("from");
            String username = field(from, "username");
            // First and last name; the username where the sender has no name
            String first = field(from, "first_name");
            String last = field(from, "last_name");
            String name = ((first == null ? "" : first) + " " + (last == null ? "" : last)).trim();
            messages.add(new BaleMessage(
                    update.get("update_id").getAsLong(),
                    message.get("date").getAsLong(),
                    username,
                    name.isEmpty() ? username : name,
                    message.get("text").getAsString()
            ));
        }
        return messages;
    }

    private static String field(JsonObject object, String name) {
        return object == null || !object.has(name) || object.get(name).isJsonNull() ? null : object.get(name).getAsString();
    }
}
