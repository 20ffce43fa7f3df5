package com.sigmob.volley;

/**
 * 请求的缓存条目
 */
public class CacheEntry {
}
