/*
 * Tests the access token and jsapi ticket routes against the WxApiStub server. Comparing tokens
 * across calls shows the service caches a token until removeToken clears it. Other tests check
 * that WeChat error codes reach failMsg and recompute the ticket signature independently. One test
 * plants a token in CacheManager under the key the service reads, so it depends on that key's
 * format.
 */
package com.evvivex.wx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvivex.cache.CacheManager;
import com.evvivex.utils.JsonUtils;
import com.evvivex.wx.common.services.ITokenService;
import com.evvivex.wx.mini.services.impl.MiniServiceImpl;

import java.net.URI;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class TokenJobsTest extends JobsTestBase {

    @Autowired
    private ITokenService tokenService;

    private String token() throws Exception {
        // The stub server issues a new random token on every fetch, so two equal answers mean the
        // second came from the service's cache.
        return (String) data(call("/wx/v1.0/token?appId=" + APP_ID)).get("access_token");
    }

    @Test
    void tokenIsCachedUntilRemoved() throws Exception {
        String token = token();
        assertEquals(token, token());
        tokenService.removeToken(APP_ID);
        assertNotEquals(token, token());
    }

    @Test
    void wrongSecretAnswersWeChatsErrorCode() throws Exception {
        Map<String, Object> answer = call("/wx/v1.0/token?appId=wxwrongsecret");
        assertEquals(false, answer.get("successflag"));
        // The secret set for wxwrongsecret in JobsTestBase does not match the stub server's apps
        // file, which makes it answer 40125.
        assertTrue(((String) answer.get("failMsg")).contains("40125"));
    }

    @Test
    void ticketIsSignedWithSha1OfSortedFields() throws Exception {
        String url = "http://example.com/page?a=1";
        // The url goes in unencoded; because it has no &, its ? and = stay inside the url
        // parameter's value.
        Map<String, Object> signed = data(call("/wx/v1.0/ticket?appId=" + APP_ID + "&url=" + url));
        // Fetches the ticket straight from the stub server, which keeps one ticket per appid, so
        // it equals the ticket the service signed.
        String ticket = (String) JsonUtils.json2Map(new String(get(URI.create("http://localhost:" + STUB.port()
                + "/cgi-bin/ticket/getticket?type=jsapi&access_token=" + token())).body(), "UTF-8")).get("ticket");
        // Rebuilds the signed string with its keys in ASCII order (jsapi_ticket, noncestr,
        // timestamp, url), joined with &, then hashes it with SHA-1 as hex.
        String expected = DigestUtils.sha1Hex("jsapi_ticket=" + ticket + "&noncestr=" + signed.get("noncestr")
                + "&timestamp=" + signed.get("timestamp") + "&url=" + url);
        assertEquals(expected, signed.get("signature"));
    }

    @Test
    void ticketWithATokenWeChatDoesNotKnowAnswersItsErrorCode() throws Exception {
        tokenService.removeToken(APP_ID);
        // Plants a token the stub server never issued, for 60 seconds, under the cache key the
        // service reads, so the ticket call sends it and gets 40001 back.
        CacheManager.put(MiniServiceImpl.class.getName() + "_getToken." + APP_ID, "unknown", 60);
        Map<String, Object> answer = call("/wx/v1.0/ticket?appId=" + APP_ID + "&url=http://example.com/");
        // Removes the planted token again so later tests in the same JVM fetch a real one.
        tokenService.removeToken(APP_ID);
        assertFalse((Boolean) answer.get("successflag"));
        assertTrue(((String) answer.get("failMsg")).contains("40001"));
    }

    @Test
    void olderSingleAppRoutesCacheAndRemoveTheToken() throws Exception {
        // Same pattern as the first test on the routes without appId: a cached token repeats, and
        // a new one comes after removeToken.
        String token = (String) data(call("/wx/v1.0/getWxToken")).get("access_token");
        assertEquals(token, data(call("/wx/v1.0/getWxToken")).get("access_token"));
        assertEquals(true, call("/wx/v1.0/removeToken").get("successflag"));
        assertNotEquals(token, data(call("/wx/v1.0/getWxToken")).get("access_token"));
    }
}
