/*
 * Sets up and tears down a WBEM server service that tracks managed devices. The constructor
 * creates three trace file managers and routes Ehcache's Cache logger into the cache trace
 * handler. initialize keeps the server and provider handle in static fields, syncs the install
 * date, starts the provider properties, builds the RMI device mapping and may enable an HTTP
 * endpoint, and only then publishes the instance through getService. close raises the
 * shutting-down flag and logs off each mapped device. reset runs close and then initialize with
 * the stored objects, so initialize must have run once before reset.
 */
package com.elbelio.smi.cache;

import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.ProviderProperties;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.UserDefinedProperties;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.jserver.JServerService;
import com.ws.wbem.jserver.JServerSettings;
import com.ws.wbem.jserver.WBEMServer;

import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMDateTimeAbsolute;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

import net.sf.ehcache.Cache;

/**
 * Server service that sets up cache tracing and the connections to the managed devices.
 */
public class HitachiCacheMangerService implements JServerService {

    /**
     * The constructor reads the first handler of this logger after creating the TraceManager for
     * the same name, and hands that handler to the Cache logger.
     */
    private static final Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.cache");
    /**
     * Kept static together with mWBEMClient so that reset can call initialize again with the same
     * server and handle.
     */
    private static WBEMServer mServer;
    private static ProviderHandle mWBEMClient;
    /**
     * close sets this to true, and initialize sets it to false. Reads and writes go through the
     * synchronized static accessors, so they all share the class lock.
     */
    private static boolean shuttingDown = false;
    /** The running service, set once it is initialized. */
    private static HitachiCacheMangerService sService;

    /**
     * @return the service the server runs, or null when it has not started
     */
    public synchronized static HitachiCacheMangerService getService() {
        return sService;
    }

    /**
     * This uses the same class lock as setShuttingDown and getService, so a caller sees the latest
     * value written by close or initialize.
     */
    public synchronized static boolean isShuttingDown(){
        return shuttingDown;
    }

    private synchronized static void setShuttingDown(boolean shuttingDown){
        HitachiCacheMangerService.shuttingDown = shuttingDown;
    }

    /**
     * Enumerates the TCP protocol endpoints in the interop namespace and calls RequestStateChange
     * with RequestedState 2 on the first endpoint whose ProtocolIFType is 4204. A WBEMException,
     * or a null handle, is only logged, so startup goes on either way.
     */
    private static void startHTTPService(ProviderHandle cimom){
        Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
        if(cimom != null) {
            String ns = ProviderLibs.getInteropNamespace();
            CIMObjectPath obj = new CIMObjectPath(null, null, null, ns, "CIM_TCPProtocolEndpoint", null);
            try {
                // Raw-typed iterator that enumerateCIMOMInstances fills with the endpoint
                // instances found.
                CloseableAddableIterator<CIMInstance> tcpEndPts = new CloseableAddableIterator();
                ProviderLibs.enumerateCIMOMInstances(obj, tcpEndPts, cimom);
                while(tcpEndPts.hasNext()) {
                    CIMInstance tcpEndPt = tcpEndPts.next();
                    UnsignedInteger16 ifType = (UnsignedInteger16) tcpEndPt.getPropertyValue("ProtocolIFType");
                    // check if the HTTP protocol is supported on this connection;
                    if(null != ifType && 4204 == (ifType.intValue())) {
                        logger.fine("Found TCPProtocolEndpoint for HTTP");
                        CIMArgument<UnsignedInteger16> enabledState = new CIMArgument("RequestedState", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO);
                        // Set to HTTP_ENABLED
                        cimom.invokeMethod(tcpEndPt.getObjectPath(), "RequestStateChange", new CIMArgument[] {enabledState}, new CIMArgument[0]);
                        // Only the first matching endpoint is changed; any later matches are left
                        // untouched.
                        return;
                    }
                }
            } catch (WBEMException e) {
                logger.log(Level.SEVERE, "Exception trying to start CIM-XML adapter", e);
            }
        } else {
            logger.log(Level.SEVERE, "No handle to CIMOM!");
        }
    }

    public HitachiCacheMangerService () {
        /* Create the CacheTrace file manager */
        new TraceManager("com.elbelio.smis.logger.cache", "CacheTrace");
        /* Create the ProviderTrace file manager */
        new TraceManager("com.elbelio.smis.logger.provider", "ProviderTrace");
        /* Create the AlertManager trace file manager */
        new TraceManager("com.elbelio.smis.logger.alert", "AlertManager");
        /* Hook cache trace file to cache logging */
        Logger t = Logger.getLogger(Cache.class.getName());
        // Runs after the TraceManager instances are created, so that the handler of mLogger can be
        // looked up here.
        Handler[] handlers = mLogger.getHandlers();
        Handler handler = handlers[0];
        // The Cache logger now shares that handler, so cache library messages go to the same trace
        // file as mLogger.
        t.addHandler(handler);
    }

    // Sync the install date with the user defined properties
    private void checkInstallDate() {
        // The server's install date is checked first. The user defined value, which may be null,
        // is then given to setInstallDate. A WBEMException is logged as a warning and leaves the
        // date unchanged.
        String installDate = JServerProperties.getInstallDate();
        if (null == installDate || 0 <= installDate.length()) {
            try {
                UserDefinedProperties udp = UserDefinedProperties.getUserDefinedProperties();
                installDate = udp.getInstallDate();
                if(null == installDate || 0 <= installDate.length())
                    setInstallDate(udp, installDate);
            } catch (WBEMException we) {
                mLogger.log(Level.WARNING, "Exception getting User defined properties.", we);
            }
        }
    }

    /**
     * The wbem server is about to shut down, so disconnect from all managed devices.
     */
    public void close() {
        mLogger.info("HitachiCacheMangerService.close() called.");
        // Set before any logoff, so isShuttingDown already reports true while devices are being
        // disconnected.
        setShuttingDown(true);

        try {
            Collection<RMIObjectMapping> devs = RMIObjectMapping.getAllRMIObjectMappings();
            Iterator<RMIObjectMapping> iter = devs.iterator();
            while(iter.hasNext()){
                RMIObjectMapping dev = iter.next();
                // Each device has its own try, so one failed logoff is logged and the loop goes on
                // to the next device.
                try{
                    dev.getRMIObject().logOff();
                    mLogger.log(Level.INFO, "Disconnected from {0}", dev);
                } catch (Throwable e) {
                    mLogger.log(Level.WARNING, "Unable to disconnect from " + dev, e);
                }
            }
        } catch(Throwable e){
            mLogger.log(Level.WARNING, "Unexpected error while disconnecting from managed devices", e);
        }finally{
            mLogger.info("HitachiCacheMangerService.close() complete.");
        }
    }

    /**
     * Initialize the HitachiCacheMangerService with the WBEMServer object.
     *
     * @param server The WBEMServer object used by the WBEM Server.
     * @param pch The WBEMClient object returned to the clients to perform operations against the WBEM Server.
     * @param logger The Logger object from the WBEM Server.
     */
    public void initialize(WBEMServer server, ProviderHandle pch, Logger logger)
    {
        // Runs before the fields are assigned, using the handle passed in directly.
        logStartup(pch);
        mServer = server;
        mWBEMClient = pch;
        // Clears a flag left true by close when initialize is called from reset.
        setShuttingDown(false);
        checkInstallDate();

      //STARTING PROVIDER PROPERTY FILE
        if(ProviderProperties.start(mWBEMClient))
        mLogger.fine("provider.properties file read.");

        //UPDATING RMI Mapping
        try
        {
            RMIObjectMapping.initializeRMIMapping(pch);
		}
		catch (WBEMException e)
		{
			// A mapping failure aborts initialize with an unchecked exception. The HTTP step is
			// skipped and sService is not set for this instance.
			throw new RuntimeException(e);
		}

        try {
            if(ProviderProperties.isHttpEnabled())
                startHTTPService(mWBEMClient);
        } catch (WBEMException we) {
            // Failing to read the HttpEnabled property only logs a warning, and initialization
            // continues.
            mLogger.log(Level.WARNING, "Caught exception determining if HttpEnabled property is set", we);
        }
        setShuttingDown(false);
        // The instance is published last, under the lock getService uses, so getService returns
        // null until every earlier step has succeeded.
        synchronized (HitachiCacheMangerService.class) {
            sService = this;
        }
        mLogger.fine("HitachiCacheMangerService initialized");
    }

    /**
     * Reads Version and Build from the first object manager instance found. If there is none, or
     * the enumeration fails, the startup line is logged with null values.
     */
    private void logStartup(ProviderHandle pch) {
        String providerVersion = null;
        String buildDate = null;
        try {
            CloseableAddableIterator<CIMInstance> tmpIter = new CloseableAddableIterator<CIMInstance>();
            ProviderLibs.enumerateCIMOMInstances(new CIMObjectPath(null, null, null, ProviderLibs.getInteropNamespace(), JServerSettings.replaceSchemaClassName("WS_ObjectManager"), null), tmpIter, pch);
            if (tmpIter.hasNext()){
                CIMInstance serverInst = tmpIter.next();
                providerVersion = (String) serverInst.getPropertyValue("Version");
                buildDate = (String) serverInst.getPropertyValue("Build");
            }
        } catch (WBEMException e1) {
            mLogger.log(Level.WARNING, "Error retrieving " + JServerSettings.replaceSchemaClassName("WS_ObjectManager"), e1);
        }
        mLogger.log(Level.INFO, "HitachiCacheMangerService {0} initializing build {1}",new Object[]{providerVersion,buildDate});
    }

    /**
     * Reset the HitachiCacheMangerService by closing and re-initializing it.
     */
    public void reset() throws WBEMException {
        mLogger.log(Level.INFO, "{0} resetting.", this.getClass().getSimpleName());
        close();
        mLogger.log(Level.INFO, "{0} has been stopped, restarting.", this.getClass().getSimpleName());
        // Passes the cache logger as the logger argument. initialize does not use that parameter.
        // An exception thrown from initialize propagates out of reset.
        initialize(mServer, mWBEMClient,mLogger);
        mLogger.log(Level.INFO, "{0} has been restarted", this.getClass().getSimpleName());
    }

    /**
     * A null date defaults to the current time and is written both to the server properties and to
     * the user defined properties. A non-null string is parsed into a CIMDateTimeAbsolute and
     * written to the server properties only.
     */
    private void setInstallDate(UserDefinedProperties udp, String installDate) {

        boolean setInstallDate;
        CIMDateTimeAbsolute dt;

        if (null == installDate) {
            //  init as current time
            setInstallDate = true;
            Calendar cal = Calendar.getInstance();
            dt = new CIMDateTimeAbsolute(cal);
            mLogger.log(Level.INFO, "installdate not found, defaulting: " + cal.toString());
        } else {
            setInstallDate = false;
            dt = new CIMDateTimeAbsolute(installDate);
        }

        // Both branches store the CIM datetime text form of dt, so a value read from the user
        // defined properties is normalised through the parse.
        JServerProperties.setInstallDate(dt.toString());
        if (setInstallDate)
            udp.setInstallDate(dt);
    }
}
