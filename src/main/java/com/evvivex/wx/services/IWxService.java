/*
 * Declares the WeChat operations the controller calls: login by code, phone lookup, code image,
 * and access-token fetch and removal.
 */
package com.evvivex.wx.services;

import com.evvivex.msg.ReturnMsg;
import com.evvivex.wx.pojo.WxUnlimited;

import jakarta.servlet.http.HttpServletRequest;

public interface IWxService {
	ReturnMsg getOpenId(String code,HttpServletRequest request);
	
	ReturnMsg getUnlimited(WxUnlimited agentUnlimited);
	
	void removeToken();
	
	ReturnMsg getToken();
	
	ReturnMsg getPhoneNumber(String code);
}
