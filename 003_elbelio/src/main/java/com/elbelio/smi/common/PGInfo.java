package com.elbelio.smi.common;

import com.elbelio.smi.cache.CacheLib;
import com.elbelio.smi.cache.HitachiCacheInterface;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.paralleltasker.Task;
import com.elbelio.smi.paralleltasker.TaskProcessor;
import com.ws.wbem.CloseableAddableIterator;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_RJiPGIndex;
import lanvivan.common.Robj_interface_RJiPGInfoDetail2;
import lanvivan.common.Robj_interface_RJiPGInfoDetail_IN;
import lanvivan.common.Robj_interface_RJiPGInfoDetail_OUT;
import lanvivan.serverux.data.GetRmiException;

public class PGInfo extends AbstractBaseCommonObject {
	/**
	 * This inner class exists to not lock up the current thread.
	 * A lot of the processing of PG info detail can take a long time (long lists of data and multiple api calls)
	 * Some functions can be time sensitive.
	 * Using another thread will unblock the current callers thread.
	 */
	private static class WorkerThread implements Task {
		private final IteratorCallback<PGInfo> mCallback;
		private final int mPFB4;
		private final int mPPG;
		private final TaskProcessor mTheTask;
		Robj_interface_RJiPGInfoDetail2 mTheVal;
		private final String mSerialNum;

		/**
		 * Constructor that would create inner class performing work.
		 * 
		 * @param serialNum
		 *            the serial number of the storage system
		 * @param pCallback
		 *            an object that is handling callbacks
		 * @param pValue
		 *            the value of the info detail row from the rmi object
		 * @param pTheTask
		 *            The task manager
		 * @param pFB4
		 *            the passed in FB4
		 * @param pPG
		 *            the passed in pg
		 */
		public WorkerThread(String serialNum, IteratorCallback<PGInfo> pCallback,
                final Robj_interface_RJiPGInfoDetail2 pValue, TaskProcessor pTheTask, int pFB4, int pPG) {
		    mSerialNum = serialNum;
			mCallback = pCallback;
			mTheVal = pValue;
			mTheTask = pTheTask;
			mPFB4 = pFB4;
			mPPG = pPG;
		}

		@Override
		public void doTask() {
			// The stop flag is checked first, so once any worker fails, later workers skip
			// processing but still count down.
			try {
				if (!mTheTask.shouldStop()) {
					boolean ret = PGInfo.processInfoDetail(mSerialNum, mCallback, mTheVal, mPFB4, mPPG);
					if (!ret) {
						mTheTask.setStop(true);
					}
				}
			} catch (Throwable e) {
				WBEMException we;
				if (e instanceof WBEMException) {
					we = (WBEMException) e;
				} else {
					we = new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception while processing items", null, e);
				}
				mCallback.exceptionOccurred(we);
				mTheTask.setStop(true);
			} finally {
				// Every worker counts itself done here, even when it was skipped or failed. Only
				// the worker whose taskDone leaves the counter below 1 calls done, so the callback
				// sees done once, after all queued rows.
				int counter = mTheTask.taskDone();
				if (counter < 1) {
					mCallback.done();
				}
			}
		}
	}
	
	
	/**
	 * Serves as the type key for this class's entries in the cache.
	 */
	private static Class<PGInfo []> clzType = PGInfo[].class;
	private static final String PGINFO = "PGINFO:";
	
	private static final long serialVersionUID = 1L;
	
	public static PGInfo[] addPGInfoToCache(HashMap<Integer, List<Integer>> added, String serialNum) {
	    ArrayList<PGInfo> ret = new ArrayList<PGInfo>();
	    try {
	        RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(serialNum).getRMIObject();
            CommonClassAsList<PGInfo> callback = new CommonClassAsList<PGInfo>();
	        // -1 for FB4 and PG fetches every PG on the system. Filtering to the added ones
	        // happens below.
	        getUnCachedPGInfos(rmiObj, callback, -1, -1);
	        Queue<PGInfo> pgInfos = callback.getReturnValue();
	        callback = null;
	        
            //filter existing items
            ProviderLibs.sortHashMapList(added);
            PGInfo pg;
            // poll removes each item as it is examined, so the queue is empty afterwards. A PG is
            // kept only if its FB4 has a list and that list contains its PG.
            while ((pg = pgInfos.poll()) != null) {
                List<Integer> thePGs = added.get(pg.getFB4());
                if (null != thePGs && (Collections.binarySearch(thePGs, pg.getPG()) >= 0)) {
                    ret.add(pg);
                }
            }
            
            HashMap<String, List<PGInfo>> map = addPGInfoToMap(ret);
            CacheLib.addDataToCache(map, ret, clzType, serialNum); 
	    } catch (WBEMException e) {
			cacheLogger.log(Level.SEVERE, "Exception trying to get new PGInfo on " +serialNum, e);
		}
	    return ret.toArray(new PGInfo[ret.size()]);
	}

	private static HashMap<String, List<PGInfo>> addPGInfoToMap(List<PGInfo> pgs) {
	    HashMap<String, List<PGInfo>> map = new HashMap<String, List<PGInfo>>();
	    for (PGInfo pg : pgs) {
	        addPGInfoToMap(pg, map);
	    }
        return map;
	}

	private static void addPGInfoToMap(PGInfo pg, HashMap<String, List<PGInfo>> map) {
	    // The key combines the PGINFO prefix with FB4 and PG. getPGInfos builds the same key for
	    // single-PG lookups.
	    String key = CacheLib.getFB4PgString(PGINFO, pg.getFB4(), pg.getPG()); 
        CacheLib.addToMap(map, key, pg);
        key = CacheLib.getCLPRPgString(PGINFO, pg.getSCLPR());
        CacheLib.addToMap(map, key, pg);
	}


	/**
	 * Get the PG info for all PG's on a serial number and put them in the cache on a per serial number basis.
	 * 
	 * @param mapping
	 *            Object on how to connect to rmi objects
	 * @throws WBEMException
	 *             an error occurred
	 */
	public static void cache(final RMIObjectMapping mapping) throws WBEMException {
        RMIObjectCache rmiObj = mapping.getRMIObject();
        HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
        if (!cache.isCached(clzType)) {
            // Double-checked: the lock is on the class, so it is shared by all serial numbers. The
            // cache is checked again inside it so a load that finished while this thread waited is
            // not repeated.
            synchronized (PGInfo.class) {
                if (!cache.isCached(clzType)) {
                    ClosableAddableIteratorCB<PGInfo> callback = new ClosableAddableIteratorCB<PGInfo>();
                    getUnCachedPGInfos(rmiObj, callback, -1, -1);
                    CloseableAddableIterator<PGInfo> cbIter = callback.getWrappedCloseableAddableIter();
                    List<PGInfo> pgs = new ArrayList<PGInfo>();
                    HashMap<String, List<PGInfo>> map = new HashMap<String, List<PGInfo>>();
                    while (cbIter.hasNext()) {
                        PGInfo pg = cbIter.next();
                        pgs.add(pg);
                        addPGInfoToMap(pg, map);
                    }
                    CacheLib.addDataToCache(map, pgs, clzType, mapping.getSerialNumber());
                } else {
                    cacheLogger.log(Level.WARNING, "PGinfo was cached in ", mapping.getSerialNumber());
                }
            }
        } else {
            cacheLogger.log(Level.WARNING, "PGInfo is already cached in ", mapping.getSerialNumber());
        }
	}

	/**
	 * With an FB4 & PG number find the PGInfo, from the cache if it is cached,
	 * otherwise from the rmi object.
	 * 
	 * <br><br>Does NOT cache the PG Info.
	 * 
	 * @param rmiObj an rmi object
	 * @param pFB4 see javadoc for RJiPGInfoDetail
	 * @param pPG see javadoc for RJiPGInfoDetail
	 * @return the PGInfo for the passed in FB4/PG
	 * @throws WBEMException the exception to rethrow
	 */
	public static PGInfo find(RMIObjectCache rmiObj, int pFB4, int pPG) throws WBEMException {
		
		// A null connection is rejected before any lookup.
		if (null == rmiObj) {
			throw new WBEMException(6, "Find operation requires a connection object");
		}
		PGInfo ret = null;
		try {
			@SuppressWarnings("unchecked")
            FindMethodCallbackHandler<PGInfo> callback = new FindMethodCallbackHandler<PGInfo>();
			// A CLPR of -1 means the lookup is by FB4/PG only. The result comes from the cache
			// when PGInfo is cached, otherwise from the RMI object.
			getPGInfos(rmiObj, callback, pFB4,pPG, -1);
			ret = callback.getReturnValue();
		} catch (WBEMException we) {
			throw we;
		} catch (Throwable e) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
		}
		return ret;
	}
	
	public static PGInfo find(String serialNumber, int pFB4, int pPG) throws WBEMException {
	    RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(serialNumber).getRMIObject();
	    return find(rmiObj, pFB4, pPG);
	}

	/**
	 * Get all PGInfo's.
	 * 
	 * @param rmiObj an rmi connection object
	 * @param callback an iterator callback
	 * @throws WBEMException the exception to rethrow
     */
	public static void getPGInfos(RMIObjectCache rmiObj, IteratorCallback<PGInfo> callback) throws WBEMException {
		getPGInfos(rmiObj, callback, -1, -1, -1);
	}

	/**
	 * Get PGInfo's for the FB4/PG passed in (or PG's in a CLPR).
	 * These items are cached on a per/serial number basis
	 * 
	 * @param rmiObj an rmi connection object
	 * @param callback an iterator callback
	 * @param pFB4 see javadoc for RJiPGInfoDetail
	 * @param pPG see javadoc for RJiPGInfoDetail
	 * @param pCLPR see javadoc for RJiPGInfoDetail
	 * @throws WBEMException the exception to rethrow
	 */
	public static void getPGInfos(RMIObjectCache rmiObj, IteratorCallback<PGInfo> callback, int pFB4,
			int pPG, int pCLPR) throws WBEMException {
        HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
		if (cache.isCached(clzType)) {
		    String key = null;
	        // FB4 and PG must be given together. Both set selects one PG, both -1 selects by CLPR,
	        // or passes a null key when pCLPR is also -1. For example FB4 3 with PG -1 throws on
	        // this cached path.
	        if (pFB4 != -1 && pPG != -1) {
	            key = CacheLib.getFB4PgString(PGINFO, pFB4, pPG);
	        } else if (pFB4 == -1 && pPG == -1) {
	            if (pCLPR != -1) {
	                key = CacheLib.getCLPRPgString(PGINFO, pCLPR);
	            } else {
	                key = null;
	            }
	        } else {
	            throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Passed in FB4(" + pFB4 + ") & PG(" + pPG + ") must both have non negative values");
	        }

	        PGInfo[] items = (PGInfo[]) cache.getCachedObject(key, clzType);
	        if (items != null) {
	            callback.returnItems(items);
	        } else {
	            providerLogger.log(Level.WARNING, "Did not find any PGinfo in {0}", rmiObj.getSMISMappingContainer().getSerialNumber()); 
	            callback.done();
	        }
	    } else {
			// The attached exception records the current stack, so the log shows which caller hit
			// the slow uncached path.
			LogRecord record = new LogRecord(Level.WARNING, "PGInfo not cached on {0}, performance issue");
			record.setParameters(new Object[] { rmiObj.getSMISMappingContainer().getSerialNumber() });
			record.setThrown(new Exception(record.getMessage()));
			cacheLogger.log(record);
			// This path does not check the FB4/PG pairing and ignores pCLPR. Rows are filtered
			// only in processInfoDetail.
			getUnCachedPGInfos(rmiObj, callback, pFB4, pPG);
		}
	}
	
	
	private static void getUnCachedPGInfos(RMIObjectCache rmiObj, IteratorCallback<PGInfo> callback, int pFB4, int pPG) throws WBEMException {
        //NOT CACHED. Will run on one pass than get details.
        try {

            Robj_interface_RJiPGIndex[] pgIndexes = rmiObj.getPGIndex();

            Robj_interface_RJiPGInfoDetail_IN inObj = (Robj_interface_RJiPGInfoDetail_IN) rmiObj
                    .smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.PGINFODETAIL_IN);
            inObj.setRJiPGIndex(pgIndexes);
            Robj_interface_RJiPGInfoDetail_OUT outObj = (Robj_interface_RJiPGInfoDetail_OUT) rmiObj
                    .getCmnData(inObj);

            Robj_interface_RJiPGInfoDetail2[] infoDetails = outObj.getDataObject();
            // With no rows no worker is ever queued, so done must be signalled here or a waiting
            // callback would never finish.
            if (infoDetails.length > 0) {
                String serialNum = rmiObj.getSMISMappingContainer().getSerialNumber();
                // The processor is sized to the number of rows, one worker per row, which the
                // countdown in WorkerThread.doTask relies on to decide who signals done.
                TaskProcessor task = new TaskProcessor("PGInfo - " + serialNum, infoDetails.length);
                for (Robj_interface_RJiPGInfoDetail2 infoDetail : infoDetails) {
                    if (task.shouldStop()) {
                        callback.done();
                        return;
                    }
                    WorkerThread worker = new WorkerThread(serialNum, callback, infoDetail, task, pFB4, pPG);
                    task.addTask(worker);
                }
            } else {
                callback.done();
            }
        } catch (Exception e) {
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
            callback.exceptionOccurred(we);
            callback.done();
        }
	}
	
	/**
	 * Update cached PGInfo's that differ from the current values.
	 * 
	 * @param modified FB4 mapped to the PG's that may have been modified
	 * @param serialNum the serial number of the storage system
	 * @return copies of the modified PGInfo's as they were before the update
	 */
	public static PGInfo[] modifyPGInfoInCache(Map<Integer, List<Integer>> modified, String serialNum) {
	    List<PGInfo> modifiedPGs = new LinkedList<PGInfo>();
	    try {
	        RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(serialNum).getRMIObject();
	        CommonClassAsList<PGInfo> callback = new CommonClassAsList<PGInfo>();
            // Reads the current values for all PGs straight from the RMI object, bypassing the
            // cache, so they can be compared with the cached copies.
            getUnCachedPGInfos(rmiObj, callback, -1, -1);
            LinkedList<PGInfo> actualPGs = callback.getReturnValue();
            callback = null;
            
            cacheLogger.log(Level.INFO, "Processing {0} PGinfos that may have been modified on {1}", new Object[] {actualPGs.size(), serialNum});
            PGInfo actualPG;
            while ((actualPG = actualPGs.poll()) != null) {
                List<Integer> list = modified.get(actualPG.getFB4());
                // binarySearch needs each list sorted ascending. Unlike addPGInfoToCache, this
                // method does not sort them, so callers must pass sorted lists.
                if (list != null && Collections.binarySearch(list, actualPG.getPG()) >=0) {
                    PGInfo cachedPG = PGInfo.find(serialNum, actualPG.getFB4(), actualPG.getPG());
                    if (cachedPG != null && ! cachedPG.isSame(actualPG)) {
                        // The snapshot must be taken before copyPGInfo overwrites cachedPG, so the
                        // returned array holds the values as they were before the update.
                        modifiedPGs.add(new PGInfo(cachedPG));
                        cachedPG.copyPGInfo(actualPG);
                    } else {
                        cacheLogger.log(Level.FINEST, "PGInfo ({0}, {1}) was marked as possibly modified on {2} but it was not.", 
                                new Object [] {actualPG.getFB4(), actualPG.getPG(), serialNum});
                    }
                }
            }
            cacheLogger.log(Level.INFO, "Done processing for PGInfos on {0}", serialNum);
	    } catch (WBEMException we) {
            cacheLogger.log(Level.SEVERE, "Exception trying to get new PGInfo for " +serialNum, we);
        }
        return modifiedPGs.toArray(new PGInfo[modifiedPGs.size()]);
	}
	/**
	 * Process the info detail object.
	 * 
	 * 
	 * @param serialNum
	 *            the serial number of the storage system
	 * @param mCallback
	 *            an object that is handling callbacks
	 * @param mTheVal
	 *            the value of the info detail row from the rmi object
	 * @param mPFB4
	 *            The PFB4
	 * @param mPPG
	 *            The PPG
	 * @return boolean true if successful or false if call processing can stop.
	 * @throws WBEMException an exception to rethrow to caller
	 */
	public static boolean processInfoDetail(String serialNum, IteratorCallback<PGInfo> mCallback, final Robj_interface_RJiPGInfoDetail2 mTheVal, int mPFB4, int mPPG)
			throws WBEMException {
		// ret is never set to false here, so this method does not stop the batch.
		boolean ret = true;
        // -1 for both FB4 and PG accepts every row. Otherwise only the row with exactly that FB4
        // and PG is accepted.
        if ((mPFB4 == -1 && mPPG == -1) || (mPFB4 == mTheVal.getIFB4() && mPPG == mTheVal.getIPG())) {
            PGInfo newVal = new PGInfo(serialNum, mTheVal);
            // Rows whose pool ResourceRestriction reports unusable are dropped without any
            // callback.
            if (ResourceRestriction.isPoolUsable(newVal)) {
                mCallback.returnItem(newVal);
            }
        }
		return ret;
	}

    public static PGInfo[] removePGInfoFromCache(HashMap<Integer, List<Integer>> removed, String serialNum) {
        PGInfo [] ret = new PGInfo[0];
        try {
        	List<PGInfo> removedPGs = new ArrayList<PGInfo>();
        	HashMap<String, List<PGInfo>> pathMap = new HashMap<String, List<PGInfo>>();
            Set<Integer> keys = removed.keySet();
            PGInfo cached;
            for (Integer key : keys) {
                List<Integer> removedList = removed.get(key);
                cacheLogger.log(Level.INFO, "Processing {0} PGInfos with FB4: {1}, to be removed from {2}", 
                        new Object [] {removedList == null ? 0 : removedList.size(), key, serialNum});
                // A null list for an FB4 is logged with a count of 0 and removes nothing.
                if (removedList != null) {
                    for (Integer pg : removedList) {
                        // Looks up the cached object so the removal keys are built from what is
                        // actually cached. PGs not found are logged and skipped.
                        cached = PGInfo.find(serialNum, key, pg);
                        if (null != cached) {
                        	addPGInfoToMap(cached, pathMap);
                            removedPGs.add(cached);
                        } else {
                            cacheLogger.log(Level.INFO, "PGInfo({0}, {1}) was removed but it is not in cache {2}", 
                                    new Object [] {key, pg,serialNum});
                        }
                    }
                }
                cacheLogger.log(Level.INFO, "Done processing updating PGInfo for {0}", serialNum);
            }
            // On a WBEMException before this point an empty array is returned and nothing is
            // removed from the cache.
            ret = removedPGs.toArray(new PGInfo[removedPGs.size()]);
            CacheLib.removeDataFromCache(pathMap, ret, clzType, serialNum);
        } catch (WBEMException we) {
            cacheLogger.log(Level.SEVERE, "Exception trying to get remove PGInfo from " +serialNum, we);
        }
        return ret;
    }
	
	private boolean mAOUVol;
	private boolean mExternalVolume;
	private int mFB4;
	private int mIBaseEmulationType;
	private long mLPDEVSize;
	private long mLPGLBASize;
	private boolean mNormalVolume;
	private int mPG;
	private boolean mQSVvol;
	private int mRaidLevel;
	private short mSCLPR;
	private short mSPDEVCount;
	private short mSSLPR;
	private String mStrHDDType;
	private boolean mVvol;
    private byte mDriveType;
    private byte mProtectionLvl;
    private int mHDDrpm;
	
	
	public PGInfo (PGInfo other) {
		// other must be non-null, because its serial number is read before the null guard in
		// copyPGInfo.
		super(other.getSerialNumber());
		copyPGInfo(other);
	}
	
	
	
	

	private PGInfo (String serialNum, final Robj_interface_RJiPGInfoDetail2 mTheVal) {
		super(serialNum);
		mFB4 = mTheVal.getIFB4();
		mPG = mTheVal.getIPG();
		mSCLPR = mTheVal.getSCLPR();
		mRaidLevel = mTheVal.getIRaidLevel();
		mStrHDDType = mTheVal.getStrHDDType();
		// The HDD type is trimmed once here, so equals and hashCode compare the trimmed value.
		if (mStrHDDType != null) {
			mStrHDDType = mStrHDDType.trim();
		}
		mIBaseEmulationType = mTheVal.getIBaseEmulationType();
		mLPGLBASize = mTheVal.getLPGLBASize();
		mLPDEVSize = mTheVal.getLPDEVSize();
		mSPDEVCount = mTheVal.getSPDEVCount();

		mAOUVol = mTheVal.isAOUVvol();
		mExternalVolume = mTheVal.isExternalVolume();
		mNormalVolume = mTheVal.isNormalVolume();
		mQSVvol = mTheVal.isQSVvol();
		mVvol = mTheVal.isVvol();
		mDriveType = mTheVal.getByDriveType();
		mProtectionLvl = mTheVal.getByProtectionLevel();
		mHDDrpm = mTheVal.getNHDDrpm();
	}
	
	private void copyPGInfo(PGInfo other) {
	    // A null source leaves every field unchanged. The serial number is never copied, since it
	    // belongs to the base class.
	    if (other != null) {
	        mAOUVol = other.isAOUVol();
	        mExternalVolume = other.isExternalVolume();
	        mFB4 = other.getFB4();
	        mIBaseEmulationType = other.getBaseEmulationType();
	        mLPDEVSize = other.getLPDEVSize();
	        mLPGLBASize = other.getLPGLBASize();
	        mNormalVolume = other.isNormalVolume();
	        mPG = other.getPG();
	        mQSVvol = other.isQSVvol();
	        mRaidLevel = other.getRaidLevel();
	        mSCLPR = other.getSCLPR();
	        mSPDEVCount = other.getSPDEVCount();
	        mSSLPR = other.getSSLPR();
	        mStrHDDType = other.getStrHDDType();
	        mVvol = other.isVvol();
	        mDriveType = other.getDriveType();
            mProtectionLvl = other.getProtectionLvl();
            mHDDrpm = other.getHDDrpm();
	    }
	}
	
	@Override
	public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The base class comparison runs first, and every field below is compared. isSame relies
        // on this to detect any change in modifyPGInfoInCache.
        if (!super.equals(obj)) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        PGInfo other = (PGInfo) obj;
        if (mAOUVol != other.mAOUVol) {
            return false;
        }
        if (mDriveType != other.mDriveType) {
            return false;
        }
        if (mExternalVolume != other.mExternalVolume) {
            return false;
        }
        if (mFB4 != other.mFB4) {
            return false;
        }
        if (mHDDrpm != other.mHDDrpm) {
            return false;
        }
        if (mIBaseEmulationType != other.mIBaseEmulationType) {
            return false;
        }
        if (mLPDEVSize != other.mLPDEVSize) {
            return false;
        }
        if (mLPGLBASize != other.mLPGLBASize) {
            return false;
        }
        if (mNormalVolume != other.mNormalVolume) {
            return false;
        }
        if (mPG != other.mPG) {
            return false;
        }
        if (mProtectionLvl != other.mProtectionLvl) {
            return false;
        }
        if (mQSVvol != other.mQSVvol) {
            return false;
        }
        if (mRaidLevel != other.mRaidLevel) {
            return false;
        }
        if (mSCLPR != other.mSCLPR) {
            return false;
        }
        if (mSPDEVCount != other.mSPDEVCount) {
            return false;
        }
        if (mSSLPR != other.mSSLPR) {
            return false;
        }
        if (mStrHDDType == null) {
            if (other.mStrHDDType != null) {
                return false;
            }
        } else if (!mStrHDDType.equals(other.mStrHDDType)) {
            return false;
        }
        if (mVvol != other.mVvol) {
            return false;
        }
        return true;
    }

    /**
	 * Get the base emulation type for this PG.
	 * 
	 * @return the emulation type
	 */
	public int getBaseEmulationType() {
		return mIBaseEmulationType;
	}

    public final byte getDriveType() {
        return mDriveType;
    }

    /**
     * Get the FB4 for this PG.
     * @return FB4 for this PG
     */
	public int getFB4() {
		return mFB4;
	}
	
	public final int getHDDrpm() {
	    return mHDDrpm;
	}

	/**
	 * Get the size of LDEVs on this PG in blocks of 512 bytes.
	 * 
	 * @return - size of LDEVs in blocks of 512 bytes.
	 */
	public long getLPDEVSize() {
		return mLPDEVSize;
	}

	/**
	 * Get the LPGLBASize (the actual space available for use) in blocks of 512 bytes.
	 * 
	 * @return the LBA size in blocks of 512 bytes
	 */
	public long getLPGLBASize() {
		return mLPGLBASize;
	}

	/**
	 * Get the PG ID.
	 * 
	 * @return the PG ID.
	 */
	public int getPG() {
		return mPG;
	}
	
	public byte getProtectionLvl() {
	    return mProtectionLvl;
	}

	/**
	 * Get the Raid level of this PG.
	 * 
	 * @return the raid level
	 */
	public int getRaidLevel() {
		return mRaidLevel;
	}

	/**
	 * Get the SCLPR (first CLPR id for this PG).
	 * 
	 * @return the first CLPR id
	 */
	public short getSCLPR() {
		return mSCLPR;
	}

	/**
	 * Get the SPDEVCount.
	 * 
	 * @return the PDEV count
	 */
	public short getSPDEVCount() {
		return mSPDEVCount;
	}

	/**
	 * Get the SSLPR 2nd CLPR ID for items on this PG. 0 if it is not in two CLPR's.
	 * 
	 * @return the 2nd CLPR ID if it exists.
	 */
	public short getSSLPR() {
		return mSSLPR;
	}
	/**
	 * Get string with HDD types of drives for this PG.
	 * 
	 * @return - HDD type
	 */
	public String getStrHDDType() {
		return mStrHDDType;
	}

	@Override
	public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // 1231 and 1237 are the values Boolean.hashCode uses. The long fields are folded the way
        // Long.hashCode does, and the same fields are used as in equals.
        result = prime * result + (mAOUVol ? 1231 : 1237);
        result = prime * result + mDriveType;
        result = prime * result + (mExternalVolume ? 1231 : 1237);
        result = prime * result + mFB4;
        result = prime * result + mHDDrpm;
        result = prime * result + mIBaseEmulationType;
        result = prime * result + (int) (mLPDEVSize ^ (mLPDEVSize >>> 32));
        result = prime * result + (int) (mLPGLBASize ^ (mLPGLBASize >>> 32));
        result = prime * result + (mNormalVolume ? 1231 : 1237);
        result = prime * result + mPG;
        result = prime * result + mProtectionLvl;
        result = prime * result + (mQSVvol ? 1231 : 1237);
        result = prime * result + mRaidLevel;
        result = prime * result + mSCLPR;
        result = prime * result + mSPDEVCount;
        result = prime * result + mSSLPR;
        result = prime * result + ((mStrHDDType == null) ? 0 : mStrHDDType.hashCode());
        result = prime * result + (mVvol ? 1231 : 1237);
        return result;
    }
	/**
	 * Get AOUVol is this for a pool used by AOU volumes.
	 * 
	 * @return is an AOU Volume
	 */
	public boolean isAOUVol() {
		return mAOUVol;
	}

	/**
	 * Get the external volume flag for this PG.
	 * 
	 * @return is external volume
	 */
	public boolean isExternalVolume() {
		return mExternalVolume;
	}

	/**
	 * If this is a normal volume.
	 * 
	 * @return is normal volume
	 */
	public boolean isNormalVolume() {
		return mNormalVolume;
	}

	/**
	 * Check if this is an open PG or not. This is determined by looking up the emulation type based on the
	 * emulation type in this object for an open type.
	 * 
	 * @return if the PG is an open systems primitive (emulation type starting with OPEN)
	 */
	public boolean isOpen() throws WBEMException {
		boolean ret = false;
		try {
			String emulationtype = ProviderLibs.lookupEmulationType(mIBaseEmulationType);
			// An unknown emulation type is an error, not a false result.
			if (emulationtype == null) {
				throw new WBEMException(mIBaseEmulationType + " is not a known emulation type");
			}
			// Only emulation names starting with "OPEN" count as open.
			if (emulationtype.startsWith("OPEN")) {
				ret = true;
			}
		} catch (RemoteException e) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "RemoteException getting emulation type: "
					+ e.getMessage(), null, e);
		} catch (GetRmiException e) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "GetRmiException getting emulation type: "
					+ e.getErrMsgEn(), null, e);
		}
		return ret;
	}

	/**
	 * Checks if this volume is a QSV volume?
	 * 
	 * @return if this is for a QSV volume
	 */
	public boolean isQSVvol() {
		return mQSVvol;
	}

	private boolean isSame(PGInfo newVal) {
        return equals(newVal);
    }

	/**
	 * Is this a VVOL PG?.
	 * 
	 * @return is for Vvol
	 */
	public boolean isVvol() {
		return mVvol;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("PGInfo [serialNumber=");
		builder.append(getSerialNumber());
		builder.append(", mFB4=");
		builder.append(mFB4);
		builder.append(", mPG=");
		builder.append(mPG);
		builder.append(", mAOUVol=");
		builder.append(mAOUVol);
		builder.append(", mExternalVolume=");
		builder.append(mExternalVolume);
		builder.append(", mIBaseEmulationType=");
		builder.append(mIBaseEmulationType);
		builder.append(", mLPDEVSize=");
		builder.append(mLPDEVSize);
		builder.append(", mLPGLBASize=");
		builder.append(mLPGLBASize);
		builder.append(", mNormalVolume=");
		builder.append(mNormalVolume);
		builder.append(", mQSVvol=");
		builder.append(mQSVvol);
		builder.append(", mRaidLevel=");
		builder.append(mRaidLevel);
		builder.append(", mSCLPR=");
		builder.append(mSCLPR);
		builder.append(", mSPDEVCount=");
		builder.append(mSPDEVCount);
		builder.append(", mSSLPR=");
		builder.append(mSSLPR);
		builder.append(", mStrHDDType=");
		builder.append(mStrHDDType);
		builder.append(", mVvol=");
		builder.append(mVvol);
        builder.append(", mDriveType=");
        builder.append(mDriveType);
        builder.append(", mProtectionLvl=");
        builder.append(mProtectionLvl);
        builder.append(", mHDDrpm=");
        builder.append(mHDDrpm);
		builder.append("]");
		return builder.toString();
	}
}
