/*
 * Performs blocking GETs with a 15-second connect and read timeout and keeps the last UTF-8
 * response body on the instance, so get and getBody are used as a pair and each get discards the
 * previous body. Only an HTTP 200 yields a body. Other statuses leave it null, and so does any
 * exception, after its stack trace is printed.
 */
package com.brilavan.core.common.net;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * 简单的HTTP GET客户端。
 * 设置系统属性 {@link #BASE_URL_PROPERTY}（如 http://127.0.0.1:8080）时，请求的协议、主机和端口改用该地址。
 */
public class HttpClient {
    public static final String BASE_URL_PROPERTY = "brilavan.http.base";
    public static final int TIMEOUT_MS = 15000;

    private String body;

    /**
     * 发送GET请求；失败时body为null
     */
    public HttpClient get(String url) {
        // Cleared first so a failed request never leaves an earlier response visible through
        // getBody.
        body = null;
        HttpURLConnection connection = null;
        try {
            URL target = new URL(url);
            String base = System.getProperty(BASE_URL_PROPERTY);
            if (base != null && base.length() > 0) {
                // getFile keeps only path and query; when it begins with a slash it replaces any
                // path in the base instead of being appended to it.
                target = new URL(new URL(base), target.getFile());
            }
            connection = (HttpURLConnection) target.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                // Closed only on the success path; disconnect in finally releases the connection
                // in every case.
                in.close();
                body = new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return this;
    }

    public String getBody() {
        return body;
    }
}
