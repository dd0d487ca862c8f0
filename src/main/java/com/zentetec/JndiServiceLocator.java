/*
 * Looks up the same four service objects through JBoss JNDI over a jnp URL instead of JMX. It
 * fills the inherited fields once, in the constructor, so the base-class getters just return them.
 */
package com.zentetec;

import com.zentetec.objpool.ObjectGettable;
import com.zentetec.objpool.ObjectPoolController;
import com.zentetec.termmgr.TermController;
import com.zentetec.termmgr.TermQuery;

import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.jboss.logging.Logger;
import org.jboss.system.Service;

public class JndiServiceLocator extends ServiceLocator{
	private static final Logger LOG = Logger.getLogger(JndiServiceLocator.class);
	private static final String OBJECT_GETTABLE_JNDI_NAME = "zentetec/objectGettable";
	private static final String OBJECT_POOL_JNDI_NAME = "zentetec/objectPoolContoller";
	private static final String TERM_CONTROLLER_JNDI_NAME = "zentetec/termController";
	private static final String TERM_QUERY_JNDI_NAME = "zentetec/termQuery";
	public JndiServiceLocator(){
		Properties properties = new Properties();
		String host = System.getProperty("zentetec.jrmp.addr");
		String port = System.getProperty("zentetec.jrmp.port");
		properties.put(Context.INITIAL_CONTEXT_FACTORY, "org.jnp.interfaces.NamingContextFactory");
		properties.put(Context.PROVIDER_URL, "jnp://" +host+ ":" + port); 
		properties.put("java.naming.factory.url.pkgs", "org.jboss.naming:org.jnp.interfaces"); 
		try {
			Context context = new InitialContext(properties);
			// Lookups run in order, so a NamingException on one leaves that field and every later
			// field null; the error is printed and logged as fatal, and construction still
			// completes.
			objectGettable =  (ObjectGettable)context.lookup(OBJECT_GETTABLE_JNDI_NAME);
			objectPoolController = (ObjectPoolController) context.lookup(OBJECT_POOL_JNDI_NAME);
			termController = (TermController)context.lookup(TERM_CONTROLLER_JNDI_NAME);
			termQuery = (TermQuery)context.lookup(TERM_QUERY_JNDI_NAME);
		} catch (NamingException e) {
			e.printStackTrace();
			LOG.fatal(e.getMessage());
		}
	}
	@Override
	public Service lookupService(String jmxName) {
		// Always null: this locator serves no services by JMX name.
		return null;
	}
}
