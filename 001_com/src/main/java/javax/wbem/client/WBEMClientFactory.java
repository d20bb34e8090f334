/*
 * Creates WBEM clients by name from a properties bundle on the classpath. getClient maps a
 * protocol name through two keys in that bundle to a class name, loads that class and calls its
 * public no-argument constructor. getSupportedProtocols lists the protocol names the bundle
 * declares. Both methods rebuild the Properties through loadProperties on every call, so nothing
 * is cached.
 */
package javax.wbem.client;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javax.wbem.WBEMException;

/**
 * Factory to return properly configured instance based on client requested
 * properties.
 * 
 */

public class WBEMClientFactory {

	private static final String NAME_KEY = "transport.protocol.name"; //$NON-NLS-1$
	private static final String PROP_TRANSPORT = "transport"; //$NON-NLS-1$
	private static final String PROP_CLASS = "client.class"; //$NON-NLS-1$
	private static final String FILE_NAME = "javax.wbem.client.WBEMClientFactory"; //$NON-NLS-1$
	private static final String ERROR_PROTOCOL_NAME_NULL = "Protocol name can not be null"; //$NON-NLS-1$
	private static final String ERROR_PROTOCOL_NOT_SUPPORTED = "invalid protocol name"; //$NON-NLS-1$
	private static final String ERROR_PROTOCOL_CLASS_LOAD_FAILED = "protocol class could not be loaded."; //$NON-NLS-1$

	/**
	 * Constructs a specified protocol client
	 * 
	 * @param protocol
	 *            Protocol name
	 * @return A instance of the protocol client.
	 * @exception WBEMException
	 * @exception IllegalArgumentException
	 *                Invalid protocol name
	 */
	@SuppressWarnings("rawtypes")
	public static WBEMClient getClient(final String protocol)
			throws WBEMException {
		if ((protocol == null) || (protocol.trim().length() == 0)) {
			throw new IllegalArgumentException(ERROR_PROTOCOL_NAME_NULL);
		}

		// A missing bundle raises MissingResourceException here, which is unchecked and is not
		// turned into a WBEMException.
		final Properties properties = loadProperties(FILE_NAME);

		// Example: protocol "Abc" looks up transport.protocol.name.abc. The value found must equal
		// "Abc" ignoring case, or the protocol is unsupported.
		String propName = NAME_KEY + "." + protocol.toLowerCase(); //$NON-NLS-1$
		String propValue = properties.getProperty(propName);

		if (propValue == null || !propValue.equalsIgnoreCase(protocol)) {
			throw new IllegalArgumentException(ERROR_PROTOCOL_NOT_SUPPORTED);
		}

		// The key is built from the stored value, not the caller's spelling: a stored "abc" gives
		// transport.abc.client.class.
		propName = PROP_TRANSPORT + "." + propValue + "." + PROP_CLASS; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		final String classname = properties.getProperty(propName);
		Class cl = null;
		try {
			// A missing class entry leaves classname null, which Class.forName rejects, so it ends
			// in the same WBEMException as an unknown class.
			cl = Class.forName(classname);
		} catch (final Exception ex) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED,
					ERROR_PROTOCOL_CLASS_LOAD_FAILED);
		}

		try {
			final Class[] paramTypes = new Class[0];
			final Object[] paramList = new Object[0];
			final Constructor ctr = cl.getConstructor(paramTypes);
			final WBEMClient wc = (WBEMClient) ctr.newInstance(paramList);

			return wc;
		} catch (final java.lang.reflect.InvocationTargetException ex) {
			// A WBEMException thrown by the client's constructor reaches the caller unchanged. Any
			// other failure is wrapped with it as the cause.
			final Throwable ax = ex.getTargetException();
			if (ax instanceof WBEMException) {
				final WBEMException cex = (WBEMException) ax;
				throw cex;
			}
			throw new WBEMException(WBEMException.CIM_ERR_FAILED,
					ERROR_PROTOCOL_CLASS_LOAD_FAILED, null, ax);
		} catch (final Exception ex) {
			// This covers a class with no public no-argument constructor, an abstract class, or a
			// class that is not a WBEMClient.
			throw new WBEMException(WBEMException.CIM_ERR_FAILED,
					ERROR_PROTOCOL_CLASS_LOAD_FAILED, null, ex);
		}
	}

	/**
	 * @return An array for all supported protocol
	 */
	public static String[] getSupportedProtocols() {
		final ArrayList<String> ret = new ArrayList<String>();

		try {
			final Properties properties = loadProperties(FILE_NAME);
			final Enumeration<Object> e = properties.keys();
			while (e.hasMoreElements()) {
				final String k = (String) e.nextElement();
				// Each key under the name prefix contributes its value, in the unspecified order
				// in which Properties enumerates keys.
				if (k.startsWith(NAME_KEY)) {
					final String value = properties.getProperty(k);
					ret.add(value);
				}
			}
		} catch (final Exception e) {

		}

		// On any failure the names gathered so far are returned, which may be an empty array.
		return ret.toArray(new String[ret.size()]);
	}

	private static Properties loadProperties(final String bundle) {
		final Properties props = new Properties();

		// The empty locale selects the base bundle, and the cast assumes a bundle built from a
		// properties file.
		final PropertyResourceBundle prb = (PropertyResourceBundle) ResourceBundle
				.getBundle(bundle, new Locale("", "")); //$NON-NLS-1$ //$NON-NLS-2$
		if (prb != null) {
			final Enumeration<String> en = prb.getKeys();
			while (en.hasMoreElements()) {
				final String key = en.nextElement();
				if (key != null) {
					try {
						final String val = prb.getString(key);
						props.setProperty(key, val);
					} catch (final Exception ex) {

					}
				}
			}
		}

		return props;
	}
}
