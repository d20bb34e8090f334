package com.elbelio.smi.jobs;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.BaseDeviceNumber;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.LDevNickname;
import com.elbelio.smi.common.PoolNickname;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ThinPool;

import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_RJiResourceName;
import lanvivan.common.Robj_interface_RJiSetResourceNameResult;
import lanvivan.common.Robj_interface_RJiSetResourceName_IN;
import lanvivan.common.Robj_interface_RJiSetResourceName_OUT;

/**
 * Class for removing duplicate code for setting element (POOL & LDEV)
 * names
 */
public class ElementNameData {

    /**
     *
     * Starts a RMI job to change the resource name of the rmiResources
     *
     * @param rmiJob - RMI job to use to change the resource name
     * @param rmiResources - resource names being changed, POOL ID/VOLUME id
     * already set
     * @exception WBEMException - thrown on error
     */
    public static void changeElementNames(Coalescable rmiJob, List<Robj_interface_RJiResourceName> rmiResources) throws WBEMException {
        // The device serial number must be numeric. Otherwise parseInt throws a
        // NumberFormatException rather than a WBEMException.
        SetResourceNameHelper rmiHelper = new SetResourceNameHelper(Integer.parseInt(rmiJob.getDeviceSerialNumber()));
        LinkedList<Robj_interface_RJiSetResourceName_IN> elementNames = new LinkedList<Robj_interface_RJiSetResourceName_IN>();
        // All resources go into one input object, so the queue holds a single request however many
        // names are changed.
        elementNames.offer(rmiHelper.getRMISetResourceInput(rmiResources));
        rmiJob.setItemQueue(elementNames);

        rmiJob.apply2(false);
    }

    private final String elementName;
    private final SetResourceNameHelper.ResourceType elementType;
    private final int elementID;
    private final String serialNumber;

    /**
     * Class constructor
     *
     * @param dn device number of the volume
     * @param elementName new name for the volume.
     * @exception WBEMException if the serial number or element ID is null,
     * invalid, or the element ID would be > than the max value of an int.
     */
    public ElementNameData(BaseDeviceNumber dn, String elementName) throws WBEMException {
        // A device-number object always produces an LDEV rename. Its ID string must parse as
        // described in the main constructor.
        this(dn.getDNAsString(), dn.getSerialNumber(), SetResourceNameHelper.ResourceType.LDEV, elementName);
    }

    /**
     * Class constructor
     *
     * @param elementID - ID of the volume or pool
     * @param serialNumber - device the element is on
     * @param elementType - type of resource, LDEV or POOL, defined in
     * SetResourceNameHelper.ResourceType
     * @param elementName - New name for the element, null is treated as empty.
     * @throws WBEMException - if the serial number or element ID is null,
     * invalid, or the element ID would be > than the max value of an int.
     */
    public ElementNameData(String elementID, String serialNumber, SetResourceNameHelper.ResourceType elementType, String elementName) throws WBEMException {
        // A null name is stored as "", so elementName is never null after construction and the
        // null branches in equals and hashCode are never taken.
        if (null == elementName) {
            this.elementName = "";
        } else {
            this.elementName = elementName;
        }

        if (null != serialNumber) {
            this.serialNumber = serialNumber;
        } else {
            throw new WBEMException("Must pass in a non-NULL serial number");
        }

        if (null != elementID) {
            try {
                // Compare against Integer.MAX_VALUE as a long so an ID such as "3000000000" gets
                // the specific "too big" message instead of a generic parse failure. Values
                // outside the long range, and negatives below Integer.MIN_VALUE, still fail the
                // parse and land in the "invalid" branch.
                if (Long.parseLong(elementID) > Integer.MAX_VALUE) {
                    throw new WBEMException(1,
                            "Element ID(" + elementID + " is too big");
                }

                this.elementID = Integer.parseInt(elementID);
            } catch (NumberFormatException nfe) {
                throw new WBEMException(1, "Element ID is invalid", null, nfe);
            }
        } else {
            throw new WBEMException("Must pass in a non-NULL String");
        }

        this.elementType = elementType;
    }

    /**
     * Class constructor
     *
     * @param pool - pool being renamed
     * @param elementName - New name for the pool.
     * @throws WBEMException - if the serial number is null or the pool ID is
     * invalid.
     */
    public ElementNameData(ThinPool pool, String elementName) throws WBEMException {
        // The pool ID is passed as its decimal string, so it goes through the same parsing and
        // range checks as an LDEV ID.
        this(Short.toString(pool.getPoolID()), pool.getSerialNumber(), SetResourceNameHelper.ResourceType.POOL, elementName);
    }

    /**
     *
     * public method for classes that need to just call this class to change a
     * element name and not know about jobs and/or RMI
     *
     * @throws WBEMException - thrown when element name cannot be changed
     */
    public void changeElementName() throws WBEMException {
        RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(serialNumber).getRMIObject();

        LinkedList<Robj_interface_RJiResourceName> resourceNames = new LinkedList<Robj_interface_RJiResourceName>();
        SetResourceNameHelper helper = new SetResourceNameHelper(rmiObj);
        Robj_interface_RJiResourceName currentResourceName = helper.getResourceNameRMIobject(this);
        resourceNames.add(currentResourceName);
        // This worker is only driven through changeElementNames/apply2, and its result is read
        // back afterwards. The job-list entry point is deliberately unusable.
        Coalescable coalescable = new Coalescable() {
            /**
             * Unused method for this worker object
             * @param jobs unused parameter
             * @throws WBEMException
             */
            @Override
            protected void executeJob(List<AbstractJobImpl> jobs) throws WBEMException {
                throw new WBEMException("Function not usable");
            }
        };

        coalescable.setDeviceSerialNumber(serialNumber);
        changeElementNames(coalescable, resourceNames);

        // Check result to see if the command went through...
        Robj_interface_RJiSetResourceName_OUT result = (Robj_interface_RJiSetResourceName_OUT) coalescable.getResult();

        // Index 0 is used because exactly one resource was queued. This path checks only the
        // return codes and does not poll the device for the new name.
        processResult(result, 0);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class equality keeps equals symmetric if subclasses exist.
        if (getClass() != obj.getClass()) {
            return false;
        }
        ElementNameData other = (ElementNameData) obj;
        // serialNumber is not compared, here or in hashCode. The same ID, name and type on
        // different devices compare equal.
        if (this.elementID != other.elementID) {
            return false;
        }
        if (this.elementName == null) {
            if (other.elementName != null) {
                return false;
            }
        } else if (!this.elementName.equals(other.elementName)) {
            return false;
        }
        if (this.elementType != other.elementType) {
            return false;
        }
        return true;
    }

    protected int getElementID() {
        return elementID;
    }

    private String getElementIDAsString() {
        return Long.toString((long) elementID);
    }

    protected String getElementName() {
        return elementName;
    }

    protected int getElementType() {
        return elementType.getValue();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + this.elementID;
        result = prime * result + ((this.elementName == null) ? 0 : this.elementName.hashCode());
        result = prime * result + ((this.elementType == null) ? 0 : this.elementType.hashCode());
        return result;
    }

    /**
     * Check job result to see if the change element name request succeeded.
     *
     * @param job the AbstractJob implementation that's being processed
     * @param resultIndex index of the array in the RMI out object that will
     * contain the results of this job.
     * @throws WBEMException - if the job did not succeed
     */
    protected void processResult(AbstractJobImpl job, int resultIndex) throws WBEMException {
        try {
            // Check result to see if the command went through...
            Robj_interface_RJiSetResourceName_OUT result = (Robj_interface_RJiSetResourceName_OUT) job.getRMIResult();
            processResult(result, resultIndex);
            // verify that the element name value has been updated
            verifyElementNameChanged(job);
        } catch (WBEMException we) {
            throw we;
        } catch (ClassCastException cce) {
            throw new WBEMException(1, cce.toString(), null, cce);
        } catch (Throwable e) {
            throw new WBEMException(1, "Exception getting transaction result: " + e, null, e);
        }
    }

    private void processResult(Robj_interface_RJiSetResourceName_OUT result, int index) throws WBEMException {
        // The index selects this element's entry when several resources were sent in one request.
        // A single rename always uses 0.
        Robj_interface_RJiSetResourceNameResult[] results = result.getResult();
        int[] retCodes = results[index].getError();
        // retCodes[0] = Disk subsystem return code
        // retCodes[1] = MCF return code
        if ((retCodes[0] != 0) || (retCodes[1] != 0)) {
            // the name change was rejected
            String msg = "Received error from back end " + retCodes[0] + "-" + retCodes[1];
            throw new WBEMException(msg);
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ElementNameData [elementName=");
        builder.append(elementName);
        builder.append(", elementType=");
        builder.append(elementType);
        builder.append(", elementID=");
        builder.append(elementID);
        builder.append("]");
        return builder.toString();
    }

    /**
     * Based on element type, check to see that the name change request has
     * gone through
     *
     * @param job the AbstractJob implementation that's being processed
     * @throws WBEMException - If the expected name does not show up on the
     * device the retry count will be exceeded
     */
    private void verifyElementNameChanged(AbstractJobImpl job) throws WBEMException {
        switch (elementType) {
            case LDEV:
                verifyLDEV(job);
                break;
            case POOL:
                verifyPool(job);
                break;
            default:
                // An unknown type is only logged. Verification is skipped, and the result still
                // counts as success.
                AbstractJobImpl.mLogger.log(Level.SEVERE, "Element type, {0}, of resource name being changed is invalid", elementType);
        }
    }

    /**
     * This method will do a quick search to confirm that the element name has
     * applied properly. It retries every 30 seconds, up to 21 times, before
     * giving up
     *
     * @param job the AbstractJob implementation that's being processed
     * @throws WBEMException - If the expected name does not show up on the
     * device the retry count will be exceeded
     */
    private void verifyLDEV(AbstractJobImpl job) throws WBEMException {
        // Starting at -1 gives one initial check plus 21 rechecks. The method throws after the
        // 22nd 30-second wait, roughly 11 minutes in, without a final lookup.
        int retryCount = -1;
        /*
         * verify that the value has been updated.
         */
        DeviceNumber devNum = DeviceNumber.find(getElementIDAsString(),
                RMIObjectMapping.getRMIObjectMapping(serialNumber).getRMIObject());
        LDevNickname nickName = LDevNickname.find(devNum);
        // Keeps polling while the device nickname differs from the requested name. The one
        // exception is when no nickname exists and the requested name is empty, which counts as
        // already applied.
        while ((null == nickName || getElementName().compareTo(nickName.getNickname()) != 0)
                && (null != nickName || !getElementName().isEmpty())) {
            try {
                // The elapsed time is refreshed before every wait, so each 30-second pause is
                // reflected in the job's timing.
                job.getHitachiJobServiceObject().updateElapsedTime();
                AbstractJobImpl.mLogger.log(Level.INFO, "Job {0}: volume({1}) "
                        + "label is {2} but should have changed to {3}, will "
                        + "retry in {4} seconds.",
                        new Object[]{job.getJobID(), getElementID(),
                    (nickName == null) ? "null" : nickName.getNickname(),
                    getElementName(), 30});
                // wait before checking the name again
                Thread.sleep(30000L);
            } catch (InterruptedException ie) {
                // The interrupt only shortens the current wait. The attempt still counts toward
                // the retry limit, and the loop keeps running.
                AbstractJobImpl.mLogger.log(Level.FINEST, "transaction sleep interrupted - this is OK", ie);
            }
            retryCount++;
            if (retryCount > 20) {
                throw new WBEMException("ElementName not updated in alloted time");
            }

            nickName = LDevNickname.find(devNum);
        }
    }

    /**
     * This method will do a quick search to confirm that the element name has
     * applied properly.
     *
     * @param job the AbstractJob implementation that's being processed
     * @throws WBEMException - if the expected result does not show up on the
     * device the retry count will be exceeded
     */
    private void verifyPool(AbstractJobImpl job) throws WBEMException {
        int retryCount = -1;

        RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(serialNumber).getRMIObject();
        /*
         * verify that the value has been updated.
         */
        ThinPool tp = ThinPool.find(rmiObj, (short) getElementID(), ThinPool.ThinPoolType.ALL);
        PoolNickname nickName = PoolNickname.find(rmiObj, tp.getPoolID());
        // An empty requested name skips pool verification entirely. No wait and no lookup happen
        // in that case.
        while (null != getElementName() && getElementName().length() > 0
                && (null == nickName || 0 != getElementName().compareTo(nickName.getNickname()))) {
            try {
                job.getHitachiJobServiceObject().updateElapsedTime();
                AbstractJobImpl.mLogger.log(Level.INFO, "Job {0}: pool({1}) "
                        + "label is {2} but should have changed to {3}, will "
                        + "retry in {4} seconds.",
                        new Object[]{job.getJobID(), getElementID(),
                    (nickName == null) ? "null" : nickName.getNickname(),
                    getElementName(), 30});
                // wait before checking the name again
                Thread.sleep(30000L);
            } catch (InterruptedException ie) {
                AbstractJobImpl.mLogger.log(Level.FINEST, "transaction sleep interrupted - this is OK", ie);
            }
            retryCount++;
            if (retryCount > 20) {
                throw new WBEMException("ElementName not updated in alloted time");
            }

            nickName = PoolNickname.find(rmiObj, tp.getPoolID());
        }
    }
}
