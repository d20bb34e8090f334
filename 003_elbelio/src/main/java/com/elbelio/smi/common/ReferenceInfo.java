/*
 * Carries a reference enumeration's parameters to the code that enumerates one end's class. For
 * each path found, addReference makes a copy in which the missing end is filled in, and passes it
 * to the association to build one result. Instances never change: the fields are final and the
 * property list is the array the caller gave.
 */
package com.elbelio.smi.common;

import com.elbelio.smi.instrumentation.ReferenceInterface;

import javax.cim.CIMObjectPath;

/**
 * A reference enumeration under way: the association's known end, the roles of both ends, what
 * the caller asked for, and the association that makes each result. The enumerated class hands
 * each of its paths to {@link #addReference(CustomCloseableIterator, CIMObjectPath)} as the other
 * end.
 */
public class ReferenceInfo {

	private final CIMObjectPath mReference1;
	private final CIMObjectPath mReference2;
	private final String mReference1Role;
	private final String mReference2Role;
	private final String[] mPropertyList;
	private final boolean mIsObjectPath;
	private final ReferenceInterface mReferenceInterface;

	/**
	 * @param reference1
	 *            the first end, or null when the enumeration finds it
	 * @param reference2
	 *            the second end, or null when the enumeration finds it
	 * @param reference1Role
	 *            the association's property that refers to the first end
	 * @param reference2Role
	 *            the association's property that refers to the second end
	 * @param propertyList
	 *            the properties of the association instances, null for all
	 * @param isObjectPath
	 *            true for paths, false for instances
	 * @param referenceInterface
	 *            the association
	 */
	public ReferenceInfo(CIMObjectPath reference1, CIMObjectPath reference2, String reference1Role,
			String reference2Role, String[] propertyList, boolean isObjectPath, ReferenceInterface referenceInterface) {
		mReference1 = reference1;
		mReference2 = reference2;
		mReference1Role = reference1Role;
		mReference2Role = reference2Role;
		mPropertyList = propertyList;
		mIsObjectPath = isObjectPath;
		mReferenceInterface = referenceInterface;
	}

	/**
	 * Adds the association instance that joins the known end with op, which takes the other end.
	 *
	 * @param iter
	 *            the results
	 * @param op
	 *            the path of an enumerated instance
	 */
	public void addReference(CustomCloseableIterator<?> iter, CIMObjectPath op) {
		// The path fills whichever end is unknown. With reference1 null, op becomes the first end
		// and the known second end stays. Otherwise op becomes the second end. Roles, property
		// list and the path flag are copied unchanged.
		ReferenceInfo both = null == mReference1 ? new ReferenceInfo(op, mReference2, mReference1Role,
				mReference2Role, mPropertyList, mIsObjectPath, mReferenceInterface) : new ReferenceInfo(mReference1, op,
				mReference1Role, mReference2Role, mPropertyList, mIsObjectPath, mReferenceInterface);
		// The association gets the enumerated path together with the completed info, which holds
		// both ends.
		mReferenceInterface.AddReference(iter, op, both);
	}

	/**
	 * @return the first end
	 */
	public CIMObjectPath getReference1() {
		return mReference1;
	}

	/**
	 * @return the second end
	 */
	public CIMObjectPath getReference2() {
		return mReference2;
	}

	/**
	 * @return the association's property that refers to the first end
	 */
	public String getReference1Role() {
		return mReference1Role;
	}

	/**
	 * @return the association's property that refers to the second end
	 */
	public String getReference2Role() {
		return mReference2Role;
	}

	/**
	 * @return the properties of the association instances, null for all
	 */
	public String[] getPropertyList() {
		return mPropertyList;
	}

	/**
	 * @return true for paths, false for instances
	 */
	public boolean isObjectPath() {
		return mIsObjectPath;
	}
}
