/*
 * Extends the server's class loader with library paths configured as WS_WBEMServerLibraryPath
 * instances in the interop namespace. initialize takes the loader that loaded the server class and
 * passes each instance's url property to updateclasspath. Paths are added only when that loader is
 * a JServerClassLoader. An instance whose url is missing is skipped, and any other failure ends
 * the loop without reporting.
 */
package com.ws.wbem.jserver.services;

import com.ws.wbem.jserver.JServerClassLoader;
import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.jserver.JServerService;
import com.ws.wbem.jserver.JServerSettings;
import com.ws.wbem.jserver.WBEMServer;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

public class JServerClasspathService implements JServerService{

	private static final String URL="url";
	private ClassLoader mClassLoader;
	public void close() throws WBEMException {
	}

	public void initialize(WBEMServer pServer, ProviderHandle pClient, Logger pLogger) {		
		
		mClassLoader = pServer.getClass().getClassLoader();
		try {
			// pass the URL of every configured library path to the class loader
			Iterator<CIMInstance> e = pClient.enumerateInstances(new CIMObjectPath(null, null, null, 
					JServerProperties.getInteropNamespace(),
					JServerSettings.replaceSchemaClassName("WS_WBEMServerLibraryPath"), null), null);
			while(e.hasNext()) {
				// A null property or null value raises NullPointerException here, which skips only
				// this instance and continues with the next one.
				try {
					CIMInstance ci = e.next();
					String pURL = (String)ci.getProperty(URL).getValue();
					boolean loaded = updateclasspath(pURL, true);
					if(loaded){}
				}catch(NullPointerException npe){}
			}
		}catch(Exception e){}
	}
	
	/**
	 * With add true, returns true once the URL has been handed to addToClassPath. With add false,
	 * returns true only when an existing URL matches. It returns false when the loader is not a
	 * JServerClassLoader or any exception is thrown.
	 */
	protected boolean updateclasspath(String url,boolean add){
		try{
		if(mClassLoader instanceof JServerClassLoader){
		JServerClassLoader dcl=(JServerClassLoader)mClassLoader;
		
		if(add){
			 dcl.addToClassPath(url);
			
			 return true;
		}
		boolean found=false; 	
		
		  URL[] urls = dcl.getURLs();
		  // Remove the URL from the array
		  ArrayList<URL> urlnew = new ArrayList<URL>();
		  for ( URL existing : urls ) {
		    // Matching compares the given string with each URL's toString ignoring case, so
		    // "FILE:/lib/a.jar" matches file:/lib/a.jar.
		    if ( url.equalsIgnoreCase( existing.toString() ) ) {
		      found = true;
		    } else {
		    	urlnew.add(existing);
		    }
		  }
		  // Do we need to update the array of current URLs
		  if ( found ) {
		    dcl = (JServerClassLoader)URLClassLoader.newInstance(urls);
			  return true;
		  }
		  
		}
		} catch(Exception e){
			return false;
		}
		return false;
	}
	
	public void reset() throws WBEMException {
	}

}
