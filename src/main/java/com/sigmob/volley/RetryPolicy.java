package com.sigmob.volley;

/**
 * 请求的重试策略
 */
public interface RetryPolicy {
    /**
     * 当前超时（毫秒）
     */
    int getCurrentTimeout();

    /**
     * 退避倍数
     */
    int getBackoffMultiplier();
}
