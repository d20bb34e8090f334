/*
 * Models a LUSE as an ordered list of device numbers whose first entry is the head, and delivers
 * these per storage array through an IteratorCallback. Results come either from the array's
 * Hitachi cache, keyed by the head device number, or from a direct RMI query in
 * getUnCachedLUSEInfo, which queues one WorkerThread per detail record on a TaskProcessor. Each
 * worker builds a LUSEInfo with processInfoDetail, and the worker whose taskDone count drops below
 * one signals done. cache fills the cache once under a class lock, and modifyCachedLUSE diffs a
 * fresh direct read against the cache to add or remove the differences.
 */
package com.elbelio.smi.common;

import com.elbelio.smi.cache.CacheLib;
import com.elbelio.smi.cache.HitachiCacheInterface;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.paralleltasker.Task;
import com.elbelio.smi.paralleltasker.TaskProcessor;
import com.ws.wbem.CloseableAddableIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_RJiLDEVIndex;
import lanvivan.common.Robj_interface_RJiLUSEInfoDetail;

public class LUSEInfo extends AbstractBaseCommonObject {
    private static final long serialVersionUID = 1L;
    /**
     * Type key passed to every cache check, read, add and remove in this class.
     */
    private static final Class<LUSEInfo[]> clz = LUSEInfo[].class;
    /**
     * Device numbers of the LUSE; index 0 is the head, added by the constructor, so the list is
     * never empty and getHeadLuse can read index 0. equals and hashCode depend on this list and
     * its order.
     */
    private final ArrayList<Long> mComponents = new ArrayList<Long>();

    /**
     * Groups the item under the LUSE device-number string of its head, the same key getLUSEInfo
     * builds for a filtered cache lookup.
     */
    private static void addLUSEInfoToMap( final HashMap<String, List<LUSEInfo>> map, final LUSEInfo luse ) {
        final String key = CacheLib.getLUSEDevNum( luse.getHeadLuse() );
        CacheLib.addToMap( map, key, luse );
    }

    /**
     * Double-checked locking: the outer isCached check skips the lock when the cache is already
     * filled, and the inner one stops a second thread from loading again after waiting on the
     * lock.
     */
    public static void cache( final RMIObjectMapping mapping ) throws WBEMException {
        final RMIObjectCache rmiObj = mapping.getRMIObject();
        final HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();

        if ( !cache.isCached( clz ) ) {
            synchronized ( LUSEInfo.class ) {
                if ( !cache.isCached( clz ) ) {
                    final ClosableAddableIteratorCB<LUSEInfo> callback = new ClosableAddableIteratorCB<LUSEInfo>();
                    // Passing -1 for DKC, CU and LDEV selects the unfiltered query, so every LUSE
                    // on the array is loaded.
                    getUnCachedLUSEInfo( rmiObj, callback, ( short ) -1, ( short ) -1, ( short ) -1 );
                    final CloseableAddableIterator<LUSEInfo> cbIter = callback.getWrappedCloseableAddableIter();
                    final List<LUSEInfo> luses = new ArrayList<LUSEInfo>();
                    final HashMap<String, List<LUSEInfo>> map = new HashMap<String, List<LUSEInfo>>();
                    while ( cbIter.hasNext() ) {
                        final LUSEInfo luse = cbIter.next();
                        luses.add( luse );
                        addLUSEInfoToMap( map, luse );
                    }
                    // The cache receives both the full list and the map keyed by head device
                    // number.
                    CacheLib.addDataToCache( map, luses, clz, mapping.getSerialNumber() );
                }
                else {
                    // Reached when another thread filled the cache while this one waited for the
                    // lock.
                    cacheLogger.log( Level.WARNING, "LUSEInfo was on {0}", mapping.getSerialNumber() );
                }
            }
        }
        else {
            cacheLogger.log( Level.WARNING, "LUSEInfo is already on {0}", mapping.getSerialNumber() );
        }
    }

    /**
     * Used when no RMI object is given: queries every known array in turn, each through its own
     * callback whose results are passed on to the shared one, and calls done on the shared
     * callback once after the loop.
     */
    private static void getLUSEInfo( final IteratorCallback<LUSEInfo> callback, final short pDKC,
            final short pCU, final short pLDEV ) throws WBEMException {
        final Collection<RMIObjectMapping> mappings = RMIObjectMapping.getAllRMIObjectMappings();
        for ( final RMIObjectMapping mapObj : mappings ) {
            if ( null != mapObj ) {
                // Each array signals done on its own callback; the shared callback hears done once.
                final ClosableAddableIteratorCB<LUSEInfo> arrayCallback = new ClosableAddableIteratorCB<LUSEInfo>();
                getLUSEInfo( mapObj.getRMIObject(), arrayCallback, pDKC, pCU, pLDEV );
                // A false return from passOn ends the walk over the remaining arrays.
                if ( !arrayCallback.passOn( callback ) ) {
                    break;
                }
            }
            else {
                providerLogger.severe( "One of the objects returned from getAllMappings is null" );
            }
        }
        callback.done();
    }

    public static void getLUSEInfo( final RMIObjectCache rmiObj, final IteratorCallback<LUSEInfo> callback )
            throws WBEMException {
        getLUSEInfo( rmiObj, callback, ( short ) -1, ( short ) -1, ( short ) -1 );
    }

    /**
     * A device is selected only when DKC, CU and LDEV are all not -1; for example (0, 1, 5) looks
     * up the single key for that device, while (0, -1, 5) leaves the key null, the same null key
     * modifyCachedLUSE uses to read the whole cached set.
     */
    public static void getLUSEInfo( final RMIObjectCache rmiObj, final IteratorCallback<LUSEInfo> callback,
            final short pDKC, final short pCU, final short pLDEV ) throws WBEMException {
        if ( null == rmiObj ) {
            getLUSEInfo( callback, pDKC, pCU, pLDEV );
            return;
        }
        final HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
        if ( cache.isCached( clz ) ) {
            String key = null;
            if ( pDKC != -1 && pCU != -1 && pLDEV != -1 ) {
                key = CacheLib.getLUSEDevNum( BaseDeviceNumber.makeUniqueDN( pDKC, pCU, pLDEV ) );
            }
            final LUSEInfo[] items = cache.getCachedObject( key, clz );
            if ( items != null ) {
                callback.returnItems( items );
            }
            else {
                // No cached entry ends the iteration with done and no items.
                providerLogger.warning( "Did not find any LUSEInfo in cache" );
                callback.done();
            }
        }
        else {
            final LogRecord record = new LogRecord( Level.WARNING, "LUSEInfo not cached on {0}, performance issue" );
            record.setParameters( new Object[] { rmiObj.getSMISMappingContainer().getSerialNumber() } );
            // The exception is attached only so the log shows a stack trace of the caller taking
            // the slow path; it is never thrown.
            record.setThrown( new Exception( record.getMessage() ) );
            cacheLogger.log( record );
            getUnCachedLUSEInfo( rmiObj, callback, pDKC, pCU, pLDEV );
        }
    }

    /**
     * Never throws: any failure is reported through exceptionOccurred followed by done. An empty
     * result calls done at once; otherwise done is left to the last WorkerThread.
     */
    private static void getUnCachedLUSEInfo( final RMIObjectCache rmiObj, final IteratorCallback<LUSEInfo> callback,
            final short dkc, final short cu, final short ldev ) {
        try {
            Robj_interface_RJiLUSEInfoDetail[] infoDetails;
            if ( dkc != -1 && cu != -1 && ldev != -1 ) {
                final Robj_interface_RJiLDEVIndex[] luseToGet = new Robj_interface_RJiLDEVIndex[1];
                // Builds a one-element index array naming the requested device, so the array
                // returns only that LUSE.
                luseToGet[0] = ( Robj_interface_RJiLDEVIndex ) rmiObj.smisCreateHitachiRMIObj( RMIObjectCache.creationObjects.RJILDEVINDEX );
                luseToGet[0].setSCU( cu );
                luseToGet[0].setSLDEV( ldev );
                luseToGet[0].setSLDKC( dkc );
                infoDetails = rmiObj.getLUSEInfoDetail( luseToGet );
            }
            else {
                infoDetails = rmiObj.getLUSEInfoDetail();
            }
            if ( infoDetails.length < 1 ) {
                callback.done();
                return;
            }
            final String serialNum = rmiObj.getSMISMappingContainer().getSerialNumber();
            // The task count equals the number of workers queued below, one per detail record.
            final TaskProcessor task = new TaskProcessor( "LUSEInfo - " + serialNum, infoDetails.length );
            for ( final Robj_interface_RJiLUSEInfoDetail infoDetail : infoDetails ) {
                // Stops queueing once a worker has asked the processor to stop.
                if ( task.shouldStop() ) {
                    callback.done();
                    return;
                }
                final WorkerThread worker = new WorkerThread( serialNum, callback, infoDetail, task );
                task.addTask( worker );
            }
        }
        catch ( final Exception e ) {
            final WBEMException we = new WBEMException( WBEMException.CIM_ERR_FAILED, e.toString(), null, e );
            callback.exceptionOccurred( we );
            callback.done();
        }
    }

    /**
     * Fills added with LUSEs now present but not cached and removed with cached LUSEs no longer
     * present, then updates the cache to match; removed is cleared first, while added is appended
     * to as given.
     */
    public static void modifyCachedLUSE( final ArrayList<LUSEInfo> added, final ArrayList<LUSEInfo> removed,
            final String serialNum ) throws WBEMException {
        try {
            final RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping( serialNum ).getRMIObject();
            final HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();

            final LUSEInfo[] cachedLUs = cache.getCachedObject( null, clz );
            cacheLogger.log( Level.INFO, "Found {0} cached LUSE on {1}", new Object[] {
                    cachedLUs != null ? cachedLUs.length : "none", serialNum } );

            CommonClassAsList<LUSEInfo> callback = new CommonClassAsList<LUSEInfo>();
            getUnCachedLUSEInfo( rmiObj, callback, ( short ) -1, ( short ) -1, ( short ) -1 );
            final List<LUSEInfo> newLUs = callback.getReturnValue();
            callback = null;
            cacheLogger.log( Level.INFO, "Found {0} LUSE on {1}", new Object[] { newLUs != null ? newLUs.size()
                    : "none", serialNum } );

            // The differences use equals, so the component list and the base-class state decide
            // identity; for example, cached {A, B} and new {B, C} give added {C} and removed {A}.
            final List<LUSEInfo> cachedList = cachedLUs != null ? Arrays.asList( cachedLUs )
                    : new ArrayList<LUSEInfo>( 0 );
            final List<LUSEInfo> newList = null != newLUs ? new ArrayList<LUSEInfo>( newLUs )
                    : new ArrayList<LUSEInfo>( 0 );
            added.addAll( newList );
            added.removeAll( cachedList );
            removed.clear();
            removed.addAll( cachedList );
            removed.removeAll( newList );

            cacheLogger.log( Level.INFO, "Found that {0} LUSE have been added to {1}", new Object[] { added.size(),
                    serialNum } );
            HashMap<String, List<LUSEInfo>> luMap = new HashMap<String, List<LUSEInfo>>();
            if ( !added.isEmpty() ) {
                for ( final LUSEInfo lu : added ) {
                    addLUSEInfoToMap( luMap, lu );
                }
                CacheLib.addDataToCache( luMap, added, clz, serialNum );
            }

            cacheLogger.log( Level.INFO, "Found that {0} LUSE have been removed from {1}", new Object[] {
                    removed.size(), serialNum } );
            if ( !removed.isEmpty() ) {
                // The map is cleared so that removal is keyed only by the removed items.
                luMap.clear();
                removeItemsFromMap( luMap, removed, serialNum );
            }
        }
        catch ( final WBEMException we ) {
            // WBEMException passes through unchanged; any other Throwable is wrapped as
            // CIM_ERR_FAILED.
            throw we;
        }
        catch ( final Throwable t ) {
            throw new WBEMException( WBEMException.CIM_ERR_FAILED, "Exception occurred trying to modify LUUSEInfo in " + serialNum,
                    null, t );
        }
        cacheLogger.log( Level.INFO, "Done modifiying cached LUSE on {0}", serialNum );
    }

    /**
     * Returns the callback's answer to returnItem; a false value makes the calling WorkerThread
     * set the processor's stop flag. With no LDEV indexes the item stays null and null is handed
     * to returnItem.
     */
    public static boolean processInfoDetail( final IteratorCallback<LUSEInfo> mCallback,
            final Robj_interface_RJiLUSEInfoDetail mTheVal, final String serialNumber ) {
        boolean ret = true;
        LUSEInfo item = null;
        // The LDEV indexes together make up a single LUSE; the first one
        // creates the item and becomes its head, the rest are added to it.
        final Robj_interface_RJiLDEVIndex[] luses = mTheVal.getObjLUSEIndex();
        for ( final Robj_interface_RJiLDEVIndex luse : luses ) {
            // Combines DKC, CU and LDEV into one device number, the same form getLUSEInfo uses for
            // its cache key.
            final long devNum = BaseDeviceNumber.makeUniqueDN( luse.getSLDKC(), luse.getSCU(), luse.getSLDEV() );
            if ( item == null ) {
                item = new LUSEInfo( serialNumber, devNum );
            }
            else {
                item.addComponent( devNum );
            }
        }
        ret = mCallback.returnItem( item );
        return ret;
    }

    private static void removeItemsFromMap( final HashMap<String, List<LUSEInfo>> pathMap,
            final List<LUSEInfo> theList, final String serialNum ) throws WBEMException {
        for ( final LUSEInfo path : theList ) {
            addLUSEInfoToMap( pathMap, path );
        }
        CacheLib.removeDataFromCache( pathMap, theList.toArray( new LUSEInfo[theList.size()] ), clz, serialNum );
    }

    /**
     * The head is added first so it sits at index 0.
     */
    private LUSEInfo( final String serialNumber, final long head ) {
        super( serialNumber );
        this.addComponent( head );
    }

    private void addComponent( final long dn ) {
        this.mComponents.add( dn );
    }

    /**
     * Equal only when the base class is equal and both component lists hold the same device
     * numbers in the same order.
     */
    @Override
    public boolean equals( final Object obj ) {
        if ( this == obj ) { return true; }
        if ( !super.equals( obj ) ) { return false; }
        if ( this.getClass() != obj.getClass() ) { return false; }
        final LUSEInfo other = ( LUSEInfo ) obj;
        if ( this.mComponents == null ) {
            if ( other.mComponents != null ) { return false; }
        }
        else if ( !this.mComponents.equals( other.mComponents ) ) { return false; }
        return true;
    }

    /**
     * 
     * @param deviceIDKeyVal
     *            the key property value for the device number which may or may
     *            not be a long value
     * @return -1 if deviceIDKeyVal can not be converted into a valid long or if it
     *         is not part of this LUSE. Otherwise returns the device number of
     *         the head LUSE.
     */
    public Long findHeadLuse( final String deviceIDKeyVal ) {
        // For components [100, 101], "101" returns 100, "200" returns -1, and "abc" returns -1
        // through the caught NumberFormatException.
        Long ret = -1L;
        try {
            final Long LookingForDn = Long.valueOf( deviceIDKeyVal );
            if ( mComponents.contains( LookingForDn ) ) {
                ret = mComponents.get( 0 );
            }
        }
        catch ( final NumberFormatException nfe ) {
            // The device number is not a valid long
        }
        return ret;
    }

    public Long[] getComponents() {
        // Builds a new array, so changing it leaves mComponents untouched.
        return mComponents.toArray( new Long[mComponents.size()] );
    }

    private Long getHeadLuse() {
        return mComponents.get( 0 );
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ( ( mComponents == null ) ? 0 : mComponents.hashCode() );
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append( "LUSEInfo [mComponents=" );
        builder.append( mComponents );
        builder.append( ", serialNumber=" );
        builder.append( this.getSerialNumber() );
        builder.append( "]" );
        return builder.toString();
    }

    /**
     * One instance per detail record; all instances share the callback and the TaskProcessor.
     */
    private static class WorkerThread implements Task {
        private final IteratorCallback<LUSEInfo> mCallback;
        Robj_interface_RJiLUSEInfoDetail mTheVal;
        private final TaskProcessor mTheTask;
        private final String mSerialNumber;

        public WorkerThread( final String serialNum, final IteratorCallback<LUSEInfo> callback,
                final Robj_interface_RJiLUSEInfoDetail val, final TaskProcessor pTheTask ) {
            this.mSerialNumber = serialNum;
            this.mCallback = callback;
            this.mTheVal = val;
            this.mTheTask = pTheTask;
        }

        @Override
        public void doTask() {
            try {
                // When stop is already set the detail is skipped, but the finally block still
                // counts the task as done.
                if ( !this.mTheTask.shouldStop() ) {
                    final boolean ret = processInfoDetail( this.mCallback, this.mTheVal, this.mSerialNumber );
                    if ( !ret ) {
                        this.mTheTask.setStop( true );
                    }
                }
            }
            catch ( final Throwable e ) {
                WBEMException we;
                if ( e.getClass().isInstance( WBEMException.class ) ) {
                    we = ( WBEMException ) e;
                }
                else {
                    we = new WBEMException( WBEMException.CIM_ERR_FAILED, "Exception while processing items", null, e );
                }
                // Failures are reported to the shared callback and stop the remaining workers.
                this.mCallback.exceptionOccurred( we );
                this.mTheTask.setStop( true );
            }
            finally {
                // Runs after success, skip or failure alike, so every queued task decrements the
                // count; the call that brings it below 1 sends done to the callback.
                final int counter = this.mTheTask.taskDone();
                if ( counter < 1 ) {
                    this.mCallback.done();
                }
            }
        }
    }
}
