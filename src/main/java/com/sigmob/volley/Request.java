package com.sigmob.volley;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Map;

/**
 * 所有网络请求的抽象类基类.
 * <p>
 * 这是一个抽象类
 *
 * @param <T> 解析后响应的类型
 */

public abstract class Request<T> implements Comparable {


    /**
     * 事件和生命周期的日志
     */
    public final VolleyLog.MarkerLog eventLog = VolleyLog.MarkerLog.ENABLED ? new VolleyLog.MarkerLog() : null;

    /**
     * HTTP方法
     */
    public final int method;

    /**
     * 此请求的 URL
     */
    public final String url;

    /**
     * 请求遇到错误时调用的处理程序
     */
    public Response.ErrorListener errorListener;

    /**
     * 序列号，用于同优先级请求的排序
     */
    public Integer sequence;

    /**
     * 处理这个请求的请求队列
     */
    public RequestQueue requestQueue;

    /**
     * 这个请求URL主机名的哈希值
     */
    public final int urlHash;

    /**
     * 是否应缓存此请求的响应
     */
    public boolean mayCache = true;

    /**
     * 如果请求已被取消，则为True.
     */
    public boolean canceled = false;

    /**
     * 是否已针对此请求传递响应
     */
    public boolean responseDelivered = false;

    /**
     * 附加的请求标志，默认为false
     */
    public boolean trafficStatsTagged = false;

    /**
     * 此请求的重试/退避策略，默认为DefaultRetryPolicy
     */
    public RetryPolicy retryPolicy;

    /**
     * 请求的缓存条目
     */
    public CacheEntry cacheEntry = null;

    /**
     * 重写的URL
     */
    public String overrideUrl = null;

    /**
     * 请求的标签
     **/
    public Object tag;

    // 请求完成或收到响应时的回调
    public RequestFinishedListener finishListener;

    // 用于同步监听器和状态标志的锁
    public final Object lock = new Object();


    /**
     * The retry policy starts as DefaultRetryPolicy, and urlHash is computed once from the
     * constructor URL. A later setOverrideUrl does not change urlHash.
     */
    public Request(int method, String url, Response.ErrorListener listener) {
        this.method = method;
        this.url = url;
        this.errorListener = listener;
        setRetryPolicy(new DefaultRetryPolicy());

        urlHash = hashHost(url);
    }

    /**
     * Returns 0 for a null or empty URL and for a URL with no host, such as a relative path. A
     * host whose hashCode is 0 gives the same result.
     */
    public static int hashHost(String url) {
        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            if (null != uri) {
                String host = uri.getHost();
                if (null != host) {
                    return host.hashCode();
                }
            }
        }
        return 0;
    }


    public int getMethod() {
        return method;
    }


    public Request<?> setTag(Object tag) {
        this.tag = tag;
        return this;
    }

    public int getUrlHash() {
        return urlHash;
    }

    /**
     * 返回请求的URL。
     */
    public String getUrl() {
        // A non-null override URL takes precedence over the constructor URL everywhere getUrl is
        // used, including the cache key.
        return (overrideUrl != null) ? overrideUrl : url;
    }

    /**
     * 设置请求的重写URL。不为<code>null</code>时，由{@link #getUrl()}返回此URL。
     */
    public void setOverrideUrl(String overrideUrl) {
        this.overrideUrl = overrideUrl;
    }

    /**
     * 返回请求的缓存键。
     * 默认为URL；方法不是0或-1时，前面加上方法编号和'-'。
     */
    public String getCacheKey() {
        String url = getUrl();
        int method = getMethod();
        return method == 0 || method == -1 ? url : Integer.toString(method) + '-' + url;

    }

    /**
     * 设置此请求的结果应写入的缓存条目。
     */
    public Request<?> setCacheEntry(CacheEntry entry) {
        cacheEntry = entry;
        return this;
    }

    /**
     * 返回此请求应缓存到的缓存条目。
     */
    public CacheEntry getCacheEntry() {
        return cacheEntry;
    }

    /**
     * 标志此请求完成，并通知请求队列。
     * 启用标记日志时，记录完成标记。
     */
    public void finish(final String tag) {
        // The queue is notified before any marker logging, so the queue sees the finish even when
        // logging is deferred.
        if (requestQueue != null)
            requestQueue.finish(this);
        if (VolleyLog.MarkerLog.ENABLED) {
            final long threadId = Thread.currentThread().getId();
            // The thread id is captured on the finishing thread before posting, so the marker
            // records that thread rather than the main thread. The return keeps the marker from
            // being logged a second time below.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                // 不在主线程时，转到主线程记录日志
                Handler mainThread = new Handler(Looper.getMainLooper());
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        eventLog.add(tag, threadId);
                        eventLog.finish(Request.this.toString());
                    }
                });
                return;
            }
            eventLog.add(tag, threadId);
            eventLog.finish(toString());
        }
    }

    /**
     * 设置用于队列排序的序列号。
     */
    public final Request<?> setSequence(int sequence) {
        this.sequence = sequence;
        return this;
    }

    /**
     * 默认返回Integer.MIN_VALUE。
     */
    public int getTrafficStatsTag() {
        return Integer.MIN_VALUE;
    }

    /**
     * Sets the request queue which is handling this request. The queue is notified on finish().
     *
     * @param requestQueue request queue
     * @return this request to allow chained calls
     */
    public Request<?> setRequestQueue(RequestQueue requestQueue) {
        this.requestQueue = requestQueue;
        return this;
    }

    /**
     * Sets the retry policy for this request.
     *
     * @param retryPolicy the retry policy
     * @return this request to allow chained calls
     */
    public Request<?> setRetryPolicy(RetryPolicy retryPolicy) {
        this.retryPolicy = retryPolicy;
        return this;
    }

    /**
     * Adds an event to this request's event log; for debugging.
     */
    public void addMarker(String tag) {
        if (VolleyLog.MarkerLog.ENABLED) {
            eventLog.add(tag, Thread.currentThread().getId());
        }
    }

    /**
     * 取消此请求，之后不再通知 {@link Response.ErrorListener}。
     */
    public void cancel() {
        // The listener is cleared under the same lock deliverError reads it with, so after cancel
        // returns no later deliverError reaches it.
        synchronized (lock) {
            canceled = true;
            errorListener = null;
        }
    }

    /**
     * 如果此请求已被取消，返回true。
     */
    public boolean isCanceled() {
        synchronized (lock) {
            return canceled;
        }
    }

    /**
     * @return 要在网络请求中使用的标头的集合。 默认情况下为空。
     */

    public Map<String, String> getHeaders() {
        return Collections.emptyMap();
    }

    /**
     * @return 要编码到请求正文中的参数。默认为null，子类可以重写。
     */

    public Map<String, String> getParams() {
        return null;
    }

    /**
     * 返回要编码参数的参数编码。 默认为UTF-8。
     */
    public String getParamsEncoding() {
        return "UTF-8";
    }

    /**
     * 返回请求正文的内容类型。默认为
     * "application/x-www-form-urlencoded; charset=UTF-8".
     */

    public String getBodyContentType() {
        return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
    }

    /**
     * 返回请求正文的字节，由 {@link #getParams()} 的参数编码而成；没有参数时返回null。
     */

    public byte[] getBody() {
        Map<String, String> params = getParams();
        // An empty map yields a null body, the same as no params, not an empty array.
        if (params != null && params.size() > 0) {
            return encodeParams(params, getParamsEncoding());
        }
        return null;
    }

    /**
     * 将错误传递给错误监听器
     */
    public void deliverError(VolleyError error) {
        Response.ErrorListener listener;
        synchronized (lock) {
            // The listener is copied under the lock and called outside it, so the callback never
            // runs while holding the lock.
            listener = errorListener;
        }
        if (listener != null) {
            listener.onErrorResponse(error);
        }
    }

    /**
     * 子类必须实现此函数才能将数据解析为响应对象并将其返回。
     *
     * @param response 来自服务器的原始数据
     * @return 参数类型的   成功或错误响应的对象
     */
    public abstract Response<T> parseNetworkResponse(NetworkResponse response);

    /**
     * Subclasses can override this method to parse 'networkError' and return a more specific error.
     * <p>
     * <p>The default implementation just returns the passed 'networkError'.</p>
     *
     * @param volleyError the error retrieved from the network
     * @return a NetworkError augmented with additional information
     */
    public VolleyError parseNetworkError(VolleyError volleyError) {
        return volleyError;
    }

    /**
     * Subclasses must implement this to perform delivery of the parsed
     * response to their listeners.
     *
     * @param response The parsed response returned by
     *                 {@link #parseNetworkResponse(NetworkResponse)}
     */
    public abstract void deliverResponse(T response);

    /**
     * Returns the {@link Priority} of this request; {@link Priority#NORMAL} by default.
     */
    public Priority getPriority() {
        return Priority.NORMAL;
    }

    /**
     * Mark this request as having a response delivered on it.
     */
    public void markDelivered() {
        synchronized (lock) {
            responseDelivered = true;
        }
    }

    /**
     * 如果此response  已经传递了，返回true
     */
    public boolean hasHadResponseDelivered() {
        synchronized (lock) {
            return responseDelivered;
        }
    }

    /**
     * 返回<code> true </ code>是否应该缓存此请求的响应
     */
    public final boolean shouldCache() {
        return mayCache;
    }

    /**
     * Returns the flag set by {@link #setTrafficStatsTagged(boolean)}.
     */
    public final boolean isTrafficStatsTagged() {
        return trafficStatsTagged;
    }

    /**
     * Returns the timeout of this request from its retry policy.
     */
    public final int getTimeoutMs() {
        return getRetryPolicy().getCurrentTimeout();
    }

    /**
     * Returns the retry policy that should be used for this request.
     */
    public RetryPolicy getRetryPolicy() {
        return retryPolicy;
    }

    /**
     * Returns the backoff multiplier for the policy for this request.
     */
    public final int getBackoffMultiplier() {
        return getRetryPolicy().getBackoffMultiplier();
    }

    /**
     * Our comparator sorts from high to low priority, and secondarily by sequence number to provide FIFO ordering.
     */
    @Override
    public int compareTo(Object other) {
        Request<T> right = (Request<T>) other;
        Priority left = this.getPriority();
        // Higher ordinal sorts first. For example, this HIGH (2) against NORMAL (1) gives 1 - 2 =
        // -1, so this request comes first. Equal priorities fall back to the lower sequence first,
        // so sequence must be set on both requests; a null sequence throws on unboxing.
        return left == right.getPriority() ? this.sequence - right.sequence : right.getPriority().ordinal() - left.ordinal();
    }


    /**
     * Same ordering as compareTo, with a typed argument.
     */
    public int compareRequests(Request<T> rightRequest) {
        Priority priorityA = this.getPriority();
        Priority priorityB = rightRequest.getPriority();
        return priorityA == priorityB ? this.sequence - rightRequest.sequence : priorityB.ordinal() - priorityA.ordinal();
    }

    @Override
    public String toString() {
        // The host hash in hex, for example 0 prints as "0x0".
        String urlHashHex = "0x" + Integer.toHexString(getUrlHash());
        return (isCanceled() ? "[X] " : "[ ] ") + getUrl() + " " + urlHashHex + " " + getPriority() + " " + sequence;
    }

    /**
     * Pairs follow the map's iteration order, and every pair ends with '&', so {a=1, b=2} encodes
     * as "a=1&b=2&". An unsupported encoding name is rethrown as an unchecked RuntimeException.
     */
    private byte[] encodeParams(Map<String, String> params, String paramsEncoding) {
        StringBuilder encodedParams = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                encodedParams.append(URLEncoder.encode(entry.getKey(), paramsEncoding));
                encodedParams.append('=');
                encodedParams.append(URLEncoder.encode(entry.getValue(), paramsEncoding));
                encodedParams.append('&');
            }
            return encodedParams.toString().getBytes(paramsEncoding);
        } catch (UnsupportedEncodingException uee) {
            throw new RuntimeException("Encoding not supported: " + paramsEncoding, uee);
        }
    }

    public void notifyListenerRequestFinished() {
        RequestFinishedListener listener;
        synchronized (lock) {

            // Same copy-under-lock pattern as deliverError; onRequestFinished runs outside the
            // lock.
            listener = finishListener;
        }

        if (listener != null) {
            listener.onRequestFinished(this);

        }
    }

    public void setFinishedListener(RequestFinishedListener listener) {
        synchronized (lock) {

            finishListener = listener;
        }
    }

    /**
     * Callback interface for delivering parsed responses to the caller.
     */
    public interface RequestFinishedListener {
        /**
         * Called when the response is delivered
         *
         * @param response the response
         */
        void onResponseReceived(Request<?> request, Response<?> response);

        /**
         * Called when the request finishes
         *
         * @param finishedRequest the request
         */
        void onRequestFinished(Request<?> finishedRequest);
    }

    /**
     *请求优先级values.
     */
    public enum Priority {
        /**
         * The declaration order is the priority order used by compareTo. Reordering these
         * constants changes queue ordering.
         */
        LOW, NORMAL, HIGH, IMMEDIATE
    }

    /**
     * Passes the response to the finish listener, if one is set, without holding the lock during
     * the callback.
     */
    public void postResponse(Response<?> response) {
        RequestFinishedListener listener;
        synchronized (lock) {
            listener = finishListener;
        }
        if (listener != null) {
            listener.onResponseReceived(this, response);
        }
    }

    public final Request<?> setMayCache(boolean mayCache) {
        this.mayCache = mayCache;
        return this;
    }

    public final Request<?> setTrafficStatsTagged(boolean trafficStatsTagged) {
        this.trafficStatsTagged = trafficStatsTagged;
        return this;
    }
}
