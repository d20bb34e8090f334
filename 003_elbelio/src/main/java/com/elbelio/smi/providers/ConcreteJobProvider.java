/*
 * Serves the jobs that HitachiJobServiceObject.getJobs lists, together with the association
 * instances that link each job to its owning element and its affected elements. enumerate picks
 * what to build from the class in the request's path. The job class gives each job's own instance.
 * A class equal to a job's owning-job-element class gives one owning pair. A class equal to its
 * affected-job-element class gives one pair for each affected element. getInstance finds a job by
 * InstanceID. Association and reference enumeration are refused with CIM_ERR_NOT_SUPPORTED.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.jobs.AbstractJobImpl;
import com.elbelio.smi.jobs.HitachiJobServiceObject;
import com.ws.wbem.provider.jobservice.CIM_ConcreteJob;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

/**
 * The provider of the storage jobs (HITACHI_ConcreteJob) that the methods handed to clients,
 * until MinutesBeforeJobDeleted after they finished, and of their associations: the job's class
 * of AffectedJobElement (AffectingElement, AffectedElement) and of OwningJobElement
 * (OwningElement, OwnedElement). The server finds associators and references in these.
 */
public class ConcreteJobProvider extends BaseAssociatorProvider {

	@Override
	protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException {
		String cls = op.getObjectName();
		for (AbstractJobImpl job : HitachiJobServiceObject.getJobs()) {
			// The job's path is computed for every job, because both association branches refer to
			// it.
			CIMObjectPath jobPath = job.getJob().getCIMObjectPath(job.getOwningElement());
			CIMInstance inst = null;
			if (CIM_ConcreteJob.CLASS_NAME.equalsIgnoreCase(cls)) {
				inst = job.getJob().getCIMInstance(job.getOwningElement());
			} else if (cls.equalsIgnoreCase(job.getOwningJobElement())) {
				inst = association(op, "OwningElement", job.getOwningElement(), "OwnedElement", jobPath);
			} else if (cls.equalsIgnoreCase(job.getAffectedJobElement()) && null != job.getAffectedElements()) {
				for (CIMObjectPath element : job.getAffectedElements()) {
					CIMInstance affected = association(op, "AffectedElement", element, "AffectingElement", jobPath);
					// These are added inside the loop because one job yields several pairs; inst
					// stays null on this branch.
					iter.add(isObjectPath ? affected.getObjectPath() : affected);
				}
			}
			if (null != inst) {
				iter.add(isObjectPath ? inst.getObjectPath() : inst);
			}
		}
		// done() is called once after all the jobs, also when none matched, which ends the result
		// empty.
		iter.done();
	}

	private static CIMInstance association(CIMObjectPath op, String role1, CIMObjectPath ref1, String role2, CIMObjectPath ref2) {
		// Both references serve as keys and as the instance's only properties; each property's
		// type is a reference to its target's class.
		CIMProperty<?>[] keys = new CIMProperty<?>[] { new CIMProperty<CIMObjectPath>(role1, new CIMDataType(ref1.getObjectName()), ref1, true),
				new CIMProperty<CIMObjectPath>(role2, new CIMDataType(ref2.getObjectName()), ref2, true) };
		// The path has no scheme, host or port; it takes the namespace and class of the request's
		// path, so the pair comes back in the class that was asked for.
		return new CIMInstance(new CIMObjectPath(null, null, null, op.getNamespace(), op.getObjectName(), keys), keys);
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException {
		authorizeGet();
		// getKeyValue gives null when the path has no InstanceID, and job IDs are compared with
		// equals, so such a path matches no job.
		Object id = op.getKeyValue("InstanceID");
		for (AbstractJobImpl job : HitachiJobServiceObject.getJobs()) {
			// A path of any class other than the job class never matches, so it also ends in
			// CIM_ERR_NOT_FOUND.
			if (CIM_ConcreteJob.CLASS_NAME.equalsIgnoreCase(op.getObjectName()) && job.getJobID().equals(id)) {
				return job.getJob().getCIMInstance(job.getOwningElement());
			}
		}
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, "No job " + op);
	}

	@Override
	protected void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String resultClass,
			String role, String resultRole, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError,
			boolean isObjectPath) throws WBEMException {
		throw new WBEMException(WBEMException.CIM_ERR_NOT_SUPPORTED, "The server finds the jobs' associators");
	}

	@Override
	protected void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String role,
			String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath)
			throws WBEMException {
		throw new WBEMException(WBEMException.CIM_ERR_NOT_SUPPORTED, "The server finds the jobs' references");
	}
}
