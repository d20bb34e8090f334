/*
 * Caches and serves the iSCSI initiators each array reports (port ID, name, user ID and secret),
 * fetched through the key-value call "iSCSIreadAlliScsiInitiators". cache fills a device's cache
 * once, and getAll serves from that cache, makes a live fetch when it is not filled, or walks
 * every managed device when given no device. update fetches fresh data on a background thread and
 * matches it by port ID against the cached array. It fills the caller's added, modified and
 * removed lists and updates cached objects in place. Items reach callers through returnItem, each
 * route finishes with done, and a port ID of -1 means all ports.
 */
package com.elbelio.smi.common;

import com.elbelio.lanvivan.data.SanDataException;
import com.elbelio.lanvivan.data.SanList;
import com.elbelio.lanvivan.data.SanObject;
import com.elbelio.lanvivan.rmi.SanResponse;
import com.elbelio.smi.cache.CacheLib;
import com.elbelio.smi.cache.HitachiCacheInterface;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.cache.comparator.ISCSIreadAlliSCSIInitiatorsComparator;
import com.ws.wbem.CloseableAddableIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.wbem.WBEMException;

public class ISCSIreadAlliScsiInitiator extends AbstractBaseCommonObject implements
    Comparable<ISCSIreadAlliScsiInitiator>
{
  private static final long serialVersionUID = 1L;

  /**
   * This array class token is the cache key for this object kind, used by every isCached,
   * getCachedObject and addItemsToCache call here.
   */
  private static final Class<ISCSIreadAlliScsiInitiator[]> clz;

  private int portID;
  private String name;
  private String userID;
  private String secret;

  static
  {
    clz = ISCSIreadAlliScsiInitiator[].class;
  }

  /**
   * Uses double-checked locking on the class: the second check, made inside the lock, catches a
   * thread that filled the cache while this one waited, so only one thread fetches. All ports (-1)
   * are fetched, drained into a list and stored under the device's serial number.
   */
  public static void cache( RMIObjectMapping rmiMapping ) throws WBEMException
  {
    RMIObjectCache rmiObj = rmiMapping.getRMIObject();
    HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
    if ( !cache.isCached(clz) )
    {
      synchronized ( ISCSIreadAlliScsiInitiator.class )
      {
        // We don't have the data cached for this object type. Get it, and cache it.
        if ( !cache.isCached(clz) )
        {
          ClosableAddableIteratorCB<ISCSIreadAlliScsiInitiator> callback =
              new ClosableAddableIteratorCB<ISCSIreadAlliScsiInitiator>();
          // getUnCached runs on this thread and calls done in its finally block before the
          // iterator below is drained.
          getUnCached(rmiObj, callback, -1);
          List<ISCSIreadAlliScsiInitiator> iSCSIPorts =
              new ArrayList<ISCSIreadAlliScsiInitiator>();
          CloseableAddableIterator<ISCSIreadAlliScsiInitiator> iter =
              callback.getWrappedCloseableAddableIter();
          while ( iter.hasNext() )
          {
            iSCSIPorts.add(iter.next());
          }
          CacheLib.addItemsToCache(iSCSIPorts, clz, rmiMapping.getSerialNumber());
        }
        else // cache was already populated when we waited for the lock
        {
          cacheLogger.log(Level.SEVERE, "{0} is already in the cache", clz);
        }
      }
    }
    else // Cache already has data, this shouldn't be called
    {
      cacheLogger.log(Level.SEVERE , "{0} is already in the cache", clz);
    }
  }

  /**
   * Delegates to getAll for a single port and returns whatever the finder captured. Negative IDs,
   * including -1 (which means all ports), are rejected here.
   */
  public static ISCSIreadAlliScsiInitiator find( RMIObjectCache rmiObj, int portID )
      throws WBEMException
  {
    if ( portID >= 0 )
    {
      FindMethodCallbackHandler<ISCSIreadAlliScsiInitiator> finder =
          new FindMethodCallbackHandler<ISCSIreadAlliScsiInitiator>();
      getAll(rmiObj, finder, portID);
      ISCSIreadAlliScsiInitiator ret = finder.getReturnValue();
      return ret;
    }
    throw new WBEMException("Find method called with invalid search parameter: " + portID);
  }

  /**
   * Takes one of three routes: a null rmiObj searches every managed device, a filled cache is
   * scanned, and otherwise a live fetch is made after a warning is logged. Each route ends by
   * calling done on the callback.
   */
  public static void
      getAll( RMIObjectCache rmiObj, IteratorCallback<ISCSIreadAlliScsiInitiator> callback,
          int portID ) throws WBEMException
  {
      if ( null == rmiObj)
      {
        getISCSIReadAlliSCSIInitiators(callback, portID);
      }
      else
      {
        HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
        if ( cache.isCached(clz) )
        {
          ISCSIreadAlliScsiInitiator[] ports = cache.getCachedObject(clz);
          if ( null != ports )
          {
            ISCSIreadAlliSCSIInitiatorsComparator<ISCSIreadAlliScsiInitiator> comparator =
                new ISCSIreadAlliSCSIInitiatorsComparator<ISCSIreadAlliScsiInitiator>(portID);
            for ( ISCSIreadAlliScsiInitiator port : ports  )
            {
              if ( comparator.isMatch(port) )
              {
                callback.returnItem(port);
                // if the user isn't looking for All, then we only have to search until the
                // port is found.
                if ( -1 != portID )
                  break;
              }
            }
          }
          // done is called even when the cached array is null, so the caller's iteration ends with
          // zero items.
          callback.done();
        }
        else
        {
          LogRecord record = new LogRecord(Level.WARNING , "iSCSIReadAlliSCSIInitiator not cached on {0}, performance issue");
          record.setParameters(new Object[] {rmiObj.getSMISMappingContainer().getSerialNumber()});
          // The attached exception only records the stack trace of the caller that took the
          // uncached path; it is never thrown.
          record.setThrown(new Exception(record.getMessage()));
          cacheLogger.log(record);
          getUnCached(rmiObj, callback, portID);
        }
      }
  }

  private static void getISCSIReadAlliSCSIInitiators(
      IteratorCallback<ISCSIreadAlliScsiInitiator> callback, int portID2Match ) throws WBEMException
  {
     Collection<RMIObjectMapping> mappings = RMIObjectMapping.getAllRMIObjectMappings();
      for ( RMIObjectMapping mapObj : mappings )
      {
        if ( null != mapObj )
        {
          // Each array signals done on its own callback; the shared callback hears done once.
          final ClosableAddableIteratorCB<ISCSIreadAlliScsiInitiator> arrayCallback =
              new ClosableAddableIteratorCB<ISCSIreadAlliScsiInitiator>();
          getAll(mapObj.getRMIObject(), arrayCallback, portID2Match);
          // A false from passOn ends the walk over the remaining devices, and the caller still
          // gets its single done below.
          if ( !arrayCallback.passOn(callback) )
          {
            break;
          }
        }
        else
        {
          providerLogger.severe("One of the objects returned from getAllMappings is null");
        }
      }
      callback.done();
  }


  /**
   * Issues one key-value call for the whole list, builds an object for each entry and passes on
   * those the comparator accepts. A WBEMException is rethrown unchanged; any other Throwable is
   * wrapped as CIM_ERR_FAILED with its deepest cause attached. done is sent in the finally block,
   * even on failure.
   */
  private static void getUnCached( RMIObjectCache rmiObj,
      IteratorCallback<ISCSIreadAlliScsiInitiator> callback, int portID2Match )
          throws WBEMException
  {
    String serialNumber = rmiObj.getSMISMappingContainer().getSerialNumber();
    try
    {
      cacheLogger.log(Level.INFO , "Entered getUncached ISCSIreadAlliScsiInitiators for {0}", serialNumber);
      SanResponse responseData = rmiObj.keyValueAPI_InvokeKeyValueAPI("iSCSIreadAlliScsiInitiators", true);
      SanList ports = responseData.getList("iScsiPorts");
      cacheLogger.log(Level.INFO , "Found {0} initiators", Integer.valueOf(ports.size()));
      ISCSIreadAlliSCSIInitiatorsComparator<ISCSIreadAlliScsiInitiator> comparator =
          new ISCSIreadAlliSCSIInitiatorsComparator<ISCSIreadAlliScsiInitiator>(portID2Match);
      Iterator<SanObject> iter = ports.iterator();
      while ( iter.hasNext() )
      {
        SanObject port = iter.next();
        int portID = port.getInt("Id");
        // User only wants one port, and this one doesn't match
        if ( (-1 != portID2Match) && (portID != portID2Match) )
        {
          continue;
        }
        // The port ID comes from the outer entry and the other fields from its nested
        // "iScsiInitiator" object. A missing Name makes the constructor throw, which ends the loop
        // and propagates.
        ISCSIreadAlliScsiInitiator element = new ISCSIreadAlliScsiInitiator(serialNumber, portID,
            port.getObj("iScsiInitiator"));
        if ( comparator.isMatch(element) )
        {
          callback.returnItem(element);
        }
        // When a specific ID is requested, only that ID reaches this point, so the loop stops
        // after one entry even if the comparator rejected it.
        if ( -1 != portID2Match )
        {
          // We were looking for a specific port, and we just matched it.
          break;
        }
      }
    }
    catch (WBEMException e )
    {
      throw e;
    }
    catch (Throwable t )
    {
      Throwable temp = t;
      // Walks down to the root cause, so the wrapper carries the lowest-level exception while its
      // message keeps the outer exception's text.
      while ( null != temp.getCause() )
      {
        temp = temp.getCause();
      }
      throw new WBEMException(WBEMException.CIM_ERR_FAILED, t.toString() + " getting iSCSI ports" ,
          null, temp);
    }
    finally
    {
      if ( null != callback )
        callback.done();
      cacheLogger.log(Level.INFO , "leaving getUncached network conditions for {0}", serialNumber);
    }
  }

  /**
   * Only logs when the serial number is not managed. When this type is not yet cached, it caches
   * instead and leaves all three lists untouched. Otherwise it copies the cached array, starts the
   * fetch on a daemon thread, sorts the copy by port ID and matches each fetched item by binary
   * search.
   */
  public static void update( String serialNumber,
      List<ISCSIreadAlliScsiInitiator> added, List<ISCSIreadAlliScsiInitiator> modified,
      List<ISCSIreadAlliScsiInitiator> removed ) throws WBEMException
  {
    RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(serialNumber);
    if (null != device)
    {
      RMIObjectCache rmiObj = device.getRMIObject();
      HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
      if ( cache.isCached(clz) )
      {
        ISCSIreadAlliScsiInitiator[] cachedArray = cache.getCachedObject(clz);
        List<ISCSIreadAlliScsiInitiator> cached;
        if ( null != cachedArray )
        {
          // Wraps the array in a new ArrayList because Arrays.asList is fixed-size and the
          // matching below removes items. The elements are the same objects the cache holds, so
          // copy() below changes cached entries directly.
          cached = new ArrayList<ISCSIreadAlliScsiInitiator>(Arrays.asList(cachedArray));
          cachedArray = null;
        }
        else
        {
          // binarySearch on an empty list never returns an index of 0 or more, so this immutable
          // list is never asked to remove an item.
          cached = Collections.emptyList();
        }

      cacheLogger.log(Level.FINE, "Cache has {0} ISCSIreadAlliScsiInitiator", Integer.valueOf(cached.size()));
      // Start the get for the objects that are not currently in the cache
      ClosableAddableIteratorCB<ISCSIreadAlliScsiInitiator> callback =
          new ClosableAddableIteratorCB<ISCSIreadAlliScsiInitiator>();
      Runnable r = new Runnable() {
        @Override
        public void run()
        {
          try
          {
            // Errors go to the callback through exceptionOccurred, because nothing on this thread
            // would catch a thrown exception.
            getUnCached(rmiObj, callback, -1);
          }
          catch (WBEMException we)
          {
            callback.exceptionOccurred(we);
          }
          catch (Throwable e)
          {
            Throwable t = e;
            while ( null != t.getCause() )
            {
              t = t.getCause();
            }
            callback.exceptionOccurred(new WBEMException(WBEMException.CIM_ERR_FAILED,
                "Exception getting uncached elements during update", null, t));
          }
        }
      };

      // Use a thread to make the request to the arrays and collect the results
      // This will allow us to compare elements as they are returned.
      Thread t = new Thread(r);
      // Marked as a daemon so that a stalled fetch does not keep the JVM running.
      t.setDaemon(true);
      t.setName("ISCSIreadAlliScsiInitiator updater");
      t.start();

      // The sort is required for binarySearch below; compareTo looks only at port ID, so items
      // with the same ID match whatever their other fields hold.
      Collections.sort(cached);
      CloseableAddableIterator<ISCSIreadAlliScsiInitiator> iter =
          callback.getWrappedCloseableAddableIter();
      while ( iter.hasNext() )
      {
        ISCSIreadAlliScsiInitiator nonCachedPort = iter.next();
        // For example, with cached IDs [1,3,5], a fetched 3 gives index 1 and is removed from the
        // list for comparison, and a fetched 4 gives a negative index and is reported as added.
        // The IDs left over, 1 and 5, end up in removed.
        int index = Collections.binarySearch(cached, nonCachedPort);
        if ( index >= 0 )
        {
          ISCSIreadAlliScsiInitiator cachedPort = cached.remove(index);
          // equals checks the superclass state plus name, portID, secret and userID, so a change
          // to the secret alone counts as a modification.
          if ( !nonCachedPort.equals(cachedPort) )
          {
            // Content changed.
            StringBuilder msg = new StringBuilder("ISCSIreadAlliScsiInitiator ");
            msg.append(cachedPort.getPortID());
            msg.append(" changed");
            if ( cacheLogger.isLoggable(Level.FINER) )
            {

              msg.append(System.lineSeparator()).append("Cached:").append(System.lineSeparator())
                  .append(cachedPort).append("Modified:").append(System.lineSeparator())
                  .append(nonCachedPort);
              cacheLogger.log(Level.FINER, msg.toString());
            }
            else // Just write at fine.
            {
              cacheLogger.log(Level.FINE, msg.toString());
            }
            // Save a copy of the cached version before updating it in place.
            modified.add(new ISCSIreadAlliScsiInitiator(cachedPort));
            // Updating the cached object in place makes the cache show the new values without
            // storing it again.
            cachedPort.copy(nonCachedPort);
          }

        }
        else
        {
          cacheLogger.log(Level.FINE, "ISCSITargetPort {0} added", Integer.valueOf(nonCachedPort.getPortID()));
          // The new object is reported to the caller but not inserted into the cache here.
          added.add(nonCachedPort);
        }
      }

      // Anything left in the cached list was not returned by the array, so it was removed.
      removed.addAll(cached);
      if ( cacheLogger.isLoggable(Level.FINER) )
      {
        if ( !removed.isEmpty() )
        {
          cacheLogger.log(Level.FINER, "Removed ISCSIreadAlliScsiInitiator{0}{1}", new Object[] {System.lineSeparator(), removed});
        }
      }
    }
    else
    {
      cacheLogger.log(Level.SEVERE, "ISCSIreadAlliScsiInitiator is not cached for {0}, will cache now", serialNumber);
      cache(device);
    }
    }
    else
    {
      // Device isn't managed.
      cacheLogger.log(Level.SEVERE , "Update called for device {0} but no device with that serial number is being managed", serialNumber);
    }

  }


  /**
   * Builds the snapshot of the pre-change state that update places in the modified list.
   */
  private ISCSIreadAlliScsiInitiator( ISCSIreadAlliScsiInitiator copy )
  {
    super(copy.getSerialNumber());
    copy(copy);
  }

  /**
   * Name is required, and without it construction fails. User credentials are optional: if they
   * cannot be read, userID and secret stay null and a warning is logged.
   */
  private ISCSIreadAlliScsiInitiator( String serialNumber, int portID, SanObject obj )
      throws WBEMException
  {
    super(serialNumber);
    this.portID = portID;

    try
    {
      this.name = obj.getString("Name");
    }
    catch (SanDataException e)
    {
      throw new WBEMException(WBEMException.CIM_ERR_FAILED,
          "Unable to obtain 'Name' from initiator with port ID " + portID, null, e);
    }


    try
    {
      SanObject user = obj.getObj("iScsiUser");
      this.userID = user.getString("UserId");
      this.secret = user.getString("Secret");
    }
    catch (SanDataException e)
    {
      cacheLogger.log(Level.WARNING , "NON-FATAL: Unable to get user data from initiator with port ID " + portID , e);
    }

  }

  /**
   * Orders by port ID alone, which is the key update's binarySearch relies on, while equals
   * compares more fields.
   */
  @Override
  public int compareTo( ISCSIreadAlliScsiInitiator o )
  {
    int otherID = o.getPortID();
    return ((this.portID == otherID) ? 0 : ((this.portID < otherID) ? -1 : 1));
  }

  private void copy( ISCSIreadAlliScsiInitiator port2Copy )
  {
    this.portID = port2Copy.getPortID();
    this.name = port2Copy.getName();
    this.userID = port2Copy.getUserID();
    this.secret = port2Copy.getSecret();
  }

  @Override
  public boolean equals( Object obj )
  {
    if ( this == obj )
      return true;
    if ( !super.equals(obj) )
      return false;
    if ( getClass() != obj.getClass() )
      return false;
    ISCSIreadAlliScsiInitiator other = (ISCSIreadAlliScsiInitiator) obj;
    if ( name == null )
    {
      if ( other.name != null )
        return false;
    }
    else if ( !name.equals(other.name) )
      return false;
    if ( portID != other.portID )
      return false;
    if ( secret == null )
    {
      if ( other.secret != null )
        return false;
    }
    else if ( !secret.equals(other.secret) )
      return false;
    if ( userID == null )
    {
      if ( other.userID != null )
        return false;
    }
    else if ( !userID.equals(other.userID) )
      return false;
    return true;
  }

  public final String getName()
  {
    return name;
  }

  public final int getPortID()
  {
    return portID;
  }

  public final String getSecret()
  {
    return secret;
  }

  public final String getUserID()
  {
    return userID;
  }

  /**
   * Uses the same fields as equals, so equal objects produce the same hash.
   */
  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = super.hashCode();
    result = prime * result + ((name == null) ? 0 : name.hashCode());
    result = prime * result + portID;
    result = prime * result + ((secret == null) ? 0 : secret.hashCode());
    result = prime * result + ((userID == null) ? 0 : userID.hashCode());
    return result;
  }

  @Override
  public String toString()
  {
    StringBuilder builder = new StringBuilder();
    builder.append("ISCSIreadAlliScsiInitiators [portID=");
    builder.append(portID);
    builder.append(", name=");
    builder.append(name);
    builder.append(", userID=");
    builder.append(userID);
    builder.append(", secret=");
    // The secret itself is masked so it never reaches the logs.
    builder.append((secret == null) ? null : "********");
    builder.append("]");
    return builder.toString();
  }


}
