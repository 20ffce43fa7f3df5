/*
 * Wraps one parsed result in a final field and declares the listener interface for reporting a
 * VolleyError.
 */
package com.sigmob.volley;

/**
 * 解析后的响应
 *
 * @param <T> 解析后响应的类型
 */
public class Response<T> {
    public interface ErrorListener {
        void onErrorResponse(VolleyError error);
    }

    public final T result;

    public Response(T result) {
        this.result = result;
    }
}
