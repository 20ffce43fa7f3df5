/*
 * Fixed retry policy: both methods return constants, so the timeout never grows between attempts.
 */
package com.sigmob.volley;

/**
 * 默认重试策略：超时2500毫秒，退避倍数1
 */
public class DefaultRetryPolicy implements RetryPolicy {
    public static final int DEFAULT_TIMEOUT_MS = 2500;
    public static final int DEFAULT_BACKOFF_MULT = 1;

    @Override
    public int getCurrentTimeout() {
        return DEFAULT_TIMEOUT_MS;
    }

    @Override
    public int getBackoffMultiplier() {
        return DEFAULT_BACKOFF_MULT;
    }
}
