/* Stand-in for the company framework (com.evvivex), which is not available here: only the members this service calls. */
package com.evvivex.repository.core;

/**
 * 数据访问的基类；本服务注入它，但不调用它的方法
 */
public abstract class AbsModelRepository {
}
