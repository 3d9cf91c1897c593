/* Stand-in for the company framework (com.evvivex), which is not available here: only the members this service calls. */
package com.evvivex.utils;

/**
 * 服务端没有返回图片等二进制内容，而是返回了 JSON 错误信息；message 即该返回内容
 */
public class HttpUtilsException extends Exception {

    public HttpUtilsException(String message) {
        super(message);
    }
}
