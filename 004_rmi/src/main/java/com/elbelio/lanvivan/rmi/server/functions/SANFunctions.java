/*
 * Static handlers that share one signature (internal parameter, request, response) and return a
 * short status, where 0 means handled. Most of them fetch the server-wide authentication or
 * resource-lock manager from SanRmiServer on each call and delegate to it. Failures there reach
 * the caller as exceptions, not as negative codes. debuginvoke instead exchanges data with JSON
 * files under a debug directory, and stopServer stops the server before filling a success
 * ErrorInfo.
 */
package com.elbelio.lanvivan.rmi.server.functions;

import com.elbelio.lanvivan.data.SanData;
import com.elbelio.lanvivan.data.SanDataException;
import com.elbelio.lanvivan.data.SanDataUtility;
import com.elbelio.lanvivan.rmi.SanRequest;
import com.elbelio.lanvivan.rmi.SanResponse;
import com.elbelio.lanvivan.rmi.SanRmiException;
import com.elbelio.lanvivan.rmi.server.SanRmiServer;
import com.elbelio.lanvivan.rmi.server.managers.SanAuthenticationManager;
import com.elbelio.lanvivan.rmi.server.managers.SanResourcelockManager;
import com.elbelio.lanvivan.util.SanLogger;

import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Logger;

public class SANFunctions {

	private SANFunctions() {
	}

	/**
	 * Writes the request to debug/<request key>.json, then fills the response from debug/<response
	 * key>.json; for example, keys "a" and "b" use debug/a.json and debug/b.json. A rejected
	 * request key returns -1 before anything is written. A rejected response key returns -1 after
	 * the request file has already been written.
	 */
	public static short debuginvoke(SanData internalParameter, SanRequest request, SanResponse response) throws SanDataException {
		File requestFile = resolveDebugFile(request.key());
		if (requestFile == null) {
			return -1;
		}
		SanDataUtility.writeValueToJSON(requestFile, request);

		File responseFile = resolveDebugFile(response.key());
		if (responseFile == null) {
			return -1;
		}
		SanDataUtility.readValueFromJSON(responseFile, response);

		return 0;
	}

	/**
	 * Resolves <key>.json against the absolute, normalized debug directory and normalizes the
	 * result again, so ".." segments collapse before the check. For example, key "../x" gives a
	 * path beside debug, which fails startsWith and returns null. A result equal to debug itself,
	 * or a string the file system rejects, also returns null.
	 */
	private static File resolveDebugFile(String key) {
		try {
			Path base = Paths.get("debug").toAbsolutePath().normalize();
			Path target = base.resolve(String.format("%s.json", key)).normalize();
			if (!target.startsWith(base) || target.equals(base)) {
				return null;
			}
			return target.toFile();
		} catch (InvalidPathException e) {
			return null;
		}
	}

	public static short stopServer(SanData internalParameter, SanRequest request, SanResponse response) {
		Logger logger = SanRmiServer.getLogger();

		// The stop call completes before the reply is built. A failure while filling ErrorInfo
		// below returns -1 but does not undo the stop.
		SanRmiServer.stopServer();

		// Set the default information of response object of this mount function.
		try {
			// This writes the same success shape that the authentication manager produces:
			// ErrorCode 0 and MessageId {0, 0}.
			response.newObj("ErrorInfo").putInt("ErrorCode", 0);
			response.getObj("ErrorInfo").putIntArray("MessageId", new int[] { 0, 0 });
		} catch (SanDataException e) {
			logger.warning(SanLogger.getStackTrace(e));
			return -1;
		}

		return 0;
	}

	/*
	 * Authentication Functions.
	 */

	public static short authenticateStorageUser(SanData internalParameter, SanRequest request, SanResponse response) throws SanRmiException, SanDataException {
		SanRmiServer.getLogger();

		SanAuthenticationManager authMgr = SanRmiServer.getAuthenticationManager();

		// UserName, Password and SsoOption are read from the request and passed through. The
		// manager writes ErrorInfo, and AccountInfo on success, into the response itself, so the 0
		// returned here does not mean the user was authenticated.
		authMgr.authenticateStorageUser(internalParameter, request.getString("UserName"), request.getString("Password"), request.getInt("SsoOption"), response);

		return 0;
	}

	/*
	 * System Lock Functions.
	 */

	public static short lockSystem(SanData internalParameter, SanRequest request, SanResponse response) throws SanRmiException, SanDataException {
		SanRmiServer.getLogger();

		SanResourcelockManager resourcelockMgr = SanRmiServer.getResourcelockManager();

		// Each lock handler passes the whole request and response to the manager method of the
		// same name. Any result detail is left to the manager, and exceptions it throws propagate
		// unchanged.
		resourcelockMgr.lockSystem(internalParameter, request, response);

		return 0;
	}

	public static short unlockSystem(SanData internalParameter, SanRequest request, SanResponse response) throws SanRmiException, SanDataException {
		SanRmiServer.getLogger();

		SanResourcelockManager resourcelockMgr = SanRmiServer.getResourcelockManager();

		resourcelockMgr.unlockSystem(internalParameter, request, response);

		return 0;
	}

	public static short unlockSystemForcibly(SanData internalParameter, SanRequest request, SanResponse response) throws SanRmiException, SanDataException {
		SanRmiServer.getLogger();

		SanResourcelockManager resourcelockMgr = SanRmiServer.getResourcelockManager();

		resourcelockMgr.unlockSystemForcibly(internalParameter, request, response);

		return 0;
	}

	/*
	 * Resource Lock Functions.
	 */

	public static short lockResource(SanData internalParameter, SanRequest request, SanResponse response) throws SanRmiException, SanDataException {
		SanRmiServer.getLogger();

		SanResourcelockManager resourcelockMgr = SanRmiServer.getResourcelockManager();

		resourcelockMgr.lockResource(internalParameter, request, response);

		return 0;
	}

	public static short unlockResource(SanData internalParameter, SanRequest request, SanResponse response) throws SanRmiException, SanDataException {
		SanRmiServer.getLogger();

		SanResourcelockManager resourcelockMgr = SanRmiServer.getResourcelockManager();

		resourcelockMgr.unlockResource(internalParameter, request, response);

		return 0;
	}

	public static short unlockResourceForcibly(SanData internalParameter, SanRequest request, SanResponse response) throws SanRmiException, SanDataException {
		SanRmiServer.getLogger();

		SanResourcelockManager resourcelockMgr = SanRmiServer.getResourcelockManager();

		resourcelockMgr.unlockResourceForcibly(internalParameter, request, response);

		return 0;
	}

	/*
	 * System and Resource Lock Functions.
	 */

	public static short unlockSystemAndResourceForcibly(SanData internalParameter, SanRequest request, SanResponse response) throws SanRmiException, SanDataException {
		SanResourcelockManager resourcelockMgr = SanRmiServer.getResourcelockManager();

		resourcelockMgr.unlockSystemAndResourceForcibly(internalParameter, request, response);

		return 0;
	}
}
