/*
 * Loads the two native libraries that back this class's native methods, and opens a separate
 * logger for native-side output. initialize must run first, because it sets the shared logger and
 * the library list that loadLibrary reads. It loads SanDataAccessor and then NativeMAINFunctions,
 * and stops at the first failure. The native methods are declared here but implemented in those
 * libraries, so calling one before its library is linked raises UnsatisfiedLinkError.
 */
package com.elbelio.lanvivan.rmi.server.functions;

import com.elbelio.lanvivan.data.SanData;
import com.elbelio.lanvivan.rmi.SanRequest;
import com.elbelio.lanvivan.rmi.SanResponse;
import com.elbelio.lanvivan.rmi.server.SanRmiServer;
import com.elbelio.lanvivan.util.SanLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Logger;

public class JNIFunctions {

	private JNIFunctions() {
	}

	public static String LOG_FILE = "native";

	protected static Logger logger;

	protected static Logger nativelogger;

	public static Logger getNativeLogger() {
		return nativelogger;
	}

	protected static ArrayList<String> libs;

	public static boolean initialize() {

		logger = SanRmiServer.getLogger();

		try {
			// If the logger cannot be created, the failure is only logged and initialization
			// continues, so getNativeLogger can then return null.
			nativelogger = SanLogger.getLogger(SanRmiServer.getSettingProperties(), String.format("%s.%s", JNIFunctions.class.getCanonicalName(), LOG_FILE), "log", LOG_FILE);
		} catch (SecurityException | IOException e) {
			logger.warning(SanLogger.getStackTrace(e));
		}

		libs = new ArrayList<>();

		if (!loadLibrary("SanDataAccessor")) {
			return false;
		}

		if (!loadLibrary("NativeMAINFunctions")) {
			return false;
		}

		return true;
	}

	public static native int loadNativeFunctions(String filePath, String groupName);

	public static native short startLoadingNativeFunctions(int pools);

	public static native short endLoadingNativeFunctions();

	public static native short nativeinvoke(int functionId, SanData internalParameter, SanRequest request, SanResponse response);

	public static boolean loadLibrary(String libName) {
		// A name that has already been loaded returns true without calling System.loadLibrary
		// again.
		if (libs.contains(libName)) {
			return true;
		}

		boolean flag = false;

		logger.info(String.format("start : libName=%s", libName));

		// The loop makes up to 30 attempts with two seconds between them, so a library that never
		// links fails after about a minute. Any error other than UnsatisfiedLinkError, such as a
		// SecurityException, ends the retries at once.
		for (int i = 0; i < 30; i++) {
			try {
				System.loadLibrary(libName);
				libs.add(libName);
				flag = true;
				break;
			} catch (UnsatisfiedLinkError e) {
				logger.warning(SanLogger.getStackTrace(e));
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e1) {
					logger.warning(SanLogger.getStackTrace(e1));
				}
			} catch (Throwable e) {
				logger.warning(SanLogger.getStackTrace(e));
				break;
			}
		}

		if (flag) {
			logger.info(String.format("end : libName=%s", libName));
		} else {
			logger.severe(String.format("end : couldn't load %s", libName));
		}

		return flag;
	}

}
