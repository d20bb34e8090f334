/*
 * Builds the RMI objects that name array resources. getResourceNameRMIobject turns one
 * ElementNameData into a resource-name object carrying its type, number and name, and
 * getRMISetResourceInput packs a list of such objects into one set-resource-name request. Both
 * create their objects through the single RMIObjectCache fixed at construction, so every object of
 * one request comes from the same array connection. Any failure while creating or filling an
 * object is rethrown as a WBEMException with CIM_ERR_FAILED, keeping the cause.
 */
package com.elbelio.smi.jobs;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.RMIObjectMapping;

import java.util.List;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_RJiResourceName;
import lanvivan.common.Robj_interface_RJiSetResourceName_IN;

/**
 * Builds the array's requests that name LDEVs and pools.
 */
public class SetResourceNameHelper {

	/**
	 * The kinds of resource that have names, with the array's numbers for them.
	 */
	public enum ResourceType {
		/**
		 * LDEV maps to 1 and POOL to 2; getValue returns these numbers.
		 */
		LDEV(1), POOL(2);

		private final int mValue;

		ResourceType(final int pValue) {
			mValue = pValue;
		}

		/**
		 * @return the array's number for the kind
		 */
		public int getValue() {
			return mValue;
		}
	}

	private final RMIObjectCache mRMIObject;

	/**
	 * @param pSerialNumber
	 *            the array's serial number
	 * @throws WBEMException
	 *             when the array is not known
	 */
	public SetResourceNameHelper(final int pSerialNumber) throws WBEMException {
		// The mapping is looked up by the serial's decimal string, so serial 400001 is found under
		// "400001".
		this(RMIObjectMapping.getRMIObjectMapping(Integer.toString(pSerialNumber)).getRMIObject());
	}

	/**
	 * @param pRMIObject
	 *            the array's connection
	 */
	public SetResourceNameHelper(final RMIObjectCache pRMIObject) {
		mRMIObject = pRMIObject;
	}

	/**
	 * @return the array's connection
	 */
	public RMIObjectCache getRMIObject() {
		return mRMIObject;
	}

	/**
	 * @param pData
	 *            the element and its new name
	 * @return the array's object naming it
	 * @throws WBEMException
	 *             when the object can not be made
	 */
	public Robj_interface_RJiResourceName getResourceNameRMIobject(final ElementNameData pData) throws WBEMException {
		try {
			Robj_interface_RJiResourceName name = mRMIObject.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.RESOURCENAME);
			name.setIResourceType(pData.getElementType());
			// The cast keeps only the low 16 bits of the ID, so IDs from 0 to 32767 pass
			// unchanged.
			name.setNumber((short) pData.getElementID());
			name.setName(pData.getElementName());
			return name;
		} catch (Exception e) {
			// Any Exception is caught here, including one thrown by pData's getters, and the
			// message shows pData through its toString.
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Unable to make the resource name of " + pData, null, e);
		}
	}

	/**
	 * @param pNames
	 *            the names to set
	 * @return the array's request setting them
	 * @throws WBEMException
	 *             when the request can not be made
	 */
	public Robj_interface_RJiSetResourceName_IN getRMISetResourceInput(final List<Robj_interface_RJiResourceName> pNames) throws WBEMException {
		try {
			Robj_interface_RJiSetResourceName_IN in = mRMIObject.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.SETRESOURCENAME_IN);
			// The array is sized to the list, so toArray fills it in place, in list order; an
			// empty list gives a request with an empty array.
			in.setObjResourceName(pNames.toArray(new Robj_interface_RJiResourceName[pNames.size()]));
			return in;
		} catch (Exception e) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Unable to make the resource name request", null, e);
		}
	}
}
