/*
 * main builds the starter, starts the server, registers stop as a shutdown hook and then blocks in
 * await until stop clears mServer. start loads the properties, writes the Initializing status and
 * builds an own-first JServerClassLoader from the JVM class path plus jserver.classpath. It then
 * instantiates WBEMServer through that loader, so the server runs from its own copy of these
 * classes. It is reached only by reflection through call, and only java/javax types such as
 * ProviderHandle pass between the two sides. Every public method synchronizes on this instance,
 * which is also the monitor that await and stop use.
 */
package com.ws.wbem.jserver;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wbem.provider.ProviderHandle;

/**
 * Starts the WBEM server in the base directory (system property jserver.basedir, else the working
 * directory), whose properties directory holds its settings. The server is loaded by a
 * JServerClassLoader over this program's class path and jserver.classpath, so that library paths
 * can extend it while it runs. The server runs until the program is ended; it then closes its
 * services. The status file jserver.status in the properties directory tells Initializing from
 * the start and Stopped at the end.
 */
public class StartJWBEMServer {

	private static final Logger mLogger = Logger.getLogger("com.ws.wbem.jserver");
	/** The status file, in the properties directory. */
	public static final String STATUS_FILE = "jserver.status";

	/**
	 * Non-null only while the server runs. It is typed Object because the server's class comes
	 * from the other loader, so a cast to this program's WBEMServer would fail.
	 */
	private Object mServer;

	/**
	 * @param args
	 *            none
	 * @exception Exception
	 *                if the server can not start
	 */
	public static void main(String[] args) throws Exception {
		StartJWBEMServer start = new StartJWBEMServer();
		start.start();
		// Registered only after start succeeds; if start throws, main ends before any hook exists.
		Runtime.getRuntime().addShutdownHook(new Thread(start::stop));
		start.await();
	}

	/**
	 * Starts the server.
	 * 
	 * @exception Exception
	 *                if it can not be started
	 */
	public synchronized void start() throws Exception {
		JServerProperties.load();
		writeStatus("Initializing");
		// JVM class path entries come first and are made absolute; jserver.classpath entries
		// follow and stay relative to the base directory.
		List<String> path = new ArrayList<String>(Arrays.asList(JServerClassLoader.split(System
				.getProperty("java.class.path"))));
		path.addAll(Arrays.asList(JServerSettings.getClassPath()));
		JServerClassLoader loader = new JServerClassLoader(JServerProperties.getBasedir(), path.toArray(new String[path
				.size()]), getClass().getClassLoader(), true);
		// The threads the server starts take its loader as their context class loader, where the
		// libraries' service lookups (java.util.ServiceLoader) find the server's classes.
		Thread thread = Thread.currentThread();
		ClassLoader before = thread.getContextClassLoader();
		thread.setContextClassLoader(loader);
		try {
			// Loading by name through the own-first loader yields the loader's own WBEMServer
			// class, not the one this program was linked against.
			Object server = loader.loadClass(WBEMServer.class.getName()).getDeclaredConstructor().newInstance();
			call(server, "start");
			// Set only once start returns, so a failed start leaves mServer null and stop does
			// nothing; the status file then still says Initializing.
			mServer = server;
		} finally {
			// The caller's context loader is restored even when the server fails to start.
			thread.setContextClassLoader(before);
		}
	}

	/**
	 * @return the handle the server hands its providers
	 * @exception Exception
	 *                if the server is not running
	 */
	public synchronized ProviderHandle getProviderHandle() throws Exception {
		// Before start or after stop, mServer is null and the reflective call fails.
		return (ProviderHandle) call(mServer, "getProviderHandle");
	}

	private static Object call(Object pServer, String pMethod) throws Exception {
		try {
			return pServer.getClass().getMethod(pMethod).invoke(pServer);
		} catch (InvocationTargetException e) {
			// Unwraps the reflective wrapper so callers see the server's own exception; a cause
			// that is an Error stays wrapped.
			throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
		}
	}

	/**
	 * Stops the server, once.
	 */
	public synchronized void stop() {
		if (null != mServer) {
			try {
				call(mServer, "close");
			} catch (Exception e) {
				mLogger.log(Level.SEVERE, "Could not stop the server", e);
			}
			// Cleared even when close failed, so a second call, such as the shutdown hook after an
			// explicit stop, does nothing.
			mServer = null;
			writeStatus("Stopped");
			// Wakes await so that main can return.
			notifyAll();
		}
	}

	private synchronized void await() throws InterruptedException {
		// Loops because wait may return without a notify; it ends only once stop has cleared
		// mServer.
		while (null != mServer) {
			wait();
		}
	}

	private static void writeStatus(String pStatus) {
		try (Writer out = new FileWriter(new File(JServerProperties.getPropertiesDirectory(), STATUS_FILE))) {
			// Overwrites the file; for example it writes "Stopped(Detail Code 00)".
			out.write(pStatus + "(Detail Code 00)");
		} catch (IOException e) {
			mLogger.log(Level.WARNING, "Could not write " + STATUS_FILE, e);
		}
	}
}
