/*
 * Base for tests that run the whole service on a random port and call it over HTTP. A WxApiStub
 * server starts once, when the class initializes, and its port is written into evvivex.wx.api
 * before the Spring context starts, so the service talks to it and not to WeChat. JUnit makes a
 * new instance for each test method, so each test gets a fresh client and a fresh session. call()
 * turns JSON answers into maps.
 */
package com.evvivex.wx;

import com.evvivex.utils.JsonUtils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import wxapi.WxApiStub;

/**
 * Calls the running service over HTTP, keeping its session cookie like a mini program does, with the service
 * pointed at the WeChat API stand-in started here. The app "wxwrongsecret" has a wrong secret.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "evvivex.wx.apps.wxwrongsecret.appid=" + JobsTestBase.APP_ID, "evvivex.wx.apps.wxwrongsecret.secret=wrong"})
abstract class JobsTestBase {

    static final String APP_ID = "wx5e1a000000000001";

    // Being static, the stub server is already running when the @DynamicPropertySource supplier
    // reads its port; port 0 lets the system pick a free one.
    static final WxApiStub STUB = startStub();

    @DynamicPropertySource
    static void pointAtStub(DynamicPropertyRegistry registry) {
        registry.add("evvivex.wx.api", () -> "http://localhost:" + STUB.port() + "/");
    }

    private static WxApiStub startStub() {
        try {
            // The apps file path is resolved against the JVM's working directory.
            return WxApiStub.start(0, "stubs/wx-apps.properties");
        } catch (IOException e) {
            // A static initializer cannot throw a checked exception, so a failure here stops the
            // class from loading.
            throw new UncheckedIOException(e);
        }
    }

    @LocalServerPort
    int port;

    final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    HttpResponse<byte[]> get(String path) throws Exception {
        return get(URI.create("http://localhost:" + port + path));
    }

    HttpResponse<byte[]> get(URI uri) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(uri).build();
        return http.send(request, HttpResponse.BodyHandlers.ofByteArray());
    }

    /**
     * @return the JSON answer as successflag, failMsg and dataTable
     */
    Map<String, Object> call(String path) throws Exception {
        // Decodes the body as UTF-8; a body that is not JSON, such as an image, makes json2Map
        // throw UncheckedIOException.
        return JsonUtils.json2Map(new String(get(path).body(), "UTF-8"));
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> data(Map<String, Object> answer) {
        // Unchecked cast: a dataTable that is not a JSON object fails with ClassCastException, and
        // a missing one gives null.
        return (Map<String, Object>) answer.get("dataTable");
    }
}
