/* Stand-in for the company framework (com.evvivex), which is not available here: only the members this service calls. */
package com.evvivex.utils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * HTTP 调用：静态方法使用默认的 15 秒超时和 UTF-8
 */
public class HttpUtils {

    private static final int TIMEOUT = 15000;

    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    public static String get(String url, Map<String, String> headers) {
        return new HttpUtils().getRequest(url, headers, TIMEOUT);
    }

    public static String jsonPost(String url, String json) {
        return new HttpUtils().jsonPost(url, json, new HashMap<>(0), TIMEOUT, "UTF-8");
    }

    public static byte[] binaryPost(String url, String json) throws HttpUtilsException {
        return new HttpUtils().binary4Post(url, json, new HashMap<>(0), TIMEOUT, "UTF-8");
    }

    public String getRequest(String url, Map<String, String> headers, int timeout) {
        return new String(send(request(url, headers, timeout).GET()).body(), StandardCharsets.UTF_8);
    }

    public String jsonPost(String url, String json, Map<String, String> headers, int timeout, String charset) {
        return new String(send(jsonRequest(url, json, headers, timeout, charset)).body(), Charset.forName(charset));
    }

    /**
     * @throws HttpUtilsException 返回的不是二进制内容而是 JSON 时
     */
    public byte[] binary4Post(String url, String json, Map<String, String> headers, int timeout, String charset)
            throws HttpUtilsException {
        HttpResponse<byte[]> response = send(jsonRequest(url, json, headers, timeout, charset));
        if (response.headers().firstValue("Content-Type").orElse("").contains("json")) {
            throw new HttpUtilsException(new String(response.body(), Charset.forName(charset)));
        }
        return response.body();
    }

    private HttpRequest.Builder jsonRequest(String url, String json, Map<String, String> headers, int timeout,
            String charset) {
        return request(url, headers, timeout).header("Content-Type", "application/json;charset=" + charset)
                .POST(HttpRequest.BodyPublishers.ofString(json, Charset.forName(charset)));
    }

    private HttpRequest.Builder request(String url, Map<String, String> headers, int timeout) {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofMillis(timeout));
        headers.forEach(builder::header);
        return builder;
    }

    private HttpResponse<byte[]> send(HttpRequest.Builder request) {
        try {
            return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }
}
