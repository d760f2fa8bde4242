/*
 * Talks to the Bale bot API over one shared HttpClient. getUpdates returns a long-poll batch as
 * raw text, and sendMessage posts a JSON chat message and wraps the outcome in a BaleApiResponse.
 * Both build their request through request(), which joins the base URL and sets the per-request
 * timeout, and both send through send(), which decodes bodies as UTF-8. Neither method throws on
 * an HTTP or IO failure; failures come back as values. lastUpdateId is only stored here, and it is
 * volatile so callers on other threads see the latest offset.
 */
package com.mellaza.zen.bale;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * Client for Bale's bot API: {apiBase}/bot{token}/getUpdates and /sendMessage.
 */
public class BaleClient {
    private final String baseUrl;
    private final Duration timeout;
    private final HttpClient http;
    private volatile long lastUpdateId;

    public BaleClient(String token, String apiBase, int timeout) {
        // With apiBase A and token T, getUpdates goes to A/botT/getUpdates, so a trailing slash on
        // apiBase yields a double slash in the path.
        this.baseUrl = apiBase + "/bot" + token + "/";
        // The same number of seconds bounds both the connection and each whole request.
        this.timeout = Duration.ofSeconds(timeout);
        this.http = HttpClient.newBuilder().connectTimeout(this.timeout).build();
    }

    public long getLastUpdateId() {
        return lastUpdateId;
    }

    public void setLastUpdateId(long lastUpdateId) {
        this.lastUpdateId = lastUpdateId;
    }

    // Long polling: the body on HTTP 200, else "HTTP <code>: <body>", or "IO_ERROR: <message>" when the request fails
    public String getUpdates(long offset, int timeout) {
        // The server may hold this request for up to timeout seconds, so that value must stay
        // below the constructor's timeout. Otherwise an idle poll fails with HttpTimeoutException,
        // which is an IOException, and comes back as IO_ERROR.
        HttpRequest request = request("getUpdates?offset=" + offset + "&timeout=" + timeout).GET().build();
        try {
            HttpResponse<String> response = send(request);
            // Only 200 passes the body through, whereas sendMessage accepts any 2xx code.
            return response.statusCode() == 200 ? response.body() : "HTTP " + response.statusCode() + ": " + response.body();
        } catch (IOException e) {
            return "IO_ERROR: " + e;
        } catch (InterruptedException e) {
            // Polling was stopped: keep the flag so the poll loop ends, and report no updates
            Thread.currentThread().interrupt();
            return "{\"ok\":true,\"result\":[]}";
        }
    }

    public BaleApiResponse sendMessage(String chatId, String text) {
        JsonObject payload = new JsonObject();
        payload.addProperty("chat_id", chatId);
        payload.addProperty("text", text);
        HttpRequest request = request("sendMessage")
                .header("Content-Type", "application/json; charset=utf-8")
                .POST(HttpRequest.BodyPublishers.ofString(payload.toString(), StandardCharsets.UTF_8))
                .build();
        try {
            HttpResponse<String> response = send(request);
            int code = response.statusCode();
            if (code >= 200 && code < 300) {
                return BaleApiResponse.success(code, response.body());
            }
            return BaleApiResponse.failure(code, description(response.body()));
        } catch (IOException e) {
            return BaleApiResponse.error(e.toString());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return BaleApiResponse.error("Interrupted");
        }
    }

    private HttpRequest.Builder request(String method) {
        return HttpRequest.newBuilder(URI.create(baseUrl + method)).timeout(timeout);
    }

    private HttpResponse<String> send(HttpRequest request) throws IOException, InterruptedException {
        return http.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
    }

    // The API's "description" of an error, else the whole body
    private static String description(String body) {
        try {
            // A syntax error, a body that is not an object, or a missing description all throw a
            // RuntimeException; in the last case get returns null and getAsString throws
            // NullPointerException. Each of these falls back to the raw body.
            return JsonParser.parseString(body).getAsJsonObject().get("description").getAsString();
        } catch (RuntimeException e) {
            return body;
        }
    }
}
