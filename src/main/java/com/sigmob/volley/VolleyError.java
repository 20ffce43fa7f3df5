/*
 * Checked exception carrying only a message, as passed to Response.ErrorListener.
 */
package com.sigmob.volley;

/**
 * 请求的错误
 */
public class VolleyError extends Exception {
    public VolleyError(String message) {
        super(message);
    }
}
