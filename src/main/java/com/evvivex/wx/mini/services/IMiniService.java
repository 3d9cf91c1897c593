/*
 * Declares the mini-program operations: exchanging a login code for an openid and matching or
 * registering that user, producing a mini-program code image, and fetching the user's phone
 * number.
 */
package com.evvivex.wx.mini.services;

import com.evvivex.msg.ReturnMsg;
import com.evvivex.web.utils.RequestMap;
import com.evvivex.wx.pojo.WxUnlimited;

import jakarta.servlet.http.HttpServletRequest;

public interface IMiniService {

	/**
	 * 小程序登陆凭证code兑换openID，同时验证openID是否在系统中已经存在
	 */
	public ReturnMsg getOpenId(String code,String appId,RequestMap param,HttpServletRequest request);
	
	/**
	 * 根据前端传递的信息获取图片
	 */
	public ReturnMsg getUnlimited(String appId,WxUnlimited agentUnlimited);

	/**
	 * 获取用户手机号
	 */
	public ReturnMsg getPhoneNumber(String code,String appId);
	
}
