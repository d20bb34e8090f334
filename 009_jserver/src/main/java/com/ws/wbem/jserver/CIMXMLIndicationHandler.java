/*
 * Sends indications to CIM-XML listeners over HTTP. deliverEvent reads each subscription's Handler
 * through the ProviderHandle, so initialize must come first. It queues one export per matching
 * destination on a single-thread executor, which sends them in queue order off the caller's
 * thread. start and stop create and shut down that executor, and because they and deliverEvent
 * synchronize on the handler, nothing is queued on an executor being stopped.
 */
package com.ws.wbem.jserver;

import com.ws.wbem.client.adapter.cimxml.CIMXMLCodec;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

/**
 * The CIM-XML indication handler adapter (IH:CIM-XML): while it is started, it exports each
 * indication with the export method ExportIndication (DSP0200) to the Destination URL of each
 * subscription's CIM-XML listener destination, one after the other, in a thread of its own.
 */
public class CIMXMLIndicationHandler implements IndicationHandler {

	private static final Logger mLogger = Logger.getLogger("com.ws.wbem.jserver");

	/** CIM_ListenerDestination.Protocol of CIM-XML */
	private static final int CIM_XML = 2;

	/**
	 * Gives each exported message the next id, counted per handler object.
	 */
	private final AtomicLong mMessageId = new AtomicLong();
	private ProviderHandle mHandle;
	private ExecutorService mSender;

	public void initialize(ProviderHandle pHandle) {
		mHandle = pHandle;
	}

	public synchronized void start(CIMInstance pAdapter) {
		// Starting twice keeps the running executor; starting after stop makes a new one.
		if (null == mSender) {
			mSender = Executors.newSingleThreadExecutor(new DaemonThreadFactory());
		}
	}

	public synchronized void stop() {
		if (null != mSender) {
			// shutdown refuses new tasks but lets queued exports finish.
			mSender.shutdown();
			mSender = null;
		}
	}

	public void shutdown() {
		stop();
	}

	/**
	 * Queues the indication for the CIM-XML destinations of the subscriptions; a stopped handler
	 * delivers nothing.
	 */
	public synchronized void deliverEvent(CIMInstance pIndication, CIMInstance[] pSubscriptions) {
		if (null == mSender) {
			mLogger.log(Level.INFO, "IH:CIM-XML is stopped: {0} not delivered", pIndication.getClassName());
			return;
		}
		for (CIMInstance subscription : pSubscriptions) {
			CIMInstance handler;
			try {
				// A subscription whose handler cannot be read is skipped, and the others are still
				// served.
				handler = mHandle.getInstance((CIMObjectPath) subscription.getPropertyValue("Handler"), null);
			} catch (WBEMException e) {
				mLogger.log(Level.WARNING, "No handler for " + subscription.getObjectPath(), e);
				continue;
			}
			Object protocol = handler.getPropertyValue("Protocol");
			String destination = (String) handler.getPropertyValue("Destination");
			// A handler without a Protocol counts as CIM-XML; one without a Destination is
			// skipped.
			if (null != destination && (null == protocol || ((Number) protocol).intValue() == CIM_XML)) {
				mSender.execute(() -> export(pIndication, destination));
			}
		}
	}

	private void export(CIMInstance pIndication, String pDestination) {
		StringBuilder body = new StringBuilder("<EXPMETHODCALL NAME=\"ExportIndication\"><EXPPARAMVALUE NAME=\"NewIndication\">");
		CIMXMLCodec.appendInstance(body, pIndication);
		body.append("</EXPPARAMVALUE></EXPMETHODCALL>");
		// The body is wrapped in an export message and sent as UTF-8, matching the charset in
		// Content-Type.
		byte[] message = CIMXMLCodec.exportMessage(Long.toString(mMessageId.incrementAndGet()), body).getBytes(
				StandardCharsets.UTF_8);
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(pDestination).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/xml; charset=\"utf-8\"");
			conn.setRequestProperty("CIMExport", "MethodRequest");
			conn.setRequestProperty("CIMExportMethod", "ExportIndication");
			try (OutputStream out = conn.getOutputStream()) {
				out.write(message);
			}
			// Reading the status waits for the listener's answer; anything but 200 is only logged,
			// with no retry.
			int status = conn.getResponseCode();
			conn.disconnect();
			if (status != HttpURLConnection.HTTP_OK) {
				mLogger.log(Level.WARNING, "{0} answered {1} to {2}", new Object[] { pDestination, status,
						pIndication.getClassName() });
			}
		} catch (IOException | IllegalArgumentException e) {
			// A failed send is logged and dropped for that destination, and the sender thread goes
			// on to its next task.
			mLogger.log(Level.WARNING, "Could not export " + pIndication.getClassName() + " to " + pDestination, e);
		}
	}
}
