/* Stand-in for the company framework (com.evvivex), which is not available here: only the members this service calls. */
package com.evvivex.web.utils;

import com.evvivex.msg.ReturnMsg;
import com.evvivex.utils.JsonUtils;

import jakarta.servlet.http.HttpServletRequest;

import java.util.HashMap;
import java.util.Map;

public class RequestUtils {

    public static RequestMap getRequest(HttpServletRequest request) {
        RequestMap param = new RequestMap();
        request.getParameterMap().forEach((name, values) -> param.put(name, values[0]));
        return param;
    }

    public static Map<String, Object> getRequestMap(HttpServletRequest request) {
        return new HashMap<>(getRequest(request));
    }

    public static String getRequestMap(HttpServletRequest request, String name) {
        return request.getParameter(name);
    }

    public static String return2Json(ReturnMsg msg) {
        return JsonUtils.toJson(msg);
    }
}
