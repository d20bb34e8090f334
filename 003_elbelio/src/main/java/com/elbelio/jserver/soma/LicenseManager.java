/*
 * Gates startup on a license check when running embedded. checkLicense() starts a daemon thread,
 * which fetches the embedded RMI mapping. For the detected system type, that thread reads the
 * program-product license entry again and again, sleeping mInterval between tries, until the entry
 * is valid or shutdown begins. When the thread ends it sets mIsValid, which isValid() reports;
 * outside embedded mode the license is marked valid at once. The static licenseThread holds the
 * running thread so stop() can interrupt its sleep, and the thread clears it on exit.
 */
package com.elbelio.jserver.soma;

import com.elbelio.smi.cache.HitachiCacheMangerService;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.ProviderProperties;
import com.elbelio.smi.common.RMIObjectMapping;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_PPKPPInfoDataClassUx;
import lanvivan.common.Robj_interface_PPKgetKeyLicenseUx;
import lanvivan.serverux.data.SANRmiException;

/**
 * Class to check licensing in embedded mode
 *
 */
class LicenseManager {
	
	private static final String HM800_PPID = "8544";
	/**
	 * Shared by all instances; set when a check thread starts and cleared by that thread in its
	 * finally block.
	 */
	private static Thread licenseThread = null;
	/**
	 * Delay between checks in milliseconds; 30 minutes unless the constructor reads a configured
	 * value.
	 */
	private long mInterval = 1000 * 60 * 30;
	
	class LicenseThread extends Thread {
		LicenseThread() {
			super("Hitachi_License_Thread");
			// As a daemon, a thread still waiting on an invalid license does not keep the JVM
			// alive.
			setDaemon(true);
		}
		
		public void run() {
			try {
				if (ProviderProperties.isEmbedded()) {
					final RMIObjectMapping RMIObj = RMIObjectMapping.getEmbeddedRMIObjectMapping();
					checkLicense(RMIObj);
				}
				// Reached whenever checkLicense returns normally, including when its loop ends
				// because shutdown started; a thrown exception, such as the null-mapping case,
				// leaves the flag false.
				mIsValid = true;
			}
			catch (Exception e) {
				mIsValid = false;
			}
			finally {
				if (null != licenseThread) {
					licenseThread = null;
				}
			}
		}
	}
	
	private boolean mIsValid = false;
	
	LicenseManager() {
		int secs = 0;
		
		try {
			// The configured seconds replace the 30-minute default, e.g. 60 gives 60000 ms; if
			// reading the setting throws, the default stays.
			secs = ProviderProperties.getLicenseCheckIntervalSeconds();
			mInterval = secs * 1000;
		}
		catch (Exception e) {
		}
	}
	
	/**
	 * Starts the license check thread when running embedded,
	 * otherwise the license is treated as valid.
	 */
	void checkLicense() {
		if (ProviderProperties.isEmbedded()) {
			licenseThread = new LicenseThread();
			licenseThread.start();
		}
		else {
			mIsValid = true;
		}
	}
	
	private void checkLicense(RMIObjectMapping rmiObj) throws WBEMException {
		
		// Without a mapping the thread cannot query the license, so it fails and mIsValid stays
		// false.
		if (null == rmiObj) {
			throw new WBEMException("RMI connection is not valid while running embedded");
		}
		Logger logger = Logger.getLogger("com.ws.wbem.jserver");

		boolean isValidLicense = false;
		if (rmiObj.isHitachiSystem()) {
			logger.info("Detected Hitachi system.");

			// Other system types skip the check entirely and count as licensed once this method
			// returns.
			do {
				isValidLicense = licenseCheck(rmiObj.getRMIObject());
				
				// The com.elbelio.badlicensetest property forces one wait even for a valid
				// license. The loop still exits afterwards, because its condition only looks at
				// isValidLicense.
				if (Boolean.getBoolean("com.elbelio.badlicensetest") || !isValidLicense) {
					logger.log(Level.SEVERE, "Invalid license, will wait {0} seconds and check again", (mInterval / 1000));
					try {
						// stop() interrupts this sleep; the interrupt is swallowed, so the loop
						// re-checks at once and continues unless the license is valid or shutdown
						// has begun.
						Thread.sleep(mInterval, 0);
					}
					catch(Throwable t) {} // throws thread interrupted and can be safely ignored.
				}
			} while(!isValidLicense && !HitachiCacheMangerService.isShuttingDown()); // continue only if license is not valid
			logger.info("Detected a valid license");
		} else {
			logger.info("Detected OTHER system.");
		}
	}

	/**
	 * Returns the first license entry whose PPID equals HM800_PPID ignoring case, and only when
	 * the embedded mapping reports the matching vendor type; otherwise null. Any failure,
	 * including a null entry array, is rethrown as a CIM_ERR_FAILED WBEMException, carrying the
	 * English message for SANRmiException.
	 */
	private Robj_interface_PPKPPInfoDataClassUx getInstallStatusKeyValue(RMIObjectCache rmiObj) throws WBEMException {
		Robj_interface_PPKPPInfoDataClassUx ret = null;
		
		try {
			final Robj_interface_PPKgetKeyLicenseUx licenseUx = rmiObj.getKeyLicenseUx();
			final Robj_interface_PPKPPInfoDataClassUx[] data = licenseUx.getPpinfoclass();
			
			for (int x = 0; ((x < data.length) && (ret == null)); x++) {
				Robj_interface_PPKPPInfoDataClassUx d = data[x];
				
				RMIObjectMapping mapObj = RMIObjectMapping.getEmbeddedRMIObjectMapping();
				RMIObjectMapping.VendorAndType type = mapObj.getVendorAndType();
				if ((RMIObjectMapping.VendorAndType.HITACHI_HM800 == type) &&
					HM800_PPID.equalsIgnoreCase(d.getStrPPID())) {
					ret = d;
				}
			}
		}
		catch (SANRmiException e) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, e.getErrMsgEn(), null, e);
		}
		catch (Throwable e) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
		}
		return ret;
	}
	
	boolean isValid() {
		return mIsValid;
	}
	
	private boolean licenseCheck(RMIObjectCache rmiObj)
		throws WBEMException {
		  boolean ret = false;
		  
		  	try {
				Robj_interface_PPKPPInfoDataClassUx keyType = null;
				// A lookup failure is logged and treated like a missing entry, so the result stays
				// false.
				try {
					keyType = getInstallStatusKeyValue(rmiObj);
				}
				catch (Throwable t) {
					Logger logger = Logger.getLogger("com.ws.wbem.jserver");
					logger.log(Level.INFO, "Exception from getInstallStatusKeyValue: "+t, t);
				}
				
				if (keyType != null) {
					// So we got some info back....let's see what we got.
					
					switch (keyType.getNKeyKind()) {
						case 0: // Permanent
							ret = true;
							break;
						case 1: // Term-limited keys, valid while term remains
						case 2:
						case 3:
						case 6:
							if (keyType.getNRemainingTerm() > 0) {
								ret = true;
							}
							else {
								ret = false;
							}
							break;
						case 99: // No Permanent nor Trial
							ret = false;
							break;
						default:
							break;
						}  
				}
			} catch (Throwable t) {
			  Logger logger = Logger.getLogger("com.ws.wbem.jserver");
			  logger.log(Level.INFO, "Unexpected exception checking license: "+t, t);
			  ret = false;
		  }
		  
		  return ret;
	}
	
	public void stop() {
		if (null != licenseThread) {
			licenseThread.interrupt();
		}
	}
}
