/*
 * Reads a client's storage-setting goal once through the provider handle, then answers whether an
 * element's values fit it. Each check method names a property, and inRange reads that name's Min
 * and Max from the stored instance. The goal is therefore read once and can be checked many times
 * without further server calls.
 */
package com.elbelio.smi.common;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger8;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

/**
 * The ranges that a client's goal (a CIM_StorageSetting) asks of a storage element: a value fits
 * when it lies within the goal's Min and Max; an unset bound, or an unset ParityLayout, allows
 * any value.
 */
public class GoalStorageSettingValues {

	private final CIMInstance mGoal;

	/**
	 * @param pGoal
	 *            the goal's path
	 * @param pHandle
	 *            the server, to read the goal
	 * @throws WBEMException
	 *             when the goal cannot be read
	 */
	public GoalStorageSettingValues(final CIMObjectPath pGoal, final ProviderHandle pHandle) throws WBEMException {
		mGoal = pHandle.getInstance(pGoal, null);
		// A missing goal becomes CIM_ERR_NOT_FOUND here, so the checks can use mGoal without null
		// tests.
		if (null == mGoal) {
			throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, "No goal " + pGoal);
		}
	}

	private boolean inRange(final String pName, final long pValue) {
		final Object min = mGoal.getPropertyValue(pName + "Min");
		final Object max = mGoal.getPropertyValue(pName + "Max");
		// Bounds are inclusive: with DataRedundancyMin 1 and no Max, the values 1 and 4 fit but 0
		// does not. A non-null bound must be a Number, as the javax.cim unsigned types are.
		return (null == min || ((Number) min).longValue() <= pValue) && (null == max || pValue <= ((Number) max).longValue());
	}

	public boolean checkDataRedundancy(final UnsignedInteger16 pValue) {
		// pValue must not be null; its unsigned value widens to long, so the comparison has no
		// sign issue.
		return inRange("DataRedundancy", pValue.longValue());
	}

	public boolean checkDeltaReservation(final UnsignedInteger8 pValue) {
		return inRange("DeltaReservation", pValue.longValue());
	}

	public boolean checkExtentStripeLength(final UnsignedInteger16 pValue) {
		return inRange("ExtentStripeLength", pValue.longValue());
	}

	public boolean checkPackageRedundancy(final UnsignedInteger16 pValue) {
		return inRange("PackageRedundancy", pValue.longValue());
	}

	/**
	 * @param pValue
	 *            the element's parity layout, or null for none
	 * @return true when the goal sets no parity layout or the same one
	 */
	public boolean checkParityLayout(final UnsignedInteger16 pValue) {
		final Object goal = mGoal.getPropertyValue("ParityLayout");
		// Compared with equals, so the goal's value must have the same CIM type as pValue to
		// match; a null pValue fits only a goal with no ParityLayout.
		return null == goal || goal.equals(pValue);
	}
}
