/*
 * Holds the WeChat settings bound from properties under evvivex.wx. These are the API base URL,
 * which service code appends paths such as cgi-bin/stable_token to, and a map of app settings
 * keyed by appId.
 */
package com.evvivex.wx.config;

import com.evvivex.msg.exception.BusinessException;

import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "evvivex.wx")
public class WxConfig {

    private String api;

    private Map<String, WxApp> apps;


    /**
     * An unknown appId fails fast with BusinessException instead of returning null.
     */
    public WxApp getApp(String appId) {
        if (!apps.containsKey(appId)) {
            throw new BusinessException(appId + "未配置");
        }
        return apps.get(appId);
    }

    public String getApi() {
        return api;
    }

    public void setApi(String api) {
        this.api = api;
    }

    public Map<String, WxApp> getApps() {
        return apps;
    }

    public void setApps(Map<String, WxApp> apps) {
        this.apps = apps;
    }
}
