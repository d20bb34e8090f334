/*
 * Starts or stops the protocol adapters of one AdapterType. It enumerates WS_ObjectManagerAdapter
 * instances in the interop namespace through the given provider and invokes StartService or
 * StopService on each eligible one. Both public methods share call, which filters the adapters,
 * counts the invocations that return 0, and logs failures instead of throwing them. The result is
 * therefore always a count, possibly 0.
 */
package com.ws.wbem.jserver.services;

import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.jserver.JServerSettings;

import com.ws.wbem.jserver.profiles.common.BaseInstanceProvider;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.CIMArgument;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.wbem.provider.ProviderHandle;

/**
 * Starts and stops the protocol adapters of one AdapterType (2 client, 3 provider, 4 indication
 * handler) through the provider of WS_ObjectManagerAdapter, by its StartService and StopService
 * methods.
 */
public class CIMOMServices {

	private static final Logger mLogger = Logger.getLogger("com.ws.wbem.jserver");
	private static final UnsignedInteger16 ENABLED = new UnsignedInteger16(2);
	private static final UnsignedInteger32 OK = new UnsignedInteger32(0L);

	private final ProviderHandle mHandle;
	private final BaseInstanceProvider mAdapters;

	/**
	 * @param pHandle
	 *            the server's handle
	 * @param pAdapters
	 *            the provider of WS_ObjectManagerAdapter
	 */
	public CIMOMServices(ProviderHandle pHandle, BaseInstanceProvider pAdapters) {
		mHandle = pHandle;
		mAdapters = pAdapters;
	}

	/**
	 * Starts the adapters of a type whose EnabledDefault is Enabled.
	 * 
	 * @param pType
	 *            the AdapterType
	 * @return how many were started
	 */
	public int startProtocolAdapters(int pType) {
		return call(pType, "StartService");
	}

	/**
	 * Stops the started adapters of a type.
	 * 
	 * @param pType
	 *            the AdapterType
	 * @return how many were stopped
	 */
	public int stopProtocolAdapters(int pType) {
		return call(pType, "StopService");
	}

	private int call(int pType, String pMethod) {
		int count = 0;
		try {
			Iterator<CIMInstance> iter = mAdapters.enumerateInstances(new CIMObjectPath(null, null, null,
					JServerProperties.getInteropNamespace(), JServerSettings.replaceSchemaClassName("WS_ObjectManagerAdapter"),
					null), null, null, null, false);
			// A null iterator is treated as no adapters.
			while (null != iter && iter.hasNext()) {
				CIMInstance ci = iter.next();
				Object type = ci.getPropertyValue("AdapterType");
				boolean start = "StartService".equals(pMethod);
				// An adapter is skipped when it has no AdapterType or another type. When starting,
				// it is also skipped if EnabledDefault is not 2; when stopping, if Started is not
				// true. So a start for type 2 touches only type 2 adapters whose EnabledDefault is
				// 2.
				if (null == type || ((Number) type).intValue() != pType
						|| (start ? !ENABLED.equals(ci.getPropertyValue("EnabledDefault")) : !Boolean.TRUE.equals(ci
								.getPropertyValue("Started")))) {
					continue;
				}
				try {
					// Only a return of 0 is counted. Any other return value goes uncounted, and an
					// exception is logged before the loop moves to the next adapter.
					if (OK.equals(mAdapters.invokeMethod(ci.getObjectPath(), pMethod, new CIMArgument<?>[0],
							new CIMArgument<?>[0]))) {
						count++;
					}
				} catch (Exception e) {
					mLogger.log(Level.SEVERE, pMethod + " failed for " + ci.getObjectPath(), e);
				}
			}
		} catch (Exception e) {
			// If the enumeration itself fails, the adapters already handled stay in the count.
			mLogger.log(Level.SEVERE, "Could not enumerate the protocol adapters", e);
		}
		return count;
	}
}
