/*
 * Chain contract: init receives the owning service before messages reach handleMsg.
 */
package com.zentetec.msg.process;

import com.zentetec.msg.TermMsg;

public interface TermMsgProcessInterceptor {
	public void init(TermMsgProcessService service);
	public int handleMsg(TermMsg msg);
}
