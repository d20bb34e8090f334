/*
 * Runs the creation of thin volumes in an existing thin pool as a job of several steps. The
 * constructor builds one CreateThinVolumeData per name and uses the list as the action item. It
 * registers itself as the callback and points the affected element at the pool at once, since the
 * pool exists before the job. jobStateCallback only marks the job running and publishes its
 * instance. The array's answer is checked in jobStepCompleted, which ends the job itself on a
 * refusal and otherwise lets the engine go on.
 */
package com.elbelio.smi.jobs;

import com.elbelio.smi.common.ThinPool;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * The job that creates thin volumes of one size in a thin pool, one a name. Its affected element
 * is the pool.
 */
public class CreateModifyThinVolume extends AbstractJobImpl implements HitachiJobCallbackIF2 {

	/**
	 * One thin volume to create.
	 */
	public static class CreateThinVolumeData {
		private final ThinPool mPool;

		private final long mSize;

		private final int mEmulationType;

		private final String mElementName;

		CreateThinVolumeData(final ThinPool pPool, final long pSize, final int pEmulationType, final String pElementName) {
			mPool = pPool;
			mSize = pSize;
			mEmulationType = pEmulationType;
			mElementName = pElementName;
		}

		/**
		 * @return the pool
		 */
		public ThinPool getThinPool() {
			return mPool;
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

		@Override
		public String toString() {
			return "CreateThinVolumeData [pool=" + mPool.getPoolID() + ", size=" + mSize + ", name=" + mElementName + "]";
		}
	}

	/**
	 * There is one entry per volume, in the order of the names given. The same list is handed to
	 * the engine as the action item.
	 */
	private final List<CreateThinVolumeData> mVolumes = new ArrayList<CreateThinVolumeData>();

	/**
	 * @param pUserName
	 *            the user asking
	 * @param pIPAddress
	 *            the user's host
	 * @param pOwningService
	 *            the service that owns the job
	 * @param pPool
	 *            the thin pool
	 * @param pSize
	 *            each volume's size in bytes
	 * @param pEmulationType
	 *            the volumes' emulation type
	 * @param pElementNames
	 *            the volumes' names, one a volume; null for one volume with no name
	 */
	public CreateModifyThinVolume(final String pUserName, final String pIPAddress, final CIMObjectPath pOwningService, final ThinPool pPool,
			final long pSize, final int pEmulationType, final String[] pElementNames) {
		super(pPool.getSerialNumber(), "CreateOrModifyElementFromStoragePool", pUserName, pIPAddress, pOwningService,
				"HITACHI_AffectedJobElementThinProvisioningPool", "HITACHI_StorageCSOwningJobElement", null);
		// A null name array gives one unnamed volume, and an empty array gives none.
		for (String name : pElementNames == null ? new String[] { null } : pElementNames) {
			mVolumes.add(new CreateThinVolumeData(pPool, pSize, pEmulationType, name));
		}
		setActionItem(mVolumes);
		setCallback(this);
		// A failure here only logs a warning. The job is still made, but it has no affected
		// element.
		try {
			setAffectedElements(new CIMObjectPath[] { BaseInstrumentation.getInstrumentationInstance(
					"com.elbelio.smi.instrumentation.ThinProvisioningPoolInstrumentation").generateObjectPath(pOwningService, pPool) });
		} catch (Exception e) {
			mLogger.log(Level.WARNING, "Unable to generate the path of thin pool " + pPool.getPoolID(), e);
		}
	}

	@Override
	protected List<CreateThinVolumeData> getActionItem() {
		return mVolumes;
	}

	@Override
	protected Coalescable getCoalescableObject() {
		return new CoalescedCreateModifyThinVolume();
	}

	@Override
	public void jobStateCallback(final CallBackType type) throws WBEMException {
		// The outcome is that of the request; the engine records it.
		if (type == CallBackType.BEFORE_TRANSACTION) {
			getHitachiJobServiceObject().markServerJobStarted(5);
		}
		if (type != CallBackType.AFTER_JOB_COMPLETE) {
			getHitachiJobServiceObject().updateJob(getJob().getCIMInstance(getOwningElement()));
		}
	}

	/**
	 * After the creation step: a refused request ends the job.
	 */
	@Override
	public boolean jobStepCompleted(final StepCompleted step) {
		try {
			// Only a WBEMException from getRMIResult makes this step fail; any other outcome lets
			// the job go on.
			getRMIResult();
			return true;
		} catch (WBEMException we) {
			// The job is marked done with the error first, then complete. The done(null) inside
			// markServerjobComplete is ignored because a finished job is not marked done again, so
			// the error stands.
			getHitachiJobServiceObject().markServerJobDone(we);
			getHitachiJobServiceObject().markServerjobComplete();
			// Returning false tells the engine that the job failed and is over.
			return false;
		}
	}

	@Override
	public String toString() {
		return "CreateModifyThinVolume " + mVolumes;
	}
}
