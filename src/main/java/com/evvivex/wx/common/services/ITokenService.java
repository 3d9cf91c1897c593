package com.evvivex.wx.common.services;

import com.evvivex.msg.ReturnMsg;

public interface ITokenService {

    /**
     * 获取全局调用凭证
     *
     * @return
     */
    ReturnMsg getToken(String appId);


    /**
     * 获取 jsapi_ticket 签名，用于 wx.config() 方法
     *
     * @param appId   微信公众号appid
     * @param url     当前网页的URL，不包含#及其后面部分
     * @param type    ticket的类型，默认jsapi
     * @return timestamp、noncestr、signature
     */
    ReturnMsg getTicket(String appId, String url, String type);


    /**
     * 移除缓存中的token 和 ticket
     * @param appId
     */
    void removeToken(String appId);
}
