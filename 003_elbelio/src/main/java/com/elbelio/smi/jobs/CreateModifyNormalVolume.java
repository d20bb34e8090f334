/*
 * Runs the creation of one or more volumes of one size in a parity group as a tracked job. The
 * constructor turns the names into one CreateNormalVolumeData each, keeps them in a list that is
 * also the action item, and registers the object as its callback. processResult looks each volume
 * up by its mCreatedDNStr, which is set through setCreatedDNStr, so that value must be filled in
 * before the transaction ends. After the transaction, processResult waits in the cache for each
 * volume, collects their paths as the affected elements and ends the job. Every step but the last
 * publishes the job's instance.
 */
package com.elbelio.smi.jobs;

import com.elbelio.smi.common.ChassisArrayGroup;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import java.util.ArrayList;
import java.util.List;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * The job that creates volumes of one size in a parity group (a normal pool), one a name.
 */
public class CreateModifyNormalVolume extends AbstractJobImpl implements HitachiJobCallbackIF {

	/**
	 * One volume to create.
	 */
	public static class CreateNormalVolumeData {
		private final ChassisArrayGroup mCag;

		private final long mSize;

		private final int mEmulationType;

		private final String mElementName;

		/**
		 * This field is not final because it is only known once the volume exists. It stays null
		 * until setCreatedDNStr is called, and processResult's cache lookup depends on it.
		 */
		private String mCreatedDNStr;

		CreateNormalVolumeData(final ChassisArrayGroup pCag, final long pSize, final int pEmulationType, final String pElementName) {
			mCag = pCag;
			mSize = pSize;
			mEmulationType = pEmulationType;
			mElementName = pElementName;
		}

		/**
		 * @return the parity group
		 */
		public ChassisArrayGroup getChassisArrayGroup() {
			return mCag;
		}

		/**
		 * @return the size in bytes
		 */
		public long getSize() {
			return mSize;
		}

		/**
		 * @return the emulation type
		 */
		public int getEmulationType() {
			return mEmulationType;
		}

		/**
		 * @return the volume's name
		 */
		public String getElementName() {
			return mElementName;
		}

		/**
		 * @param pDN
		 *            the DN of the volume made
		 */
		public void setCreatedDNStr(final String pDN) {
			mCreatedDNStr = pDN;
		}

		@Override
		public String toString() {
			return "CreateNormalVolumeData [" + mCag + ", size=" + mSize + ", name=" + mElementName + ", dn=" + mCreatedDNStr + "]";
		}
	}

	/**
	 * There is one entry per volume, in the order of the names given. The same list object is the
	 * action item, so an entry changed through either is the same object.
	 */
	private final List<CreateNormalVolumeData> mVolumes = new ArrayList<CreateNormalVolumeData>();

	/**
	 * @param pUserName
	 *            the user asking
	 * @param pIPAddress
	 *            the user's host
	 * @param pOwningService
	 *            the service that owns the job
	 * @param pInPool
	 *            the pool's path
	 * @param pCag
	 *            the parity group of the pool
	 * @param pSize
	 *            each volume's size in bytes
	 * @param pEmulationType
	 *            the volumes' emulation type
	 * @param pElementNames
	 *            the volumes' names, one a volume; null for one volume with no name
	 */
	public CreateModifyNormalVolume(final String pUserName, final String pIPAddress, final CIMObjectPath pOwningService, final CIMObjectPath pInPool,
			final ChassisArrayGroup pCag, final long pSize, final int pEmulationType, final String[] pElementNames) {
		super(pCag.getSerialNumber(), "CreateOrModifyElementFromStoragePool", pUserName, pIPAddress, pOwningService,
				"HITACHI_AffectedJobElementStorageVolume", "HITACHI_StorageCSOwningJobElement", null);
		// A null name array stands for one volume with no name, and an empty array gives no
		// volumes at all; the job then ends with no affected elements. Example: {"a", "b"} adds
		// two entries, each of size pSize in pCag.
		for (String name : pElementNames == null ? new String[] { null } : pElementNames) {
			mVolumes.add(new CreateNormalVolumeData(pCag, pSize, pEmulationType, name));
		}
		// The live list is handed over, which is why getActionItem returns mVolumes itself.
		setActionItem(mVolumes);
		setCallback(this);
	}

	@Override
	protected List<CreateNormalVolumeData> getActionItem() {
		return mVolumes;
	}

	@Override
	protected Coalescable getCoalescableObject() {
		return new CoalescedCreateModifyNormalVolume();
	}

	/**
	 * Marks the job running before the transaction; after it, waits for the new volumes in the cache,
	 * which are the affected elements. The job's instance is updated at each step but the last.
	 */
	@Override
	public void jobStateCallback(final CallBackType type) throws WBEMException {
		if (type == CallBackType.BEFORE_TRANSACTION) {
			getHitachiJobServiceObject().markServerJobStarted(5);
		} else if (type == CallBackType.AFTER_TRANSACTION) {
			processResult();
		}
		if (type != CallBackType.AFTER_JOB_COMPLETE) {
			getHitachiJobServiceObject().updateJob(getJob().getCIMInstance(getOwningElement()));
		}
	}

	/**
	 * Volumes are awaited one by one in list order, so the affected elements line up with the
	 * names given. The first failure stops the loop, and the job ends with an error and no
	 * affected elements.
	 */
	private void processResult() {
		WBEMException we = null;
		try {
			getRMIResult();
			List<CIMObjectPath> paths = new ArrayList<CIMObjectPath>();
			BaseInstrumentation bi = BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageVolumeInstrumentation");
			for (CreateNormalVolumeData data : mVolumes) {
				DeviceNumber dn = waitForCache(() -> DeviceNumber.find(data.mCreatedDNStr,
						RMIObjectMapping.getRMIObjectMapping(getDeviceSerial()).getRMIObject()), true);
				paths.add(bi.generateObjectPath(getOwningElement(), dn));
			}
			setAffectedElements(paths.toArray(new CIMObjectPath[paths.size()]));
		} catch (WBEMException e) {
			we = e;
		} catch (Exception e) {
			// Any other failure, such as one while generating a path, is wrapped as
			// CIM_ERR_FAILED, so it too ends the job as failed instead of escaping the method.
			we = new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
		}
		getHitachiJobServiceObject().markServerJobDone(we);
	}

	@Override
	public String toString() {
		return "CreateModifyNormalVolume " + mVolumes;
	}
}
