/*
 * Immutable pair of HTTP status code and raw body bytes; the array is kept by reference.
 */
package com.sigmob.volley;

/**
 * 网络返回的原始数据
 */
public class NetworkResponse {
    public final int statusCode;
    public final byte[] data;

    public NetworkResponse(int statusCode, byte[] data) {
        this.statusCode = statusCode;
        this.data = data;
    }
}
