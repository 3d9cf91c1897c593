package com.evvivex.wx.user;

import com.evvivex.context.pojo.User;
import com.evvivex.msg.ReturnMsg;

import jakarta.servlet.http.HttpServletRequest;

/**
 * 微信用户接口
 */
public interface IWxUserService {
	
	/**
	 * 根据openId查询微信用户
	 * @param openId
	 * @return
	 */
	public User queryWxUser(String openId);
	
	/**
	 * 微信用户注册
	 * @param user
	 * @return
	 */
	public ReturnMsg registerWxUser(User user);
	
	/**
	 * 根据openId登录
	 * @param code
	 * @param request
	 * @return
	 */
	public ReturnMsg login4OpenId(String code, HttpServletRequest request);
	
	/**
	 * 更新微信用户信息
	 * @param user
	 * @return
	 */
	public ReturnMsg updateWxUser(User user);
	
}
