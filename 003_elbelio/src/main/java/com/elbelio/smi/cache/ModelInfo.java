/*
 * Reads the model ID once, in the constructor, from the key-value API's storage information, and
 * rejects any ID other than the three constants, so every instance holds one of them. A missing
 * answer or a failing call becomes a WBEMException with CIM_ERR_FAILED; an unknown ID becomes one
 * with CIM_ERR_NOT_SUPPORTED. The name is chosen from the ID, and the highest pool ID is the same
 * for all three models.
 */
package com.elbelio.smi.cache;

import com.elbelio.lanvivan.rmi.SanResponse;

import javax.wbem.WBEMException;

/**
 * The model of an array, read once through the key-value API's storage information: its model
 * ID, a name that tells its size class (the small models' names hold "200", the middle ones' "600"
 * and the large ones' "800") and the highest pool ID it allows.
 */
public class ModelInfo {

	private static final int SMALL = 8320;

	private static final int MIDDLE = 8340;

	private static final int LARGE = 8360;

	private final int modelID;

	/**
	 * @param rmiObj
	 *            the array's connection
	 * @throws WBEMException
	 *             when the array's model cannot be read or is not known
	 */
	ModelInfo(final RMIObjectCache rmiObj) throws WBEMException {
		try {
			final SanResponse response = rmiObj.keyValueAPI_InvokeKeyValueAPI(KeyValuePairConstants.SAN_READ_STORAGE_INFO, true);
			if (null == response) {
				throw new WBEMException(WBEMException.CIM_ERR_FAILED, "No answer to " + KeyValuePairConstants.SAN_READ_STORAGE_INFO);
			}
			modelID = response.getInt("Model");
		} catch (WBEMException we) {
			// Rethrown as it is, so the no-answer error above is not wrapped by the general catch
			// below.
			throw we;
		} catch (Exception e) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Unable to read the model of the array", null, e);
		}
		if (SMALL != modelID && MIDDLE != modelID && LARGE != modelID) {
			throw new WBEMException(WBEMException.CIM_ERR_NOT_SUPPORTED, "Unknown model " + modelID);
		}
	}

	/**
	 * @return the model ID, as the key-value API's storage information gives it
	 */
	public int getModelID() {
		return modelID;
	}

	/**
	 * @return the model's name
	 */
	public String getModelName() {
		return SMALL == modelID ? "HM800S 200" : (MIDDLE == modelID ? "HM800M 600" : "HM800H 800");
	}

	/**
	 * @return the highest pool ID
	 */
	public short getMaxThinPool() {
		return 127;
	}
}
