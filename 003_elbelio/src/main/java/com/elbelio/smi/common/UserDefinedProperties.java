/*
 * Loads user-defined settings once from a properties file in the config directory into memory,
 * deletes that file, and exposes the settings through a lazily built singleton. stop clears the
 * instance, so the next access rebuilds it from whatever file exists then. The install date does
 * not come from these settings: it is read and saved through ProviderDataProperties.
 */
package com.elbelio.smi.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.CIMDateTime;
import javax.wbem.WBEMException;

public class UserDefinedProperties  
{
	private static volatile UserDefinedProperties singleton = null;
	private static final Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.provider");
	public static final String USERDEFINED_PROPERTIES = "user-defined.properties";
	private static final String USERDEF_INSTALLDATE = "InstallDate";

	private final Properties mProps = new Properties();

	
	/*
	*  Special function used to fetch the resource group.  Nice so you don't have to get user defined properties then
	*  explicitly get the resource restriction property.
	*/
	static public String getResourceRestriction() throws WBEMException {
		// Returns null when the ResourceGroup key is absent or the file was not present at load
		// time.
		return getUserDefinedProperties().getProperty("ResourceGroup", null);
	}
  
	/**
	 * If the constructor throws WBEMException, the field stays null, so the next call tries again.
	 */
	public static UserDefinedProperties getUserDefinedProperties() throws WBEMException {
		UserDefinedProperties t = singleton;
		if (null == t) {
			synchronized (UserDefinedProperties.class) {
				t = singleton;
				if (null == t) {
					t = singleton = new UserDefinedProperties();
				}
			}
		}
		return t;	
	}
	/**
	 * Because the constructor deleted the file, the instance built after stop is empty unless the
	 * file has been written again.
	 */
	public static void stop() {
		synchronized(UserDefinedProperties.class) {
			singleton=null;
		}
	}

	private UserDefinedProperties() throws WBEMException {
	    	File udFile = null;
	    	StringBuilder propFile = new StringBuilder(ProviderConstants.getConfigDirectory());
	    	propFile.append(USERDEFINED_PROPERTIES);
	    	udFile = new File(propFile.toString());
	    
	    	try {
			if (udFile.exists()) {
				try (FileInputStream in = new FileInputStream(udFile); ){ // open the file 		
			  		mLogger.info(USERDEFINED_PROPERTIES + " loading data");
					mProps.load(in);
				}
			} // if
		} catch (FileNotFoundException fnf) {
			mLogger.log(Level.WARNING, USERDEFINED_PROPERTIES + " could not be found", fnf);
		} catch (IOException ioe) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Error getting data from " + USERDEFINED_PROPERTIES, null, ioe);
		} finally {
			// The finally block deletes the file even when reading failed with an IOException, and
			// it logs the loaded message in that case too.
			if ((null != udFile) && (!udFile.delete())){
				mLogger.log(Level.WARNING, "Unable to delete " + USERDEFINED_PROPERTIES);				
			}
			mLogger.info(USERDEFINED_PROPERTIES + " data loaded.");
		}
	}


	public String getInstallDate() {
		String ret = null;
		try {
			ProviderDataProperties pdp = ProviderDataProperties.getProviderData();
			ret = pdp.getProperty(USERDEF_INSTALLDATE, null);
		} catch(javax.wbem.WBEMException we) {
			mLogger.log(Level.SEVERE, "Failure getting InstallDate", we);
		}	
		return ret;
	}

	private String getProperty(String propName, String defaultValue) {
		return mProps.getProperty(propName, defaultValue );
	}
	public void setInstallDate(CIMDateTime installDate) {
		// A null date is ignored. Otherwise the date's string form is stored and saved at once,
		// with failures logged rather than thrown.
		if (null != installDate) {
			try {
				ProviderDataProperties pdp = ProviderDataProperties.getProviderData();
				pdp.addOrUpdateProperty(USERDEF_INSTALLDATE, installDate.toString());
				pdp.saveProperties();
			} catch(javax.wbem.WBEMException we) {
				mLogger.log(Level.SEVERE, "Failure updating InstallDate", we);
			}				
		}
	}
}
