/*
 * Keeps one RMI connection wrapper per storage system, plus static registries that find these
 * wrappers by serial number. initializeRMIMapping reads device definitions into managedDevices and
 * starts a daemon thread. That thread retries each device until its mapping is built, registers
 * the mapping under its serial number and hands it to a CacheStarter on a thread pool. Once every
 * device is connected, the thread polls the starters until they finish and then starts the health
 * state monitor. Each instance fetches vendor, console, model, serial number and storage system
 * name through its RMIObjectCache on first use and keeps them once known.
 */
package com.elbelio.smi.common;

import com.elbelio.smi.cache.CacheStarter;
import com.elbelio.smi.cache.DeviceData;
import com.elbelio.smi.cache.HealthStateMonitor;
import com.elbelio.smi.cache.HitachiCacheMangerService;
import com.elbelio.smi.cache.RMIObjectCache;
import com.ws.wbem.jserver.DaemonThreadFactory;

import java.io.FileNotFoundException;
import java.rmi.RemoteException;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

import lanvivan.common.Robj_interface_DISKgetSubsystemInfoEx2;
import lanvivan.serverux.data.GetRmiException;

public class RMIObjectMapping {

	public enum VendorAndType {
		HITACHI_HM800,
		DEFAULT;
	}
	
	/**
	 * Maps a virtual serial number to the real one its mapping is registered under;
	 * setVirtual2RealMapping adds entries and never replaces one.
	 */
	private static final Map<String, String> virtual2RealMap = new ConcurrentHashMap<String, String>();
	/**
	 * Devices still waiting for a connection; it is filled before the initializer thread starts,
	 * and after that only that thread removes entries, each time a connection succeeds.
	 */
	private static AbstractSet<DeviceData> managedDevices = new HashSet<DeviceData>();
	private static Map<String, RMIObjectMapping> rmiObjects = new ConcurrentHashMap<String, RMIObjectMapping>();
	private static final String VENDOR_HITACHI = "HITACHI";
	private static final String MGT_CONSOLE_HITACHI = "Device Manager WebService";
	/**
	 * Serial of the single embedded device, set by the initializer thread once it connects;
	 * getEmbeddedRMIObjectMapping waits for it to become non-null.
	 */
	private static String embeddedSerial = null;
	private static Exception exceptionOccurred = null;
	private static final Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.cache");

	private volatile Robj_interface_DISKgetSubsystemInfoEx2 mSysInfo = null;
	private RMIObjectCache rmiObj;
	private String mVendor = "UNKNOWN";
	private String mMgtConsole = "UNKNOWN";
	private String mModel = "UNKNOWN";
	/**
	 * Volatile so that the unlocked first read in getSerialNumber sees a value written inside its
	 * synchronized block.
	 */
	private volatile String mSerialNumber = "UNKNOWN";
  private String StorageVolumeName = null;
	
	public static Collection<RMIObjectMapping> getAllRMIObjectMappings(){
		return rmiObjects.values();
	}

	public static RMIObjectMapping getEmbeddedRMIObjectMapping() {
		RMIObjectMapping ret = null;
		if (ProviderProperties.isEmbedded()) {
			// Blocks the caller in 10-second sleeps, with no limit, until the embedded device has
			// connected; an interrupt is logged and the wait goes on.
			while (null == embeddedSerial) {
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					mLogger.log(Level.INFO, "Sleep interuptted waiting for embedded serial", e);
				}
			}
			ret = getRMIObjectMapping(embeddedSerial);
		} else {
			throw new IllegalArgumentException("getEmbeddedRMIObjectMapping() can only be used when in embedded mode");
		}
		return ret;
	}

	public static final RMIObjectMapping getRMIObjectMapping(String serialNumber) {
		// The null check is needed because ConcurrentHashMap throws NullPointerException for a
		// null key.
		if (null == serialNumber) {
			return null;
		}
		RMIObjectMapping ret = rmiObjects.get(serialNumber);
		// A direct hit on a real serial wins; otherwise the serial is treated as virtual and
		// resolved one step through virtual2RealMap.
		if (null == ret) {
			String realSerial = virtual2RealMap.get(serialNumber);
			if (null != realSerial) {
				ret = rmiObjects.get(realSerial);
			}
		}
		return ret;
	}

	public static void initializeRMIMapping(ProviderHandle handle) throws WBEMException {
		populateManagedDevices(handle);

		// An empty set means no device could be read, for example when the embedded device's file
		// is missing.
		if (0 == managedDevices.size()) {
			throw new WBEMException("Unable to find any devices to manage");
		}
		Thread t = new Thread(new RMIInitializerThread(), "RMI object initializer thread");
		t.setDaemon(true);
		t.start();
	}

	/**
	 * In embedded mode one default DeviceData is read. Otherwise devices 1, 2, 3 and so on are
	 * read until one throws FileNotFoundException. If device 1 itself is missing, the method
	 * sleeps getLockWaitTime seconds and starts again at 1. The count is raised before each
	 * attempt, so with devices 1 and 2 present it returns 3.
	 */
	private static final int populateManagedDevices(ProviderHandle handle) throws WBEMException {
		boolean stop = false;
		int count = 0;

		while (false == stop) {
			try {
				DeviceData dev;
				if (ProviderProperties.isEmbedded()) {
					dev = new DeviceData();
					stop = true;
				} else {
					dev = new DeviceData(++count);
				}
				managedDevices.add(dev);
			} catch (FileNotFoundException fne) {
				if (1 == count && (!ProviderProperties.isEmbedded())) {
					int seconds = ProviderProperties.getLockWaitTime();
					mLogger.log(Level.SEVERE, "Unable to locate required properties file, will retry in {0} seconds", seconds);
					stop = false;
					count = 0;
					try {
						Thread.sleep(seconds * 1000);
					} catch (InterruptedException ie) {
						// retry regardless of the interruption
					}
				} else {
					stop = true;
				}
			}
		}
		return count;
	}

	/**
	 * Returns true when the virtual serial is new or already maps to the same real serial,
	 * ignoring case, and false on a conflict, which leaves the old entry in place. For example,
	 * after V1 is mapped to ABC, mapping V1 to abc returns true and V1 to XYZ returns false.
	 */
	static final boolean setVirtual2RealMapping(String virtSerial, String realSerial) {
		String val = virtual2RealMap.get(virtSerial);
		boolean ret = true;
		if (null != val) {
			if (val.equalsIgnoreCase(realSerial)) {
				ret = true;
			} else {
				ret = false;
			}
		} else {
			virtual2RealMap.put(virtSerial, realSerial);
		}
		return ret;
	}

	public RMIObjectMapping(DeviceData dd) throws WBEMException {
		try {
			// getStorageSystemName forces vendor, model and serial to be fetched now, so a device
			// whose serial can't be read is rejected here instead of on first use.
			rmiObj = new RMIObjectCache(dd, this);
			getStorageSystemName(); //get the storagesystemname ... inturn will call the
      //getmodel, getserial etc related functionalities ensuring to get it 
      //all loaded into cache
    } catch (WBEMException we) {
      throw we;
    } catch (Throwable e) {
      throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Unable to get RMI connection to " + dd.getDeviceHostName(), null, e);
    }
  }

	/**
	 * Values not listed, such as 0x02, give zero. isHitachiSystem returns true whenever it
	 * returns, so 0x03 maps to 3 and 0x08 is logged and mapped to zero. The call also loads the
	 * vendor and console fields.
	 */
	public UnsignedInteger16 getHostMode(byte pHost) {
		boolean isHitachiSystem = isHitachiSystem();

		UnsignedInteger16 ret = ProviderConstants.UINT16_ZED;

		switch (pHost) {
			case 0x00:
				ret = ProviderConstants.UINT16_ZED;
				break;
			case 0x01:
				ret = ProviderConstants.UINT16_ONE;
				break;
			case 0x03:
				if (isHitachiSystem) {
					ret = ProviderConstants.UINT16_THREE;
				} else {
					mLogger.log(Level.SEVERE, "Host mode is 0x03 but shouldn't be");
				}
				break;
			case 0x05:
				ret = ProviderConstants.UINT16_FIVE;
				break;
			case 0x07:
				ret = ProviderConstants.UINT16_SEVEN;
				break;
			case 0x08:
				if (isHitachiSystem) {
					mLogger.log(Level.SEVERE, "Host mode is 0x08 but shouldn't be");
				} else {
					ret = ProviderConstants.UINT16_EIGHT;
				}
				break;
			case 0x09:
				ret = ProviderConstants.UINT16_NINE;
				break;
			case 0x0a:
				ret = ProviderConstants.UINT16_TEN;
				break;
			case 0x0c:
				ret = ProviderConstants.UINT16_TWELVE;
				break;
			case 0x0f:
				ret = new UnsignedInteger16(0x0f);
				break;
			case 0x21:
				ret = new UnsignedInteger16(0x21);
				break;
			case 0x2c:
				ret = new UnsignedInteger16(0x2c);
				break;
			case 0x4c:
				ret = new UnsignedInteger16(0x4c);
				break;
		}

		return ret;
	}

	public String getMgtConsoleName() throws Exception {
		// The console stays UNKNOWN unless the device is vendor VENDOR_HITACHI with storage type
		// HM800, so for other devices each call repeats the lookup.
		if (mMgtConsole == null || mMgtConsole.equals("UNKNOWN")) {
			isHitachiSystem();
		}
		return mMgtConsole;
	}

	public String getModel() throws WBEMException {
		// Only HITACHI_HM800 has a model lookup; for any other type the model stays UNKNOWN and is
		// looked up again on the next call.
		if ("UNKNOWN".equals(mModel)) {
			VendorAndType vt = getVendorAndType();
			if (VendorAndType.HITACHI_HM800 == vt) {
				mModel = getRMIObject().getSMIHm800ModelName();
			} else {
				mLogger.log(Level.SEVERE, "Unknown model detected: {0}", vt);
			}
		}
		return mModel;
	}

	/**
	 * A null argument throws NullPointerException when unboxed. Kinds 3 and 4 map to 3, kinds 5
	 * and 6 map to 2, and everything else, 1 and 2 included, maps to 0.
	 */
	public UnsignedInteger16 getPortRole(Byte pPortKind) {
		UnsignedInteger16 ret = null;
		switch (pPortKind) {
			case 0x00:
				ret = ProviderConstants.UINT16_ZED;
				break;
			case 0x03:
				ret = ProviderConstants.UINT16_THREE;
				break;
			case 0x04:
				ret = ProviderConstants.UINT16_THREE;
				break;
			case 0x05:
				ret = ProviderConstants.UINT16_TWO;
				break;
			case 0x06:
				ret = ProviderConstants.UINT16_TWO;
				break;
			default:
				ret = ProviderConstants.UINT16_ZED;
		}

		return ret;
	}

	public RMIObjectCache getRMIObject() throws WBEMException {
		if (null == rmiObj) {
			throw new WBEMException("No RMI object for device with serial number " + mSerialNumber);
		}
		return rmiObj;
	}

	public String getSerialNumber() throws WBEMException {
		String ret = mSerialNumber;
		// The unlocked read skips the lock once the serial is known; the second read inside the
		// lock keeps two threads from fetching it twice.
		if ("UNKNOWN".equals(ret)) {
			synchronized (this) {
				ret = mSerialNumber;
				if ("UNKNOWN".equals(ret)) {
					Robj_interface_DISKgetSubsystemInfoEx2 info = getSubsystemInfo();
					if (null == info) {
						// Failure is reported as CIM_ERR_FAILED, with exceptionOccurred attached
						// as the cause when it is set; the serial stays UNKNOWN, so a later call
						// retries.
						WBEMException we = null;
						if (null == exceptionOccurred) {
							we = new WBEMException(WBEMException.CIM_ERR_FAILED, "Serial number is NULL");
						} else {
							we = new WBEMException(WBEMException.CIM_ERR_FAILED, "Serial number is NULL", null, exceptionOccurred);
						}
						throw we;
					}
          ret = String.valueOf(info.getStrDKCFullSerialNumber());
				}
				mSerialNumber = ret;
			}
		}
		return ret;
	}

	public final String getStorageSystemName() throws WBEMException {
		// Built once as model, a dot, then serial, so model M with serial 12345 gives "M.12345".
		// If getSerialNumber throws, the name stays null and the next call retries.
		if (null == StorageVolumeName) {
			synchronized (this) {
				if (null == StorageVolumeName) {
					isHitachiSystem();
					String model = getModel();
					String serialNumber = getSerialNumber();
					StorageVolumeName = model + "." + serialNumber;
				}
			}
		}
		return StorageVolumeName;
	}

  public Robj_interface_DISKgetSubsystemInfoEx2 getSubsystemInfo() {
    if ( mSysInfo == null ) {
      // The lock is the class rather than the instance, so fetches for different devices run one
      // at a time. A failed fetch is logged and leaves mSysInfo null, so the next call asks the
      // device again.
      synchronized (RMIObjectMapping.class) {
        if ( mSysInfo == null ) {
          if ( null != rmiObj ) {
            Exception e = null;
            try {
              mSysInfo = (Robj_interface_DISKgetSubsystemInfoEx2) rmiObj.getSubsystemInfoEx();
            } catch (RemoteException re) {
              e = re;
            } catch ( GetRmiException ge ) {
              e = ge;
            }
            if ( null == mSysInfo ) {
              mLogger.log(Level.SEVERE, "SVP getSubSystemInfo returned null", e);
            }
          } else {
            mLogger.log(Level.SEVERE, "Unable to get system info, RMI object null");
          }
        }
      }
    }

    return mSysInfo;
  }

	

	public String getVendor() throws Exception {
		if (mVendor == null || mVendor.equals("UNKNOWN")) {
			isHitachiSystem();
		}
		return mVendor;
	}

	public VendorAndType getVendorAndType() throws WBEMException {
		VendorAndType ret = VendorAndType.DEFAULT;
		// The storage type is fetched from the device on every call. Only vendor VENDOR_HITACHI
		// together with type HM800 gives HITACHI_HM800, anything else gives DEFAULT, and a failed
		// vendor lookup counts as UNKNOWN.
		String storageType = getRMIObject().smisGetStorageType();
		String vendor = null;
		try {
			vendor = getVendor();
		} catch (Exception e) {
			vendor = "UNKNOWN";
		}

		if (VENDOR_HITACHI.equals(vendor) && "HM800".equals(storageType)) {
			ret = VendorAndType.HITACHI_HM800;
		}
		return ret;
	}

	public boolean isHitachiSystem() {
		// The result is true in every case, so the call matters only for its side effects. The
		// vendor is set before the console so that getVendorAndType, reached from setMgtConsole,
		// finds the vendor already known instead of coming back here.
		boolean ret = true;
		if (rmiObj != null) {
			setVendorString();
			setMgtConsole();
		} else {
			mLogger.log(Level.SEVERE, "unable to determine vendor, no connection");
		}
		return ret;
	}

	private void setMgtConsole() {
		// If the lookup fails, the failure is logged and the console stays UNKNOWN, so a later
		// call tries again.
		if (null == mMgtConsole || mMgtConsole.equals("UNKNOWN")) {
			synchronized (this) {
				if (null == mMgtConsole || mMgtConsole.equals("UNKNOWN")) {
					try {
						VendorAndType vt = getVendorAndType();
						if (VendorAndType.HITACHI_HM800 == vt) {
							mMgtConsole = MGT_CONSOLE_HITACHI;
						}
					} catch (WBEMException e) {
						mLogger.log(Level.WARNING, "Failed to get vendor type will default to UNKNOWN", e);
						mMgtConsole = "UNKNOWN";
					}
				}
			}
		}
	}

	private synchronized void setVendorString() {
		// Every device reached through an RMI object is given vendor VENDOR_HITACHI; nothing is
		// read from the device to decide it.
		if (null == mVendor || mVendor.equals("UNKNOWN")) {
			mVendor = VENDOR_HITACHI;
		}
	}

	@Override
	public String toString() {
		// Shows UNKNOWN until the serial has been fetched.
		return mSerialNumber;
	}

	private static final class RMIInitializerThread implements Runnable {

		/**
		 * Submitted CacheStarters that have not yet finished cleanly; run polls this list until it
		 * is empty.
		 */
		private final List<CacheStarter> threads = new ArrayList<CacheStarter>();

		/**
		 * Starters already resubmitted once; a second failure of one of these drops it.
		 */
		private final Set<CacheStarter> resubmitted = new HashSet<CacheStarter>();

		private ExecutorService exec = null;

		private final void initializeRMIObjects() {
			Iterator<DeviceData> iter = managedDevices.iterator();
			while (iter.hasNext()) {
				DeviceData dd = iter.next();
				mLogger.log(Level.INFO, "Attempting to connect to {0}", dd.getDeviceHostName());
				try {
					// Each step runs only if the one before succeeded; a WBEMException leaves the
					// device in managedDevices for the next pass.
					RMIObjectMapping mapping = new RMIObjectMapping(dd);
					String serialNum = mapping.getSerialNumber();
					mLogger.log(Level.INFO, "Connected to {0} it will be referred to as {1} now", new Object[]{dd.getDeviceHostName(), serialNum});
					if (ProviderProperties.isEmbedded()) {
						// Setting this releases callers waiting in getEmbeddedRMIObjectMapping.
						embeddedSerial = serialNum;
					}
					CacheStarter cs = new CacheStarter(mapping);
					exec.execute(cs);
					threads.add(cs);
					rmiObjects.put(serialNum, mapping);
					// Removing through the iterator is what shrinks managedDevices and finally
					// ends the retry loop in run.
					iter.remove();
				} catch (WBEMException we) {
					mLogger.log(Level.SEVERE, "Could not get RMI object for " + dd.getDeviceHostName(), we);
				}
			}
		}

		public void run() {
			synchronized (this) {
				if (null == exec) {
					// The pool gets as many threads as processors, with a minimum of two, built by
					// DaemonThreadFactory.
					exec = Executors.newFixedThreadPool((Runtime.getRuntime().availableProcessors()) < 2 ? 2 : Runtime.getRuntime().availableProcessors(), new DaemonThreadFactory());
				}
			}
			boolean firstRun = true;
			mLogger.info("RMI initializer starting to populate cache for " + managedDevices.size() + " managed devices");
			// The first pass runs at once and later passes wait getVersionCheckIntervalSeconds; a
			// Throwable from a pass is logged so the loop keeps going.
			while (0 != managedDevices.size()) {
				if (firstRun) {
					firstRun = false;
				} else {
					try {
						int wait = ProviderProperties.getVersionCheckIntervalSeconds();
						mLogger.log(Level.INFO, "Waiting for {0} managed devices...", managedDevices.size());
						Thread.sleep(wait * 1000);
					} catch (InterruptedException e) {
						mLogger.log(Level.WARNING, "Sleep interrupted - non-fatal", e);
					}
				}
				try {
					initializeRMIObjects();
				} catch (Throwable t) {
					mLogger.log(Level.SEVERE, "Unexpected exception while initailizing RMI Objects", t);
				}
			}
			// All RMI Objects have been created
			int count = -1;
			// Polls every 5 seconds until all starters are done or the service is shutting down.
			// count starts at -1, so the first poll logs and then every 15th poll logs, about
			// every 75 seconds.
			while (0 != threads.size() && (false == HitachiCacheMangerService.isShuttingDown())) {
				validateCacheStatus();
				int numLeft = threads.size();
				if (0 != numLeft) {
					count++;
					if (0 == (count % 15)) {
						mLogger.log(Level.INFO, "{0} CacheStarters are not done, waiting...", numLeft);
					}
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						mLogger.log(Level.WARNING, "Sleep interrupted - non-fatal", e);
					}
				}
			}
			// The pool is stopped and the health monitor started on either exit, which interrupts
			// any starter still running.
			exec.shutdownNow();
			exec = null;
			HealthStateMonitor.startHealthStateMonitor();
			mLogger.info("RMI Initializer thread exiting.");
		}

		/**
		 * A starter that stopped without error is dropped. One that stopped with an error is
		 * resubmitted at most once, guarded by its re-added flag, and is dropped if it fails
		 * again.
		 */
		private void validateCacheStatus() {
			Iterator<CacheStarter> iter = threads.iterator();
			mLogger.log(Level.FINE, "Validating {0} cache threads", threads.size());
			while (iter.hasNext()) {
				CacheStarter cs = iter.next();
				// Starters still processing are left alone until a later poll.
				if (false == cs.isProcessing()) {
					if (cs.isProcessingError()) {
						// The re-added flag stays set while the resubmitted run waits to start.
						if (false == cs.isCacheStarterReAddedToThreadPool()) {
							// add returns false when this starter was already resubmitted once,
							// which is how a second failure is told from the first.
							if (resubmitted.add(cs)) {
								cs.CacheStarterReAddedToThreadPool();
								exec.execute(cs);
							} else {
								mLogger.log(Level.SEVERE, "CacheStarter failed again after resubmission, giving up on it");
								iter.remove();
							}
						}
					} else {
						iter.remove();
					}
				}
			}
		}
	}
}
