/*
 * Reads the settings by which the server is assembled from JServerProperties' current snapshot, so
 * each result reflects the last successful load. List-valued keys are comma-separated, with
 * surrounding blanks and empty items dropped. The configured schema prefix renames the server's
 * WS_ classes.
 */
package com.ws.wbem.jserver;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings by which the server is put together, read from jserver.properties: the services
 * it starts, its class path, its repository file and the prefix of its own schema classes.
 */
public final class JServerSettings {

	/** The prefix of the server's own schema classes as its code names them. */
	private static final String SCHEMA_PREFIX = "WS_";

	private JServerSettings() {
	}

	/**
	 * Gives a class of the server's own schema its configured name: with jserver.schema.prefix
	 * set to ACME, WS_ObjectManager becomes ACME_ObjectManager. Other names stay.
	 * 
	 * @param pClassName
	 *            the class name as the code names it
	 * @return the class name in the repository
	 */
	public static String replaceSchemaClassName(String pClassName) {
		String prefix = JServerProperties.getProperty("jserver.schema.prefix", null);
		// The name is returned unchanged when no prefix is configured, when the name is null, or
		// when it lacks the WS_ prefix; for example CIM_System stays as it is.
		if (null == prefix || null == pClassName || !pClassName.startsWith(SCHEMA_PREFIX)) {
			return pClassName;
		}
		// The prefix, an underscore, then the name after "WS_": "ACME" and "WS_ObjectManager" give
		// "ACME_ObjectManager".
		return prefix + "_" + pClassName.substring(SCHEMA_PREFIX.length());
	}

	/**
	 * @return the class names of the services to start, in order (jserver.services)
	 */
	public static List<String> getServices() {
		return getList("jserver.services");
	}

	/**
	 * @return the server's class path (jserver.classpath), relative to the base directory
	 */
	public static String[] getClassPath() {
		List<String> path = getList("jserver.classpath");
		return path.toArray(new String[path.size()]);
	}

	/**
	 * @return the repository file (jserver.repository), relative to the properties directory
	 */
	public static String getRepositoryFile() {
		// When unset, the file name defaults to the same string as the key.
		return JServerProperties.getProperty("jserver.repository", "jserver.repository");
	}

	private static List<String> getList(String pName) {
		List<String> list = new ArrayList<String>();
		// An unset key splits "" into one empty item that is dropped, giving an empty list; "
		// a.jar, ,b.jar " gives [a.jar, b.jar].
		for (String item : JServerProperties.getProperty(pName, "").split(",")) {
			if (item.trim().length() > 0) {
				list.add(item.trim());
			}
		}
		return list;
	}
}
