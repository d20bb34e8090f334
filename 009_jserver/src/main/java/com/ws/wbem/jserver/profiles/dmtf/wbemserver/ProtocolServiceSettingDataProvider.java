/*
 * Handles SetEnabledCipherSuites on protocol service setting data and passes every other method to
 * the base provider. The call validates the requested suites and compares them with the stored
 * EnabledCipherSuites. It writes only that property when the two differ, then has
 * ProtocolServiceProvider reset the started HTTPS endpoints so they pick up the new list.
 */
package com.ws.wbem.jserver.profiles.dmtf.wbemserver;

import com.ws.utilities.CipherUtilities;
import com.ws.wbem.jserver.profiles.common.BaseInstanceProvider;
import com.ws.wbem.jserver.profiles.common.ProtocolIFType;

import java.util.Arrays;
import java.util.logging.Level;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger32;
import javax.wbem.WBEMException;

/**
 * The provider of the protocol services' setting data (WS_ProtocolServiceSettingData and its
 * subclasses), kept in the repository. Its method SetEnabledCipherSuites sets the cipher suites
 * (EnabledCipherSuites) that the HTTPS endpoints offer, and opens the open HTTPS endpoints again,
 * as they read their TLS settings when they open.
 */
public class ProtocolServiceSettingDataProvider extends BaseInstanceProvider {

	private static final String CPN_ENABLEDCIPHERSUITES = "EnabledCipherSuites";
	private static final UnsignedInteger32 COMPLETED = new UnsignedInteger32(0);
	private static final UnsignedInteger32 FAILED = new UnsignedInteger32(4);
	private static final UnsignedInteger32 INVALID_PARAMETER = new UnsignedInteger32(5);

	/**
	 * SetEnabledCipherSuites, whose CipherSuites (no value: the runtime's defaults) replace
	 * EnabledCipherSuites, if they differ: returns 0 when done, 5 when a suite is one this Java
	 * does not support, 4 when an HTTPS endpoint can not be opened again.
	 */
	@Override
	public UnsignedInteger32 invokeMethod(CIMObjectPath pPath, String pMethodName, CIMArgument<?>[] pInArgs,
			CIMArgument<?>[] pOutArgs) throws WBEMException {
		if (!"SetEnabledCipherSuites".equalsIgnoreCase(pMethodName))
			return super.invokeMethod(pPath, pMethodName, pInArgs, pOutArgs);
		// Stays null when no CipherSuites argument is given or it has no value; if several are
		// given, the last one wins.
		String[] cipherSuites = null;
		for (CIMArgument<?> arg : pInArgs)
			if ("CipherSuites".equalsIgnoreCase(arg.getName()))
				cipherSuites = (String[]) arg.getValue();
		String invalidCiphers = CipherUtilities.validateCiphers(cipherSuites);
		if (null != invalidCiphers) {
			mLogger.log(Level.SEVERE, "SetEnabledCipherSuites of {0} refused these invalid ciphers: {1}", new Object[] {
					pPath, invalidCiphers });
			return INVALID_PARAMETER;
		}
		CIMInstance ci = mInternalProvider.getInstance(pPath, null);
		// Arrays.equals treats two nulls as equal, so asking again for the defaults when none are
		// stored returns 0 without touching the endpoints. Order counts, so the same suites in
		// another order are a change.
		if (Arrays.equals(cipherSuites, (String[]) ci.getPropertyValue(CPN_ENABLEDCIPHERSUITES)))
			return COMPLETED;
		CIMProperty<?>[] props = { new CIMProperty<String[]>(CPN_ENABLEDCIPHERSUITES, CIMDataType.STRING_ARRAY_T,
				cipherSuites) };
		// Only EnabledCipherSuites is named as modified, so the rest of the stored instance is
		// kept.
		mInternalProvider.modifyInstance(deriveInstance(ci, props), new String[] { CPN_ENABLEDCIPHERSUITES });
		// The new list stays stored even when reopening fails and 4 is returned.
		try {
			ProtocolServiceProvider.reopenEndPoints(ProtocolIFType.HTTPS);
		}
		catch (WBEMException e) {
			mLogger.log(Level.SEVERE, "Could not open the HTTPS endpoints again", e);
			return FAILED;
		}
		return COMPLETED;
	}
}
