/*
 * Reads one iSCSI port's network conditions, its ID and MAC address, from the array with a single
 * key-value request naming only that port. It keeps them as an immutable snapshot that can be
 * copied and printed. find() builds and sends the request and picks the matching port from the
 * reply. The private constructor extracts the fields; any failure in either step becomes a
 * WBEMException.
 */
package com.elbelio.smi.common;

import com.elbelio.lanvivan.data.SanData;
import com.elbelio.lanvivan.data.SanObject;
import com.elbelio.lanvivan.rmi.SanRemote;
import com.elbelio.lanvivan.rmi.SanRequest;
import com.elbelio.lanvivan.rmi.SanResponse;
import com.elbelio.smi.cache.KeyValuePairConstants;
import com.elbelio.smi.cache.RMIObjectCache;

import java.util.Arrays;

import javax.wbem.WBEMException;

/**
 * The network conditions of one iSCSI port, read from the array through the key-value API
 * (iSCSIreadPortNetworkConditions) for that port. FCPort reads it the first time an iSCSI port's
 * address is asked for and keeps it.
 */
public class ISCSIreadPortNetworkConditions extends AbstractBaseCommonObject {

	private static final long serialVersionUID = 1L;

	private final int mId;
	private final int[] mMacAddress;

	/**
	 * Any failure to read the ID or MAC address is wrapped, so callers only ever see
	 * WBEMException.
	 */
	private ISCSIreadPortNetworkConditions(final String serialNum, final SanObject port) throws WBEMException {
		super(serialNum);
		try {
			mId = port.getInt(KeyValuePairConstants.PN_ID);
			mMacAddress = port.getIntArray(KeyValuePairConstants.PN_MAC_ADDRESS);
		} catch (Exception e) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Error getting the network conditions of an iSCSI port", null, e);
		}
	}

	/**
	 * A copy of other.
	 * 
	 * @param other
	 *            the conditions to copy
	 */
	public ISCSIreadPortNetworkConditions(final ISCSIreadPortNetworkConditions other) {
		super(other.getSerialNumber());
		mId = other.mId;
		// The MAC array is cloned, so the copy and the original never share it.
		mMacAddress = other.mMacAddress.clone();
	}

	/**
	 * Reads the network conditions of a port from the array.
	 * 
	 * @param rmiObj
	 *            the array's connection
	 * @param portID
	 *            the port
	 * @return its conditions, or null when the array reports none for that port
	 * @throws WBEMException
	 *             when the read fails
	 */
	public static ISCSIreadPortNetworkConditions find(final RMIObjectCache rmiObj, final short portID) throws WBEMException {
		final String serialNum = rmiObj.getSMISMappingContainer().getSerialNumber();
		final String function = KeyValuePairConstants.FN_I_SCS_IREAD_PORT_NETWORK_CONDITIONS;
		try {
			final SanRemote sanRemote = rmiObj.keyValueAPI_GetSanRemote();
			final SanData generalParameter = rmiObj.keyValueAPI_GetStorageInfoParam(sanRemote, "127.0.0.1");
			rmiObj.addAccountInfo(generalParameter);
			final SanRequest request = sanRemote.newRequest(generalParameter, function);
			// The request lists exactly one port, carrying only its ID, so the reply is expected
			// to describe just that port.
			request.newList(KeyValuePairConstants.PN_I_SCSI_PORTS).addObj().putInt(KeyValuePairConstants.PN_ID, portID);
			final SanResponse response = rmiObj.keyValueAPI_Invoke(function, sanRemote, generalParameter, request, true);
			for (final SanObject port : response.getList(KeyValuePairConstants.PN_I_SCSI_PORTS)) {
				// The reply is still checked by ID; the short portID widens to int for the
				// comparison, and a reply without that ID yields null.
				if (port.getInt(KeyValuePairConstants.PN_ID) == portID) {
					return new ISCSIreadPortNetworkConditions(serialNum, port);
				}
			}
			return null;
		} catch (WBEMException we) {
			// WBEMExceptions pass through unchanged; only other exceptions are wrapped, with the
			// port and serial number in the message.
			throw we;
		} catch (Exception e) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, e + " reading the network conditions of port " + portID
					+ " on " + serialNum, null, e);
		}
	}

	/**
	 * @return the port's MAC address as hex digits, two per octet, like a port WWN
	 */
	public String getMacAddressAsString() {
		final StringBuilder ret = new StringBuilder();
		for (final int octet : mMacAddress) {
			// Masking with 0xff keeps the low byte, so each element prints as exactly two
			// uppercase hex digits. For example, {0, 17, 170} gives "0011AA".
			ret.append(String.format("%02X", octet & 0xff));
		}
		return ret.toString();
	}

	@Override
	public boolean equals(final Object obj) {
		return super.equals(obj) && mId == ((ISCSIreadPortNetworkConditions) obj).mId
				&& Arrays.equals(mMacAddress, ((ISCSIreadPortNetworkConditions) obj).mMacAddress);
	}

	@Override
	public int hashCode() {
		// Combines the same fields equals() compares, and hashes the MAC by content through
		// Arrays.hashCode.
		return (super.hashCode() * 31 + mId) * 31 + Arrays.hashCode(mMacAddress);
	}

	@Override
	public String toString() {
		return "ISCSIreadPortNetworkConditions [id=" + mId + ", macAddress=" + getMacAddressAsString() + "]";
	}
}
