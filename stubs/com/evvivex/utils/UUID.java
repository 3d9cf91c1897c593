/* Stand-in for the company framework (com.evvivex), which is not available here: only the members this service calls. */
package com.evvivex.utils;

public class UUID {

    /**
     * @return 随机的16位十六进制字符串
     */
    public static String shortUUID() {
        return java.util.UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }
}
