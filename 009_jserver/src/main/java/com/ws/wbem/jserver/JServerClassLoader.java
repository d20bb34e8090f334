/*
 * Loads the server and its add-ons from a class path that starts with the constructor's entries
 * and grows through addToClassPath. Each entry is turned into a URL by toURL, and a relative file
 * path is resolved against the base directory fixed at construction. With the package-private
 * own-first flag set, loadClass tries this loader's own URLs before the parent's. The exceptions
 * are java., javax. and this class itself, which always come from the parent. Without the flag,
 * the usual parent-first delegation applies. split prepares a platform class path string as
 * constructor entries.
 */
package com.ws.wbem.jserver;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

/**
 * The class loader of the server, its providers and adapters, whose class path grows while the
 * server runs. Paths are files or directories relative to the server's base directory, or URLs.
 * The loader that StartJWBEMServer makes for the server itself looks in its own path first, but
 * takes the java and javax classes and this class from its parent, so that what the server hands
 * out keeps the types its caller knows, and the server knows its loader.
 */
public class JServerClassLoader extends URLClassLoader {

	private final String mBasedir;
	private final boolean mOwnFirst;

	/**
	 * @param pBasedir
	 *            the directory that relative paths start from
	 * @param pPath
	 *            the class path, or null
	 * @param pParent
	 *            the parent loader, asked first
	 * @exception MalformedURLException
	 *                if a path is no URL nor file
	 */
	public JServerClassLoader(String pBasedir, String[] pPath, ClassLoader pParent) throws MalformedURLException {
		this(pBasedir, pPath, pParent, false);
	}

	JServerClassLoader(String pBasedir, String[] pPath, ClassLoader pParent, boolean pOwnFirst)
			throws MalformedURLException {
		// Starts with no URLs, so entries given to the constructor and entries added later go
		// through the same addURL path.
		super(new URL[0], pParent);
		mBasedir = pBasedir;
		mOwnFirst = pOwnFirst;
		// The fields are assigned before this loop because toURL reads mBasedir; a null path array
		// leaves the class path empty.
		if (null != pPath) {
			for (String path : pPath) {
				addToClassPath(path);
			}
		}
	}

	/**
	 * Adds a URL, file or directory to the class path.
	 * 
	 * @param pPath
	 *            a URL, or a file relative to the base directory
	 * @exception MalformedURLException
	 *                if it is neither
	 */
	public void addToClassPath(String pPath) throws MalformedURLException {
		addURL(toURL(pPath));
	}

	private URL toURL(String pPath) throws MalformedURLException {
		// Needs a letter plus at least one more word, plus, dot or dash character before the
		// colon, so "file:/x.jar" is taken as a URL while a drive path like "C:\lib" falls through
		// to the file branch.
		if (pPath.matches("[A-Za-z][\\w+.-]+:.*")) {
			return new URL(pPath);
		}
		File file = new File(pPath);
		if (!file.isAbsolute()) {
			file = new File(mBasedir, pPath);
		}
		return file.toURI().toURL();
	}

	/**
	 * @param pPath
	 *            the entries of a class path such as java.class.path
	 * @return them as paths for this loader
	 */
	static String[] split(String pPath) {
		List<String> list = new ArrayList<String>();
		// Empty entries, as in "a.jar::b.jar", are dropped; entries are made absolute here so that
		// toURL does not re-anchor them at the base directory instead of the working directory.
		for (String entry : pPath.split(File.pathSeparator)) {
			if (entry.length() > 0) {
				list.add(new File(entry).getAbsolutePath());
			}
		}
		return list.toArray(new String[list.size()]);
	}

	@Override
	protected Class<?> loadClass(String pName, boolean pResolve) throws ClassNotFoundException {
		// Parent-first loading: either own-first is off, or the class must be the parent's copy so
		// that types shared with the caller stay identical.
		if (!mOwnFirst || pName.startsWith("java.") || pName.startsWith("javax.")
				|| pName.equals(JServerClassLoader.class.getName())) {
			return super.loadClass(pName, pResolve);
		}
		synchronized (getClassLoadingLock(pName)) {
			// A class this loader already defined is reused, since defining the same name twice
			// would fail.
			Class<?> c = findLoadedClass(pName);
			if (null == c) {
				try {
					c = findClass(pName);
				} catch (ClassNotFoundException e) {
					// Not in this loader's own URLs, so normal delegation is tried, which also
					// reports ClassNotFoundException if the parent lacks the class too.
					return super.loadClass(pName, pResolve);
				}
			}
			if (pResolve) {
				resolveClass(c);
			}
			return c;
		}
	}
}
