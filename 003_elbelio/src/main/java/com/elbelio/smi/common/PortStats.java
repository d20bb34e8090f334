/*
 * Reads per-port statistics for a storage device over RMI and turns them into PortStats values
 * holding an I/O count, a transfer rate, a sample time and, where the record offers it, a total
 * I/O time. processStatData builds a list of port indexes (one port, or all ports when the ID is
 * -1), sends one PortStatisticInfo2 request, wraps each returned record and adds it to a
 * CloseableAddableIterator, reporting failures through setException and marking the iterator done.
 * getIndividualPortStats runs that on a daemon thread, and getStatsInfo consumes the results,
 * summing I/Os and rates over the matching ports and keeping the latest sample time. The static
 * helpers build a -1 instance to get device-wide totals, and the static checkEXProperty flag is
 * shared by every instance.
 */
package com.elbelio.smi.common;

import com.elbelio.smi.cache.RMIObjectCache;
import com.ws.wbem.CloseableAddableIterator;

import java.math.BigInteger;
import java.rmi.RemoteException;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.CIMDateTime;
import javax.cim.CIMDateTimeAbsolute;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_PortStatisticInfo;
import lanvivan.common.Robj_interface_PortStatisticInfo2_IN;
import lanvivan.common.Robj_interface_PortStatisticInfo2_OUT;
import lanvivan.common.Robj_interface_PortStatisticInfoEx;
import lanvivan.common.Robj_interface_RJiPortIndex;
import lanvivan.serverux.data.SANRmiException;

public class PortStats {

	/**
	 * Port number of this record, or -1 for an instance that aggregates every port of the device.
	 */
	short portID;
	/**
	 * For a record built from RMI data these hold that port's values; after getStatsInfo they hold
	 * sums over the matching ports, so ports reporting 100 and 250 I/Os give 350.
	 */
	UnsignedInteger64 mIOs;
	UnsignedInteger64 mTransRate;
	/**
	 * Latest sample time among the matching ports; stays null when nothing matched.
	 */
	CIMDateTime mTargetTime;
	String serialNumber;
	/**
	 * Stays null on instances built from a serial number and port ID only; record-built instances
	 * get zero unless the Ex cast succeeds.
	 */
	private UnsignedInteger64 mTotalIOTime;
	/**
	 * Static and shared by all threads; once a cast fails it turns false and later records skip
	 * the attempt.
	 */
	private static boolean checkEXProperty = true;

	/**
	 * Runs processStatData on the caller's thread for the single port, so the iterator is already
	 * filled before the loop; it returns the first record, or null when none came back.
	 */
	public static PortStats findPortStats(
			RMIObjectMapping device,
			FCPort 			fcPort) throws WBEMException {
		PortStats ret = null;
		CloseableAddableIterator<PortStats> statIter = new CloseableAddableIterator<PortStats>();
		processStatData(device, statIter, fcPort.getPort());
		while (statIter.hasNext() && null == ret) {
			ret = statIter.next();
			statIter.done();
		}
		return ret;
	}

	public static PortStats getAllPortStats(String serialNum)
			throws RemoteException, SANRmiException, WBEMException {
		if (null == serialNum)
			throw new WBEMException("Must pass valid device serial number");
		// Port ID -1 makes getStatsInfo add up every port of the device.
		PortStats ret = new PortStats(serialNum, (short)-1);
		ret.getStatsInfo();
		return ret;		
	}

    /**
     * Collects the statistics of all ports of the device on a daemon thread
     * and feeds them into the given iterator.
     */
    public static void getIndividualPortStats(
            final RMIObjectMapping device,
            final CloseableAddableIterator<PortStats> retIter)
            throws RemoteException, SANRmiException, WBEMException {
        // A null device is reported through the iterator instead of being thrown, so the caller
        // sees it while reading retIter.
        if (null == device) {
            retIter.setException(new WBEMException("Must pass valid device ovject"));
            return;
        }
        Runnable r = new Runnable() {
            public void run() {
                processStatData(device, retIter, (short)-1);
            }
        };
        Thread t = new Thread(r);
        // A daemon thread does not keep the JVM running if the consumer stops reading.
        t.setDaemon(true);
        t.setName("PortStats Processor");
        t.start();
    }

	public static CIMDateTime getMaxPortStatisticTime(String serialNum)
			throws RemoteException, SANRmiException, WBEMException {
		if (null == serialNum)
			throw new WBEMException("Must pass valid device serial number");
		PortStats stats = new PortStats(serialNum, (short)-1);
		stats.getStatsInfo();
		return stats.getTargetTime();
	}

	public static UnsignedInteger64 getTotalAllIOs(String serialNum)
			throws RemoteException, SANRmiException, WBEMException {
		if (null == serialNum)
			throw new WBEMException("Must pass valid device serial number");
		PortStats stats = new PortStats(serialNum, (short)-1);
		stats.getStatsInfo();
		return stats.getIOs();
	}

	public static UnsignedInteger64 getTotalTransRate(String serialNum)
			throws RemoteException, SANRmiException, WBEMException {
		if (null == serialNum)
			throw new WBEMException("Must pass valid device serial number");
		PortStats stats = new PortStats(serialNum, (short)-1);
		stats.getStatsInfo();
		return stats.getTransRate();
	}

    /**
	 * Reads the statistics of one port, or of all ports when portID is -1,
	 * adds them to retIter and always marks retIter done.
	 */
	protected static void processStatData(
	        RMIObjectMapping device,
	        CloseableAddableIterator<PortStats> retIter,
	        short portID) {
	    try {
	        RMIObjectCache rmiObj = device.getRMIObject();
	        Robj_interface_RJiPortIndex[] piArray;
	        // For -1 the cached RMI object supplies the full port index list; otherwise a single
	        // index object is created with only its port number set.
	        if (-1 == portID) {
	            piArray = rmiObj.getPortIndex();
	        } else {
                piArray = new Robj_interface_RJiPortIndex[1];
                Robj_interface_RJiPortIndex tempRJiPortIndex = (Robj_interface_RJiPortIndex) device.getRMIObject().smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.RJIPORTINDEX);
                tempRJiPortIndex.setSPort(portID);
                piArray[0] = tempRJiPortIndex;
	        }
	        // An empty index list skips the request and only logs; the finally block still marks
	        // the iterator done.
	        if (0 < piArray.length) {
	            Robj_interface_PortStatisticInfo2_IN statReq = (Robj_interface_PortStatisticInfo2_IN)rmiObj.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.PORTSTATISTICINFO2_IN);
                Robj_interface_PortStatisticInfo[] statsArray;
	            if (null != statReq) {
	                statReq.setPortIndex(piArray);
	                statReq.setAttr((short)1);
	                Robj_interface_PortStatisticInfo2_OUT portStatsOut = (Robj_interface_PortStatisticInfo2_OUT)rmiObj.getCmnData(statReq);
	                statsArray = portStatsOut.getPortStatisticInfo();
	            } else {
	                Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
	                logger.log(Level.WARNING, "Robj_interface_PortStatisticInfo2_IN returned null");
	                // A null request object yields an empty array, so no records are added.
	                statsArray = new Robj_interface_PortStatisticInfo[0];
	            }
	            for (Robj_interface_PortStatisticInfo stats : statsArray) {
	                PortStats statObj = new PortStats(device.getSerialNumber(), stats);
	                retIter.add(statObj);
	            }
	        } else {
	            Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
	            logger.log(Level.SEVERE, "No ports on {0}, not stats info available", rmiObj);
	        }
        } catch (WBEMException we){
            retIter.setException(we);
            return;
        } catch (Throwable e) {
            // Unwraps to the innermost cause: a RemoteException wrapping a WBEMException passes
            // that WBEMException on, while any other root cause is wrapped as CIM_ERR_FAILED.
            Throwable t = e;
            while (null != t.getCause())
                t = t.getCause();
            WBEMException we;
            if (t instanceof WBEMException)
                we = (WBEMException)t;
            else
                we = new WBEMException(WBEMException.CIM_ERR_FAILED,
                    t.toString() + " getting FCPort statistics", null, t);
            retIter.setException(we);
            return;
        } finally {
            // Runs after the catch blocks too, so the consumer is told the data is complete even
            // when an exception was stored.
            if (null != retIter && !retIter.isDone())
                retIter.done();
        }
	}

	/**
	 * Builds a single-port instance and at once fills in its totals via getStatsInfo on a worker
	 * thread.
	 */
	public PortStats(FCPort port) throws WBEMException, RemoteException, SANRmiException {
		this(port.getSerialNumber(), port.getPort());
		getStatsInfo();
	}

	private PortStats(String serialNum, Robj_interface_PortStatisticInfo stats) {
		this(serialNum, stats.getSPort());
		mTransRate = new UnsignedInteger64(BigInteger.valueOf(stats.getTotalTransRate()));
		mIOs = new UnsignedInteger64(BigInteger.valueOf(stats.getTotalIO()));
		// The record's target time goes through a Calendar to become an absolute CIM date-time.
		Calendar cal = Calendar.getInstance();
		cal.setTime(stats.getTargetTime());
		mTargetTime = new CIMDateTimeAbsolute(cal);
		mTotalIOTime = ProviderConstants.UINT64_ZED;
		if (checkEXProperty){
			try {
				// The cast only succeeds when the record also implements the Ex interface;
				// otherwise the catch turns the flag off and total I/O time stays zero.
				Robj_interface_PortStatisticInfoEx t = (Robj_interface_PortStatisticInfoEx)stats;
				mTotalIOTime = new UnsignedInteger64(BigInteger.valueOf(t.getTotalIOTime()));
			} catch (Throwable t) {
				Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
				logger.log(Level.SEVERE, "Error getting data from PortStatisticInfoEx cast, total IO Time is unavailable", t);
				// once the cast has failed, skip it for all later instances
				checkEXProperty = false;				
			}
		}
	}
	
	/**
	 * Leaves all statistics unset; getStatsInfo fills them for callers that need totals.
	 */
	private PortStats(String serialNumber, short portID) {
		this.serialNumber = serialNumber;
		this.portID = portID;
		mTransRate = null;
		mIOs = null;
		mTargetTime = null;
	}

	public UnsignedInteger64 getIOs() {
		return mIOs;
	}

	public short getPortID() {
		return portID;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	
	private void getStatsInfo() throws WBEMException, RemoteException, SANRmiException {
		CloseableAddableIterator<PortStats> statIter = new CloseableAddableIterator<PortStats>();
		// Looks up the device mapping by serial number and starts the worker thread; the loop then
		// consumes the records it adds to statIter.
		getIndividualPortStats(RMIObjectMapping.getRMIObjectMapping(getSerialNumber()), statIter);
		BigInteger ios = BigInteger.ZERO;
		BigInteger transRate = BigInteger.ZERO;
		CIMDateTime maxTime = null;
		while (statIter.hasNext()) {
			PortStats stats = statIter.next();
			// Port ID -1 matches every record, while port 3 counts only records whose port is 3;
			// missing I/O or rate values count as zero.
			if (-1 == getPortID() || getPortID() == stats.getPortID()) {
				ios = ios.add(null != stats.getIOs() ?
					stats.getIOs().bigIntegerValue() : BigInteger.ZERO);
				transRate = transRate.add(null != stats.getTransRate() ? 
					stats.getTransRate().bigIntegerValue() : BigInteger.ZERO);
				CIMDateTime statsTime = stats.getTargetTime();
				// Keeps the latest time by CIMDateTime.compareTo, starting from the first matched
				// record.
				if (null == maxTime)
					maxTime = statsTime;
				else
					if (maxTime.compareTo(statsTime) < 0)
						maxTime = statsTime;
			}
		}
		// When nothing matched, both totals become zero and the target time stays null.
		mIOs = new UnsignedInteger64(ios);
		mTransRate = new UnsignedInteger64(transRate);
		mTargetTime = maxTime;
	}

	public CIMDateTime getTargetTime() {
		return mTargetTime;
	}

	public UnsignedInteger64 getTotalIOTime() {
		return mTotalIOTime;
	}

	public UnsignedInteger64 getTransRate() {
		return mTransRate;
	}

	@Override
	public String toString() {
		// Aggregate instances print null for mTotalIOTime, since their constructor never sets it.
		StringBuilder builder = new StringBuilder();
		builder.append("PortStats [portID=");
		builder.append(portID);
		builder.append(", mIOs=");
		builder.append(mIOs);
		builder.append(", mTransRate=");
		builder.append(mTransRate);
		builder.append(", mTotalIOTime=");
		builder.append(mTotalIOTime);
		builder.append(", mTargetTime=");
		builder.append(mTargetTime);
		builder.append(", serialNumber=");
		builder.append(serialNumber);
		builder.append("]");
		return builder.toString();
	}
	



}
