/* Stand-in for the company framework (com.evvivex), which is not available here: only the members this service calls. */
package com.evvivex.msg;

public class Return extends ReturnMsg {

    public ReturnMsg msg() {
        return this;
    }
}
