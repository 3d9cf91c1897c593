/*
 * Declares one accessor that lets implementers expose an HttpUtils instance to callers.
 */
package com.evvivex.wx.utils;

import com.evvivex.utils.HttpUtils;

public interface IProxyHttpUtils {

	/**
	 * 引用关系
	 * @return
	 */
	public HttpUtils proxy();
	
}
