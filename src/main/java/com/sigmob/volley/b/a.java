package com.sigmob.volley.b;

/**
 * 请求的缓存条目
 */
public class a {
}
