/*
 * Obtains WeChat access tokens and jsapi tickets for configured apps and caches each one per app
 * until shortly before it expires. It also builds the signature a web page needs for wx.config().
 * The three-argument getTicket calls the two-argument one, which on a cache miss calls getToken
 * first because the ticket request needs an access token. Values are shared through CacheManager,
 * and removeToken clears the per-app entries along with every key matching com.evvivex.*.
 */
package com.evvivex.wx.common.services.impl;

import com.evvivex.cache.CacheManager;
import com.evvivex.logger.Ulog;
import com.evvivex.msg.Return;
import com.evvivex.msg.ReturnMsg;
import com.evvivex.utils.HttpUtils;
import com.evvivex.utils.JsonUtils;
import com.evvivex.utils.StrUtils;
import com.evvivex.utils.UUID;
import com.evvivex.wx.common.services.ITokenService;
import com.evvivex.wx.config.WxApp;
import com.evvivex.wx.config.WxConfig;
import com.evvivex.wx.mini.services.impl.MiniServiceImpl;
import com.evvivex.wx.utils.IProxyHttpUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TokenServiceImpl implements ITokenService {

    @Autowired
    private WxConfig config;

    // 缓存中存储全局调用凭证的key
    private static final String ACCESS_TOKEN = MiniServiceImpl.class.getName() + "_getToken";

    // 缓存中存储微信jsapi调用凭证的key
    private static final String ACCESS_TICKET = MiniServiceImpl.class.getName() + "_getTicket";

    /**
     * This bean is optional; when no IProxyHttpUtils exists, the field stays null and requests go
     * straight through HttpUtils.
     */
    @Autowired(required = false)
    private IProxyHttpUtils httpUtils;

    /**
     * 获取全局调用凭证
     *
     * @return
     */
    @Override
    public ReturnMsg getToken(String appId) {
        Return msg = new Return();

        // A cached, non-empty token skips the remote call, and in that case only access_token is
        // returned, without expires_in.
        String token = StrUtils.trimStr(CacheManager.get(ACCESS_TOKEN + "." + appId));
        if (!StrUtils.isNull(token)) {
            msg.getDataTable().put("access_token", token);
            return msg.msg();
        }
        // WxConfig throws BusinessException here for an unconfigured appId, before any request is
        // built.
        WxApp app = config.getApp(appId);

        String url = config.getApi() + "cgi-bin/stable_token";
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("grant_type", "client_credential");
        paramMap.put("appid", app.getAppid());
        paramMap.put("secret", app.getSecret());

        String json;
        if (httpUtils == null) {
            json = HttpUtils.jsonPost(url, JsonUtils.toJson(paramMap));
        } else {
            httpUtils.proxy();
            json = HttpUtils.jsonPost(url, JsonUtils.toJson(paramMap));
        }

        Map<String, Object> wxJson = JsonUtils.json2Map(json);
        // Failure is decided by whether errcode is present at all, not by its value.
        String errorCode = StrUtils.trimStr(wxJson.get("errcode"));

        //微信接口返回错误
        if (!StrUtils.isNull(errorCode)) {
            msg.setFailMsg("调用微信接口失败，错误码：" + errorCode + "，错误提示：" + wxJson.get("errmsg"));
            return msg.msg();
        }
        msg.getDataTable().putAll(wxJson);
        //正常返回请求结果
        //默认缓存时间1小时59分（7140秒）
        int timeOut = 7140;
        // The cache lifetime is one minute shorter than expires_in, so the cached token lapses
        // before WeChat's does; for example, expires_in 7200 gives 7140 seconds, the same as the
        // default.
        if (!StrUtils.isNull(wxJson.get("expires_in"))) {
            timeOut = Integer.parseInt(StrUtils.trimStr(wxJson.get("expires_in"))) - 60;
        }
        CacheManager.put(ACCESS_TOKEN + "." + appId, wxJson.get("access_token"), timeOut);

        return msg.msg();
    }


    /**
     * 获取 jsapi_ticket 签名，用于 wx.config() 方法
     *
     * @param appId 微信公众号appid
     * @param url   当前网页的URL，不包含#及其后面部分
     * @param type  ticket的类型，默认jsapi
     * @return timestamp、noncestr、signature
     */
    @Override
    public ReturnMsg getTicket(String appId, String url, String type) {
        ReturnMsg msg = getTicket(appId, type);

        //获取ticket异常，可能超时或者失效
        if (!msg.isSuccessflag()) {
            return msg;
        }

        String ticket = StrUtils.trimStr(msg.getDataTable().get("ticket"));
        // 生成签名：参数按字典序拼接后做sha1
        long timestamp = System.currentTimeMillis() / 1000;

        // TreeMap keeps the keys in dictionary order, which the signature string depends on:
        // jsapi_ticket, noncestr, timestamp, url.
        Map<String, String> params = new TreeMap<>();
        params.put("jsapi_ticket", ticket);
        params.put("noncestr", UUID.shortUUID());
        params.put("timestamp", String.valueOf(timestamp));
        params.put("url", url);

        // This yields jsapi_ticket=T&noncestr=N&timestamp=S&url=U, with values joined raw and no
        // URL encoding; the timestamp is in seconds.
        String string = params.entrySet().stream()
                .map(entry -> entry.getKey() + "=" + entry.getValue())
                .collect(Collectors.joining("&"));
        String signature = DigestUtils.sha1Hex(string);

        // Only noncestr, timestamp and signature go back to the caller, so the ticket itself is
        // not returned.
        params.remove("url");
        params.remove("jsapi_ticket");
        params.put("signature", signature);

        msg.getDataTable().clear();
        msg.getDataTable().putAll(params);

        return msg;
    }


    /**
     * 获取微信的jsapi_ticket，并缓存
     *
     * @return 调用凭证
     */
    public ReturnMsg getTicket(String appId, String type) {
        // An empty type becomes jsapi, and because type is part of the cache key, tickets of
        // different types are cached separately.
        if (StrUtils.isNull(type)) {
            type = "jsapi";
        }

        String ticket = StrUtils.trimStr(CacheManager.get(ACCESS_TICKET + "." + appId + "." + type));
        if (!StrUtils.isNull(ticket)) {
            Return msg = new Return();
            msg.getDataTable().put("ticket", ticket);
            return msg.msg();
        }

        // A failed token lookup is returned as it is, so the caller sees the token error message.
        ReturnMsg msg = getToken(appId);
        if (!msg.isSuccessflag()) {
            return msg;
        }

        String token = StrUtils.trimStr(msg.getDataTable().get("access_token"));

        String url = config.getApi() + "cgi-bin/ticket/getticket?access_token=" + token + "&type=" + type;
        String json;
        if (httpUtils == null) {
            json = HttpUtils.get(url, new HashMap<>(0));
        } else {
            // The proxied path sets a 15000 ms timeout, while the direct path passes no timeout.
            json = httpUtils.proxy().getRequest(url, new HashMap<>(0), 15000);
        }

        Map<String, Object> wxJson = JsonUtils.json2Map(json);

        String errorCode = StrUtils.trimStr(wxJson.get("errcode"));
        Return retMsg = new Return();
        //微信接口返回错误
        if (!"0".equals(errorCode)) {
            retMsg.setFailMsg("调用微信接口失败，错误码：" + errorCode + "，错误提示：" + wxJson.get("errmsg"));
            return retMsg.msg();
        }

        retMsg.getDataTable().putAll(wxJson);

        //正常返回请求结果
        //默认缓存时间1小时59分（7140秒）
        int timeOut = 7140;
        if (!StrUtils.isNull(wxJson.get("expires_in"))) {
            timeOut = Integer.parseInt(StrUtils.trimStr(wxJson.get("expires_in"))) - 60;
        }

        CacheManager.put(ACCESS_TICKET + "." + appId + "." + type, wxJson.get("ticket"), timeOut);

        return retMsg.msg();
    }

    /**
     * 移除缓存中的token 和 ticket，以及所有 com.evvivex.* 的缓存
     *
     * @param appId
     */
    @Override
    public void removeToken(String appId) {
        CacheManager.remove(ACCESS_TOKEN + "." +appId);
        CacheManager.remove(ACCESS_TICKET + "." +appId);

        // Both key prefixes begin with com.evvivex, so this pattern also matches the token and
        // ticket entries of every other app.
        Set<String> keys = CacheManager.keys("com.evvivex.*");
        for (String key : keys) {

            Ulog.info("===移除key=" + key);

            CacheManager.remove(key);
        }
    }
}
