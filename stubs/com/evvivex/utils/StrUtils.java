/* Stand-in for the company framework (com.evvivex), which is not available here: only the members this service calls. */
package com.evvivex.utils;

public class StrUtils {

    /**
     * @return 去掉首尾空白的字符串，null 时为空串
     */
    public static String trimStr(Object value) {
        return value == null ? "" : value.toString().trim();
    }

    public static boolean isNull(Object value) {
        return trimStr(value).isEmpty();
    }
}
