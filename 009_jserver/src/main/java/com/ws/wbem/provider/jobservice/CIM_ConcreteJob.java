package com.ws.wbem.provider.jobservice;

import javax.cim.UnsignedInteger16;

/**
 * The state of one job that a provider runs for a CIM method, as CIM_ConcreteJob shows it.
 */
public class CIM_ConcreteJob {

	/**
	 * CIM_ConcreteJob.JobState.
	 */
	public enum JobState {
		New(2), Starting(3), Running(4), Suspended(5), ShuttingDown(6), Completed(7), Terminated(8), Killed(9), Exception(10);

		private final UnsignedInteger16 mValue;

		JobState(final int pValue) {
			mValue = new UnsignedInteger16(pValue);
		}

		/**
		 * @return the value of the CIM property
		 */
		public UnsignedInteger16 getValue() {
			return mValue;
		}
	}

	private final String mInstanceID;

	private final JobState mJobState;

	private final UnsignedInteger16[] mOperationalStatus;

	private final String mErrorDescription;

	private String mDescription;

	/**
	 * @param pInstanceID
	 *            the job's InstanceID
	 * @param pJobState
	 *            the job's state
	 * @param pOperationalStatus
	 *            the job's OperationalStatus values
	 * @param pErrorDescription
	 *            why the job failed, or null
	 */
	public CIM_ConcreteJob(final String pInstanceID, final JobState pJobState, final UnsignedInteger16[] pOperationalStatus,
			final String pErrorDescription) {
		mInstanceID = pInstanceID;
		mJobState = pJobState;
		mOperationalStatus = pOperationalStatus;
		mErrorDescription = pErrorDescription;
	}

	public String getInstanceID() {
		return mInstanceID;
	}

	public JobState getJobState() {
		return mJobState;
	}

	public UnsignedInteger16[] getOperationalStatus() {
		return mOperationalStatus.clone();
	}

	public String getErrorDescription() {
		return mErrorDescription;
	}

	public void setDescription(final String pDescription) {
		mDescription = pDescription;
	}
}
