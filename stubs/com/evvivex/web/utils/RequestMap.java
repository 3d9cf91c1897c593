/* Stand-in for the company framework (com.evvivex), which is not available here: only the members this service calls. */
package com.evvivex.web.utils;

import java.util.HashMap;

/**
 * 请求参数：参数名到参数值（多个值时取第一个）
 */
public class RequestMap extends HashMap<String, String> {
}
