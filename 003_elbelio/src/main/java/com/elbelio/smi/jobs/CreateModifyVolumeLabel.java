package com.elbelio.smi.jobs;

import com.elbelio.smi.common.AbstractBaseCommonObject;
import com.ws.wbem.provider.jobservice.CIM_ConcreteJob;

import java.util.UUID;

import javax.cim.CIMObjectPath;
import javax.cim.UnsignedInteger16;

/**
 * The CreateOrModifyVolumeLabel job: gives an element (a volume, a pool) a new ElementName. The
 * array's resource names are set by the job engine's resource-name calls; until that engine is in
 * the build, a submitted job ends at once in the Exception state and says so.
 */
public class CreateModifyVolumeLabel {

	private final CIMObjectPath mElement;

	private final String mElementName;

	/**
	 * @param pUser
	 *            the user asking
	 * @param pHost
	 *            the user's host
	 * @param pOwningService
	 *            the service that owns the job
	 * @param pElementName
	 *            the new name
	 * @param pElement
	 *            the element's path
	 * @param pObj
	 *            the element's cached object
	 * @param pAffectedJobElement
	 *            the class of the job's AffectedJobElement association
	 * @param pOwningJobElement
	 *            the class of the job's OwningJobElement association
	 */
	public CreateModifyVolumeLabel(final String pUser, final String pHost, final CIMObjectPath pOwningService, final String pElementName,
			final CIMObjectPath pElement, final AbstractBaseCommonObject pObj, final String pAffectedJobElement, final String pOwningJobElement) {
		mElement = pElement;
		mElementName = pElementName;
	}

	/**
	 * @param pAsync
	 *            true to run the job on its own thread
	 * @return the job
	 */
	public CIM_ConcreteJob submitJob(final boolean pAsync) {
		return new CIM_ConcreteJob(UUID.randomUUID().toString(), CIM_ConcreteJob.JobState.Exception,
				new UnsignedInteger16[] { new UnsignedInteger16(6) }, "Renaming " + mElement + " to \"" + mElementName
						+ "\" needs the job engine, which is not in this build");
	}
}
