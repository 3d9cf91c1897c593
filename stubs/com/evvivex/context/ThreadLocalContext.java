/* Stand-in for the company framework (com.evvivex), which is not available here: only the members this service calls. */
package com.evvivex.context;

import com.evvivex.context.pojo.User;

/**
 * 当前线程的上下文，持有当前用户
 */
public class ThreadLocalContext {

    private static final ThreadLocal<ThreadLocalContext> CONTEXT = ThreadLocal.withInitial(ThreadLocalContext::new);

    private final User user = new User();

    public static ThreadLocalContext get() {
        return CONTEXT.get();
    }

    public User getUser() {
        return user;
    }
}
