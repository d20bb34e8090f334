package com.ws.cim;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javax.wbem.WBEMException;

/**
 * The mapping factory used to initiate and get CIMMapping classes. 
 * To add your own mappings to the factory, use the following properties file:
 * file name : com.ws.cim.CIMMappingFactory
 * File content : 
 *   mappings.<mapping_name> = <mapping_name>
 *   <mapping_name>.mappings.class = <class name to load>
 *   <mapping_name>.formats = <the format that this mapping supports>
 */
public class CIMMappingFactory
{
	private static final String FILE_NAME = "com.ws.cim.CIMMappingFactory";
	private static final String NAME_KEY = "mappings";
	private static final String FORMAT_KEY = "formats";
	
	/**
	 * Get the mapping from the mapping factory. If the mapping is not found,
	 * an exception is thrown
	 * @param ID  name of the mapping to create
	 * @return a new instance of the mapping class
	 * @throws WBEMException if the mapping class can not be loaded or created
	 */
	public static CIMMapping getMapping(String ID) throws WBEMException
	{
		CIMMapping wc = null;
		
		// Checked before toLowerCase so a null ID gets this message instead of a
		// NullPointerException.
		if ( ID == null ) throw new IllegalArgumentException("CIMMappingFactory: The mapping can not be null!");
		
		Properties properties = loadProperties(FILE_NAME);
		
		String propName = NAME_KEY + "." +ID.toLowerCase();
		String propValue = properties.getProperty(propName);
		
		// The key is looked up in lower case, and its value must equal the ID ignoring case, so
		// "mappings.xml = XML" serves both getMapping("xml") and getMapping("Xml"). Any other
		// value counts as unsupported.
		if ( propValue != null && propValue.equalsIgnoreCase(ID))
		{
			// The class key comes from the stored value in lower case, e.g. "xml.mappings.class".
			propName = propValue.toLowerCase()+"."+NAME_KEY + ".class";
			String classname = properties.getProperty(propName);
			
			Class<?> cl = null;
			
			try
			{
				cl = Class.forName( classname );
			}
			catch(Exception ex)
			{
				throw new WBEMException(WBEMException.CIM_ERR_FAILED,properties.getProperty("ERROR_MAPPING_CLASS_LOAD_FAILED"));
			}
			
			try
			{			
				// Only a public no-argument constructor is used; a class without one ends in
				// CIM_ERR_FAILED below.
				Class<?>[] paramTypes = new Class[0];
				Object[] paramList = new Object[0];
				Constructor<?> ctr = cl.getConstructor(paramTypes);
				wc = (CIMMapping)ctr.newInstance(paramList);
			}
			catch(InvocationTargetException ex)
			{
				// A WBEMException thrown by the mapping's constructor is rethrown unchanged so its
				// error code survives; any other cause is wrapped as CIM_ERR_FAILED.
				Throwable ax = ex.getTargetException();
				
				if ( ax instanceof WBEMException )
				{
					WBEMException cex = (WBEMException)ax;
				
					throw cex;
				}
				else
				{
					throw new WBEMException(WBEMException.CIM_ERR_FAILED,properties.getProperty("ERROR_MAPPING_CLASS_LOAD_FAILED"),null,ax);
				}
			}
			catch(Exception ex)
			{
				throw new WBEMException(WBEMException.CIM_ERR_FAILED,properties.getProperty("ERROR_MAPPING_CLASS_LOAD_FAILED"),null,ex);
			}
		}
		else
		{
			throw new IllegalArgumentException(properties.getProperty("ERROR_MAPPING_NOT_SUPPORTED"));
		}		
		
		return wc;
	}
	
	/**
	 * Get a list of supported mappings
	 * @return the list of supported mapping
	 */
	public static String [] getSupportedMappings()
	{
		String result[] = null;
		
		ArrayList<String> ret = new ArrayList<String>();
		
		// Any failure, such as a missing bundle, ends the scan and returns what was gathered so
		// far, possibly an empty array.
		try
		{
			Properties properties = loadProperties(FILE_NAME);
		
			for(Enumeration e = properties.keys(); e.hasMoreElements();)
			{
				String k = (String)e.nextElement();
			
				if ( k.startsWith(NAME_KEY))
				{
					String value = properties.getProperty(k);
				
					// Entries read "<value> - <formats>", e.g. "XML - xml"; a missing formats key
					// prints as "null".
					String formatKey = value.toLowerCase()+"."+FORMAT_KEY;
					String formats = properties.getProperty(formatKey);
					ret.add(value +" - " + formats);
				}
			}
		}
		catch(Exception e)
		{
		}
		
		result = new String[ret.size()];
		result = ret.toArray(result);
		
		return result;
	}
	
	/**
	 * Load properties
	 * @param bundle  bundle to load
	 * @return a properties object
	 */
	private static Properties loadProperties(String bundle)
	{
		Properties props = new Properties();
		
		// The cast requires a properties-file bundle; a class-based bundle of this name throws
		// ClassCastException.
		PropertyResourceBundle prb = (PropertyResourceBundle)ResourceBundle.getBundle(bundle,new Locale("",""));
			
		if ( prb != null )
		{
			Enumeration<String> en = prb.getKeys();
			while(en.hasMoreElements())
			{
				String key = en.nextElement();
				
				if ( key != null )
				{
					try
					{
						String val = prb.getString(key);
					
						props.setProperty(key,val);
					}
					catch(Exception ex)
					{
					}
				}
			}
		}
		return props;
	}
	
	/**
	 * Disabled constructor. A mapping factory is a static class
	 */
	private CIMMappingFactory()
	{
		/* not used */
	}
}
