/*
 * Tests mini program sign-in and phone number binding end to end. The WxApiStub server issues
 * one-use login and phone codes in-process, and the service exchanges them. The tests check the
 * user in the answer, check that session_key is never passed back, and check that the phone number
 * lands on the user stored in IWxUserService. The error cases fix the exact failMsg texts for
 * empty and never-issued codes.
 */
package com.evvivex.wx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.evvivex.wx.user.IWxUserService;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class UserJobsTest extends JobsTestBase {

    @Autowired
    private IWxUserService userService;

    @SuppressWarnings("unchecked")
    private Map<String, Object> miniLogin(String user) throws Exception {
        Map<String, Object> data = data(call("/mini/v1.0/openid.controller?appId=" + APP_ID + "&organ_id=O1&organ_name=Org"
                + "&code=" + STUB.issueLoginCode(APP_ID, user)));
        assertNotNull(data.get("unionid"));
        assertNull(data.get("session_key"));
        return (Map<String, Object>) data.get("user");
    }

    @Test
    void miniLoginRegistersTheNewUserThenFindsIt() throws Exception {
        Map<String, Object> user = miniLogin("alice");
        assertEquals("O1", user.get("organId"));
        assertNotNull(user.get("pkUuid"));
        // The same user name gives the same openid, so an equal map, pkUuid included, proves the
        // second login found the stored user instead of registering it again with a new pkUuid.
        assertEquals(user, miniLogin("alice"));
    }

    @Test
    void miniPhoneNumberIsStoredOnTheSignedInUser() throws Exception {
        String openId = (String) miniLogin("bob").get("openId");
        // Sent with this test's cookie client, so the session set up by miniLogin is carried into
        // this call.
        Map<String, Object> answer = call("/mini/v1.0/getPhoneNumber.do?appId=" + APP_ID
                + "&code=" + STUB.issuePhoneCode("13800000001"));
        assertEquals("13800000001", data(answer).get("phone_number"));
        // Reads the stored user by openId to prove the number was written to the object the map
        // holds.
        assertEquals("13800000001", userService.queryWxUser(openId).getPhoneNumber());
    }

    @Test
    void emptyAndUnknownCodesAnswerTheirMessages() throws Exception {
        assertEquals("登录凭证不能为空", call("/mini/v1.0/openid.controller?appId=" + APP_ID + "&code=").get("failMsg"));
        assertEquals("调用微信接口：登录凭证code无效",
                call("/mini/v1.0/openid.controller?appId=" + APP_ID + "&code=never-issued").get("failMsg"));
        assertEquals("code不能为空", call("/mini/v1.0/getPhoneNumber.do?appId=" + APP_ID + "&code=").get("failMsg"));
        // The older route answers a different message than the mini route for the same
        // never-issued code.
        assertEquals("调用微信接口：登录凭证无效", call("/wx/v1.0/getOpenId.controller?code=never-issued").get("failMsg"));
    }

    @Test
    void olderSingleAppRoutesSignInAndStoreThePhoneNumber() throws Exception {
        Map<String, Object> login = call("/wx/v1.0/getOpenId.controller?code=" + STUB.issueLoginCode(APP_ID, "carol"));
        String openId = (String) data(login).get("openid");
        assertNull(data(login).get("session_key"));
        assertEquals(openId, ((Map<?, ?>) data(login).get("user")).get("openId"));
        Map<String, Object> answer = call("/wx/v1.0/getPhoneNumber.do?code=" + STUB.issuePhoneCode("13800000002"));
        assertEquals("13800000002", data(answer).get("phone_number"));
        assertEquals("13800000002", userService.queryWxUser(openId).getPhoneNumber());
    }
}
