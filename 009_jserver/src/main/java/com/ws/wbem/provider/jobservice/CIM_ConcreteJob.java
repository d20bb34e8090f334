/*
 * Tracks one job's life and renders it as a CIM instance on request. The short constructor creates
 * the job New with OperationalStatus 2 and 15. setRunning and setPercentComplete move it forward,
 * and setDone ends it and records the completion time. getCIMInstance builds a fresh instance from
 * the current fields. Fields read by the getters are volatile, and the updates that change several
 * fields, as well as the rendering, are synchronized. A rendered instance therefore never pairs
 * one state with another state's OperationalStatus.
 */
package com.ws.wbem.provider.jobservice;

import java.util.ArrayList;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMDateTimeAbsolute;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;

/**
 * The state of one job that a provider runs for a CIM method, as CIM_ConcreteJob shows it.
 */
public class CIM_ConcreteJob {

	/**
	 * CIM_ConcreteJob.JobState.
	 */
	public enum JobState {
		/**
		 * Each constant carries its JobState number, for example Running is 4 and Exception is 10;
		 * isFinished treats only Completed and Exception as ended.
		 */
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

	/** The class of the job's instances. */
	public static final String CLASS_NAME = "HITACHI_ConcreteJob";

	/**
	 * Volatile because getJobState and isFinished read it without the lock while the setters write
	 * it.
	 */
	private volatile JobState mJobState;

	/**
	 * Always replaced as a whole array rather than changed in place, and handed out only as
	 * copies, so readers never see a half-updated status.
	 */
	private volatile UnsignedInteger16[] mOperationalStatus;

	private volatile String mErrorDescription;

	private String mDescription;

	private String mName;

	private String mOwner;

	private volatile int mPercentComplete;

	/**
	 * Set once when the object is built, which makes it the submission time; TimeOfLastStateChange
	 * starts out equal to it.
	 */
	private final CIMDateTimeAbsolute mTimeSubmitted = new CIMDateTimeAbsolute();

	private volatile CIMDateTimeAbsolute mStartTime;

	private volatile CIMDateTimeAbsolute mTimeOfLastStateChange = mTimeSubmitted;

	/**
	 * Stays 0 until setDone runs.
	 */
	private volatile long mCompletedMillis;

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
		// The array is kept as given, not copied.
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
		// Returns a copy, so callers can't change the job's status through it.
		return mOperationalStatus.clone();
	}

	public String getErrorDescription() {
		return mErrorDescription;
	}

	public void setDescription(final String pDescription) {
		mDescription = pDescription;
	}

	/**
	 * @param pInstanceID
	 *            the job's InstanceID
	 * @param pName
	 *            the job's Name: the method that it runs
	 * @param pOwner
	 *            the user who asked for it
	 */
	public CIM_ConcreteJob(final String pInstanceID, final String pName, final String pOwner) {
		// A new job starts New, with no start time, 0 percent and no error.
		this(pInstanceID, JobState.New, new UnsignedInteger16[] { new UnsignedInteger16(2), new UnsignedInteger16(15) }, null);
		mName = pName;
		mOwner = pOwner;
	}

	/**
	 * Sets the job running.
	 *
	 * @param pPercentComplete
	 *            how much of it is done
	 */
	public synchronized void setRunning(final int pPercentComplete) {
		// StartTime is set only on the first call, so later progress updates keep the original
		// start.
		if (mStartTime == null) {
			mStartTime = new CIMDateTimeAbsolute();
		}
		mPercentComplete = pPercentComplete;
		mJobState = JobState.Running;
		// Running drops any second status value and leaves only 2.
		mOperationalStatus = new UnsignedInteger16[] { new UnsignedInteger16(2) };
		mTimeOfLastStateChange = new CIMDateTimeAbsolute();
	}

	/**
	 * @param pPercentComplete
	 *            how much of the job is done
	 */
	public void setPercentComplete(final int pPercentComplete) {
		// Changes only the percentage: state, status and timestamps are left alone.
		mPercentComplete = pPercentComplete;
	}

	/**
	 * Ends the job: Completed with OperationalStatus OK and Completed, or Exception with Error
	 * and Completed and the error's description.
	 *
	 * @param pError
	 *            why the job failed, or null when it did its work
	 */
	public synchronized void setDone(final Throwable pError) {
		if (pError == null) {
			// Success forces the percentage to 100, so a job last reported at 40 shows 100 once
			// done.
			mPercentComplete = 100;
			setState(JobState.Completed, 2, 17);
		} else {
			// The message is preferred; an exception without one, such as new RuntimeException(),
			// records its toString, which is then the class name.
			mErrorDescription = pError.getMessage() == null ? pError.toString() : pError.getMessage();
			setState(JobState.Exception, 6, 17);
		}
		// Taken last, from the wall clock, so a reader without the lock can see the finished state
		// just before this value is set.
		mCompletedMillis = System.currentTimeMillis();
	}

	/**
	 * @return whether the job has ended (Completed or Exception)
	 */
	public boolean isFinished() {
		return mJobState == JobState.Completed || mJobState == JobState.Exception;
	}

	/**
	 * @return when the job ended, in milliseconds since the epoch, or 0 while it runs
	 */
	public long getCompletedMillis() {
		return mCompletedMillis;
	}

	/**
	 * Called only under the lock from setDone; it changes the state, a fresh two-value status and
	 * the change time together.
	 */
	private void setState(final JobState pState, final int pStatus, final int pSubStatus) {
		mJobState = pState;
		mOperationalStatus = new UnsignedInteger16[] { new UnsignedInteger16(pStatus), new UnsignedInteger16(pSubStatus) };
		mTimeOfLastStateChange = new CIMDateTimeAbsolute();
	}

	/**
	 * @param pOwningElement
	 *            the path of the service that owns the job: its host and namespace
	 * @return the job's object path
	 */
	public CIMObjectPath getCIMObjectPath(final CIMObjectPath pOwningElement) {
		// Only scheme, host, port and namespace come from the owning element; the class and the
		// single key, InstanceID, belong to the job.
		return new CIMObjectPath(pOwningElement.getScheme(), pOwningElement.getHost(), pOwningElement.getPort(),
				pOwningElement.getNamespace(), CLASS_NAME,
				new CIMProperty<?>[] { new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, mInstanceID, true) });
	}

	/**
	 * @param pOwningElement
	 *            the path of the service that owns the job
	 * @return the job as a CIM instance
	 */
	public synchronized CIMInstance getCIMInstance(final CIMObjectPath pOwningElement) {
		List<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>();
		// Only InstanceID is a key. Name and ElementName both take the job's name, and fields
		// never set, such as StartTime before the job runs, go out as null values.
		props.add(new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, mInstanceID, true));
		props.add(new CIMProperty<String>("Name", CIMDataType.STRING_T, mName));
		props.add(new CIMProperty<String>("ElementName", CIMDataType.STRING_T, mName));
		props.add(new CIMProperty<String>("Description", CIMDataType.STRING_T, mDescription));
		props.add(new CIMProperty<String>("Owner", CIMDataType.STRING_T, mOwner));
		props.add(new CIMProperty<UnsignedInteger16>("JobState", CIMDataType.UINT16_T, mJobState.getValue()));
		// A copy, so the instance never shares the array with the job.
		props.add(new CIMProperty<UnsignedInteger16[]>("OperationalStatus", CIMDataType.UINT16_ARRAY_T, mOperationalStatus.clone()));
		props.add(new CIMProperty<UnsignedInteger16>("PercentComplete", CIMDataType.UINT16_T, new UnsignedInteger16(mPercentComplete)));
		props.add(new CIMProperty<String>("ErrorDescription", CIMDataType.STRING_T, mErrorDescription));
		props.add(new CIMProperty<CIMDateTimeAbsolute>("TimeSubmitted", CIMDataType.DATETIME_T, mTimeSubmitted));
		props.add(new CIMProperty<CIMDateTimeAbsolute>("StartTime", CIMDataType.DATETIME_T, mStartTime));
		props.add(new CIMProperty<CIMDateTimeAbsolute>("TimeOfLastStateChange", CIMDataType.DATETIME_T, mTimeOfLastStateChange));
		// Always true; the job object itself never deletes anything.
		props.add(new CIMProperty<Boolean>("DeleteOnCompletion", CIMDataType.BOOLEAN_T, Boolean.TRUE));
		return new CIMInstance(getCIMObjectPath(pOwningElement), props.toArray(new CIMProperty<?>[props.size()]));
	}
}
