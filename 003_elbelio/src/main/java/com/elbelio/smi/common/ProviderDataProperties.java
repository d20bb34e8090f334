/*
 * Holds provider data read from providerdata.properties in the dat directory, as one lazily
 * created shared instance. Lookups read the in-memory Properties, while
 * getResourceGroupRestriction may first copy a user-defined value in and rewrite the whole file
 * through saveProperties. A missing file leaves the set empty instead of failing.
 */
package com.elbelio.smi.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

public class ProviderDataProperties {

	private static volatile ProviderDataProperties singleton = null;	
	
	private static final Logger mLogger = Logger.getLogger(ProviderConstants.ProviderLoggerName);	
	
	public static final String PROVIDERDATA_PROPERTIES = "providerdata.properties";
	
	/**
	 * Double-checked locking: the volatile field makes a fully built instance visible to other
	 * threads. If the constructor throws, singleton stays null and the next call tries the load
	 * again.
	 */
	public static ProviderDataProperties getProviderData() throws WBEMException {
		ProviderDataProperties t = singleton;
		if (null==t) {
			synchronized (ProviderDataProperties.class) {
				t = singleton;
				if (null==t) {
					t = singleton = new ProviderDataProperties();
				}
			}
		}
		return t;
	}	
	
	private final Properties mProps;
	
	private ProviderDataProperties() throws WBEMException {
		mProps = new Properties();
		File udFile = null;
		StringBuilder propFile = new StringBuilder(ProviderConstants.getDatDirectory()) ;
		propFile.append(PROVIDERDATA_PROPERTIES);

		udFile = new File(propFile.toString());
		if (udFile.exists()) {
			// exists() can pass while opening still fails, e.g. on a permissions error; that
			// FileNotFoundException is only logged, but any other read error aborts construction
			// with CIM_ERR_FAILED.
			try(FileInputStream in = new FileInputStream(udFile)){
				mLogger.log(Level.INFO, "Loading provider data from {0}", propFile);
				mProps.load(in);
				mLogger.log(Level.INFO,
						"Loaded data, values:{0}{1}",
						new Object[] {System.getProperty("line.separator"), mProps});
			} catch (FileNotFoundException fnf) {
				mLogger.log(Level.WARNING, PROVIDERDATA_PROPERTIES + " could not be found", fnf);
			} catch (IOException ioe) {
				throw new WBEMException( WBEMException.CIM_ERR_FAILED, "Error getting data from "+ PROVIDERDATA_PROPERTIES, null, ioe);
			
			}
		} else {
			mLogger.log(Level.INFO, "{0} could not be found", propFile);
		}
	}
	
	protected void addOrUpdateProperty(String key, String value) {
		mProps.put(key, value);
	}
	
	public String getProperty(String propName) {
		return getProperty(propName, null);
	}

	public String getProperty(String propName, String defaultValue) {
		return mProps.getProperty(propName, defaultValue);
	}

	/**
	 * Whenever the user-defined lookup returns non-null, that value replaces the stored one and
	 * the file is rewritten on this call, so a write error surfaces here as a WBEMException.
	 */
	public String getResourceGroupRestriction() throws WBEMException {
		String udpRSG = UserDefinedProperties.getResourceRestriction();
		if (null!=udpRSG) {
			addOrUpdateProperty(ProviderConstants.USERDEF_RESOURCEGROUPS, udpRSG);
			saveProperties();
		}
		return mProps.getProperty(ProviderConstants.USERDEF_RESOURCEGROUPS, null);
	}
	
	public String getRestrictedPoolIDForSnapshot() {
		String val = null;
		val = mProps.getProperty(ProviderConstants.USERDEF_SNAPPOOLID, null);
		return val;
	}
	
	public String getRestrictedVVolForSnapshot() {
		String val = null;
		val = mProps.getProperty(ProviderConstants.USERDEF_SNAPVVOL,null);
		return val;
	}

	protected void saveProperties() throws WBEMException {
		File udFile = null;
		StringBuilder propFile = new StringBuilder(ProviderConstants.getDatDirectory()) ;
		propFile.append(PROVIDERDATA_PROPERTIES);
		
		udFile = new File(propFile.toString());
		// Overwrites the whole file with the current set, and Properties.store adds a date header
		// line; a path that cannot be opened is only logged.
		try (FileOutputStream out = new FileOutputStream(udFile)) {
			mLogger.info(PROVIDERDATA_PROPERTIES + " writing data");
			mProps.store(out, null);
		} catch (FileNotFoundException fnf) {
			mLogger.log(Level.WARNING, PROVIDERDATA_PROPERTIES + " could not opened for writing", fnf);
		} catch (IOException ioe) {
			throw new WBEMException( WBEMException.CIM_ERR_FAILED, "Error writing data to "+ PROVIDERDATA_PROPERTIES, null, ioe);
		}

	}
	
	public boolean useLegacyVolumeName() {
		// Only "true", in any letter case, gives true; an absent key or any other text gives
		// false.
		String val=this.mProps.getProperty(ProviderConstants.USERDEF_USELEGACYVOL, "false");
		return Boolean.parseBoolean(val);
	}
}
