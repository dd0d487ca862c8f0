/*
 * Puts every message into a shared publishing pool, reached through a JMX MBean proxy, and then
 * continues the chain. init must run before process because it creates the proxy. The proxy is
 * created only once, and later init calls reuse it.
 */
package com.zentetec.msg.process;

import com.zentetec.msg.TermMsg;
import com.zentetec.objpool.ObjectPuttable;

import javax.management.MalformedObjectNameException;

import org.jboss.logging.Logger;
import org.jboss.mx.util.MBeanProxyExt;

/**
 * 将消息put进发布消息池
 */
public class JVMMessagePublisher extends AbstractTermMsgProcessInterceptor 
    implements TermMsgProcessInterceptor {

    private static Logger logger = Logger.getLogger(JVMMessagePublisher.class);
    
    private static final String POOL_OBJECT_NAME = 
        "zentetec:service=MessagePool,name=PublishTermMessagePool,type=SynQueue";
    
    private ObjectPuttable pool = null;
    
    @Override
    public void init(TermMsgProcessService service) {
        super.init(service);
     
        try {
            if (pool == null) {
                pool = (ObjectPuttable) MBeanProxyExt.create(ObjectPuttable.class, POOL_OBJECT_NAME);
            }
        } catch (MalformedObjectNameException e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public int process(TermMsg msg) {
        // Runs for delayed messages too, unlike the JMS publisher.
        pool.putObj(msg);
        
        return super.process(msg);
    }
}
