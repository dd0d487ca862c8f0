/*
 * Overrides process to return 1 for every message without calling super.process.
 */
package com.zentetec.msg.process;

import com.zentetec.msg.TermMsg;

public class PeccancyCheckInterceptor extends AbstractTermMsgProcessInterceptor {
    
    @Override
    public int process(TermMsg msg) {
        return 1;
    }
}
