/*
 * JMX interceptor that serves calls to the MBean operation named invoke by calling the requested
 * method directly on the MBean's resource object; every other operation passes unchanged to the
 * next interceptor.
 */
package com.zentetec.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.jboss.logging.Logger;
import org.jboss.mx.interceptor.AbstractInterceptor;
import org.jboss.mx.server.Invocation;
import org.jboss.mx.server.MBeanInvoker;

/**
 * MBeanInterceptor
 * 
 *
 */
public class MBeanInterceptor extends AbstractInterceptor {
	private static Logger log = Logger.getLogger(MBeanInterceptor.class);
	private MBeanInvoker invoker = null;

	/**
	 * 
	 * @param invoker MBeanInvoker
	 */
	public MBeanInterceptor(MBeanInvoker invoker) {
		this.invoker = invoker;
	}

	/**
	 * 直接在资源对象上调用被拦截的invoke方法，其他调用交给下一个拦截器
	 * @param mi
	 * @return
	 * @throws Throwable
	 */
	@Override
	public Object invoke(Invocation mi) throws Throwable 
	{
		String methodName = mi.getName();
		/*
		 * 只处理invoke方法
		 */
		if (methodName == null || !methodName.equals("invoke"))
			return mi.nextInterceptor().invoke(mi);

		// The first argument must be a JBoss invocation carrying the target Method and its
		// arguments; anything else fails with ClassCastException.
		org.jboss.invocation.Invocation inv = (org.jboss.invocation.Invocation) mi
				.getArgs()[0];
		Method method = inv.getMethod();
		Object[] args = inv.getArguments();
		Object target = mi.getInvoker().getResource();

		try 
		{
			Object ret = method.invoke(target, args);
			return ret;
		} catch (InvocationTargetException ite) 
		{
			// Rethrows the method's own exception rather than the reflection wrapper.
			throw ite.getCause();
		}
	}
}
