/*
 * Runs renames of volumes or thin pools as jobs that can be sent together. Each job wraps its
 * element and new name in an ElementNameData, which is its action item. When jobs are coalesced,
 * the anonymous Coalescable turns each one into a resource name object, records in each job the
 * index of its entry, and sends all the names in one call. Afterwards, each job's jobStateCallback
 * passes that index to ElementNameData.processResult. That call reads the job's own answer and
 * waits for the name in the cache, and the job is then ended.
 */
package com.elbelio.smi.jobs;

import com.elbelio.smi.common.AbstractBaseCommonObject;
import com.elbelio.smi.common.BaseDeviceNumber;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ThinPool;

import java.util.ArrayList;
import java.util.List;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_RJiResourceName;

/**
 * The CreateOrModifyVolumeLabel job: gives an element (a volume, a pool) a new ElementName on the
 * array, then waits for the name in the cache. The jobs that wait together set their names in one
 * request.
 */
public class CreateModifyVolumeLabel extends AbstractJobImpl implements HitachiJobCallbackIF {

	/**
	 * This is made once in the constructor according to the element's kind. Both the batch request
	 * and the result check go through it.
	 */
	private final ElementNameData mData;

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
	 *            the element's cached object: a volume or a thin pool
	 * @param pAffectedJobElement
	 *            the class of the job's AffectedJobElement association
	 * @param pOwningJobElement
	 *            the class of the job's OwningJobElement association
	 * @throws WBEMException
	 *             when the element can not be named
	 */
	public CreateModifyVolumeLabel(final String pUser, final String pHost, final CIMObjectPath pOwningService, final String pElementName,
			final CIMObjectPath pElement, final AbstractBaseCommonObject pObj, final String pAffectedJobElement, final String pOwningJobElement)
			throws WBEMException {
		super(pObj.getSerialNumber(), "CreateOrModifyVolumeLabel", pUser, pHost, pOwningService, pAffectedJobElement, pOwningJobElement, null);
		// Volumes are tried before thin pools. Anything else is refused with
		// CIM_ERR_NOT_SUPPORTED, naming the element's class from its path. The super constructor
		// has already run by then, but the caller gets no job.
		if (pObj instanceof BaseDeviceNumber) {
			mData = new ElementNameData((BaseDeviceNumber) pObj, pElementName);
		} else if (pObj instanceof ThinPool) {
			mData = new ElementNameData((ThinPool) pObj, pElementName);
		} else {
			throw new WBEMException(WBEMException.CIM_ERR_NOT_SUPPORTED, "Elements of class " + pElement.getObjectName() + " have no name to set");
		}
		setActionItem(mData);
		// The element exists already, so its path is known up front and the affected element is
		// set here rather than after the transaction.
		setAffectedElements(new CIMObjectPath[] { pElement });
		setCallback(this);
	}

	/**
	 * @param pUser
	 *            the user asking
	 * @param pHost
	 *            the user's host
	 * @param pOwningService
	 *            the service that owns the job
	 * @param pVolume
	 *            the volume
	 * @param pLabel
	 *            its new name
	 * @param pVolumePath
	 *            its path
	 * @throws WBEMException
	 *             when the volume can not be named
	 */
	public CreateModifyVolumeLabel(final String pUser, final String pHost, final CIMObjectPath pOwningService, final DeviceNumber pVolume,
			final String pLabel, final CIMObjectPath pVolumePath) throws WBEMException {
		// This passes the volume association classes and reorders the arguments to fit the main
		// constructor, with the label before the path.
		this(pUser, pHost, pOwningService, pLabel, pVolumePath, pVolume, "HITACHI_AffectedJobElementStorageVolume",
				"HITACHI_StorageCSOwningJobElement");
	}

	@Override
	protected Coalescable getCoalescableObject() {
		return new Coalescable() {
			@Override
			protected void executeJob(final List<AbstractJobImpl> jobs) throws WBEMException {
				setAbstractJobImpls(jobs);
				createConcreteJobFromAbstractJobs();
				markServerJobStarted(0);
				SetResourceNameHelper helper = new SetResourceNameHelper(RMIObjectMapping.getRMIObjectMapping(getDeviceSerialNumber()).getRMIObject());
				List<Robj_interface_RJiResourceName> names = new ArrayList<Robj_interface_RJiResourceName>();
				for (AbstractJobImpl job : jobs) {
					// The index is taken before the add, so it equals the entry's position in the
					// list. With three jobs the indexes are 0, 1 and 2, and each job later reads
					// the answer at its own index.
					job.setResultIndex(names.size());
					names.add(helper.getResourceNameRMIobject((ElementNameData) job.getActionItem()));
				}
				// All names go to the array in this one call. If it throws, executeJob is left
				// before markServerJobDone runs.
				ElementNameData.changeElementNames(this, names);
				markServerJobDone();
			}
		};
	}

	/**
	 * Marks the job running before the transaction; after it, checks the array's answer and waits for
	 * the name in the cache. The job's instance is updated at each step but the last.
	 */
	@Override
	public void jobStateCallback(final CallBackType type) throws WBEMException {
		if (type == CallBackType.BEFORE_TRANSACTION) {
			getHitachiJobServiceObject().markServerJobStarted(5);
		} else if (type == CallBackType.AFTER_TRANSACTION) {
			WBEMException we = null;
			try {
				// getResultIndex returns the position set in executeJob, so this job reads only
				// its own answer from the batch.
				mData.processResult(this, getResultIndex());
			} catch (WBEMException e) {
				we = e;
			}
			// This runs with or without an error, so the job always gets an outcome after the
			// transaction.
			getHitachiJobServiceObject().markServerJobDone(we);
		}
		if (type != CallBackType.AFTER_JOB_COMPLETE) {
			getHitachiJobServiceObject().updateJob(getJob().getCIMInstance(getOwningElement()));
		}
	}

	@Override
	public String toString() {
		return "CreateModifyVolumeLabel " + mData;
	}
}
