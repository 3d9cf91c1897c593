/*
 * Keeps WeChat users in an in-memory map keyed by openId and keeps the signed-in user in the HTTP
 * session. Registering fills the map, logging in copies a map entry into the session, and updating
 * changes the session's user. An update therefore needs a login earlier in the same session. The
 * map is process memory, so a restart loses every user.
 */
package com.evvivex.wx.user;

import com.evvivex.context.pojo.User;
import com.evvivex.msg.Return;
import com.evvivex.msg.ReturnMsg;
import com.evvivex.utils.UUID;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * 微信用户服务：微信用户按openId保存在内存中，登录的用户保存在HTTP session中
 */
@Service
public class WxUserServiceImpl implements IWxUserService {
	
	// session中存储登录用户的key
	private static final String SESSION_USER = WxUserServiceImpl.class.getName() + "_user";
	
	private final Map<String, User> users = new ConcurrentHashMap<>();
	
	@Override
	public User queryWxUser(String openId) {
		return users.get(openId);
	}
	
	@Override
	public ReturnMsg registerWxUser(User user) {
		// Overwrites any pkUuid the caller set with a fresh 16-character id, and replaces an
		// earlier entry with the same openId.
		user.setPkUuid(UUID.shortUUID());
		users.put(user.getOpenId(), user);
		return new Return().msg();
	}
	
	@Override
	public ReturnMsg login4OpenId(String code, HttpServletRequest request) {
		Return msg = new Return();
		// The code argument is looked up directly as an openId key, so it matches only an openId
		// that was registered.
		User user = users.get(code);
		if(user == null) {
			msg.setFailMsg("微信用户未注册");
			return msg.msg();
		}
		// The session gets the same object the map holds, which is how a later phone update can
		// reach the stored user.
		request.getSession().setAttribute(SESSION_USER, user);
		return msg.msg();
	}
	
	/**
	 * 更新当前请求的session中登录的用户，调用方传入的是手机号
	 */
	@Override
	public ReturnMsg updateWxUser(User user) {
		Return msg = new Return();
		// Reaches the session through the current request's attributes, so this works only on a
		// thread serving a request; otherwise currentRequestAttributes throws
		// IllegalStateException.
		User signedIn = (User) RequestContextHolder.currentRequestAttributes().getAttribute(SESSION_USER, RequestAttributes.SCOPE_SESSION);
		if(signedIn == null) {
			msg.setFailMsg("微信用户未登录");
			return msg.msg();
		}
		signedIn.setPhoneNumber(user.getPhoneNumber());
		return msg.msg();
	}
}
