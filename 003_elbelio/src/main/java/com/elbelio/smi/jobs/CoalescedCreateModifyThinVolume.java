/*
 * Creates the thin volumes of a batch of CreateModifyThinVolume child jobs in one device request,
 * then names them. executeJob marks the server job started, doCreateVolumesStep builds and applies
 * the request, and doElementNameStep applies the names gathered while it was built.
 * createAOUsetAddVvolIN finds a CU/LDEV for each of a child's volumes, then adds one volume entry
 * and one name entry per volume, so a child with three volumes fills three slots. Progress is
 * reported as 33, 66 and 99 percent. Naming errors are only logged, so the job is marked done
 * whenever volume creation returns normally.
 */
package com.elbelio.smi.jobs;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.logging.Level;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_AOUAddVvol;
import lanvivan.common.Robj_interface_AOUsetAddVvol_IN;
import lanvivan.serverux.data.SANRmiException;

public class CoalescedCreateModifyThinVolume extends CoalescedCreateModifyVolumeBase {

    private Robj_interface_AOUsetAddVvol_IN createAOUsetAddVvolIN() throws WBEMException {
        Robj_interface_AOUsetAddVvol_IN setAddVvol = null;

        try {
            RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(this.getDeviceSerialNumber()).getRMIObject();
            List<CIMObjectPath> affectedElements = new ArrayList<CIMObjectPath>();
            setAddVvol = (Robj_interface_AOUsetAddVvol_IN) rmiObj.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.SETAOUADDVVOL_IN);
            CreateModifyThinVolume child;
            SetResourceNameHelper helper = new SetResourceNameHelper(rmiObj);
            int x = 0; // Index to be used on create return data

            // The label lets the inner lookup loop abandon the whole child at once.
            childLoop:
            for (Iterator<AbstractJobImpl> iter =getAbstractJobImpls().iterator(); iter.hasNext();) {
                AbstractJobImpl childJob = iter.next();

                //A child that did not originate from CreateModifyThinVolume is marked with an error and removed
                if (!(childJob instanceof CreateModifyThinVolume)) {
                    String msg = "Expected all elements of the list to contain instances of CreateModifyThinVolume, however this instance was a "+childJob.getClass().getSimpleName();
                    markAndRemoveChildJobWithError(iter, childJob, msg);
                    continue;
                }

                child = (CreateModifyThinVolume) childJob;

                List<CreateModifyThinVolume.CreateThinVolumeData> datas = child.getActionItem();

                // The result index is the position of the child's first volume in the flat
                // request; children with 2 and 1 volumes get 0 and 2.
                child.setResultIndex(x);
                // Look up a CU/LDEV for every volume before adding any of them to the request
                List<short[]> cuLDevs = new ArrayList<short[]>();
                for (CreateModifyThinVolume.CreateThinVolumeData data : datas) {
                    // A -1 in either the CU or the LDEV slot means no free address was found for
                    // this emulation type. The whole child then fails and none of its volumes are added.
                    short[] cuLDev = getCULdev(rmiObj, data.getEmulationType());
                    if(-1 == cuLDev[0] || -1 == cuLDev[1]) {
                        markAndRemoveChildJobWithError(iter, childJob, "Unable to find an available CU or LDEV");
                        // Also skips adding the child's affected element.
                        continue childLoop;
                    }
                    cuLDevs.add(cuLDev);
                }
                int v = 0;
                // The second pass walks the data in the same order as the first, so volume v gets
                // cuLDevs entry v.
                for (CreateModifyThinVolume.CreateThinVolumeData data : datas) {
                    short[] cuLDev = cuLDevs.get(v++);
                    setVirtualVolumeObject(cuLDev[0], cuLDev[1], setAddVvol, data, childJob);
                    elementNames.add(this.getResourceNameRMIObject(helper, cuLDev[0], cuLDev[1], data.getElementName()));
                    // Advances once per volume, keeping x aligned with elementNames.
                    x++;
                }
                // Adds one affected element per child, not per volume.
                affectedElements.add(child.getJob().getCIMObjectPath(this.getOwningElement()));
            } //for iter
            this.setAffectedElements(affectedElements);
        } catch (SANRmiException sre) {
            // Backend errors are logged and rethrown as CIM_ERR_FAILED. A WBEMException raised
            // inside the loop, such as the SSID failure in setVirtualVolumeObject, is not caught
            // here and fails the whole batch.
            String msg = "Exception communicating with backend: " + sre.getErrMsgEn();
            mLogger.log(Level.SEVERE, msg, sre);
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, msg, null, sre);
        } catch (RemoteException re) {
            String msg = "Remote Exception with backend: " + re;
            mLogger.log(Level.SEVERE, msg, re);
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, msg, null, re);
        }

        return setAddVvol;
    }

    private void doCreateVolumesStep() throws WBEMException {
        mLogger.log(Level.INFO,"Job {0} is now creating volume(s).",new Object[]{getJob().getInstanceID()});
        Robj_interface_AOUsetAddVvol_IN rmiCreateObject = this.createAOUsetAddVvolIN();

        Queue<Robj_interface_AOUsetAddVvol_IN> rmiAction = new LinkedList<Robj_interface_AOUsetAddVvol_IN>();
        rmiAction.add(rmiCreateObject);
        // Only one request is queued, and it holds every volume of the batch.
        setItemQueue(rmiAction);
        getHitachiJobServiceObject().updateServerJobPercentComplete(66, true);
        updateChildrenJobPercentComplete(66);
        apply2(false);
        //Remove all the failed jobs from the database name list
        List<Integer> failedJobs = this.doStepCompleteNotification(HitachiJobCallbackIF2.StepCompleted.AFTER_STEP_1); //get failed jobs
        if(0 != failedJobs.size()) {
            // Removing from the highest index down keeps the lower indexes valid, assuming
            // ascending order; intValue() below selects removal by position.
            Collections.reverse(failedJobs);
            for(Integer index:failedJobs) {
                elementNames.remove(index.intValue());
            }
        }
    }

    private void doElementNameStep() throws WBEMException {
        // The list is empty when every child was removed or failed.
        if(0 != elementNames.size()) {
            mLogger.log(Level.INFO,"Job {0} is setting the volume name(s).",new Object[]{getJob().getInstanceID()});
            getHitachiJobServiceObject().updateServerJobPercentComplete(99, true);
            updateChildrenJobPercentComplete(99);
            // Changing volume names is not a critical failure if we do everything right
            // If we get an error here just log it and do nothing... do not throw these errors out.
            try {
                ElementNameData.changeElementNames(this, elementNames);
            } catch (Throwable e) {
                // Walks to the root cause so that the log shows the underlying error rather than
                // its wrappers.
                Throwable t = e;
                while(null != t.getCause()) {
                    t = t.getCause();
                }
                mLogger.log(Level.WARNING,"Naming newly created volumes failed", t);
            }
        } else {
            mLogger.log(Level.WARNING,"Job {0} has no elements to name",new Object[]{getJob().getInstanceID()});
        }
    }

    @Override
    protected void executeJob(final List<AbstractJobImpl> actionItems) throws WBEMException {

        // Children are stored first because createAOUsetAddVvolIN reads them through
        // getAbstractJobImpls.
        setAbstractJobImpls(actionItems);
        createConcreteJobFromAbstractJobs();
        mLogger.log(Level.INFO,"CoalescedJob {0} starting",new Object[]{getJob().getInstanceID()});
        markServerJobStarted(0);
        getHitachiJobServiceObject().updateServerJobPercentComplete(33, true);
        updateChildrenJobPercentComplete(33);

        //Create the volumes in one fell soop
        doCreateVolumesStep();

        doElementNameStep();
        markServerJobDone();
        mLogger.log(Level.INFO,"CoalescedJob {0} done",new Object[]{getJob().getInstanceID()});
    }

    private void setVirtualVolumeObject(short cu, short ldev, Robj_interface_AOUsetAddVvol_IN setAddVvol, CreateModifyThinVolume.CreateThinVolumeData data, AbstractJobImpl childJob) throws WBEMException, RemoteException, SANRmiException {
        RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(getDeviceSerialNumber());
        // A negative SSID for this CU/LDEV throws below, which fails this volume and, being
        // uncaught in createAOUsetAddVvolIN, the whole batch.
        int ssid = ProviderLibs.getSubSystemID(cu, ldev, true, device.getSerialNumber());

        if (ssid > -1) {
            Robj_interface_AOUAddVvol vvolData = (Robj_interface_AOUAddVvol) device.getRMIObject().smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.AOUADDVVOL);
            // Places the volume in the thin pool named by the child's data.
            vvolData.setPoolID(data.getThinPool().getPoolID());
            vvolData.setLDEVIndex((short) 0, cu, ldev);

            vvolData.setSSID(ssid);

            // getSize() is converted to blocks of 512 and rounded up, so the block count is never
            // short; 1000 gives 1 plus 1 for the remainder of 488, 2 in all, while 1024 gives
            // exactly 2.
            long size = (data.getSize() / 512); // Needs to be block size

            if (data.getSize() % 512 > 0) {
                size++; // Add a block since its not quite exact (edge case!)
            }

            vvolData.setLLDEVLBASize(size);
            vvolData.setThreshold(0);
            vvolData.setRelocateTier(false);
            vvolData.setSCLPR((short) 0);
            vvolData.setEmulationType(data.getEmulationType());

            mLogger.info(new StringBuilder("Creating an AOU volume w/the following params:\n")
                    .append("Thin Pool ID: ").append(data.getThinPool().getPoolID())
                    .append(", ssid: ").append(ssid).append(", DKC: 0") // Just safe to hardcode 0 for DKC
                    .append(", cu: ").append(cu).append(", ldev: ").append(ldev)
                    .append(", size: ").append(size).toString());

            // Attaches this volume's data to the shared request built in createAOUsetAddVvolIN.
            setAddVvol.setAddVvol(vvolData);
        } else {
            String msg = "Unable to get SSID for CU: " + cu + ", LDEV: " + ldev;
            mLogger.log(Level.SEVERE, msg);
            throw new WBEMException(msg);
        }
    }
}
