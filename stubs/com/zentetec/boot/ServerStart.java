// Stands in for JBoss's own start (org.jboss.Main): it does JBoss's part and no more. It makes the
// "jboss" MBeanServer (JBoss's own implementation), registers the ServiceController and a
// class-loader MBean, installs META-INF/jboss-service.xml and creates and starts each of its mbeans.
package com.zentetec.boot;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.loading.MLet;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jboss.logging.Logger;
import org.jboss.system.ServiceContext;
import org.jboss.system.ServiceController;
import org.w3c.dom.Element;

public class ServerStart {
	public static final String DESCRIPTOR = "META-INF/jboss-service.xml";
	public static final ObjectName CONTROLLER = name("jboss.system:service=ServiceController");
	public static final ObjectName LOADER = name("jboss.system:service=ClassLoader");
	/** ServiceContext states by number */
	private static final String[] STATES = { "Installed", "Configured", "Created", "Started", "Failed", "Stopped",
			"Destroyed", "Not yet installed" };
	private static final Logger log = Logger.getLogger(ServerStart.class);
	private static MBeanServer server;
	private static List<ObjectName> deployed;

	/** Boots once per JVM; later calls return the names deployed by the first. */
	public static synchronized List<ObjectName> boot() throws Exception {
		if (deployed != null)
			return deployed;
		// JBoss's own MBeanServer, as JBoss's start chooses it: XMBeans and their interceptors need it
		System.setProperty("javax.management.builder.initial", "org.jboss.mx.server.MBeanServerBuilderImpl");
		server = MBeanServerFactory.createMBeanServer("jboss");
		server.registerMBean(new ServiceController(), CONTROLLER);
		server.registerMBean(new MLet(new URL[0], ServerStart.class.getClassLoader()) {
			// JBoss's invokers load an XMBean's types by name, arrays too, as class loaders did up to Java 5
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				return name.startsWith("[") ? Class.forName(name, false, this) : super.loadClass(name, resolve);
			}
		}, LOADER);
		Element root;
		try (InputStream in = ServerStart.class.getClassLoader().getResourceAsStream(DESCRIPTOR)) {
			if (in == null)
				throw new IllegalStateException(DESCRIPTOR + " not on the classpath");
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		}
		List<ObjectName> names = new ArrayList<ObjectName>();
		for (Object o : (List<?>) server.invoke(CONTROLLER, "install", new Object[] { root, LOADER },
				new String[] { Element.class.getName(), ObjectName.class.getName() }))
			names.add((ObjectName) o);
		for (ObjectName n : names)
			lifecycle("create", n);
		for (ObjectName n : names)
			lifecycle("start", n);
		for (ObjectName n : names)
			log.info(n + " state " + STATES[((ServiceContext) server.invoke(CONTROLLER, "getServiceContext",
					new Object[] { n }, new String[] { ObjectName.class.getName() })).state]);
		deployed = names;
		return names;
	}

	public static MBeanServer getServer() {
		return server;
	}

	private static void lifecycle(String op, ObjectName n) {
		try {
			server.invoke(CONTROLLER, op, new Object[] { n }, new String[] { ObjectName.class.getName() });
		} catch (Exception e) {
			log.error(op + " of " + n + " failed", e);
		}
	}

	private static ObjectName name(String s) {
		try {
			return new ObjectName(s);
		} catch (Exception e) {
			throw new IllegalArgumentException(s, e);
		}
	}

	public static void main(String[] args) throws Exception {
		boot();
		log.info("Server started; waiting");
		Thread.currentThread().join();
	}
}
