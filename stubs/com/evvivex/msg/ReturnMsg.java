/* Stand-in for the company framework (com.evvivex), which is not available here: only the members this service calls. */
package com.evvivex.msg;

import java.util.HashMap;
import java.util.Map;

/**
 * 返回结果：成功标志、失败信息和数据
 */
public class ReturnMsg {

    private boolean successflag = true;

    private String failMsg;

    private final Map<String, Object> dataTable = new HashMap<>();

    public boolean isSuccessflag() {
        return successflag;
    }

    public String getFailMsg() {
        return failMsg;
    }

    public void setFailMsg(String failMsg) {
        this.successflag = false;
        this.failMsg = failMsg;
    }

    public Map<String, Object> getDataTable() {
        return dataTable;
    }

    public <T> T getDataTable(String key, Class<T> type) {
        return type.cast(dataTable.get(key));
    }
}
