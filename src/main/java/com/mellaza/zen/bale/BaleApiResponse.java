/*
 * Immutable outcome of a Bale API call, built only through static factories. success carries a
 * status and body; failure carries a status and error text; error carries only text.
 */
package com.mellaza.zen.bale;

/**
 * Wrapper for Bale API responses that distinguishes between success and various failure modes.
 */
public class BaleApiResponse {
    private final boolean ok;
    private final int statusCode;
    private final String body;
    private final String error;

    private BaleApiResponse(boolean ok, int statusCode, String body, String error) {
        this.ok = ok;
        this.statusCode = statusCode;
        this.body = body;
        this.error = error;
    }

    public static BaleApiResponse success(int statusCode, String body) {
        return new BaleApiResponse(true, statusCode, body, null);
    }

    /**
     * Body is null here and in error, so callers should check isOk before reading it.
     */
    public static BaleApiResponse failure(int statusCode, String error) {
        return new BaleApiResponse(false, statusCode, null, error);
    }

    /**
     * Status is set to -1 because no code is supplied.
     */
    public static BaleApiResponse error(String error) {
        return new BaleApiResponse(false, -1, null, error);
    }

    public boolean isOk() {
        return ok;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getBody() {
        return body;
    }

    public String getError() {
        return error;
    }
}
