package com.evvivex.wx;

import com.evvivex.utils.JsonUtils;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;

/**
 * Calls the running service over HTTP, keeping its session cookie like a mini program does.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
abstract class JobsTestBase {

    @LocalServerPort
    int port;

    final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    HttpResponse<byte[]> get(String path) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path)).build();
        return http.send(request, HttpResponse.BodyHandlers.ofByteArray());
    }

    /**
     * @return the JSON answer as successflag, failMsg and dataTable
     */
    Map<String, Object> call(String path) throws Exception {
        return JsonUtils.json2Map(new String(get(path).body(), "UTF-8"));
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> data(Map<String, Object> answer) {
        return (Map<String, Object>) answer.get("dataTable");
    }
}
