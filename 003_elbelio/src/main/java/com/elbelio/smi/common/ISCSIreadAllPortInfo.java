/*
 * Models the iSCSI ports of a storage array as read through the key-value API call
 * "iSCSIreadAllPortInfo", and keeps a per-array cache of them. getUnCached fetches the ports live,
 * builds one object per returned SanObject, drops ports that ResourceRestriction marks unusable,
 * and streams the ones the comparator accepts to an IteratorCallback. cache fills an array's cache
 * once. getISCSIAllPortInfo and find answer from that cache when it is present, fall back to a
 * live fetch when it is not, and fan out over every managed array when no array is given. update
 * fetches again on a background thread and sorts the fetched ports by id into added, modified and
 * removed lists.
 */
package com.elbelio.smi.common;

import com.elbelio.lanvivan.data.SanDataException;
import com.elbelio.lanvivan.data.SanList;
import com.elbelio.lanvivan.data.SanObject;
import com.elbelio.lanvivan.rmi.SanResponse;
import com.elbelio.smi.cache.CacheLib;
import com.elbelio.smi.cache.HitachiCacheInterface;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.cache.comparator.ISCSIreadAllPortInfoComparator;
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

/**
 * Ordering through compareTo uses only the port id, while equals and hashCode cover every field,
 * so two objects can sort as equal and still differ; update relies on this to find changed ports.
 */
public class ISCSIreadAllPortInfo extends AbstractBaseCommonObject implements Comparable<ISCSIreadAllPortInfo>
{

    /**
     * Type of the iSNS server address; the parsing constructor maps the device's IpType code 0 to
     * IPv4 and any other code to IPv6.
     */
    public static enum IPType
    {
        IPv4, IPv6
    }

    private static final long        serialVersionUID = 1L;

    /**
     * Array class used as this type's key in the cache interface: isCached, getCachedObject and
     * addItemsToCache all take it, and cached data is cast back to this array type.
     */
    private final static Class<ISCSIreadAllPortInfo[]> clz              = ISCSIreadAllPortInfo[].class;

    /**
     * Eight-element zero array stored as the link-local manual address when the port reports IPv6
     * as unavailable; it is one shared instance, though copy gives each copy its own array.
     */
    private final static int[]                         EMPTYIP          =
                                                                            { 0, 0, 0, 0, 0, 0, 0, 0 };

    /**
     * Port id: the only key for compareTo, the value passed to ResourceRestriction.isPortUsable,
     * and the id printed in change logs.
     */
    private int                                        id;
    private int                                        tcpPortNumber;
    /**
     * Address fields hold one int per section as read from the device; they are compared and
     * hashed by content, not by reference.
     */
    private int[]                                      ipv4Address;
    private boolean                                    availableSelectiveAck;
    private boolean                                    availableDelayedAck;
    private int                                        tcpWindowSize;
    private int                                        ethernetMtuSize;
    private int                                        keepAliveTimer;
    private int[]                                      ipv4SubnetMask;
    private int[]                                      ipv4DefaultGateway;
    /**
     * True when the device reports IPv6 as Available; only then are the link-local fields read
     * from the device.
     */
    private boolean                                    ipv6;
    private boolean                                    ipv6LinkLocalAutoMode;
    /**
     * Holds either the device's manual link-local address or EMPTYIP when ipv6 is false.
     */
    private int[]                                      ipv6LinkLocalManualAddress;
    private boolean                                    ipv6GlobalAutoMode;
    private int[]                                      ipv6GlobalManualAddress;
    private int[]                                      ipv6DefGatewayAssignedAddress;
    private boolean                                    vLANAvailableTagging;
    private int                                        vLANId;
    private boolean                                    nsServer;
    /**
     * Derived from the iSnsServer IpType code, not stored as read.
     */
    private IPType                                     nsServerIPType;
    private int[]                                      nsServerIPv4Address;
    private int[]                                      nsServerIPv6Address;
    private int                                        nsServerTCPPortNumber;

    /**
     * Loads every usable port of the mapped array into its cache once; a second call only logs.
     * Double-checked locking on the class object stops concurrent callers from fetching and adding
     * the same ports twice, and the check inside the lock is needed because another thread may
     * have finished caching while this one waited.
     */
    public static void cache(RMIObjectMapping rmiMapping) throws WBEMException
    {
        RMIObjectCache rmiObj = rmiMapping.getRMIObject();
        HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
        if (!cache.isCached(clz))
        {
            synchronized (ISCSIreadAllPortInfo.class)
            {
                if (!cache.isCached(clz))
                {
                    ClosableAddableIteratorCB<ISCSIreadAllPortInfo> callback = new ClosableAddableIteratorCB<ISCSIreadAllPortInfo>();

                    // A portID of -1 asks for every port. getUnCached runs to the end and calls
                    // done before it returns, so the loop below drains a finished set.
                    getUnCached(rmiObj, callback, -1);

                    List<ISCSIreadAllPortInfo> iSCSIPorts = new ArrayList<ISCSIreadAllPortInfo>();
                    CloseableAddableIterator<ISCSIreadAllPortInfo> iter = callback.getWrappedCloseableAddableIter();

                    while (iter.hasNext())
                    {
                        ISCSIreadAllPortInfo iSCSIPort = iter.next();
                        iSCSIPorts.add(iSCSIPort);
                    }

                    // The ports are stored under this array's serial number, with clz as the type
                    // key.
                    CacheLib.addItemsToCache(iSCSIPorts, clz, rmiMapping.getSerialNumber());
                }
                else
                {
                    cacheLogger.log(Level.SEVERE, "{0} is already in the cache", clz);
                }
            }
        }
        else
        {
            cacheLogger.log(Level.SEVERE, "{0} is already in the cache", clz);
        }
    }

    /**
     * Returns what the FindMethodCallbackHandler collected for this port id; a null rmiObj makes
     * the search cover every managed array.
     */
    public static ISCSIreadAllPortInfo find(RMIObjectCache rmiObj, int portID) throws WBEMException
    {
        FindMethodCallbackHandler<ISCSIreadAllPortInfo> callback = new FindMethodCallbackHandler<ISCSIreadAllPortInfo>();

        getISCSIAllPortInfo(rmiObj, callback, portID);
        return callback.getReturnValue();
    }

    /**
     * Fans a query out over every managed array in mapping order. Each array's results pass
     * through their own callback and are then handed on to the caller's callback. When passOn
     * returns false the remaining arrays are skipped, and done is called on the caller's callback
     * once at the end.
     */
    private static void getISCSIAllPortInfo(IteratorCallback<ISCSIreadAllPortInfo> callback, int portID) throws WBEMException
    {
        Collection<RMIObjectMapping> mappings = RMIObjectMapping.getAllRMIObjectMappings();

        for (RMIObjectMapping mapObj : mappings)
        {
            if (null != mapObj)
            {
                // Each array signals done on its own callback; the shared callback hears done once.
                final ClosableAddableIteratorCB<ISCSIreadAllPortInfo> arrayCallback = new ClosableAddableIteratorCB<ISCSIreadAllPortInfo>();
                getISCSIAllPortInfo(mapObj.getRMIObject(), arrayCallback, portID);
                if (!arrayCallback.passOn(callback))
                {
                    break;
                }
            }
            else
            {
                // A null mapping is logged and skipped; the loop carries on.
                providerLogger.severe("One of the objects returned from getAllMappings is null");
            }
        }
        callback.done();
    }

    /**
     * Streams the ports that match portID from one array, using its cache when it has one. With a
     * null rmiObj the work goes to the all-arrays overload, which calls done itself, hence the
     * early return.
     */
    public static void getISCSIAllPortInfo(RMIObjectCache rmiObj, IteratorCallback<ISCSIreadAllPortInfo> callback, int portID) throws WBEMException
    {
        if (null == rmiObj)
        {
            getISCSIAllPortInfo(callback, portID);
            return;
        }
        HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
        if (cache.isCached(clz))
        {
            ISCSIreadAllPortInfo[] ports = (ISCSIreadAllPortInfo[]) cache.getCachedObject(clz);
            // A cached entry whose array is null yields no items, but done is still called below.
            if (null != ports)
            {
                ISCSIreadAllPortInfoComparator<ISCSIreadAllPortInfo> comparator = new ISCSIreadAllPortInfoComparator<ISCSIreadAllPortInfo>(portID);
                for (ISCSIreadAllPortInfo port : ports)
                {
                    if (comparator.isMatch(port))
                    {
                        callback.returnItem(port);
                        // Any id other than -1 stops after the first port the comparator accepts;
                        // -1 lets the scan run over every cached port.
                        if (-1 != portID)
                        {
                            break;
                        }
                    }

                }
            }
            // done is reached on every cache-hit path, including a null cached array or no match
            // at all.
            callback.done();
        }
        else
        {
            // The cache miss is logged at WARNING with a new exception attached, so the log holds
            // the stack trace of the caller that hit the miss. The live fetch then serves the
            // request and calls done itself.
            LogRecord record = new LogRecord(Level.WARNING, "iSCSIReadPortInfo not cached on {0}, performance issue");
            record.setParameters(new Object[]
            { rmiObj.getSMISMappingContainer().getSerialNumber() });
            record.setThrown(new Exception(record.getMessage()));
            cacheLogger.log(record);
            getUnCached(rmiObj, callback, portID);
        }

    }

    /**
     * Fetches the ports live from the array and hands each usable, matching port to callback as it
     * is parsed.
     */
    private static void getUnCached(RMIObjectCache rmiObj, IteratorCallback<ISCSIreadAllPortInfo> callback, int portID) throws WBEMException
    {
        String serialNumber = rmiObj.getSMISMappingContainer().getSerialNumber();
        try
        {
            providerLogger.log(Level.INFO, "Entered getUncached ISCSIreadAllPortInfo for {0}", serialNumber);
            // The response lists every port of the array under "iScsiPorts"; filtering by portID
            // happens here, after the request, not in it.
            SanResponse responseData = rmiObj.keyValueAPI_InvokeKeyValueAPI("iSCSIreadAllPortInfo", true);

            SanList ports = responseData.getList("iScsiPorts");
            // The size is logged before filtering, so it counts ports that the restriction or the
            // comparator later drop.
            providerLogger.log(Level.INFO, "Found {0} port infos", ports.size());
            ISCSIreadAllPortInfoComparator<ISCSIreadAllPortInfo> comparator = new ISCSIreadAllPortInfoComparator<ISCSIreadAllPortInfo>(portID);

            Iterator<SanObject> iter = ports.iterator();

            while (iter.hasNext())
            {
                // Parsing a port can throw WBEMException, which the first catch rethrows
                // unchanged.
                ISCSIreadAllPortInfo iSCSIPort = new ISCSIreadAllPortInfo(serialNumber, iter.next());

                // The id is narrowed to short for the restriction check. Ports it rejects are
                // dropped with no log entry; only comparator misses are logged, at FINE.
                if (ResourceRestriction.isPortUsable(serialNumber, (short) iSCSIPort.getId()))
                {
                    if (comparator.isMatch(iSCSIPort))
                    {
                        callback.returnItem(iSCSIPort);
                    }
                    else
                    {
                        cacheLogger.log(Level.FINE, "Skipping unmanaged endpt port {0}", iSCSIPort.getId());
                    }
                }
            }
        }
        catch (WBEMException we)
        {
            // WBEMException passes through unchanged, so its error code is kept.
            throw we;
        }
        catch (Throwable t)
        {
            // Other failures are wrapped as CIM_ERR_FAILED. The message uses the outer throwable's
            // text and the deepest cause in the chain becomes the cause. Example: a
            // RuntimeException wrapping an IOException reports the RuntimeException text with the
            // IOException as cause.
            Throwable temp = t;
            while (null != temp.getCause())
            {
                temp = temp.getCause();
            }
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, t.toString() + " getting iSCSI ports", null, temp);
        }
        finally
        {
            // done runs on success and on failure alike, so a consumer waiting on the callback is
            // released; an exception from the catch blocks still propagates after it.
            if (null != callback)
            {
                callback.done();
            }
            cacheLogger.log(Level.INFO, "leaving getUncached network conditions for {0}", serialNumber);
        }
    }

    /**
     * Compares the cached ports of one array with a live fetch and reports the differences through
     * three mutable lists supplied by the caller. A port whose id is both cached and fetched but
     * whose fields differ goes into modified as a copy of its old state and is then overwritten in
     * place. Fetched ids missing from the cache go to added, and cached ids that were not fetched
     * go to removed. If nothing is cached yet, the lists are left as passed and the cache is
     * filled instead.
     */
    public static void update(String serialNumber, List<ISCSIreadAllPortInfo> added, final List<ISCSIreadAllPortInfo> modified, List<ISCSIreadAllPortInfo> removed) throws WBEMException
    {
        RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(serialNumber);
        if (null == device)
        {
            cacheLogger.log(Level.SEVERE, "Update called for device {0} but no device with that serial number is being managed", serialNumber);
            return;
        }
        final RMIObjectCache rmiObj = device.getRMIObject();
        HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
        if (cache.isCached(clz))
        {
            ISCSIreadAllPortInfo[] cachedArray = (ISCSIreadAllPortInfo[]) cache.getCachedObject(clz);

            List<ISCSIreadAllPortInfo> cached;
            if (null != cachedArray)
            {
                // A mutable list is needed because matched entries are removed from it below; the
                // local array reference is then dropped.
                cached = new ArrayList<ISCSIreadAllPortInfo>(Arrays.asList(cachedArray));
                cachedArray = null;
            }
            else
            {
                // The immutable empty list works here: sorting it does nothing and binarySearch on
                // it always returns a negative index, so every fetched port goes to added and
                // nothing is ever removed from it.
                cached = Collections.emptyList();
            }
            cacheLogger.log(Level.FINE, "Cache has {0} ISCSIreadAllPortInfo", cached.size());

            final ClosableAddableIteratorCB<ISCSIreadAllPortInfo> callback = new ClosableAddableIteratorCB<ISCSIreadAllPortInfo>();

            // Fetch the current ports in the background while the cached list is sorted and compared
            Runnable r = new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // All ports are requested; getUnCached calls done on the callback even
                        // when it throws.
                        getUnCached(rmiObj, callback, -1);
                    }
                    catch (WBEMException we)
                    {
                        // Failures are handed to the callback; an exception thrown on this worker
                        // thread would otherwise never reach the updating thread.
                        callback.exceptionOccurred(we);
                    }
                    catch (Throwable e)
                    {
                        // As in getUnCached, the deepest cause in the chain is attached to the
                        // wrapping exception.
                        Throwable t = e;
                        while (null != t.getCause())
                        {
                            t = t.getCause();
                        }
                        callback.exceptionOccurred(new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception getting uncached elements during update", null, t));
                    }
                }

            };

            Thread t = new Thread(r);
            // As a daemon, this worker does not keep the JVM running at shutdown.
            t.setDaemon(true);
            t.setName("ISCSIreadAllPortInfo updater");
            t.start();

            // The binarySearch below needs the list sorted by the same id-only compareTo ordering.
            Collections.sort(cached);

            CloseableAddableIterator<ISCSIreadAllPortInfo> iter = callback.getWrappedCloseableAddableIter();

            while (iter.hasNext())
            {
                ISCSIreadAllPortInfo nonCachedPort = iter.next();
                // Matching is by id only. Example: cached ids [1, 3, 5] and fetched ids 3 then 4.
                // Id 3 gives index 1 and is removed, leaving [1, 5]. Id 4 then gives -2, a
                // negative insertion point, so it counts as added, and 1 and 5 end up removed.
                int index = Collections.binarySearch(cached, nonCachedPort);

                if (index >= 0)
                {
                    // Removing the match leaves only ports that were never fetched in cached, and
                    // those become the removed list at the end.
                    ISCSIreadAllPortInfo cachedPort = cached.remove(index);
                    // Same id but at least one differing field, as judged by the full-field
                    // equals.
                    if (!nonCachedPort.equals(cachedPort))
                    {
                        StringBuilder msg = new StringBuilder("ISCSIreadAllPortInfo ");
                        msg.append(cachedPort.getId());
                        msg.append(" changed");
                        // The FINER message adds both full port dumps; otherwise only the id line
                        // is logged, at FINE.
                        if (cacheLogger.isLoggable(Level.FINER))
                        {
                            msg.append(System.lineSeparator());
                            msg.append("Cached:");
                            msg.append(System.lineSeparator());
                            msg.append(cachedPort);
                            msg.append("Modified:");
                            msg.append(System.lineSeparator());
                            msg.append(nonCachedPort);
                            cacheLogger.log(Level.FINER, msg.toString());
                        }
                        else
                        {
                            cacheLogger.log(Level.FINE, msg.toString());
                        }
                        // The snapshot has to be taken before copy overwrites cachedPort, because
                        // modified reports the prior values.
                        modified.add(new ISCSIreadAllPortInfo(cachedPort));
                        // cachedPort keeps its identity and serial number but takes every port
                        // field from the fetched object.
                        cachedPort.copy(nonCachedPort);
                    }
                }
                else
                {
                    cacheLogger.log(Level.FINE, "ISCSITargetPort {0} added", nonCachedPort.getId());
                    // The fetched instance itself is reported as added.
                    added.add(nonCachedPort);
                }
            }
            // Anything left unmatched after the loop was cached but is no longer reported by the
            // array.
            removed.addAll(cached);
            if (cacheLogger.isLoggable(Level.FINER) && !removed.isEmpty())
            {
                cacheLogger.log(Level.FINER, "Removed ISCSITargetPort{0}{1}", new Object[]
                { System.lineSeparator(), removed });
            }
        }
        else
        {
            cacheLogger.log(Level.SEVERE, "ISCSIPort is not cached for {0}, will cache now", serialNumber);
            // In this branch the added, modified and removed lists are returned to the caller as
            // they were passed in.
            cache(device);
        }
    }

    /**
     * The base class gets the same serial number, and copy duplicates every port field, including
     * fresh copies of all address arrays.
     */
    public ISCSIreadAllPortInfo(ISCSIreadAllPortInfo toBeCopied)
    {
        super(toBeCopied.getSerialNumber());
        copy(toBeCopied);
    }

    /**
     * Builds a port from one entry of the "iScsiPorts" list. A SanDataException from any field
     * read becomes a WBEMException with CIM_ERR_FAILED, so one bad entry fails the whole fetch in
     * getUnCached.
     */
    private ISCSIreadAllPortInfo(String serialNumber, SanObject port) throws WBEMException
    {
        super(serialNumber);
        try
        {
            id = port.getInt("Id");
            tcpPortNumber = port.getInt("TcpPortNumber");
            availableSelectiveAck = port.getBoolean("AvailableSelectiveAck");
            availableDelayedAck = port.getBoolean("AvailableDelayedAck");
            tcpWindowSize = port.getInt("TcpWindowSize");
            // The MTU sits one level down, in the Mtu field of the EthernetMtuSize object.
            ethernetMtuSize = port.getObj("EthernetMtuSize").getInt("Mtu");
            keepAliveTimer = port.getInt("KeepAliveTimer");

            SanObject ipv4Obj = port.getObj("Ipv4");
            ipv4Address = ipv4Obj.getIntArray("IpAddress");
            ipv4SubnetMask = ipv4Obj.getIntArray("SubNetMask");
            ipv4DefaultGateway = ipv4Obj.getIntArray("DefaultGateway");

            SanObject ipv6Obj = port.getObj("Ipv6");
            ipv6 = ipv6Obj.getBoolean("Available");
            // Link-local values are read only when IPv6 is available; otherwise fixed defaults
            // keep the array non-null, which copy needs because it reads each array's length.
            if (ipv6)
            {
                SanObject linkLocal = ipv6Obj.getObj("LinkLocalAddress");
                ipv6LinkLocalAutoMode = linkLocal.getBoolean("AutoMode");
                ipv6LinkLocalManualAddress = linkLocal.getIntArray("ManualAddress");
            }
            else
            {
                ipv6LinkLocalAutoMode = false;
                ipv6LinkLocalManualAddress = EMPTYIP;
            }

            // The global address and the IPv6 default gateway are read whether or not IPv6 is
            // available, so the Ipv6 object has to carry them in both cases.
            SanObject globalObj = ipv6Obj.getObj("GlobalAddress");
            ipv6GlobalAutoMode = globalObj.getBoolean("AutoMode");
            ipv6GlobalManualAddress = globalObj.getIntArray("ManualAddress");
            SanObject tempObj = ipv6Obj.getObj("DefaultGateway");
            ipv6DefGatewayAssignedAddress = tempObj.getIntArray("AssignedAddress");

            tempObj = port.getObj("Vlan");
            vLANAvailableTagging = tempObj.getBoolean("AvailableTagging");
            vLANId = tempObj.getInt("Id");

            tempObj = port.getObj("iSnsServer");
            nsServer = tempObj.getBoolean("Enabled");
            // Example: IpType 0 gives IPv4; 1, or any other value, gives IPv6.
            nsServerIPType = (tempObj.getInt("IpType") == 0 ? IPType.IPv4 : IPType.IPv6);
            nsServerIPv4Address = tempObj.getIntArray("Ipv4Address");
            nsServerIPv6Address = tempObj.getIntArray("Ipv6Address");
            nsServerTCPPortNumber = tempObj.getInt("TcpPortNumber");
        }
        catch (SanDataException sde)
        {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Error getting data from iSCSI ports", null, sde);
        }
    }

    /**
     * Compares the ids directly instead of subtracting, which could overflow for ids far apart.
     * Example: id 2 against 7 returns -1, and 7 against 2 returns 1.
     */
    @Override
    public int compareTo(ISCSIreadAllPortInfo o)
    {
        int otherID = o.getId();
        return id == otherID ? 0 : id < otherID ? -1 : 1;
    }

    /**
     * Joins the sections in decimal with ProviderConstants.ID_SEPERATOR_AS_CHAR between them; the
     * length check puts the separator before every section except the first. An empty array gives
     * an empty string.
     */
    private String convert2IPv4String(int[] ipv4Address)
    {
        StringBuilder ret = new StringBuilder();
        for (int ipSect : ipv4Address)
        {
            if (0 != ret.length())
            {
                ret = ret.append(ProviderConstants.ID_SEPERATOR_AS_CHAR);
            }
            ret = ret.append(ipSect);
        }
        return ret.toString();
    }

    /**
     * Joins the sections in lowercase hex with ':' between them, with no zero padding and no
     * shortening. Example: [65152, 0, 1] becomes "fe80:0:1"; a negative int prints as eight hex
     * digits.
     */
    private String convert2IPv6String(int[] ipv6Address)
    {
        StringBuilder ret = new StringBuilder();
        for (int ipSect : ipv6Address)
        {
            if (0 != ret.length())
            {
                ret = ret.append(':');
            }
            ret = ret.append(Integer.toHexString(ipSect));
        }
        return ret.toString();
    }

    /**
     * Overwrites every port field of this object from toBeCopied and leaves base-class state, such
     * as the serial number, alone. Each address array is duplicated with Arrays.copyOf, so the two
     * objects do not share these arrays; every array in the source must be non-null, because its
     * length is read.
     */
    private void copy(ISCSIreadAllPortInfo toBeCopied)
    {
        id = toBeCopied.getId();
        tcpPortNumber = toBeCopied.tcpPortNumber;
        availableSelectiveAck = toBeCopied.availableSelectiveAck;
        availableDelayedAck = toBeCopied.availableDelayedAck;
        tcpWindowSize = toBeCopied.tcpWindowSize;
        ethernetMtuSize = toBeCopied.ethernetMtuSize;
        keepAliveTimer = toBeCopied.keepAliveTimer;
        int[] tempArray = toBeCopied.ipv4Address;
        ipv4Address = Arrays.copyOf(tempArray, tempArray.length);
        tempArray = toBeCopied.ipv4SubnetMask;
        ipv4SubnetMask = Arrays.copyOf(tempArray, tempArray.length);
        tempArray = toBeCopied.ipv4DefaultGateway;
        ipv4DefaultGateway = Arrays.copyOf(tempArray, tempArray.length);
        ipv6 = toBeCopied.ipv6;
        ipv6LinkLocalAutoMode = toBeCopied.ipv6LinkLocalAutoMode;
        tempArray = toBeCopied.ipv6LinkLocalManualAddress;
        ipv6LinkLocalManualAddress = Arrays.copyOf(tempArray, tempArray.length);
        ipv6GlobalAutoMode = toBeCopied.ipv6GlobalAutoMode;
        tempArray = toBeCopied.ipv6GlobalManualAddress;
        ipv6GlobalManualAddress = Arrays.copyOf(tempArray, tempArray.length);
        tempArray = toBeCopied.ipv6DefGatewayAssignedAddress;
        ipv6DefGatewayAssignedAddress = Arrays.copyOf(tempArray, tempArray.length);
        vLANAvailableTagging = toBeCopied.vLANAvailableTagging;
        vLANId = toBeCopied.vLANId;
        nsServer = toBeCopied.nsServer;
        nsServerIPType = toBeCopied.nsServerIPType;
        tempArray = toBeCopied.nsServerIPv4Address;
        nsServerIPv4Address = Arrays.copyOf(tempArray, tempArray.length);
        tempArray = toBeCopied.nsServerIPv6Address;
        nsServerIPv6Address = Arrays.copyOf(tempArray, tempArray.length);
        nsServerTCPPortNumber = toBeCopied.nsServerTCPPortNumber;
    }

    /**
     * The base-class comparison runs first, then the exact class check, then every port field,
     * with arrays compared by content. A change to any field, not only the id, makes two ports
     * unequal, and this is how update detects modified ports.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (!super.equals(obj))
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        ISCSIreadAllPortInfo other = (ISCSIreadAllPortInfo) obj;
        if (availableDelayedAck != other.availableDelayedAck)
        {
            return false;
        }
        if (availableSelectiveAck != other.availableSelectiveAck)
        {
            return false;
        }
        if (ethernetMtuSize != other.ethernetMtuSize)
        {
            return false;
        }
        if (id != other.id)
        {
            return false;
        }
        if (!Arrays.equals(ipv4Address, other.ipv4Address))
        {
            return false;
        }
        if (!Arrays.equals(ipv4DefaultGateway, other.ipv4DefaultGateway))
        {
            return false;
        }
        if (!Arrays.equals(ipv4SubnetMask, other.ipv4SubnetMask))
        {
            return false;
        }
        if (ipv6 != other.ipv6)
        {
            return false;
        }
        if (!Arrays.equals(ipv6DefGatewayAssignedAddress, other.ipv6DefGatewayAssignedAddress))
        {
            return false;
        }
        if (ipv6GlobalAutoMode != other.ipv6GlobalAutoMode)
        {
            return false;
        }
        if (!Arrays.equals(ipv6GlobalManualAddress, other.ipv6GlobalManualAddress))
        {
            return false;
        }
        if (ipv6LinkLocalAutoMode != other.ipv6LinkLocalAutoMode)
        {
            return false;
        }
        if (!Arrays.equals(ipv6LinkLocalManualAddress, other.ipv6LinkLocalManualAddress))
        {
            return false;
        }
        if (keepAliveTimer != other.keepAliveTimer)
        {
            return false;
        }
        if (nsServer != other.nsServer)
        {
            return false;
        }
        if (nsServerIPType != other.nsServerIPType)
        {
            return false;
        }
        if (!Arrays.equals(nsServerIPv4Address, other.nsServerIPv4Address))
        {
            return false;
        }
        if (!Arrays.equals(nsServerIPv6Address, other.nsServerIPv6Address))
        {
            return false;
        }
        if (nsServerTCPPortNumber != other.nsServerTCPPortNumber)
        {
            return false;
        }
        if (tcpPortNumber != other.tcpPortNumber)
        {
            return false;
        }
        if (tcpWindowSize != other.tcpWindowSize)
        {
            return false;
        }
        if (vLANAvailableTagging != other.vLANAvailableTagging)
        {
            return false;
        }
        if (vLANId != other.vLANId)
        {
            return false;
        }
        return true;
    }

    public int getEthernetMtuSize()
    {
        return ethernetMtuSize;
    }

    public int getId()
    {
        return id;
    }

    public int[] getIpv4Address()
    {
        return ipv4Address;
    }

    /**
     * Formatted with convert2IPv4String, so the sections are separated by
     * ProviderConstants.ID_SEPERATOR_AS_CHAR.
     */
    public String getIpv4AddressStr()
    {
        return convert2IPv4String(getIpv4Address());
    }

    public int[] getIpv4DefaultGateway()
    {
        return ipv4DefaultGateway;
    }

    public String getIpv4DefaultGatewayStr()
    {
        return convert2IPv4String(getIpv4DefaultGateway());
    }

    public int[] getIpv4SubnetMask()
    {
        return ipv4SubnetMask;
    }

    public int[] getIpv6DefGatewayAssignedAddress()
    {
        return ipv6DefGatewayAssignedAddress;
    }

    /**
     * Formats ipv6LinkLocalManualAddress, which holds EMPTYIP when IPv6 is unavailable, so in that
     * case the result is eight "0" sections joined by ':'.
     */
    public String getIpv6GlobalLinkLocalAddressStr()
    {
        return convert2IPv6String(ipv6LinkLocalManualAddress);
    }

    public int[] getIpv6GlobalManualAddress()
    {
        return ipv6GlobalManualAddress;
    }

    public String getIpv6GlobalManualAddressStr()
    {
        return convert2IPv6String(ipv6GlobalManualAddress);
    }

    public int[] getIpv6LinkLocalManualAddress()
    {
        return ipv6LinkLocalManualAddress;
    }

    public int getKeepAliveTimer()
    {
        return keepAliveTimer;
    }

    public IPType getNsServerIPType()
    {
        return nsServerIPType;
    }

    public int[] getNsServerIPv4Address()
    {
        return nsServerIPv4Address;
    }

    public int[] getNsServerIPv6Address()
    {
        return nsServerIPv6Address;
    }

    public int getNsServerTCPPortNumber()
    {
        return nsServerTCPPortNumber;
    }

    public int getTcpPortNumber()
    {
        return tcpPortNumber;
    }

    public int getTcpWindowSize()
    {
        return tcpWindowSize;
    }

    public int getvLANId()
    {
        return vLANId;
    }

    /**
     * Built from the same fields as equals, so equal ports hash alike. Booleans add 1231 or 1237
     * as Boolean.hashCode does, and a null nsServerIPType adds 0.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + (availableDelayedAck ? 1231 : 1237);
        result = prime * result + (availableSelectiveAck ? 1231 : 1237);
        result = prime * result + ethernetMtuSize;
        result = prime * result + id;
        result = prime * result + Arrays.hashCode(ipv4Address);
        result = prime * result + Arrays.hashCode(ipv4DefaultGateway);
        result = prime * result + Arrays.hashCode(ipv4SubnetMask);
        result = prime * result + (ipv6 ? 1231 : 1237);
        result = prime * result + Arrays.hashCode(ipv6DefGatewayAssignedAddress);
        result = prime * result + (ipv6GlobalAutoMode ? 1231 : 1237);
        result = prime * result + Arrays.hashCode(ipv6GlobalManualAddress);
        result = prime * result + (ipv6LinkLocalAutoMode ? 1231 : 1237);
        result = prime * result + Arrays.hashCode(ipv6LinkLocalManualAddress);
        result = prime * result + keepAliveTimer;
        result = prime * result + (nsServer ? 1231 : 1237);
        result = prime * result + ((nsServerIPType == null) ? 0 : nsServerIPType.hashCode());
        result = prime * result + Arrays.hashCode(nsServerIPv4Address);
        result = prime * result + Arrays.hashCode(nsServerIPv6Address);
        result = prime * result + nsServerTCPPortNumber;
        result = prime * result + tcpPortNumber;
        result = prime * result + tcpWindowSize;
        result = prime * result + (vLANAvailableTagging ? 1231 : 1237);
        result = prime * result + vLANId;
        return result;
    }

    public boolean isAvailableDelayedAck()
    {
        return availableDelayedAck;
    }

    public boolean isAvailableSelectiveAck()
    {
        return availableSelectiveAck;
    }

    public boolean isIpv6()
    {
        return ipv6;
    }

    public boolean isIpv6GlobalAutoMode()
    {
        return ipv6GlobalAutoMode;
    }

    public boolean isIpv6LinkLocalAutoMode()
    {
        return ipv6LinkLocalAutoMode;
    }

    public boolean isNsServer()
    {
        return nsServer;
    }

    public boolean isvLANAvailableTagging()
    {
        return vLANAvailableTagging;
    }

    /**
     * A null array or a null nsServerIPType is left out entirely instead of being printed as null;
     * update uses this text in its FINER change logs and in its list of removed ports.
     */
    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("ISCSIreadAllPortInfo [id=");
        builder.append(id);
        builder.append(", tcpPortNumber=");
        builder.append(tcpPortNumber);
        builder.append(", ");
        if (ipv4Address != null)
        {
            builder.append("ipv4Address=");
            builder.append(Arrays.toString(ipv4Address));
            builder.append(", ");
        }
        builder.append("availableSelectiveAck=");
        builder.append(availableSelectiveAck);
        builder.append(", availableDelayedAck=");
        builder.append(availableDelayedAck);
        builder.append(", tcpWindowSize=");
        builder.append(tcpWindowSize);
        builder.append(", ethernetMtuSize=");
        builder.append(ethernetMtuSize);
        builder.append(", keepAliveTimer=");
        builder.append(keepAliveTimer);
        builder.append(", ");
        if (ipv4SubnetMask != null)
        {
            builder.append("ipv4SubnetMask=");
            builder.append(Arrays.toString(ipv4SubnetMask));
            builder.append(", ");
        }
        if (ipv4DefaultGateway != null)
        {
            builder.append("ipv4DefaultGateway=");
            builder.append(Arrays.toString(ipv4DefaultGateway));
            builder.append(", ");
        }
        builder.append("ipv6=");
        builder.append(ipv6);
        builder.append(", ipv6LinkLocalAutoMode=");
        builder.append(ipv6LinkLocalAutoMode);
        builder.append(", ");
        if (ipv6LinkLocalManualAddress != null)
        {
            builder.append("ipv6LinkLocalManualAddress=");
            builder.append(Arrays.toString(ipv6LinkLocalManualAddress));
            builder.append(", ");
        }
        builder.append("ipv6GlobalAutoMode=");
        builder.append(ipv6GlobalAutoMode);
        builder.append(", ");
        if (ipv6GlobalManualAddress != null)
        {
            builder.append("ipv6GlobalManualAddress=");
            builder.append(Arrays.toString(ipv6GlobalManualAddress));
            builder.append(", ");
        }
        if (ipv6DefGatewayAssignedAddress != null)
        {
            builder.append("ipv6DefGatewayAssignedAddress=");
            builder.append(Arrays.toString(ipv6DefGatewayAssignedAddress));
            builder.append(", ");
        }
        builder.append("vLANAvailableTagging=");
        builder.append(vLANAvailableTagging);
        builder.append(", vLANId=");
        builder.append(vLANId);
        builder.append(", nsServer=");
        builder.append(nsServer);
        builder.append(", ");
        if (nsServerIPType != null)
        {
            builder.append("nsServerIPType=");
            builder.append(nsServerIPType);
            builder.append(", ");
        }
        if (nsServerIPv4Address != null)
        {
            builder.append("nsServerIPv4Address=");
            builder.append(Arrays.toString(nsServerIPv4Address));
            builder.append(", ");
        }
        if (nsServerIPv6Address != null)
        {
            builder.append("nsServerIPv6Address=");
            builder.append(Arrays.toString(nsServerIPv6Address));
            builder.append(", ");
        }
        builder.append("nsServerTCPPortNumber=");
        builder.append(nsServerTCPPortNumber);
        builder.append("]");
        return builder.toString();
    }

}
