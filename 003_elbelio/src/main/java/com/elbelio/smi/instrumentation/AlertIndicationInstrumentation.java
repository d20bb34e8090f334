/*
 * Turns two sources of storage events into alert indications and delivers them through the
 * provider handle. Thin-pool changes reported by the cache updater are checked against the DRM28,
 * DRM29 and DRM30 subscriptions, whose on/off state comes from processIndicationFilter. For
 * generic alert subscriptions, a background daemon thread polls each device's error log, compares
 * it with the last snapshot and sends one indication per new entry. Both paths build the same
 * property set, and the severity for log entries comes from a static reference-code table. The
 * table is loaded from the device the first time it is needed.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.CacheUpdateNotifier;
import com.elbelio.smi.cache.CacheUpdater;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.ProviderProperties;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.ThinPool;
import com.elbelio.smi.common.ThinPool.UpperPoolStatus;
import com.ws.wbem.jserver.JServerProperties;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.CIMDataType;
import javax.cim.CIMDateTime;
import javax.cim.CIMDateTimeAbsolute;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_ChangeDataAllString;
import lanvivan.common.Robj_interface_DISKgetErrorLogInfo;

public class AlertIndicationInstrumentation extends BaseInstrumentation
{
	/**
	 * Callback the constructor registers for thin-pool cache events; only modifications produce
	 * indications.
	 */
	private class cacheUpdate implements CacheUpdateNotifier
	{
		/**
		 * Pool IDs, as decimal strings, that have had a DRM28 or DRM29 alert and have not yet been
		 * cleared. DRM30 uses them so it clears only pools that were flagged. A pool moves from
		 * warningSent to severeSent the first time it escalates.
		 */
		private final ArrayList<String> warningSent = new ArrayList<String>();
		private final ArrayList<String> severeSent = new ArrayList<String>();

		public cacheUpdate()
		{
		}

		@Override
		public <T extends Serializable> void cacheItemAdded(T pObj)
		{
		}

		@Override
		public <T extends Serializable> void cacheItemDeleted(T pObj)
		{
		}

		@Override
		public <T extends Serializable> void cacheItemModified(T pObj)
		{
			// Without any DRM subscription active, the pool is not looked up at all.
			if (drm28Listening || drm29Listening || drm30Listening)
			{
				final ThinPool oldTP = (ThinPool)pObj;
				try
				{
					final RMIObjectMapping mapping = RMIObjectMapping.getRMIObjectMapping(oldTP.getSerialNumber());
					// The cached object may be stale, so the pool is fetched again by serial
					// number and pool ID to read its current status.
					final ThinPool tp = ThinPool.find(mapping.getRMIObject(), oldTP.getPoolID(), ThinPool.ThinPoolType.AOU);
					if (tp != null)
					{
						final UpperPoolStatus status = tp.getPoolStatusUpper();
						// The same status goes to all three senders, and each one decides for
						// itself. Their order matters: DRM29 moves a pool out of warningSent
						// before DRM30 checks both lists.
						sendDRM28Indication(tp, status);
						sendDRM29Indication(tp, status);
						sendDRM30Indication(tp, status);
					}
					else
					{
						mLogger.severe("AlertIndication indicates that ThinPool(" + oldTP.getPoolID() + ") was modified but it does not exist.");
					}
				}
				catch (final WBEMException we)
				{
					mLogger.log(Level.SEVERE, "AlertIndication indicates that ThinPool(" + oldTP.getPoolID() + ") was modified but an exception occurred getting it from the cache");
				}
			}
		}

		/**
		 * Builds the indication properties for a thin-pool alert. The event time and the
		 * indication time are both the current moment, and the event ID is null. If the system
		 * name lookup fails, the literal string "null" is used instead of failing.
		 */
		private CIMProperty<?>[] getProperties(final ThinPool tp, final String msg, final UnsignedInteger16 pSev) throws WBEMException
		{
			final RMIObjectMapping mapping = RMIObjectMapping.getRMIObjectMapping(tp.getSerialNumber());
			final String providerName = mapping.isHitachiSystem() ? "HITACHI SMI-S Provider" : "SVP CLI/SMI-S";
			final CIMObjectPath opSS = getStorageSystemOP(mapping.getRMIObject());
			String systemName;
			try
			{
				systemName = mapping.getStorageSystemName();
			}
			catch (final Exception e)
			{
				systemName = "null";
				mLogger.log(Level.SEVERE, "Unable to get system name", e);
			}

			// Fills the shared severity table from this pool's device if no earlier call has
			// loaded it. The table is not used for the severity here, which comes from pSev.
			if (sevMap.isEmpty())
			{
				getSeverityTable(RMIObjectMapping.getRMIObjectMapping(tp.getSerialNumber()));
			}

			return new CIMProperty<?>[] { new CIMProperty<String>("Description", CIMDataType.STRING_T, msg, false), new CIMProperty<String>("AlertingManagedElement", CIMDataType.STRING_T, opSS == null ? "null" : opSS.toString(), false),
					new CIMProperty<UnsignedInteger16>("AlertingElementFormat", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO, false), new CIMProperty<UnsignedInteger16>("AlertType", CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false),
					new CIMProperty<UnsignedInteger16>("PerceivedSeverity", CIMDataType.UINT16_T, pSev, false), new CIMProperty<UnsignedInteger16>("ProbableCause", CIMDataType.UINT16_T, ProviderConstants.UINT16_ZED, false),
					new CIMProperty<String>("EventID", CIMDataType.STRING_T, null, false), new CIMProperty<String>("SystemCreationClassName", CIMDataType.STRING_T, "HITACHI_StorageSystem", false),
					new CIMProperty<String>("SystemName", CIMDataType.STRING_T, systemName, false), new CIMProperty<String>("ProviderName", CIMDataType.STRING_T, providerName, false),
					new CIMProperty<CIMDateTime>("EventTime", CIMDataType.DATETIME_T, new CIMDateTimeAbsolute(), false), new CIMProperty<CIMDateTime>("IndicationTime", CIMDataType.DATETIME_T, new CIMDateTimeAbsolute(), false) };
		}

		/**
		 * Any failure while building or delivering the indication is logged and swallowed, so one
		 * bad pool cannot stop the cache callback.
		 */
		private void sendAlert(final ThinPool tp, final String msg, final UnsignedInteger16 pSev)
		{
			final Logger lgr = mLogger;
			lgr.info("Sending alert indication: " + msg);

			// Target path for the indication class in the implementation namespace on this
			// server's host.
			final CIMObjectPath obj = new CIMObjectPath(null, JServerProperties.getServerHost(), null, ProviderLibs.getImplementationNamespace(), "HITACHI_AlertIndication", null, "http://schemas.vendor.example/wbem/wsman/1/vsp");

			try
			{
				final CIMProperty<?>[] props = getProperties(tp, msg, pSev);
				final CIMInstance indication = new CIMInstance(obj, props);
				mHandle.deliverEvent(indication, null);

				lgr.info("Indication submitted to server.");
			}
			catch (final Throwable t)
			{
				lgr.log(Level.SEVERE, "Execption generating alert for " + tp.getSerialNumber(), t);
			}
		}

		/**
		 * Sends a minor alert every time the status is EXCEEDED_VARIABLE_THRESHOLD, not only on
		 * the first crossing. For example, pool 3 at that status sends DRM28 and records "3" in
		 * warningSent.
		 */
		private void sendDRM28Indication(final ThinPool tp, final UpperPoolStatus status)
		{
			if (drm28Listening && (status == UpperPoolStatus.EXCEEDED_VARIABLE_THRESHOLD))
			{
				final String poolID = Short.toString(tp.getPoolID());
				final String msg = String.format(drm28Msg, poolID);
				sendAlert(tp, msg, MINOR);
				if (!warningSent.contains(poolID))
				{
					warningSent.add(poolID);
				}
			}
		}

		/**
		 * Fires for either fixed-threshold or depletion status with major severity. On the first
		 * escalation, for example pool 3 reaching EXCEEDED_FIXED_THRESHOLD, "3" moves from
		 * warningSent to severeSent. Later repeats still send the alert but leave the lists
		 * unchanged.
		 */
		private void sendDRM29Indication(final ThinPool tp, final UpperPoolStatus status)
		{
			if (drm29Listening && ((status == UpperPoolStatus.EXCEEDED_FIXED_THRESHOLD) || (status == UpperPoolStatus.EXCEEDED_VARIABLE_THRESHOLD_DEPLETION)))
			{
				final String poolID = Short.toString(tp.getPoolID());
				final String msg = String.format(drm29Msg, poolID);
				sendAlert(tp, msg, MAJOR);
				if (!severeSent.contains(poolID))
				{
					warningSent.remove(poolID);
					severeSent.add(poolID);
				}
			}
		}

		private void sendDRM30Indication(final ThinPool tp, final UpperPoolStatus status)
		{
			if (drm30Listening)
			{
				final String poolID = Short.toString(tp.getPoolID());
				// Clears only a pool that was previously flagged and whose status is now none of
				// the three exceeded states. Pool 3 going back to normal sends DRM30 once and
				// removes it from both lists, so a repeat does not clear it again.
				if ((warningSent.contains(poolID) || severeSent.contains(poolID)) && (UpperPoolStatus.EXCEEDED_FIXED_THRESHOLD != status) && (UpperPoolStatus.EXCEEDED_VARIABLE_THRESHOLD != status)
						&& (UpperPoolStatus.EXCEEDED_VARIABLE_THRESHOLD_DEPLETION != status))
				{
					final String msg = String.format(drm30Msg, poolID);
					sendAlert(tp, msg, UNKNOWN);
					warningSent.remove(poolID);
					severeSent.remove(poolID);
				}
			}
		}
	}

	/**
	 * Format strings for the three DRM messages. The %s placeholder receives the pool ID.
	 */
	private static String drm28Msg = "Thin provisioned Pool with identifier %s capacity in use nearing available limit.";

	private static String drm29Msg = "Thin provisioned Pool with identifier %s capacity in use exceeded available limit.";

	private static String drm30Msg = "Thin provisioned Pool with identifier %s capacity condition cleared.";

	/**
	 * Prefixes of the reference-code field. getSeverityTable matches them with startsWith to pick
	 * a severity.
	 */
	private static final String SERVISE = "Servise";
	private static final String MODERTATE = "Moderate";
	private static final String SERIOUS = "Serious";
	private static final String ACUTE = "Acute";

	/**
	 * Severity values written to PerceivedSeverity. Anything unrecognised gets the zero value.
	 */
	private static final UnsignedInteger16 UNKNOWN = ProviderConstants.UINT16_ZED;
	private static final UnsignedInteger16 FATAL = ProviderConstants.UINT16_SEVEN;
	private static final UnsignedInteger16 CRITICAL = ProviderConstants.UINT16_SIX;
	private static final UnsignedInteger16 MINOR = ProviderConstants.UINT16_FOUR;
	private static final UnsignedInteger16 MAJOR = ProviderConstants.UINT16_FIVE;

	/**
	 * Class-wide state for the generic fault thread. Writes to worker are guarded by the class
	 * monitor, and the started flag goes through the synchronized accessors below.
	 */
	private static FaultThread worker = null;
	private static long sleepMillis = 0L;
	private static boolean mGenericFaultStarted = false;

	/**
	 * Maps a log reference code to its severity. It is shared by all instances, loaded once while
	 * empty and cleared again if loading fails.
	 */
	private static Map<String, UnsignedInteger16> sevMap = new HashMap<String, UnsignedInteger16>();

	/**
	 * Query strings this provider advertises. processIndicationFilter sends those containing "DRM"
	 * to the per-message flags and treats the others as generic subscriptions.
	 */
	private static final String[] SUPPORTED_INDICATIONS = new String[] { "select * from HITACHI_AlertIndication", "select * from CIM_AlertIndication",
			"SELECT * FROM CIM_AlertIndication WHERE OwningEntity='SNIA' and MessageID='DRM28'", "SELECT * FROM CIM_AlertIndication WHERE OwningEntity='SNIA' and MessageID='DRM29'",
			"SELECT * FROM CIM_AlertIndication WHERE OwningEntity='SNIA' and MessageID='DRM30'" };

	public static long getSleepMillis()
	{
		return sleepMillis;
	}

	public static String[] getSupportedIndications()
	{
		return SUPPORTED_INDICATIONS;
	}

	private static synchronized boolean isGenericStarted()
	{
		return mGenericFaultStarted;
	}

	private static synchronized void setGenericListening(final boolean started)
	{
		mGenericFaultStarted = started;
	}

	Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.alert");

	/**
	 * Per-instance flags set by handleDRMAlert. Each one gates the matching thin-pool sender.
	 */
	private boolean drm28Listening;

	private boolean drm29Listening;

	private boolean drm30Listening;

	public AlertIndicationInstrumentation()
	{
		final int sleepSec = ProviderProperties.getErrorCheckIntervalSeconds();
		// Converts the configured interval to milliseconds, for example 30 seconds becomes 30000.
		// This static value is shared by every instance, and the fault thread sleeps for it.
		sleepMillis = TimeUnit.MILLISECONDS.convert(sleepSec, TimeUnit.SECONDS);
		drm30Listening = false;
		drm29Listening = false;
		drm28Listening = false;
		// Registers for thin-pool cache events, so cacheItemModified runs when a pool changes.
		CacheUpdater.registerUpdateCallback(CacheUpdater.CallBackType.THINPOOL, new cacheUpdate(), null);
	}

	/**
	 * Builds a subscription instance in the interop namespace. Its Handler key is the given
	 * listener and its Filter is null, and it uses the listener's scheme, host and port.
	 * sendTestAlert passes it with the indication so the alert goes to that listener alone.
	 */
	private CIMInstance createTestSubscription(final CIMObjectPath opListener)
	{
		final CIMProperty<?>[] keys = new CIMProperty<?>[] { new CIMProperty<CIMObjectPath>("Handler", new CIMDataType("CIM_ListenerDestination"), opListener, true),
				new CIMProperty<CIMObjectPath>("Filter", new CIMDataType("CIM_ManagedElement"), null, true) };

		final CIMObjectPath opSubscription = new CIMObjectPath(opListener.getScheme(), opListener.getHost(), opListener.getPort(), JServerProperties.getInteropNamespace(), "WS_IndicationSubscription", keys);

		return new CIMInstance(opSubscription, keys);
	}

	/**
	 * This class does not provide this functionality.
	 */
	@Override
	public void enumerate(final CustomCloseableIterator<?> iter, final CIMObjectPath op, final String[] propertyList, final String filterQueryLanguage, final String filterQuery, final boolean continueOnError,
			final boolean isObjectPath, final Hashtable<String, Object> expectedValues, final ReferenceInfo refInfo) throws WBEMException
	{
		final WBEMException notSupported = new WBEMException(WBEMException.CIM_ERR_NOT_SUPPORTED);
		throw notSupported;
	}

	/**
	 * This class does not provide this functionality.
	 */
	@Override
	public CIMInstance generateInstance(final CIMObjectPath p, final String[] propList, final Object... o) throws Exception
	{
		final WBEMException notSupported = new WBEMException(WBEMException.CIM_ERR_NOT_SUPPORTED);
		throw notSupported;
	}

	/**
	 * This class does not provide this functionality.
	 */
	@Override
	public CIMObjectPath generateObjectPath(final CIMObjectPath p, final Object... o) throws Exception
	{
		return null;
	}

	/**
	 * This class does not provide this functionality.
	 */
	@Override
	public CIMInstance getInstance(final CIMObjectPath op, final String[] propertyList) throws WBEMException
	{
		return null;
	}

	/**
	 * Joins the log's date and time with a space and parses them as "yyyy/MM/dd HH:mm:ss". If they
	 * do not parse, it logs the error and uses the current time, so an indication is still
	 * produced.
	 */
	private Calendar getLogTime(final String eventDate, final String eventTime)
	{
		final SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		Date d1;

		try
		{
			d1 = df.parse(eventDate + " " + eventTime);
		}
		catch (final ParseException e)
		{
			mLogger.log(Level.SEVERE, "Unable to parse log date/time: " + eventDate + "/" + eventTime, e);
			d1 = new Date();
		}

		final Calendar ret = Calendar.getInstance();
		ret.setTime(d1);
		return ret;
	}

	/**
	 * Converts one error-log entry into indication properties. The entry's reference code serves
	 * as both description and event ID, and its parsed timestamp becomes the event time.
	 */
	private CIMProperty<?>[] getProperties(final RMIObjectMapping device, final Robj_interface_DISKgetErrorLogInfo log) throws WBEMException
	{
		final Calendar cal = getLogTime(log.getStrEventListDate(), log.getStrEventListTime());
		final CIMDateTimeAbsolute eventTime = new CIMDateTimeAbsolute(cal);
		getSeverityTable(device);
		// The severity is null when the reference code is missing from the table, including when
		// loading the table failed.
		return getProperties(device, log.getStrEventListREFCODE(), log.getStrEventListREFCODE(), eventTime, sevMap.get(log.getStrEventListREFCODE()));
	}

	/**
	 * Unlike the thin-pool variant, a failure to get the system name here is raised as a
	 * WBEMException (CIM_ERR_FAILED) rather than replaced by "null". WBEMExceptions pass through
	 * unchanged.
	 */
	private CIMProperty<?>[] getProperties(final RMIObjectMapping device, final String description, final String eventID, final CIMDateTime eventTime, final UnsignedInteger16 perceivedSeverity)
			throws WBEMException
	{
		final String providerName = device.isHitachiSystem() ? "HITACHI SMI-S Provider" : "SVP CLI/SMI-S";
		CIMObjectPath opSS;
		String systemName;

		try
		{
			opSS = getStorageSystemOP(device.getRMIObject());
			systemName = device.getStorageSystemName();
		}
		catch (final WBEMException we)
		{
			throw we;
		}
		catch (final Throwable e)
		{
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Unable to get system name", null, e);
		}

		if (sevMap.isEmpty())
		{
			getSeverityTable(device);
		}

		// The alert type and probable cause are fixed constants for every alert, and the
		// indication time is always the moment the properties are built.
		return new CIMProperty<?>[] { new CIMProperty<String>("Description", CIMDataType.STRING_T, description, false), new CIMProperty<String>("AlertingManagedElement", CIMDataType.STRING_T, opSS == null ? "null" : opSS
				.toString(), false), new CIMProperty<UnsignedInteger16>("AlertingElementFormat", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO, false),
				new CIMProperty<UnsignedInteger16>("AlertType", CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false), new CIMProperty<UnsignedInteger16>("PerceivedSeverity", CIMDataType.UINT16_T,
						perceivedSeverity, false),
				new CIMProperty<UnsignedInteger16>("ProbableCause", CIMDataType.UINT16_T, ProviderConstants.UINT16_ZED, false), new CIMProperty<String>("EventID", CIMDataType.STRING_T, eventID, false),
				new CIMProperty<String>("SystemCreationClassName", CIMDataType.STRING_T, "HITACHI_StorageSystem", false), new CIMProperty<String>("SystemName", CIMDataType.STRING_T, systemName, false),
				new CIMProperty<String>("ProviderName", CIMDataType.STRING_T, providerName, false), new CIMProperty<CIMDateTime>("EventTime", CIMDataType.DATETIME_T, eventTime, false),
				new CIMProperty<CIMDateTime>("IndicationTime", CIMDataType.DATETIME_T, new CIMDateTimeAbsolute(), false) };
	}

	/**
	 * Loads the severity table only while it is empty, so later calls do nothing. Any error leaves
	 * the table empty, and the next caller tries again.
	 */
	private synchronized void getSeverityTable(final RMIObjectMapping device)
	{
		try
		{
			if (sevMap.isEmpty())
			{
				final RMIObjectCache rmiobj = device.getRMIObject();
				final ArrayList<String> array = new ArrayList<String>();
				array.add("Rsim");
				// Requests the change-data table named "Rsim" from the device. Each element of the
				// result is an array of rows.
				final ArrayList<?> retArray = rmiobj.getDataChangeTable(array);
				for (final Object x : retArray)
				{
					final Robj_interface_ChangeDataAllString[] elems = (Robj_interface_ChangeDataAllString[])x;
					for (final Robj_interface_ChangeDataAllString elem : elems)
					{
						final String refCode = elem.getStrChangeData5();
						UnsignedInteger16 value;
						if (refCode != null && refCode.length() > 0)
						{
							// The order of checks decides the result for a code that matches more
							// than one prefix. Null, empty or unmatched codes map to UNKNOWN with
							// a warning.
							if (refCode.startsWith(SERVISE))
							{
								value = MINOR;
							}
							else if (refCode.startsWith(MODERTATE))
							{
								value = MAJOR;
							}
							else if (refCode.startsWith(SERIOUS))
							{
								value = CRITICAL;
							}
							else if (refCode.startsWith(ACUTE))
							{
								value = FATAL;
							}
							else
							{
								mLogger.log(Level.WARNING, "Unknown reference code: {0}", refCode);
								value = UNKNOWN;
							}
						}
						else
						{
							mLogger.log(Level.WARNING, "Invalid reference code: {0}", refCode);
							value = UNKNOWN;
						}
						// Keyed by the row's MIB data field, which is later looked up by the log
						// entry's reference code.
						sevMap.put(elem.getStrMibData(), value);
					}
				}
			}
		}
		catch (final Throwable e)
		{
			mLogger.log(Level.SEVERE, "Error getting severity table", e);
			sevMap.clear();
		}
	}

	/**
	 * Asks the storage-system instrumentation, found by class name, to build the system's object
	 * path for this device. On any exception it returns null, which callers turn into the string
	 * "null".
	 */
	private CIMObjectPath getStorageSystemOP(final RMIObjectCache rmiObjectCache)
	{
		CIMObjectPath ret;

		try
		{
			final BaseInstrumentation ss = BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSystemInstrumentation");
			final CIMObjectPath tObj = new CIMObjectPath(null, null, null, ProviderLibs.getImplementationNamespace(), "HITACHI_AlertIndication", null);
			ret = ss.generateObjectPath(tObj, rmiObjectCache);
		}
		catch (final Exception e)
		{
			ret = null;
			mLogger.log(Level.SEVERE, "Unable to get StorageSystem", e);
		}

		return ret;
	}

	/**
	 * Only the first matching DRM number is applied, and a query with none of the three leaves
	 * every flag unchanged.
	 */
	private void handleDRMAlert(final String query, final boolean startListening)
	{
		if (query.contains("DRM28"))
		{
			drm28Listening = startListening;
		}
		else if (query.contains("DRM29"))
		{
			drm29Listening = startListening;
		}
		else if (query.contains("DRM30"))
		{
			drm30Listening = startListening;
		}
	}

	/**
	 * Routes subscription changes: DRM queries toggle this instance's flags, and other queries
	 * start or stop the shared fault thread.
	 */
	@Override
	public void processIndicationFilter(final String query, final boolean startListening)
	{
		mLogger.finest("Request for \"" + query + "\", startListening: " + startListening);
		final String selectStmt = "select *";
		// Compares the first eight characters of the query with "select *", ignoring case. Other
		// queries are only logged.
		final String querySelect = query.substring(0, selectStmt.length());

		if (querySelect.compareToIgnoreCase(selectStmt) == 0)
		{
			if (query.contains("DRM"))
			{
				handleDRMAlert(query, startListening);
			}
			else if (startListening)
			{
				// The started flag plus the null check under the class lock make sure one thread
				// at most is started per start cycle.
				if (!isGenericStarted())
				{
					mLogger.finer("Starting to look for alerts");
					synchronized (AlertIndicationInstrumentation.class)
					{
						if (worker == null)
						{
							setGenericListening(true);
							worker = new FaultThread();
							worker.setName("Fault Notification Thread");
							worker.setDaemon(true);
							mLogger.finer("Fault notification thread started.");
							worker.start();
						}
					}
				}
			}
			else
			{
				// Stopping does not interrupt the thread. It clears the flag and the worker
				// reference, and the loop notices on its next check, after the current sleep.
				setGenericListening(false);
				synchronized (AlertIndicationInstrumentation.class)
				{
					// Clearing worker also retires a still-sleeping old thread once a new one is
					// started, because its isCurrentWorker check then fails.
					worker = null;
				}
				mLogger.finer("No one is listening to alerts anymore, terminating thread");
			}
		}
		else
		{
			mLogger.finest("The query is not supported: " + query);
		}
	}

	/**
	 * Sends one alert built from caller-supplied values. Unlike the other paths, property errors
	 * propagate to the caller. With no listener, delivery is left to the handle; otherwise a test
	 * subscription aimed at the listener goes with it.
	 */
	public void sendTestAlert(final RMIObjectMapping device, final String description, final String eventID, final CIMDateTime eventTime, final UnsignedInteger16 perceivedSeverity, final CIMObjectPath listener)
			throws WBEMException
	{
		final Logger lgr = mLogger;
		lgr.info("Sending test alert indication");

		final CIMObjectPath obj = new CIMObjectPath(null, JServerProperties.getServerHost(), null, ProviderLibs.getImplementationNamespace(), "HITACHI_AlertIndication", null, "http://schemas.vendor.example/wbem/wsman/1/vsp");

		final CIMProperty<?>[] props = getProperties(device, description, eventID, eventTime, perceivedSeverity);
		final CIMInstance indication = new CIMInstance(obj, props);
		if (null == listener)
		{
			mHandle.deliverEvent(indication, null);
		}
		else
		{
			final CIMInstance instSubscription = createTestSubscription(listener);
			mHandle.deliverEvent(indication, new CIMInstance[] { instSubscription });
		}

		lgr.info("Indications submitted to server.");
	}

	/**
	 * Polls each device's error log on a fixed interval and sends an indication for every entry
	 * not seen in the previous snapshot.
	 */
	private class FaultThread extends Thread
	{
		/**
		 * The last error-log snapshot per device serial number. The devices are fixed when the
		 * thread is built, so mappings added later are not polled.
		 */
		private Map<String, Robj_interface_DISKgetErrorLogInfo[]> dataLogs;
		private Collection<RMIObjectMapping> devices;

		/**
		 * Takes the first snapshot, so entries already in the log at startup are not reported.
		 */
		FaultThread()
		{
			try
			{
				devices = RMIObjectMapping.getAllRMIObjectMappings();
				dataLogs = new HashMap<String, Robj_interface_DISKgetErrorLogInfo[]>();
				for (final RMIObjectMapping device : devices)
				{
					final Robj_interface_DISKgetErrorLogInfo[] dataLog = device.getRMIObject().getErrorLogInfo();
					dataLogs.put(device.getSerialNumber(), dataLog);
				}
			}
			catch (final Exception e)
			{
				if (mLogger.isLoggable(Level.SEVERE))
				{
					mLogger.log(Level.SEVERE, "getErrorInfo failed.", e);
				}
				dataLogs.clear();
			}
		}

		/**
		 * Compares each device's current log with its snapshot. An exception for one device is
		 * logged and does not stop the others.
		 */
		private void compareLogs()
		{
			for (final RMIObjectMapping device : devices)
			{
				try
				{
					final Robj_interface_DISKgetErrorLogInfo[] currentLogs = device.getRMIObject().getErrorLogInfo();
					List<Robj_interface_DISKgetErrorLogInfo> logs;
					final Robj_interface_DISKgetErrorLogInfo[] oldLog = dataLogs.get(device.getSerialNumber());
					// With no snapshot, every current entry counts as new and is sent.
					if (null == oldLog)
					{
						mLogger.log(Level.INFO, "No old logs for {0}, checking for new ones", device.getSerialNumber());
						dataLogs.put(device.getSerialNumber(), currentLogs);
						logs = Arrays.asList(currentLogs);
					}
					else
					{
						mLogger.log(Level.INFO, "Old logs exist for {0}, comparing with new ones", device.getSerialNumber());
						final ArrayList<Robj_interface_DISKgetErrorLogInfo> tList = new ArrayList<Robj_interface_DISKgetErrorLogInfo>();
						for (final Robj_interface_DISKgetErrorLogInfo curLog : currentLogs)
						{
							boolean matched = false;
							// An entry is new if no old entry has the same reference code, time
							// and date. For example, if the old log holds A and B and the current
							// one holds A, B and C, only C is sent.
							for (int idx2 = 0; idx2 < oldLog.length && !matched; idx2++)
							{
								final Robj_interface_DISKgetErrorLogInfo log = oldLog[idx2];
								matched = isSameDISKGetErrorLogInfo(curLog, log);
							}
							if (!matched)
							{
								tList.add(curLog);
							}
						}
						logs = tList;
					}

					// The snapshot is replaced only when something new was found. A log that only
					// lost entries keeps the old snapshot.
					if (logs.size() > 0)
					{
						sendAlerts(device, logs);
						dataLogs.put(device.getSerialNumber(), currentLogs);
					}
					else
					{
						mLogger.log(Level.INFO, "No differences detected between logs for {0}", device.getSerialNumber());
					}
				}
				catch (final Exception e)
				{
					mLogger.log(Level.SEVERE, "Unable to properly determine alerts.", e);
				}
			}
		}

		/**
		 * Entries are equal only if the reference code, time and date strings all match exactly.
		 */
		private boolean isSameDISKGetErrorLogInfo(final Robj_interface_DISKgetErrorLogInfo curLog, final Robj_interface_DISKgetErrorLogInfo oldLog)
		{
			boolean ret = false;

			if (curLog.getStrEventListREFCODE().compareTo(oldLog.getStrEventListREFCODE()) == 0)
			{
				if (curLog.getStrEventListTime().compareTo(oldLog.getStrEventListTime()) == 0)
				{
					if (curLog.getStrEventListDate().compareTo(oldLog.getStrEventListDate()) == 0)
					{
						ret = true;
					}
				}
			}
			return ret;
		}

		@Override
		public void run()
		{
			// The thread exits when generic listening is off or when another thread has become the
			// worker.
			while (isGenericStarted() && isCurrentWorker())
			{
				try
				{
					compareLogs();
					mLogger.finest("Comparision done, sleeping for " + sleepMillis + " milliseconds");
					Thread.sleep(sleepMillis);
				}
				catch (final InterruptedException e)
				{
					mLogger.log(Level.INFO, "Alert thread interupted.");
					setGenericListening(false);

					synchronized (AlertIndicationInstrumentation.class)
					{
						worker = null;
					}
				}
			}
			mLogger.log(Level.INFO, "Alert thread exiting.");
		}

		/**
		 * Reads worker under the class lock, the same lock used where worker is written.
		 */
		private boolean isCurrentWorker()
		{
			synchronized (AlertIndicationInstrumentation.class)
			{
				return worker == this;
			}
		}

		/**
		 * Sends one indication per new entry. A failure on one entry is logged and the rest are
		 * still sent.
		 */
		private void sendAlerts(final RMIObjectMapping device, final List<Robj_interface_DISKgetErrorLogInfo> logs)
		{
			final Logger lgr = mLogger;
			lgr.info("Sending " + logs.size() + " alert indications");

			final CIMObjectPath obj = new CIMObjectPath(null, JServerProperties.getServerHost(), null, ProviderLibs.getImplementationNamespace(), "HITACHI_AlertIndication", null, "http://schemas.vendor.example/wbem/wsman/1/vsp");

			for (final Robj_interface_DISKgetErrorLogInfo log : logs)
			{
				try
				{
					final CIMProperty<?>[] props = getProperties(device, log);
					final CIMInstance indication = new CIMInstance(obj, props);
					mHandle.deliverEvent(indication, null);
				}
				catch (final Throwable t)
				{
					lgr.log(Level.SEVERE, "Execption generating alert for " + device, t);
				}
			}

			lgr.info("Indications submitted to server.");
		}
	}
}
