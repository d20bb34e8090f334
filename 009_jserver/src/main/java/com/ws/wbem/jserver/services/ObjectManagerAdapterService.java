/*
 * Serves ObjectManagerAdapter instances as an instance provider and loads, starts and stops the
 * protocol and indication adapters those instances describe. Instances are stored in an internal
 * repository with SystemName forced to the placeholder "unknown" (generateRepositoryInstance,
 * generateRepositoryObjectPath) and are handed back to clients with that placeholder turned into
 * the host name (generateInstance, generateObjectPath). initializeAdapter loads the class named by
 * an instance's Handle property, registers it by Name in the static ppaMap or ihaMap, and
 * updateStatus caches the resulting status-bearing instance in adapterInsts. invokeMethod and
 * modifyInstance write that cached instance back to the repository, and close stops adapters
 * through CIMOMServices and shuts down every registered indication handler. The three static maps
 * are shared by all instances of this class and are each synchronized on their own.
 */
package com.ws.wbem.jserver.services;

import com.ws.utilities.CipherUtilities;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.jserver.IndicationHandler;
import com.ws.wbem.jserver.JServerClassLoader;
import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.jserver.JServerService;
import com.ws.wbem.jserver.JServerSettings;
import com.ws.wbem.jserver.ProviderAdapter;
import com.ws.wbem.jserver.WBEMServer;
import com.ws.wbem.jserver.profiles.common.BaseInstanceProvider;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;
import javax.wbem.WBEMOperationErrors;
import javax.wbem.provider.ProviderHandle;

/**
 * Acts both as an instance provider through BaseInstanceProvider and as a JServerService whose
 * initialize(WBEMServer, ...) starts adapters when the server starts.
 */
public class ObjectManagerAdapterService extends BaseInstanceProvider implements JServerService {

	private final static String ERR_INVALID_OBJECT_PATH = "Invalid objectPath";
	/**
	 * EnabledState and EnabledDefault values: 2 is enabled and 3 is disabled; initializeAdapter
	 * starts an adapter only when EnabledDefault equals 2.
	 */
	final private static UnsignedInteger16 CPV_ENABLEDSTATE_ENABLED = new UnsignedInteger16(2);
	final private static UnsignedInteger16 CPV_ENABLEDSTATE_DISABLED = new UnsignedInteger16(3);
	/**
	 * HealthState values written by updateStatus: 5 for every status except 7, which gets 30.
	 */
	final private static UnsignedInteger16 CPV_HEALTHSTATUS_OK = new UnsignedInteger16(5);
	final private static UnsignedInteger16 CPV_HEALTHSTATUS_NRERROR = new UnsignedInteger16(30);

	/** indexed by the CPV values for Indication Handlers */
	private static final String[] INDICATION_HANDLER_PROTOCOLS = {
		null, null, "IH:CIM-XML", "IH:SM CLP", "IH:WS-Management", "IH:WSDM", "IH:SMTP"
	};

	/**
	 * Lower-cased names of the only properties modifyInstance accepts; callers lower-case each
	 * name before the lookup, so "PORTNUMBER" passes and "Handle" is rejected.
	 */
	private static final List<String> writePropNames = Arrays.asList(new String[]{
				"EnabledDefault".toLowerCase(),
			"PortNumber".toLowerCase(),
		});
	/**
	 * Loaded provider adapters keyed by the instance's Name property; filled by initializeAdapter
	 * and read by getPPAHandle and invokeMethod.
	 */
	private static Map<String, ProviderAdapter> ppaMap = Collections.synchronizedMap(new HashMap<String, ProviderAdapter>());
	/**
	 * Loaded indication handlers keyed by Name; a handler is put here before it is initialized or
	 * started, unlike ppaMap entries.
	 */
	private static Map<String, IndicationHandler> ihaMap = Collections.synchronizedMap(new HashMap<String, IndicationHandler>());
	/**
	 * Latest client-form instance per adapter Name, including the status properties set by
	 * updateStatus; invokeMethod and modifyInstance persist this cached copy rather than the
	 * caller's instance.
	 */
	private static Map<String, CIMInstance> adapterInsts = Collections.synchronizedMap(new HashMap<String, CIMInstance>());
	/**
	 * Created in initialize(WBEMServer, ...); close skips the per-type stop step while this is
	 * still null.
	 */
	private CIMOMServices mJServerService;
	/**
	 * Host name that replaces the "unknown" SystemName placeholder; falls back to "unknown" itself
	 * if getHostName throws.
	 */
	private String mServerName;


	/**
	 * Maps a protocol code to a handler name through INDICATION_HANDLER_PROTOCOLS, e.g. 2 gives
	 * "IH:CIM-XML", then looks that name up in ihaMap. Codes 0 and 1, codes at or past the array
	 * length, and names never registered all yield null.
	 */
	public static IndicationHandler getIHAHandle(int protocol) {
		IndicationHandler ret = null;
		if (protocol < INDICATION_HANDLER_PROTOCOLS.length) {
			final String protocolName = INDICATION_HANDLER_PROTOCOLS[protocol];
			mLogger.log(Level.INFO,"Returning IHA Handle: {0}",protocolName);
			if (null != protocolName) {
				ret = ihaMap.get(protocolName);
			}
		}
		return ret;
	}

	/**
	 * Copies ihaMap's values into a set, so a handler registered under two names appears once; the
	 * returned array is a snapshot in no particular order.
	 */
	public static IndicationHandler[] getIHAHandles() {

		Iterator<IndicationHandler> iterIha = ihaMap.values().iterator();
		Set<IndicationHandler> ihaSet = new HashSet<IndicationHandler>();
		while (iterIha.hasNext()) {
			ihaSet.add((IndicationHandler) iterIha.next());
		}
		IndicationHandler[] ret = ihaSet.toArray(new IndicationHandler[ihaSet.size()]);
		mLogger.log(Level.INFO,"Returning IHA Handles: {0}", Arrays.toString(ret));
		return ret;
	}

	/**
	 * A null name returns null before the map is consulted; an unregistered name also returns
	 * null.
	 */
	public static ProviderAdapter getPPAHandle(String name) {
		mLogger.log(Level.INFO,"Returning PPA Handle: {0}", name);
		if (null == name) {
			return null;
		}
		return ppaMap.get(name);
	}

	/**
	 * Applies a one-time properties file for the four CIM-XML and WS-Management protocol names;
	 * any other protocol returns cpa unchanged. A port value replaces PortNumber and is written to
	 * the repository, a Ciphers value updates the associated setting data, and the file is then
	 * deleted so it applies only once. Any escaping failure is logged at INFO and the instance as
	 * derived so far is returned.
	 */
	private CIMInstance checkProperties(CIMInstance cpa, String pProtocol) {
		final String PORT = "PortNumber";
		final String propFile;
		final String propPortLabel;
		if (pProtocol.equals("CIM-XML")) {
			propFile = "cimxmlcpa.properties";
			propPortLabel = "HTTPPort";
		}
		else if (pProtocol.equals("CIM-XML-TLS")) {
			propFile = "cimxmlscpa.properties";
			propPortLabel = "HTTPSPort";
		}
		else if (pProtocol.equals("WS-Management")) {
			propFile = "wsmancoma.properties";
			propPortLabel = "WSMANPort";
		}
		else if (pProtocol.equals("WS-Management-TLS")) {
			propFile = "wsmanscoma.properties";
			propPortLabel = "WSMANSPort";
		}
		else return cpa;

		try {
			mLogger.log(Level.INFO,"starting to process {0}",propFile);
			String basedir = JServerProperties.getPropertiesDirectory();
			Properties props = new Properties();

			// When the file does not exist this throws and the outer catch logs it, which is how
			// an absent file is skipped.
			FileInputStream inputStream = new FileInputStream(basedir + File.separator + propFile);
			props.load(inputStream);
			inputStream.close();
			String portString = props.getProperty(propPortLabel);
			if (null != portString) {
				try {
					if (mLogger.isLoggable(Level.INFO)) {
						mLogger.log(Level.INFO,"Retrieved {0} value {1} from file {2}", new Object[]{propPortLabel,portString, propFile});
					}
					// Trimmed first, so " 5989 " parses as 5989 and becomes an UnsignedInteger32
					// PortNumber.
					int port = Integer.parseInt(portString.trim());
					CIMProperty<?>[] cpArray = {
						new CIMProperty(PORT, CIMDataType.UINT32_T,
							new UnsignedInteger32(port), false)
					};
					// deriveInstance returns a new instance, so cpa is reassigned and the new
					// PortNumber reaches initializeAdapter through this method's return value.
					cpa = cpa.deriveInstance(cpArray);
					//Note we need to set the port in the config database here.
					String[] propList = {PORT};
					//Modify the instance first so that we can start the adapter with the correct instance.
					mInternalProvider.modifyInstance(this.generateRepositoryInstance(cpa), propList);
				} catch (NumberFormatException nfe) {
					// A non-numeric port is only logged; cipher processing and deletion of the
					// file still go ahead.
					mLogger.log(Level.SEVERE,"Port value, {0}, was not a valid int value", portString);
				}
			}
			// process ciphers if any are specified
			String ciphers = props.getProperty("Ciphers");
			if (null != ciphers) {
				try {
					// first split into an array and trim all elements
					String[] cipherArray = null;
					// The literal "default" in any case leaves cipherArray null, and that null is
					// what gets validated and, if accepted, written to EnabledCipherSuites;
					// otherwise the list is split on commas with the surrounding whitespace
					// dropped, e.g. "A , B" gives [A, B].
					if (!"default".equalsIgnoreCase(ciphers)) {
						cipherArray = ciphers.split("\\s*,\\s*");
					}
					String invalidCiphers = CipherUtilities.validateCiphers(cipherArray);
					if (mLogger.isLoggable(Level.INFO)) {
						mLogger.log(Level.INFO,"One-time properties file, {0}, contained the following ciphers {1}",new Object[]{propFile,ciphers});
					}
					// Any invalid cipher cancels the whole cipher update, but the file is still
					// deleted afterward.
					if (null != invalidCiphers) {
						mLogger.log(Level.SEVERE, "One-time properties file, {0}, contained ciphers but some were invalid. SettingData class will NOT be updated. Invalid ciphers were: {1}", new Object[] {propFile, invalidCiphers});
					} else {
						// Looks up the CIM_SettingData linked to this adapter through
						// CIM_ElementSettingData; only the first associated instance is modified,
						// and when there is none nothing changes.
						CloseableIterator<CIMInstance> iter = mHandle.associatorInstances( cpa.getObjectPath(),
							"CIM_ElementSettingData",
							"CIM_SettingData",
							"ManagedElement",
							"SettingData",
							null);
							if (iter.hasNext()) {
								final String CPN_ENABLEDCIPHERSUITES = "EnabledCipherSuites";
								CIMInstance instSettingData = (CIMInstance) iter.next();
								CIMProperty<?> newProps[] = {
									new CIMProperty( CPN_ENABLEDCIPHERSUITES,
									CIMDataType.STRING_ARRAY_T, cipherArray, false)
								};
								CIMInstance derivedInstance = deriveInstance(instSettingData, newProps);
								mInternalProvider.modifyInstance(derivedInstance, new String[] {CPN_ENABLEDCIPHERSUITES});
								mLogger.info("Modified instance with new ciphers");
							}
					}
				} catch (WBEMException we) {
					// Logs the underlying cause when there is one, otherwise the exception itself;
					// nothing is rethrown, so the file is still deleted below.
					Throwable t = we.getCause();
					if (null == t) t = we;
                    final String msg = String.format(
                            "One-time properties file \"%s\" has Ciphers but an exception was caught trying to get the SettingsData instance to modify: %s",
                            propFile, 
							t.getMessage());
					mLogger.log(Level.SEVERE,msg,t);
				}
			} // if ciphers
			// Reached only when nothing escaped to the outer catch; a failure caught there, such
			// as a repository error while setting the port, leaves the file in place for the next
			// run.
			File f = new File(basedir + File.separator + propFile);
			f.delete();
		} catch (Throwable e) {
			mLogger.log(Level.INFO, "Caught exception processing " + propFile, e);
		}
		return cpa;
	}

	@Override
	public void close() throws WBEMException {
		// Before stopping adapters, Started is cleared in the repository for instances whose
		// EnabledDefault is disabled but that are recorded as started; any error in this pass is
		// swallowed.
		super.close();

		try {
			// Enumerates every instance of this provider's class in the interop namespace.
			CIMObjectPath op = new CIMObjectPath(null, null, null, JServerProperties.getInteropNamespace(), mClassName, null);
			CloseableIterator<CIMInstance> iter = (CloseableIterator<CIMInstance>) mHandle.enumerateInstances(op, null);
			while (iter.hasNext()) {
				CIMInstance ci = (CIMInstance) iter.next();
				CIMProperty<?> propEnabledDefault = ci.getProperty("EnabledDefault");
				CIMProperty<?> propStarted = ci.getProperty("Started");
				// All four values must be present and be exactly DISABLED and TRUE; an instance
				// enabled by default keeps Started true.
				if (propEnabledDefault != null && propStarted != null && propEnabledDefault.getValue() != null && propStarted.getValue() != null &&
					(propEnabledDefault.getValue().equals(CPV_ENABLEDSTATE_DISABLED) &&
						propStarted.getValue().equals(Boolean.TRUE))) {
					CIMProperty<?>[] props = {
						new CIMProperty("Started", CIMDataType.BOOLEAN_T, Boolean.FALSE, false)
					};
					ci = (CIMInstance) ci.deriveInstance(props);
					ci = generateRepositoryInstance(ci);
					String[] propList = {"Started"};
					mInternalProvider.modifyInstance(ci, propList);
				}
			}
		} catch (Throwable e) {
		} //ignore these errors, this only tries to set the instances' Started to false
		// Stop all instances of CPAs, PPAs and IHAs
		mLogger.info("Stop allprotocol adapters");
		if (mJServerService != null) {
			// Codes 2, 3 and 4 cover the CPA, PPA and IHA types; each type has its own try, so a
			// failure for one type does not keep the others from stopping.
			for (int x = 2; x < 5; x++) {
				try {
					mJServerService.stopProtocolAdapters(x);
				} catch (Exception e) {
					LogRecord record = new LogRecord(Level.SEVERE, "Exception shutting down adpater type {0}");
					record.setParameters(new Object[]{x});
					record.setThrown(e);
					mLogger.log(record);
				}
			}
		}
		// Indication handlers registered in ihaMap are also shut down directly, each in its own
		// try so one failure does not skip the rest.
		IndicationHandler[] adapters = getIHAHandles();
		for (IndicationHandler handler : adapters) {
			try {
				handler.shutdown();
			} catch (Exception e) {
				LogRecord record = new LogRecord(Level.SEVERE, "Exception shutting down IHA Adapter");
				record.setThrown(e);
				mLogger.log(record);
			}
		}
	}

	@Override
	public synchronized CIMObjectPath createInstance(CIMInstance ci) throws WBEMException {
		// Synchronized so creates, deletes and modifies on this provider do not interleave; the
		// stored copy carries the SystemName placeholder.
		CIMInstance gInst = generateRepositoryInstance(ci);
		CIMObjectPath op = gInst.getObjectPath();

		// create the instance first; if the adapter cannot be initialized, the instance is removed again
		CIMObjectPath retVal = mInternalProvider.createInstance(gInst);
		try {
			initializeAdapter(gInst, true, WBEMOperation.CREATEINSTANCE, null);
		} catch (WBEMException e) {

			// The delete path keeps the request's namespace and class but uses the keys the
			// repository returned, so exactly the stored instance is removed before the original
			// exception is rethrown.
			CIMObjectPath lop = new CIMObjectPath( op.getScheme(),
				op.getHost(), op.getPort(), op.getNamespace(), op.getObjectName(),
				retVal.getKeys());
			mInternalProvider.deleteInstance(lop);
			throw e;
		}
		// The keys go back through generateObjectPath, so the caller sees the host name instead of
		// the placeholder.
		return generateObjectPath(retVal);
	} //end createInstance method


	@Override
	public synchronized void deleteInstance(CIMObjectPath op) throws WBEMException {
		// Only the repository entry is removed; a loaded adapter stays in ppaMap or ihaMap and its
		// adapterInsts entry is kept.
		mInternalProvider.deleteInstance(generateObjectPath(op));
	}

	@Override
	public CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath op, String[] propList, String filterQueryLanguage, String filterQuery, boolean continueOnError) throws WBEMException {
		// Each stored instance passes through generateInstance, which can also refresh
		// adapterInsts; any failure is logged and null is returned instead of an exception.
		try {
			CloseableIterator<CIMInstance> iter = mInternalProvider.enumerateInstances(op, propList, filterQueryLanguage, filterQuery, continueOnError);
			return generateInstances(iter, false);
		} catch (Exception e) {
			mLogger.log(Level.SEVERE, "Error trying to enumerateInstances of ObjectManagerAdapter!", e);
			return null;
		}
	}

	/**
	 * Builds the client view of a stored instance. When adapterInsts holds an instance for the
	 * same Name, the cached one wins: only properties that are absent from it or differ from it
	 * are copied in, the updated cache is stored back, and the result is filtered to the
	 * properties pInst carried. Without a cache entry, only SystemName and the path are converted.
	 * Null input gives null.
	 */
	private CIMInstance generateInstance(CIMInstance pInst) {
		CIMInstance retInst = null;

		if (pInst != null) {
			String adapterName = (String) pInst.getPropertyValue("Name");
			if (adapterName != null && (retInst = (CIMInstance) adapterInsts.get(adapterName)) != null) {
				ArrayList<CIMProperty<?>> modProps = new ArrayList<CIMProperty<?>>(5);
				ArrayList<String> propList = new ArrayList<String>();
				for (CIMProperty<?> prop : pInst.getProperties()) {
					String name = prop.getName();
					propList.add(name);
					CIMProperty<?> retInstProp = retInst.getProperty(name);
					if (retInstProp != null) {
						// SystemName goes through setSystemName and always counts as a change, so
						// the cache entry is rewritten on every call for an instance that has
						// SystemName.
						if (name.equalsIgnoreCase("SystemName")) {
							String systemName = setSystemName(prop);
							prop = new CIMProperty("SystemName", CIMDataType.STRING_T, systemName, prop.isKey());
							modProps.add(prop);
						}
						else if (isPropertyEqual(retInstProp, prop, false) == false) {
							modProps.add(prop);
						}
					}
					else {
						modProps.add(prop);
					}
				}
				if (!modProps.isEmpty()) {
					retInst = (CIMInstance) retInst.deriveInstance((CIMProperty<?>[]) modProps.toArray(new CIMProperty[modProps.size()]));
					retInst = (CIMInstance) retInst.deriveInstance(generateObjectPath(pInst.getObjectPath()));
					adapterInsts.put(adapterName, retInst);
				}
				// The cached entry keeps all its properties; only the returned copy is narrowed to
				// the names pInst carried, so a reduced property list from the repository stays
				// reduced for the caller.
				retInst = retInst.filterProperties((String[]) propList.toArray(new String[propList.size()]));
			}
			else {

				// When pInst has no SystemName, one is added as a key with value "unknown",
				// because setSystemName(null) returns the placeholder.
				boolean isKey = true;
				CIMProperty<?> sNameProp = pInst.getProperty("SystemName");
				String propVal = setSystemName(sNameProp);
				if (sNameProp != null) isKey = sNameProp.isKey();
				CIMObjectPath op = generateObjectPath(pInst.getObjectPath());
				CIMProperty<?>[] props = {
					new CIMProperty("SystemName", CIMDataType.STRING_T, propVal, isKey)
				};
				retInst = (CIMInstance) pInst.deriveInstance(props);
				retInst = (CIMInstance) retInst.deriveInstance(op);
			}
		}
		return retInst;
	}

	/**
	 * Drains the source iterator into a list, converting each element, and returns a new iterator
	 * over that list; a null source gives null, which enumerateInstances passes on.
	 */
	private CloseableIterator<CIMInstance> generateInstances(CloseableIterator<CIMInstance> pInstances, boolean localOnly) {
		if (pInstances == null) {
			return null;
		}
		ArrayList<CIMInstance> instList = new ArrayList<CIMInstance>();
		while (pInstances.hasNext()) {
			CIMInstance orig = (CIMInstance) pInstances.next();
			CIMInstance ci = generateInstance(orig);

			instList.add(ci);
		}
		return new CloseableAddableIterator<CIMInstance>((Iterator<CIMInstance>) instList.iterator());
	}

	/**
	 * Rewrites the SystemName key of a path: a value of "unknown" in any case becomes mServerName,
	 * and every other value, null included, becomes "unknown"; other keys are copied unchanged.
	 * E.g. on host h1 a stored key "unknown" becomes "h1" and a client key "h1" becomes "unknown",
	 * so the same method converts in both directions. A null path gives null.
	 */
	private CIMObjectPath generateObjectPath(CIMObjectPath pOP) {

		CIMObjectPath retOP = null;
		ArrayList<CIMProperty<?>> l = new ArrayList<CIMProperty<?>>();
		if (pOP != null) {
			CIMProperty<?> props[] = pOP.getKeys();
			for (CIMProperty<?> prop : props) {
				if (prop != null && prop.getName().equalsIgnoreCase("SystemName")) {
					String propVal = "unknown";
					if (prop.getValue() != null && ((String) prop.getValue()).equalsIgnoreCase("unknown")) {
						propVal = this.mServerName;
					}
					l.add(new CIMProperty("SystemName", CIMDataType.STRING_T, propVal, prop.isKey()));
				}
				else {
					l.add(prop);
				}
			}
			retOP = new CIMObjectPath( pOP.getScheme(), pOP.getHost(),
				pOP.getPort(), pOP.getNamespace(), pOP.getObjectName(),
				(CIMProperty<?>[]) l.toArray(new CIMProperty[l.size()]));
		}
		return retOP;
	}

	/**
	 * Sets SystemName to "unknown" whatever its current value, adding it as a key if it is absent,
	 * and rewrites the path the same way, so stored instances never carry the real host name.
	 */
	private CIMInstance generateRepositoryInstance(CIMInstance pInst) {
		CIMInstance retInst = null;

		if (pInst != null) {


			boolean isKey = true;
			CIMProperty<?> sNameProp = pInst.getProperty("SystemName");
			if (sNameProp != null) isKey = sNameProp.isKey();
			CIMObjectPath op = generateRepositoryObjectPath(pInst.getObjectPath());
			CIMProperty<?>[] props = {
				new CIMProperty("SystemName", CIMDataType.STRING_T, "unknown", isKey)
			};
			retInst = (CIMInstance) pInst.deriveInstance(props);
			retInst = (CIMInstance) retInst.deriveInstance(op);
		}
		return retInst;
	}

	/**
	 * Unlike generateObjectPath this never produces the host name: every SystemName key becomes
	 * "unknown".
	 */
	private CIMObjectPath generateRepositoryObjectPath(CIMObjectPath pOP) {
		CIMObjectPath retOP = null;
		ArrayList<CIMProperty<?>> l = new ArrayList<CIMProperty<?>>();
		if (pOP != null) {
			CIMProperty<?> props[] = pOP.getKeys();
			for (CIMProperty<?> prop : props) {
				if (prop != null && prop.getName().equalsIgnoreCase("SystemName")) {
					l.add(new CIMProperty("SystemName", CIMDataType.STRING_T, "unknown", prop.isKey()));
				}
				else {
					l.add(prop);
				}
			}
			retOP = new CIMObjectPath( pOP.getScheme(), pOP.getHost(),
				pOP.getPort(), pOP.getNamespace(), pOP.getObjectName(),
				(CIMProperty<?>[]) l.toArray(new CIMProperty[l.size()]));
		}
		return retOP;
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, String[] propList) throws WBEMException {
		// The client path is converted to the stored form before the lookup and the result back to
		// client form; generateInstance passes a null result through.
		return generateInstance(mInternalProvider.getInstance(generateObjectPath(op), propList));
	}

	/**
	 * A missing AdapterType property or a value of another type yields 0, which matches none of
	 * the type codes 2, 3 or 4 that callers test.
	 */
	private UnsignedInteger16 getType(CIMInstance ci) {
		UnsignedInteger16 pType = null;
		try {
			pType = (UnsignedInteger16) ci.getProperty("AdapterType").getValue();
			return pType;
		} catch (Exception ex) {
			return new UnsignedInteger16(0);
		}

	}

	@Override
	public void initialize(ProviderHandle ch) throws WBEMException {
		// Runs the base initialization first, then sets the class name this provider serves and
		// the host name used in place of the placeholder.
		super.initialize(ch);
		this.mClassName = JServerSettings.replaceSchemaClassName("WS_ObjectManagerAdapter");
		try {
			this.mServerName = this.getHostName();
		} catch (Exception e) {
			this.mServerName = "unknown";
		}

	}

	@Override
	public void initialize(WBEMServer pServer, ProviderHandle pClient, Logger pLogger) {
		// The CIMOMServices helper created here is the one close later uses to stop adapters by
		// type.
		mJServerService = new CIMOMServices(pClient, this);

		// start the PPAs (3) and then the IHAs (4) from the ObjectManagerAdapter instances
		int started = mJServerService.startProtocolAdapters(3);
		mLogger.log(Level.INFO, "Started {0} PPA's", started);
		started = mJServerService.startProtocolAdapters(4);
		mLogger.log(Level.INFO, "Started {0} IHA's", started);
	}

	/**
	 * Loads, and when start is true possibly starts, the adapter an instance describes. The
	 * one-time properties file is applied first so a new PortNumber is in the instance passed to
	 * start. The Handle class is loaded through a JServerClassLoader over the classPath entries
	 * and instantiated; type 4 becomes an IndicationHandler and type 3 a ProviderAdapter, while
	 * other types load the class but create nothing. Success records status 2; any failure records
	 * status 7 and throws a WBEMException carrying the cause.
	 */
	private CIMInstance initializeAdapter( CIMInstance ci, boolean start,
		javax.wbem.WBEMOperation operation, String classMethodName)
		throws WBEMException {
		final String protocolType;
		try {
			// A missing Name property surfaces as NullPointerException here and is turned into a
			// failure exception.
			protocolType = (String) ci.getProperty("Name").getValue();
		} catch (java.lang.NullPointerException ex) {
			throw WBEMOperationErrors.getOtherFailureException(
				ci.getObjectPath(),
				"The Name property shall not be null",
				operation,
				classMethodName);
		}
		mLogger.log(Level.INFO, "Initializing protocol adapter: {0}", protocolType);
		ci = checkProperties(ci, protocolType);

		ProviderAdapter ppAdapter = null;
		IndicationHandler ihAdapter = null;
		try { //both PPA and IHA are providers so we can create a dynamic class loader with paths from classpath
			// classPath is optional; without it the loader gets a null path list next to the
			// server base directory, with this class's loader as its parent.
			CIMProperty<?> cpClassPath = ci.getProperty("classPath");
			String[] path = null;
			if (cpClassPath != null) {
				path = (String[]) cpClassPath.getValue();
			}
			JServerClassLoader dcl = new JServerClassLoader(JServerProperties.getBasedir(), path, this.getClass().getClassLoader());
			CIMProperty<?> cp = ci.getProperty("Handle");
			String className = (String) cp.getValue();
			Class<?> cl = dcl.loadClass(className);
			// An empty or blank Name is rejected only after the class has loaded; the exception
			// thrown here is rewrapped by the catch below.
			if (protocolType.trim().length() == 0) {
				throw WBEMOperationErrors.getOtherFailureException(
					ci.getObjectPath(),
					"Name proeprty shall not be null",
					operation,
					classMethodName);
			}


			// Defaults to disabled when EnabledDefault is missing or unreadable, so such an
			// adapter is loaded and registered but not started.
			UnsignedInteger16 cvEnabledDefault = CPV_ENABLEDSTATE_DISABLED;
			try {
				cvEnabledDefault = (UnsignedInteger16) ci.getProperty("EnabledDefault").getValue();
			} catch (Exception ex) {
			}

			// A handler is put in ihaMap before initialize and start run, whereas a provider
			// adapter goes into ppaMap only after both succeed.
			if (getType(ci).equals(new UnsignedInteger16(4))) {
				ihAdapter = (IndicationHandler) cl.newInstance();
				ihaMap.put(protocolType, ihAdapter);
				ihAdapter.initialize(mHandle);
				if (start && cvEnabledDefault.equals(CPV_ENABLEDSTATE_ENABLED)) {
					ihAdapter.start(ci);
				}
			}
			else if (getType(ci).equals(new UnsignedInteger16(3))) {
				ppAdapter = (ProviderAdapter) cl.newInstance();
				ppAdapter.initialize(mHandle);

				if (start && cvEnabledDefault.equals(CPV_ENABLEDSTATE_ENABLED)) {
					ppAdapter.start(ci);
				}
				ppaMap.put(protocolType, ppAdapter);
			}
		} catch (Throwable e) {
			// Only one level of cause is unwrapped; an exception with no cause is reported itself.
			Throwable e1 = e;
			if (e1.getCause() != null) {
				e1 = e1.getCause();
			}
			// Status 7 marks the cached instance with the error health state before the failure is
			// thrown.
			updateStatus(7, ci);
			throw WBEMOperationErrors.getOtherFailureException(
				ci.getObjectPath(),
				e1,
				operation,
				classMethodName);
		}
		updateStatus(2, ci);
		return ci;
	} //end initializeAdapter

	@Override
	public UnsignedInteger32 invokeMethod(CIMObjectPath op, String methodName, CIMArgument<?>[] inArgs, CIMArgument<?>[] outArgs) throws WBEMException {
		ProviderAdapter ppAdapter = null;
		IndicationHandler ihAdapter = null;
		CIMInstance ci = getInstance(op, null);
		String name = null;
		try {
			name = (String) ci.getProperty("Name").getValue();
		} catch (java.lang.NullPointerException e) {
			return new UnsignedInteger32(2L);
		}
		UnsignedInteger16 pType = getType(ci);

		final UnsignedInteger16 ihaType = new UnsignedInteger16(4);
		final UnsignedInteger16 cpaType = new UnsignedInteger16(2);
		final UnsignedInteger16 ppaType = new UnsignedInteger16(3);
		try {
			if (pType.equals(ppaType)) { //for ppa adapters
				ppAdapter = (ProviderAdapter) ppaMap.get(name);
				if (ppAdapter == null) { //if ppAdapter is null then the adapter was not initialized
					mLogger.log(Level.INFO, "{0} POMA not initialized.", name);
					// start is false so loading never starts the adapter by itself; StartService
					// below starts it explicitly, and StopService on a never-loaded adapter loads
					// it first.
					initializeAdapter(ci, false/*don't start the profiles*/, WBEMOperation.INVOKEMETHOD, op.getObjectName() + "." + methodName);
					ppAdapter = (ProviderAdapter) ppaMap.get(name);
				}
			}
			else if (pType.equals(ihaType)) { //for iha adapters
				ihAdapter = (IndicationHandler) ihaMap.get(name);
				if (ihAdapter == null) { //if ihAdapter is null then the adapter was not initialized
					mLogger.log(Level.INFO, "{0} IHOMA not initialized", name);
					initializeAdapter(ci, false/*don't start the profiles*/, WBEMOperation.INVOKEMETHOD, op.getObjectName() + "." + methodName);
					ihAdapter = (IndicationHandler) ihaMap.get(name);
				}
			}
			else {
				throw WBEMOperationErrors.getMethodNotSupportedException(op, methodName, WBEMOperation.INVOKEMETHOD);
			}
		} catch (Throwable e) { //catch any exceptions and log them, return a failure code back to the caller
			mLogger.log(Level.WARNING, "Unexpected exception occurred, ", e);
			return new UnsignedInteger32(3L);
		}
		//if we get here then we have a valid PPA,IHA object
		//check for the correct method
		if (methodName.equalsIgnoreCase("StartService")) {
			if (pType.equals(cpaType)) {
				mLogger.log(Level.INFO, "Start the {0} CPA Service!", name);
			}
			else if (pType.equals(ppaType)) {
				mLogger.log(Level.INFO, "Start the {0} PPA Service!", name);
				if (null != ppAdapter) ppAdapter.start(ci);
			}
			else if (pType.equals(ihaType)) {
				mLogger.log(Level.INFO, "Start the {0} IHA Service!", name);
				if (null != ihAdapter) ihAdapter.start(ci);
			}

			// Status 2 sets Started true and EnabledState enabled in the cached instance.
			updateStatus(2, ci);
		}
		else if (methodName.equalsIgnoreCase("StopService")) {
			if (pType.equals(cpaType)) {
				mLogger.log(Level.INFO, "Stop the {0} CPA Service!", name);
			}
			else if (pType.equals(ppaType)) {
				mLogger.log(Level.INFO, "Stop the {0} PPA Service!", name);
				if (null != ppAdapter) ppAdapter.stop();
			}
			else if (pType.equals(ihaType)) {
				mLogger.log(Level.INFO, "Stop the {0} IHA Service!", name);
				if (null != ihAdapter) ihAdapter.stop();
			}
			// Status 10 falls to the default case in updateStatus: Started false, EnabledState
			// disabled, health OK.
			updateStatus(10, ci);
		}
		else { //return method not supported (for any ProtocolAdapter)
			// An unknown method name is thrown as not supported rather than returned as a code,
			// unlike the failures above.
			throw WBEMOperationErrors.getMethodNotSupportedException(
				op,
				methodName,
				WBEMOperation.INVOKEMETHOD);
		}
		// This is the instance updateStatus has just cached, so the repository receives the new
		// Started, EnabledState, HealthState and OperationalStatus values.
		CIMInstance newci = (CIMInstance) adapterInsts.get(name);

		mInternalProvider.modifyInstance(this.generateRepositoryInstance(newci), null);
		return new UnsignedInteger32(0L);
	}

	@Override
	public synchronized void modifyInstance(CIMInstance ci, String[] propertyList) throws WBEMException {
		if (mLogger.isLoggable(Level.FINE)) {
			mLogger.log(Level.FINE, "ObjectManagerAdapter.ModifyInstance called!");
			mLogger.log(Level.FINE, "Instance: {0}, propertyList: {1}",new Object[] {ci.toString(),Arrays.toString(propertyList)});
		}
		// Converting ci first merges its differing properties into the adapterInsts entry for its
		// Name, and that entry is what gets persisted at the end.
		CIMInstance gInst = generateInstance(ci);
		CIMObjectPath op = gInst.getObjectPath();
		if (op == null || op.getKeys() == null) {
			throw WBEMOperationErrors.getOtherFailureException(
				ci.getObjectPath(), ObjectManagerAdapterService.ERR_INVALID_OBJECT_PATH,
				WBEMOperation.MODIFYINSTANCE, null);
		}
		// The stored instance is needed only to work out which properties changed when the caller
		// gives no list.
		CIMInstance original = (CIMInstance) mInternalProvider.getInstance(op, null);
		String[] pList = propertyList;
		if (pList == null) {
			pList = getListofChanges(original, gInst);
		}
		// A null result from getListofChanges is rejected with the no-changes error.
		if (pList == null) {
			throw WBEMOperationErrors.getOtherFailureException(
				ci.getObjectPath(), "No changes were detected in the instance!", WBEMOperation.MODIFYINSTANCE, null);
		}
		// One name outside writePropNames fails the whole call before anything is written.
		for (String name : pList) {
			if (writePropNames.contains(name.toLowerCase()) == false)
				throw WBEMOperationErrors.getOtherFailureException(
					ci.getObjectPath(),
					"The propertyList contains a property name that can not be changed for this instance: " + name,
					WBEMOperation.MODIFYINSTANCE,
					null);
		}
		// Name is read from the key of the converted path, not from the instance's properties.
		CIMProperty<?> cp = op.getKey("Name");
		if (cp == null || cp.getValue() == null) {
			throw WBEMOperationErrors.getOtherFailureException(
				ci.getObjectPath(), "Invalid 'name' property", WBEMOperation.MODIFYINSTANCE, null);
		}
		String className = (String) cp.getValue();
		CIMInstance newci = (CIMInstance) adapterInsts.get(className);
			mInternalProvider.modifyInstance(this.generateRepositoryInstance(newci), null);
	}

	/**
	 * Returns rather than sets a value: the host name when the property's value is "unknown" in
	 * any case, otherwise "unknown", including for a null property or value.
	 */
	private String setSystemName(CIMProperty<?> pNameProp) {

		String propVal = "unknown";
		if (pNameProp != null && pNameProp.getValue() != null && ((String) pNameProp.getValue()).equalsIgnoreCase("unknown")) {
			propVal = this.mServerName;
		}
		return propVal;
	}

	/**
	 * Rebuilds ci with the four status properties derived from status, keeps its other properties,
	 * converts it to client form and caches it in adapterInsts under its Name; the repository is
	 * not touched, callers persist it separately. E.g. status 2 gives OperationalStatus [2],
	 * Started true, EnabledState 2, HealthState 5; status 7 gives [7], false, 3, 30.
	 */
	private void updateStatus(int status, CIMInstance ci) {
		try { //make sure anything that calls this does not break in case of failure
			final UnsignedInteger16[] statusValueArray = {new UnsignedInteger16(status)};

            // OK (2) enables the adapter and Error (7) sets the health state; everything else is disabled (3)
			UnsignedInteger16 cvHealthStatus = CPV_HEALTHSTATUS_OK;
			boolean started = false;
			UnsignedInteger16 cvEnabledState = CPV_ENABLEDSTATE_DISABLED;
			switch (status) {
				case 2:
                    started = true;
					cvEnabledState = CPV_ENABLEDSTATE_ENABLED;
                    break;
				case 7:
                    cvHealthStatus = CPV_HEALTHSTATUS_NRERROR;
					break;
				default: break;
			}

			final CIMProperty<UnsignedInteger16[]> cpOperationalStatus =
				new CIMProperty<UnsignedInteger16[]>("OperationalStatus", CIMDataType.UINT16_ARRAY_T,
				statusValueArray, false);
			final CIMProperty<UnsignedInteger16> cpHealthState =
				new CIMProperty<UnsignedInteger16>("HealthState", CIMDataType.UINT16_T, cvHealthStatus, false);
			final CIMProperty<Boolean> cpStarted =
				new CIMProperty<Boolean>("Started", CIMDataType.BOOLEAN_T, Boolean.valueOf(started), false);
			final CIMProperty<UnsignedInteger16> cpEnabledState =
				new CIMProperty<UnsignedInteger16>("EnabledState", CIMDataType.UINT16_T, cvEnabledState, false);
            
			CIMProperty<?>[] pList = {cpEnabledState, cpStarted, cpHealthState, cpOperationalStatus};
			String[] pstrList = {"OperationalStatus", "HealthState", "EnabledState", "Started"};
			ArrayList<CIMProperty<?>> newPropList = new ArrayList<CIMProperty<?>>();
			// The new status values replace any existing properties of the same name; both
			// branches add the new value.
			for (CIMProperty<?> prop : pList) {
				CIMProperty<?> p = ci.getProperty(prop.getName());
				if (p == null) {
					newPropList.add(prop);
				}
				else {
					newPropList.add(prop); //update the property
				}
			}
			String adapterName = null;
			// Name is picked up while the remaining properties are copied; without a Name property
			// nothing is cached.
			for (CIMProperty<?> p : (CIMProperty<?>[]) ci.getProperties()) {
				if (Arrays.asList(pstrList).contains(p.getName()) == false) {
					newPropList.add(p);
					if (p.getName().equalsIgnoreCase("Name")) {
						adapterName = (String) p.getValue();
					}
				}
			}
			ci = new CIMInstance( ci.getObjectPath(),
				(CIMProperty<?>[]) newPropList.toArray(new CIMProperty[newPropList.size()]));
			// generateInstance merges this into any existing cache entry for the Name, and the
			// result then replaces that entry.
			ci = generateInstance(ci);
			if (adapterName != null) {
				adapterInsts.put(adapterName, ci);
			}
		} catch (Exception e) {
			mLogger.log(Level.SEVERE, "Could not update the status values of the Object Manager Adapter instance!", e);
		}
	}

	@Override
	public void reset() throws WBEMException {
	}
}
