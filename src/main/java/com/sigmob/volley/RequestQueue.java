/*
 * Its only job is handing a finished request back to that request's own finished listener.
 */
package com.sigmob.volley;

/**
 * 请求队列
 */
public class RequestQueue {
    /**
     * 请求完成：通知该请求的完成监听
     */
    public void finish(Request<?> request) {
        request.notifyListenerRequestFinished();
    }
}
