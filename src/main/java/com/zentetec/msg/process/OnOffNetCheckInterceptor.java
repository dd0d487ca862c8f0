/*
 * Declares only a logger and otherwise inherits all processing from
 * AbstractTermMsgProcessInterceptor.
 */
package com.zentetec.msg.process;

import org.jboss.logging.Logger;

public class OnOffNetCheckInterceptor extends AbstractTermMsgProcessInterceptor {
    private static Logger logger = Logger.getLogger(OnOffNetCheckInterceptor.class);
}
