/*
 * Keeps a map from data id to audit-log definition, loaded from JSON, and hands the matching
 * definition to a new SanAuditLog thread on each startThread call. initialize must run before
 * startThread: it sets the static logger, remote object and settings, then loads the definitions
 * packaged in the jar. When the debug property is true, it then loads a local define_auditlog
 * directory. All fields are static, so every instance shares one map, and each load swaps in a
 * whole new map rather than merging.
 */
package com.elbelio.lanvivan.rmi.server.managers;

import com.elbelio.lanvivan.data.SanData;
import com.elbelio.lanvivan.data.SanDataException;
import com.elbelio.lanvivan.data.SanDataUtility;
import com.elbelio.lanvivan.rmi.SanInterface;
import com.elbelio.lanvivan.rmi.SanRequest;
import com.elbelio.lanvivan.rmi.SanResponse;
import com.elbelio.lanvivan.rmi.server.SanRemoteObject;
import com.elbelio.lanvivan.rmi.server.SanRmiServer;
import com.elbelio.lanvivan.util.SanLogger;
import com.elbelio.lanvivan.util.SanProperties;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Logger;

public class SanAuditLogManager {

	protected static Logger logger;

	protected static SanRemoteObject robj;

	protected static HashMap<String, SanData> auditLogs;

	protected static SanProperties settingProperties;

	public static final String DIRECTORY_AUDITLOG = "define_auditlog";

	public void initialize() {

		logger = SanRmiServer.getLogger();
		robj = SanRmiServer.getRemoteObject();
		settingProperties = SanRmiServer.getSettingProperties();

		readAuditLogs();

		// Boolean.valueOf is true only for "true", ignoring case; a missing property gives false.
		// If the directory can be listed, its definitions replace the packaged set entirely.
		if (Boolean.valueOf(settingProperties.getProperty("com.elbelio.lanvivan.define.debug"))) {
			readAuditLogs(new File("define_auditlog"));
		}

		SanAuditLog.initialize();
	}

	public void startThread(SanInterface sint, SanData internalParameter, SanRequest request, SanResponse response) throws SanDataException {

		// Only the id of the cloned template is used to pick a definition. An id with no
		// definition passes null to SanAuditLog.
		SanRequest req = sint.getRequest().clone();

		SanAuditLog auditlog = new SanAuditLog(sint, internalParameter, request, response, auditLogs.get(req.id()));
		auditlog.start();
	}

	public void readAuditLogs(File direct) {
		if (direct == null) {
			return;
		}
		File[] files = direct.listFiles();
		// listFiles returns null when the path is missing or is not a directory, and in that case
		// the existing map is kept.
		if (files == null) {
			return;
		}

		HashMap<String, SanData> logs = new HashMap<>();

		for (File file : files) {

			String filename = file.getName();

			if ((file.isFile()) && (filename.endsWith(".json"))) {

				logger.info(String.format("data=%s", filename));

				SanData tmp;
				try {
					tmp = SanDataUtility.readDataFromJSON(file);
					// Entries are keyed by the id inside each JSON file, not by the file name, so
					// when two files share an id the one read last wins. A file that fails to
					// parse is skipped.
					logs.put(tmp.id(), tmp);
				} catch (SanDataException e) {
					logger.warning(SanLogger.getStackTrace(e));
					continue;
				}
			}
		}

		auditLogs = logs;
	}

	public HashMap<String, SanData> getAuditLogs(){
		return auditLogs;
	}

	public void readAuditLogs() {

		HashMap<String, SanData> logs = new HashMap<>();

		JarFile jar = null;

		try {
			URL url = getClass().getClassLoader().getResource("define/define_auditlog/");

			// The resource URL's connection is used as a JarURLConnection, which requires the
			// classes to be loaded from a jar.
			JarURLConnection uc = (JarURLConnection) url.openConnection();
			jar = uc.getJarFile();

			for (Enumeration<JarEntry> em = jar.entries(); em.hasMoreElements();) {

				JarEntry entry = em.nextElement();

				// Every entry in the jar is scanned. Any non-directory name that contains
				// define_auditlog and ends in .json matches, wherever it sits in the jar.
				if ((!entry.isDirectory()) && (entry.getName().contains("define_auditlog")) && (entry.getName().endsWith(".json"))) {

					InputStream in = getClass().getClassLoader().getResourceAsStream(entry.getName());
					logger.info(entry.getName());

					SanData tmp = SanDataUtility.readDataFromJSON(in, entry.getName());

					logs.put(tmp.id(), tmp);
				}
			}
		} catch (SanDataException e) {
			// A parse error ends the scan, but definitions read before it are kept, because the
			// map is assigned after the finally block.
			logger.warning(SanLogger.getStackTrace(e));
		} catch (IOException e1) {
			logger.warning(SanLogger.getStackTrace(e1));
		} finally {
			try {
				if (jar != null) {
					jar.close();
				}
			} catch (IOException e) {
				logger.warning(SanLogger.getStackTrace(e));
			}
		}

		auditLogs = logs;
	}
}
