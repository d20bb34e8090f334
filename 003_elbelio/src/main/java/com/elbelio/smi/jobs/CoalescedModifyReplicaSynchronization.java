/*
 * Runs a batch of child jobs, each naming a PVol and SVol device pair, as one backend request over
 * snapshot pairs. executeJob first calls validatePairAtrb, which fails children of the wrong type
 * or whose SVol attribute is not 0x02 and records the pair status of the rest.
 * createSetQSPairInfoINObjectSetPair then checks each SVol's PVol against the snapshot data and
 * packs the matching pairs into one input object for apply2. validatePairStatus then polls the
 * snapshot data for up to ten minutes until each SVol's attribute reaches 0x00, fails children
 * whose status changes unexpectedly or that time out, and gives each completed child its SVol as
 * affected element. Each step removes failed children from the shared child-job list, so later
 * steps see only the children that are left.
 */
package com.elbelio.smi.jobs;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.SnapshotInfo;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.elbelio.smi.instrumentation.StorageVolumeInstrumentation;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.logging.Level;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_MRCFsetQSPairDetail;
import lanvivan.common.Robj_interface_MRCFsetQSPairDetail2;
import lanvivan.common.Robj_interface_MRCFsetQSPairInfo_IN;
import lanvivan.common.Robj_interface_MRCFsetQSPairInfo_OUT;
import lanvivan.common.Robj_interface_MRCFsetQSPairMain;
import lanvivan.serverux.data.SANRmiException;

/**
 * Each child's action item is a DeviceNumber array with the PVol at index 0 and the SVol at index
 * 1, and every method here matches children to snapshot data by the SVol's DN string.
 */
public class CoalescedModifyReplicaSynchronization 
    extends Coalescable {
    
    /**
     * Builds the single input object for apply2 from the current child jobs, keeping only pairs
     * whose backend snapshot data names the same PVol the child asked for; children whose pair
     * does not match are failed and removed. Returns null when no child remains or no pair
     * matched, which executeJob reads as "nothing to send".
     */
    private Robj_interface_MRCFsetQSPairInfo_IN 
    createSetQSPairInfoINObjectSetPair() 
        throws WBEMException {
        
        Robj_interface_MRCFsetQSPairInfo_IN ret = null;
        try {
            RMIObjectCache rmiObj = 
                RMIObjectMapping.getRMIObjectMapping(
                        getDeviceSerialNumber()).getRMIObject();
            
            // Collects one detail per matched pair; its size becomes the pair count sent to the
            // backend.
            ArrayList<Robj_interface_MRCFsetQSPairDetail2> pairDetailList = 
                new ArrayList<Robj_interface_MRCFsetQSPairDetail2>();
            
            List<AbstractJobImpl> childJobs = getAbstractJobImpls();
            Iterator<AbstractJobImpl> iter = childJobs.iterator();
            // we have to sort these out by destination SVol number
            Hashtable<String, String> pairHash = new Hashtable<String, String>();
            ArrayList<DeviceNumber> sVolList = new ArrayList<DeviceNumber>();
            while (iter.hasNext()) {
                AbstractJobImpl childJob = iter.next();
                DeviceNumber[] dns = 
                    (DeviceNumber[]) childJob.getActionItem();
                // If two children name the same SVol, the later child's PVol replaces the earlier
                // one in pairHash, while sVolList keeps both entries.
                DeviceNumber dnPVol = dns[0];
                DeviceNumber dnSVol = dns[1];
                sVolList.add(dnSVol);
                pairHash.put(dnSVol.getDNAsString(), dnPVol.getDNAsString());
            }
            
            // With no children left the method skips the backend query and returns null.
            if (!sVolList.isEmpty()) {
                SnapshotInfo[] snapshotInfos = 
                    SnapshotInfo.getSnapshotInfo(sVolList, true);
                // now lets verify that the sourceVolumes match what is
                // expected and that each destination exists in the pairHash
                Hashtable<String, String> badSVols = 
                    new Hashtable<String, String>();
                for (SnapshotInfo snapshotInfo : snapshotInfos) {
                    String sVolDNNum = snapshotInfo.getSVolDNString();
                    String pVolDNNum = pairHash.get(sVolDNNum);
                    String snapshotInfoPVolDNNum =
                        snapshotInfo.getPVolDNString();
                    // For example, with children (P1,S1) and (P2,S2), where the backend reports S1
                    // paired with P1 and S2 paired with P3, S1 gets a detail and S2 goes to
                    // badSVols; a snapshot entry whose SVol is not in pairHash also lands in
                    // badSVols because pVolDNNum is null.
                    if (null != pVolDNNum && pVolDNNum.equals(
                            snapshotInfoPVolDNNum)) {
                        Robj_interface_MRCFsetQSPairDetail2 setPairDetail = 
                            (Robj_interface_MRCFsetQSPairDetail2) 
                                rmiObj.smisCreateHitachiRMIObj(
                                    RMIObjectCache.creationObjects.
                                        MRCFSETQSPAIRDETAIL2);
                        // Both volume indexes are looked up from the backend's own snapshot data,
                        // not from the child's DeviceNumbers, though the PVol has just been
                        // checked to match.
                        setPairDetail.setRobjPVolIndex(
                                ProviderLibs.getRJiLDEVIndex(
                                        rmiObj, snapshotInfo.getPVol()));
                        setPairDetail.setRobjSVolIndex(
                                ProviderLibs.getRJiLDEVIndex(
                                        rmiObj, snapshotInfo.getSVol()));
                        // The four command fields are fixed codes; every detail in the batch gets
                        // the same values.
                        setPairDetail.setSCmdKind(
                                (short) 5);
                        setPairDetail.setSPairKind(
                                (short) 0);
                        setPairDetail.setSSnapshotKind(
                             (short) 1);
                        setPairDetail.setSCmdOpt(
                                (short) 2);
                        pairDetailList.add(setPairDetail);
                        // Removing each handled SVol leaves in pairHash only SVols for which
                        // getSnapshotInfo returned nothing.
                        pairHash.remove(sVolDNNum);
                    } else {
                        String msg = "Invalid Synchroniation property";
                        badSVols.put(sVolDNNum, msg);
                        pairHash.remove(sVolDNNum);
                    }
                }
                
                // ret stays null when every pair failed the match, even though children were
                // requested.
                if (!pairDetailList.isEmpty()) {
                    // The detail entries are placed in an array typed as the detail interface that
                    // setQSPairDetail takes.
                    Robj_interface_MRCFsetQSPairDetail[] pairDetailArray =
                        pairDetailList.toArray(
                                new Robj_interface_MRCFsetQSPairDetail[
                                      pairDetailList.size()]);
                    Robj_interface_MRCFsetQSPairMain qsPairMain =
                        (Robj_interface_MRCFsetQSPairMain)
                            rmiObj.smisCreateHitachiRMIObj(RMIObjectCache.
                                    creationObjects.MRCFSETQSPAIRMAIN);
                    qsPairMain.setQSPairDetail(pairDetailArray);
                    // The pair count must equal the number of details in the array.
                    qsPairMain.setIPairNum(pairDetailArray.length);
                    
                    ret =
                        (Robj_interface_MRCFsetQSPairInfo_IN)
                            rmiObj.smisCreateHitachiRMIObj(
                                    RMIObjectCache.creationObjects.
                                        MRCFSETQSPAIRINFO_IN);
                    ret.setQSPairMain(qsPairMain);
                }
                
                if (!pairHash.isEmpty()) {
                    // the destination SVols we couldn't find in
                    // the source vol list on our original iteration
                    Set<String> invalidSVols = pairHash.keySet();
                    String msg = "Invalid Synchroniation property";
                    for (String invalidSVol : invalidSVols) {
                        badSVols.put(invalidSVol, msg);
                    }
                }
                
                // Failing these children after the request is built keeps the remaining child list
                // matching exactly the pairs packed into ret.
                if (!badSVols.isEmpty()) {
                    // remove the AbstractJobs of the invalid SVols and
                    // mark them as failures
                    childJobs = getAbstractJobImpls();
                    iter = childJobs.iterator();
                    while (iter.hasNext()) {
                        AbstractJobImpl childJob = iter.next();
                        DeviceNumber[] dns =
                            (DeviceNumber[]) childJob.getActionItem();
                        DeviceNumber dnSVol = dns[1];
                        String msg = badSVols.get(dnSVol.getDNAsString());
                        if (null != msg) {
                            markAndRemoveChildJobWithError(
                                iter, childJob, msg);
                        }
                    }
                }
            }
            return ret;
        } catch (SANRmiException sre) {
            String msg = "Exception communicating with backend: " +
                sre.getErrMsgEn();
            mLogger.log(Level.SEVERE, msg, sre);
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, 
                    msg, null, sre);
            
        } catch (RemoteException re) {
            String msg = "Remote Exception with backend: " + re;
            mLogger.log(Level.SEVERE, msg, re);
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, 
                    msg, null, re);
        }
    }
    
    /**
     * Runs the batch: validates pair attributes, sends one combined request through apply2, checks
     * its result code, then waits for each pair to finish. An empty validation result or a null
     * request ends the job early without sending anything, and the children left at that point are
     * neither failed nor given affected elements.
     */
    @Override
    protected void executeJob(List<AbstractJobImpl> abstractItems) 
        throws WBEMException {
        // The child list must be stored before the concrete job is created, and getJob is read
        // only after that creation.
        setAbstractJobImpls(abstractItems);
        createConcreteJobFromAbstractJobs();

        mLogger.log(Level.INFO,
                    "CoalescedJob {0} starting",
                    getJob().getInstanceID());
        // set the started flag
        markServerJobStarted(0);
        // validatePairAtrb
        Hashtable<String, Integer> pairStatus = validatePairAtrb();
        
        // Empty when every child was removed in validatePairAtrb or the backend returned no S-VOL
        // entries.
        if (pairStatus.isEmpty()) {
            mLogger.info("CoalescedModifyReplicaSynchronization " 
                    + getJob().getInstanceID() + ": could not validate any " +
                            "of the Pair Attributes, skip trying to modify " +
                            "replica");
        } else {
            Robj_interface_MRCFsetQSPairInfo_IN rmiPairInfoIN =
                createSetQSPairInfoINObjectSetPair();
            if (null == rmiPairInfoIN) {
                mLogger.info("CoalescedModifyReplicaSynchronization "
                        + getJob().getInstanceID() + ": no pair matched, " +
                                "skip trying to modify replica");
                return;
            }
            // apply2 reads its work from the item queue, so the single request is wrapped in a
            // one-element queue and its reply is read back through getResult.
            Queue<Robj_interface_MRCFsetQSPairInfo_IN> rmiAction =
                new LinkedList<Robj_interface_MRCFsetQSPairInfo_IN>();
            rmiAction.add(rmiPairInfoIN);
            setItemQueue(rmiAction);
            apply2();
            // get the result from apply2
            Robj_interface_MRCFsetQSPairInfo_OUT pairInfoOut =
                    (Robj_interface_MRCFsetQSPairInfo_OUT) getResult();
            
            Robj_interface_MRCFsetQSPairMain pairMain = 
                pairInfoOut.getQSPairMain();
            // A nonzero result aborts with an exception before validatePairStatus, so no child
            // gets affected elements in that case.
            if (pairMain.getIResult()!= 0) {
                throw new WBEMException("Result from apply2 method was: " +
                        pairMain.getIResult() +
                        " when deleting snapshot " +
                        " pairs but a value of 0 was expected");
            }
            // The statuses recorded before the request are passed in so validatePairStatus can
            // tell which pairs changed state.
            validatePairStatus(pairStatus);
        }
    }

    /**
     * Sets the child's affected elements to an array holding the object path of the given SVol, or
     * to an empty array when sVal is null or the path cannot be generated; setAffectedElements is
     * called in every case.
     */
    private void setChildAffectedElement(
            AbstractJobImpl childJob,
            DeviceNumber sVal) {
        ArrayList<CIMObjectPath> affectedElements = 
            new ArrayList<CIMObjectPath>(1);
        // set the Affected Elements if we can
        if (null != sVal) {
            try {
                StorageVolumeInstrumentation svi =
                    (StorageVolumeInstrumentation) 
                    BaseInstrumentation.getInstrumentationInstance(
                    "com.elbelio.smi.instrumentation.StorageVolumeInstrumentation");
                CIMObjectPath opSyncedElement =
                    svi.generateObjectPath(getOwningElement(), sVal);
                affectedElements.add(opSyncedElement); 
            } catch (javax.wbem.WBEMException e) {
                mLogger.severe(
                "Failed to generate objectpath for StorageVolume " +
                "with a DeviceID of: " + sVal.getDNAsString() +
                ".  Cannot set affected element for that " +
                "StorageVolume object");
            }
        }
        childJob.setAffectedElements(
                affectedElements.toArray(
                        new CIMObjectPath[affectedElements.size()]));
    }
    
    /**
     * Fails and removes children that are not ModifyReplicaSynchronization jobs or whose SVol
     * attribute is not 0x02, and returns a map from SVol DN string to pair status for every SVol
     * that passed. An SVol the backend returns no entry for is neither in the map nor failed here;
     * createSetQSPairInfoINObjectSetPair fails it later.
     */
    private Hashtable<String, Integer> validatePairAtrb() throws WBEMException {
        Hashtable<String, Integer> ret =
            new Hashtable<String, Integer>();
        ArrayList<DeviceNumber> sVolList = new ArrayList<DeviceNumber>();
        List<AbstractJobImpl> childJobs = getAbstractJobImpls();
        Iterator<AbstractJobImpl> iter = childJobs.iterator();
        while (iter.hasNext()) {
            AbstractJobImpl childJob = iter.next();
            
            // The type is checked before the action item is cast, and the iterator is passed so
            // the child can be removed while the list is being walked.
            if (!(childJob instanceof ModifyReplicaSynchronization)) {
                String msg = "Expected all elements of the list to contain " +
                "instances of ModifyReplicaSynchronization, however " +
                "at least one instance was a " +
                childJob.getClass().getSimpleName();
                markAndRemoveChildJobWithError(iter, childJob, msg);
                continue;
            }
            DeviceNumber[] dns =
                (DeviceNumber[]) childJob.getActionItem();
            sVolList.add(dns[1]);
        }
        // With no children left, the backend is not queried and an empty map is returned.
        if (!sVolList.isEmpty()) {
            SnapshotInfo[] snapshotInfos =
                SnapshotInfo.getSnapshotInfo(sVolList, true);
            Hashtable<String, Short> invalidSVols = 
                new Hashtable<String, Short>();
            for(SnapshotInfo snapshotInfo : snapshotInfos) {
                String sVolDNString = snapshotInfo.getSVolDNString();
                // 0x02 is "Snapshot S-VOL"
                if (snapshotInfo.getSVolAtrb() != 2) {
                    // For example, an entry with attribute 2 records its pair status in ret, while
                    // an entry with attribute 0 is kept here as 0x0 for the error message.
                    invalidSVols.put(sVolDNString,
                                     new Short(snapshotInfo.getSVolAtrb()));
                } else {
                    ret.put(sVolDNString, 
                            new Integer(snapshotInfo.getPairStatus()));
                }
            }
            if (!invalidSVols.isEmpty()) {
                // The list is fetched again because children may have been removed by the type
                // check above.
                childJobs = getAbstractJobImpls();
                iter = childJobs.iterator();
                while (iter.hasNext()) {
                    AbstractJobImpl childJob = iter.next();
                    DeviceNumber[] dns =
                        (DeviceNumber[]) childJob.getActionItem();
                    Short volAttr =
                        invalidSVols.get(dns[1].getDNAsString());
                    if (null != volAttr) {
                        String msg =
                            "The Volume attribute of the QS pair " +
                            "that has an SVol number of \"" +
                            dns[1].getDNAsString() + "\" should have " +
                            "a value  of 0x02 (Snapshot S-VOL) but is " +
                            "has a value of " +
                            Integer.toHexString(volAttr.intValue());
                        mLogger.log(Level.SEVERE, msg);
                        markAndRemoveChildJobWithError(iter, childJob, msg);
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Polls the snapshot data until every returned SVol has reached attribute 0x00, failed, or
     * timed out, then fails the children marked bad and those the backend never reported, and sets
     * the SVol as affected element on each remaining child. previousPairStatusHash must hold the
     * pair statuses recorded before the request.
     */
    private void validatePairStatus(
            Hashtable<String, Integer> previousPairStatusHash)
        throws WBEMException {
        List<AbstractJobImpl> childJobs = getAbstractJobImpls();
        ArrayList<DeviceNumber> sVolList = new ArrayList<DeviceNumber>();

        // go through the list of child jobs and get the destination volumes
        Iterator<AbstractJobImpl> iter = childJobs.iterator();
        // Only the SVols are needed here, so the list is walked by index without the iterator.
        for (int i=0; i < childJobs.size(); i++) {
            // in this method we're only concerned with the dst vol
            AbstractJobImpl childJob = childJobs.get(i);
            DeviceNumber[] dns =
                (DeviceNumber[]) childJob.getActionItem();
            sVolList.add(dns[1]);
        }
        
        if (!sVolList.isEmpty()) {
            boolean notDone = false;
            // 600000 ms is ten minutes; a start time of 1000 gives a deadline of 601000, and only
            // SVols still pending are checked against it.
            long WAIT_TIME = 600000;
            long startTime = System.currentTimeMillis();
            long END_WAIT_TIME = (startTime + WAIT_TIME);
            
            // the volumes that are completed, either in success or failure
            // that is indicated by calling the markAndRemoveChildJobWithError
            // method
            Set<String> completedSVols = new HashSet<String>();
            // Holds one failure message per SVol, applied to the children after polling ends.
            Hashtable<String, String> badSVolHash = 
                new Hashtable<String, String>();
            
            // Each pass queries all SVols again, including completed ones, and skips the completed
            // ones below; passes repeat back to back with no delay until a pass leaves nothing
            // pending.
            do {
                notDone = false;
                // set this value because if it isn't set to true by the
                // for loop below then no more SVol pair statuses are being
                // requested through the for loop and we'd prefer to not try
                // another iteration through the do/while loop
                SnapshotInfo[] snapshotInfos =
                    SnapshotInfo.getSnapshotInfo(sVolList, true);
                for (SnapshotInfo snapshotInfo : snapshotInfos) {
                    String sVolDNNString = snapshotInfo.getSVolDNString();
                    // With previous status A: attribute 0 completes the SVol whatever its status;
                    // a nonzero attribute with status A or 513 stays pending until the deadline; a
                    // nonzero attribute with any other status fails at once.
                    if (!completedSVols.contains(sVolDNNString)) {
                        // we haven't gotten to this volume yet
                        Integer prevPairStatus =
                            previousPairStatusHash.get(sVolDNNString);
                        if (null == prevPairStatus) { // should not happen
                            String errorMsg =
                                "Could not get PairStatus for SVol " +
                                "(DN ID:" + sVolDNNString;
                            badSVolHash.put(sVolDNNString, errorMsg);
                            completedSVols.add(sVolDNNString);
                        } else if (
                                (snapshotInfo.getSVolAtrb() != 0) &&
                                 (prevPairStatus.intValue() !=
                                    snapshotInfo.getPairStatus()) &&
                                 (513 !=
                                     snapshotInfo.getPairStatus())) {
                            // if the pair status has changed but the
                            // svol attribute is not 0x00 "Not Paired"
                            String errorMsg =
                                "The VolAtrb value on the SnapshotInfo " +
                                "for this SVol (DN ID:" + sVolDNNString +
                                ") was not 0x00 (Not Paired) but the " +
                                "Pair Status changed from \"" +
                                prevPairStatus + "\" to \"" +
                                snapshotInfo.getPairStatus() + "\"";
                            badSVolHash.put(sVolDNNString, errorMsg);
                            completedSVols.add(sVolDNNString);
                        } else if (snapshotInfo.getSVolAtrb() == 0) {
                            // ok, without any errors, we're done
                            // our SVolAtrb is 0x00 "Not Paired"
                            completedSVols.add(sVolDNNString);                            
                        } else {
                            // no errors detected
                            // but the SVolAtrb status has not
                            // yet transitioned to 0x00 "Not Paired"
                            
                            // if the current time is later than the
                            // time we decided to give up
                            // then fail job 
                            long now = System.currentTimeMillis();
                            // Timed-out SVols are counted as completed so the loop can end; the
                            // failure message is applied after the loop.
                            if (now > END_WAIT_TIME) {
                                String errorMsg =
                                    "Waited " + WAIT_TIME +
                                    " Milliseconds for the pair status " +
                                    "of SVol " + sVolDNNString +
                                    " to change " +
                                    "to 0x00 (Not Paired) but it did not " +
                                    "change.  Marking this job as " +
                                    "Failed (4)";
                                badSVolHash.put(sVolDNNString, errorMsg);
                                completedSVols.add(sVolDNNString);
                            } else {
                                notDone = true; // go another iteration
                            }
                        }
                    } 
                }
            } while (notDone);
            
            // Bad SVols are failed first, so the pass below sees only children that have not been
            // removed.
            if (!badSVolHash.isEmpty()) {
                // there was at least one failure
                childJobs = getAbstractJobImpls();
                iter = childJobs.iterator();
                while (iter.hasNext()) {
                    AbstractJobImpl childJob = iter.next();
                    DeviceNumber[] dns =
                        (DeviceNumber[]) childJob.getActionItem();
                    DeviceNumber dnSVol = dns[1];
                    String msg = badSVolHash.get(dnSVol.getDNAsString());
                    if (null != msg) {
                        mLogger.severe(msg);
                        markAndRemoveChildJobWithError(
                                iter, childJob, msg);
                    }
                }
            }
            // Since polling ends only when every returned SVol is in completedSVols, this set is
            // empty only when the backend returned no entries at all.
            if (!completedSVols.isEmpty()) { // some completed
                childJobs = getAbstractJobImpls();
                iter = childJobs.iterator();
                while (iter.hasNext()) {
                    AbstractJobImpl childJob = iter.next();
                    DeviceNumber[] dns =
                        (DeviceNumber[]) childJob.getActionItem();
                    String msg = null;
                    // check the 'completion' list for the DN
                    // if it's not there then have someone check out
                    // the Instrumentation
                    if (!completedSVols.contains(dns[1].getDNAsString())) {
                        msg = "Could not get Pair Values for volume:" +
                              dns[1].getDNAsString();
                        
                        mLogger.severe(msg);                        
                        markAndRemoveChildJobWithError(
                                iter, childJob, msg);
                    } else {
                        setChildAffectedElement(childJob, dns[1]);
                    }
                }
            } else {
                // In this branch the remaining children are neither failed nor given affected
                // elements; only a warning is logged.
                String msg =
                    "Could not set affected elements because no jobs completed";
                mLogger.warning(msg);
            }
        } else {
            // Reached when no child jobs remain, so there is nothing to poll.
            String msg =
                "Could not validate pair status " +
                "because all jobs were removed " +
                "because of some type of error";
            mLogger.warning(msg);
        }
    }
}
