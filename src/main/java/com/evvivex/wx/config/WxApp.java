/*
 * Holds the appid and secret of one WeChat app as a plain mutable bean with no checks, so either
 * value may be null.
 */
package com.evvivex.wx.config;

/**
 * 微信应用（公众号、小程序）的appid和secret
 */
public class WxApp {

    private String appid;

    private String secret;

    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }
}
