/*
 * Holds the server's settings from jserver.properties as a static snapshot that load replaces in
 * one step; the getters read that snapshot and trim values. The base and properties directories
 * come from system properties, so they work before load. load also copies jserver.trace.* keys
 * into system properties, where JServerTraceProperties reads them, and caches the install date,
 * which setInstallDate may overwrite later. Until a load succeeds the snapshot is empty, so every
 * getter gives its default.
 */
package com.ws.wbem.jserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Properties;

/**
 * The server's properties: where it is installed, where its settings lie, its interop namespace,
 * host and install date. They are read from <code>jserver.properties</code> in the properties
 * directory, <code>&lt;basedir&gt;/properties</code>; the base directory is the system property
 * <code>jserver.basedir</code>, else the working directory.
 */
public final class JServerProperties {

	/** System property naming the server's base directory. */
	public static final String BASEDIR = "jserver.basedir";
	/** The file of the server's properties, in the properties directory. */
	public static final String PROPERTIES_FILE = "jserver.properties";
	/** Keys of the trace settings, handed on as system properties to JServerTraceProperties. */
	private static final String TRACE_PREFIX = "jserver.trace.";

	/**
	 * Replaced as a whole and never modified in place; volatile so that readers on other threads
	 * see the fully loaded snapshot published by load.
	 */
	private static volatile Properties sProperties = new Properties();
	private static volatile String sInstallDate;

	private JServerProperties() {
	}

	/**
	 * Reads <code>jserver.properties</code>. Its trace settings become system properties unless
	 * those are set already.
	 * 
	 * @exception IOException
	 *                if the file can not be read
	 */
	public static synchronized void load() throws IOException {
		Properties props = new Properties();
		// If the file is missing or unreadable the exception leaves the old snapshot, install date
		// and system properties untouched, since nothing is changed before this read succeeds.
		try (InputStream in = new FileInputStream(new File(getPropertiesDirectory(), PROPERTIES_FILE))) {
			props.load(in);
		}
		for (String name : props.stringPropertyNames()) {
			// A system property already set, for example on the command line, wins over the file's
			// value.
			if (name.startsWith(TRACE_PREFIX) && null == System.getProperty(name)) {
				System.setProperty(name, props.getProperty(name).trim());
			}
		}
		// Published only after the trace keys are copied, so the snapshot and the trace settings
		// change together.
		sProperties = props;
		// Reloading discards any date given to setInstallDate and takes the file's value, or null
		// when the key is absent.
		sInstallDate = getProperty("jserver.installdate", null);
	}

	/**
	 * @param pName
	 *            the property
	 * @param pDefault
	 *            what to give when it is not set
	 * @return its trimmed value, or pDefault
	 */
	public static String getProperty(String pName, String pDefault) {
		String value = sProperties.getProperty(pName);
		return null == value ? pDefault : value.trim();
	}

	/**
	 * @return the server's base directory
	 */
	public static String getBasedir() {
		// jserver.basedir if set, otherwise the working directory.
		return System.getProperty(BASEDIR, System.getProperty("user.dir"));
	}

	/**
	 * @return the directory of the server's settings and status file
	 */
	public static String getPropertiesDirectory() {
		// For example a base directory of /opt/js gives /opt/js/properties.
		return getBasedir() + File.separator + "properties";
	}

	/**
	 * @return the interop namespace, <code>interop</code> unless jserver.interop.namespace names
	 *         another
	 */
	public static String getInteropNamespace() {
		return getProperty("jserver.interop.namespace", "interop");
	}

	/**
	 * @return the host name the server gives in object paths: jserver.host, else the local host's
	 *         name
	 */
	public static String getServerHost() {
		String host = getProperty("jserver.host", null);
		if (null == host) {
			try {
				// Used only when jserver.host is not set; if the local name cannot be resolved,
				// "localhost" is given.
				host = InetAddress.getLocalHost().getHostName();
			} catch (IOException e) {
				host = "localhost";
			}
		}
		return host;
	}

	/**
	 * @return the install date as a CIM datetime, or null when not known
	 */
	public static String getInstallDate() {
		return sInstallDate;
	}

	/**
	 * @param pInstallDate
	 *            the install date as a CIM datetime
	 */
	public static void setInstallDate(String pInstallDate) {
		sInstallDate = pInstallDate;
	}

	/**
	 * @return the file to which the server appends the ports of its protocol adapters
	 *         (jserver.omca.file, relative to the properties directory), or null when none is set
	 */
	public static String getOMCAPropertiesFile() {
		String name = getProperty("jserver.omca.file", null);
		// For example jserver.omca.file=omca.ports with base /opt/js gives
		// /opt/js/properties/omca.ports.
		return null == name ? null : new File(getPropertiesDirectory(), name).getPath();
	}
}
