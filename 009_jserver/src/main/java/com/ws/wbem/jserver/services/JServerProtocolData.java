/*
 * Builds the server's protocol objects and starts their TCP listeners from the CIM model, with
 * optional overrides from a properties file that is applied once. The constructor loads
 * tcppe.properties, renames it, and stores one PropFileInfo per protocol and interface type in
 * mPropInfoMap. getSupportedProtocols then creates a JServerProtocol for each protocol from
 * ProtocolServiceFactory and passes it to addProtocolEndpoints. That method walks the
 * TCPProtocolEndpoint instances found for the protocol's service, applies any file override,
 * writes changed values back through modifyInstance, and starts the enabled endpoints. File
 * entries whose port matched no endpoint are then started as extra listeners.
 */
package com.ws.wbem.jserver.services;

import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.jserver.ClientProtocolAdapter;
import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.jserver.ProtocolServiceFactory;
import com.ws.wbem.jserver.WBEMServer;
import com.ws.wbem.jserver.embed.JWBEMServerProtocolData;
import com.ws.wbem.jserver.embed.Protocol;
import com.ws.wbem.jserver.embed.RequestHandler;
import com.ws.wbem.jserver.profiles.common.EnabledDefault;
import com.ws.wbem.jserver.profiles.common.ProtocolIFType;
import com.ws.wbem.jserver.profiles.common.WSBaseProvider;
import com.ws.wbem.jserver.profiles.dmtf.wbemserver.ProtocolServiceProvider;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import javax.cim.CIMClass;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

public class JServerProtocolData extends WSBaseProvider implements JWBEMServerProtocolData
{
  ///////////////////////////////////////////////////////////////////////////////////////////////
  // CLASS Attributes
  ///////////////////////////////////////////////////////////////////////////////////////////////
  final static String IPADDRESS = "ipaddress";
  final static String EXCLUSIVE = "exclusive";
  
  /**
   * Keyed by createPropFileKey, for example "foo.http.". It is filled only by processPropFile, and
   * its entries' exists flags are set while addProtocolEndpoints matches endpoints.
   */
  public final ConcurrentHashMap<String, PropFileInfo> mPropInfoMap;
  
  private final WBEMServer mServer;
  
  ///////////////////////////////////////////////////////////////////////////////////////////////
  // Inner Classes
  ///////////////////////////////////////////////////////////////////////////////////////////////
  private class PropFileInfo
  {
    private final InetAddress mIPAddress;
    private final ProtocolIFType mProtocolIFType;
    private final String mProtocol;
    private final int mPort;
    private final boolean mExclusive;
    private boolean mExists;
    
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // CONSTRUCTORS
    ///////////////////////////////////////////////////////////////////////////////////////////////
    public PropFileInfo(String protocol, ProtocolIFType protocolIFType, int port, InetAddress ipAddress, boolean exclusive)
    {
      mProtocolIFType = protocolIFType;
      mProtocol = protocol;
      mPort = port;
      mIPAddress = ipAddress;
      mExclusive = exclusive;
      // Starts false and only setExists can change it, so an entry counts as unmatched until an
      // endpoint with the same port is seen.
      mExists = false;
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Getter Methods
    ///////////////////////////////////////////////////////////////////////////////////////////////
    public boolean exists()
    {
      return mExists;
    }
    
    public InetAddress getIPAddress()
    {
      return mIPAddress;
    }
    
    public int getPort()
    {
      return mPort;
    }
    
    public String getProtocol()
    {
      return mProtocol;
    }
    
    public ProtocolIFType getProtocolIFType()
    {
      return mProtocolIFType;
    }
    
    public boolean isExclusive()
    {
      return mExclusive;
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Setter Methods
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private void setExists()
    {
      mExists = true;
    }
  }
  
  ///////////////////////////////////////////////////////////////////////////////////////////////
  // CONSTRUCTORS
  ///////////////////////////////////////////////////////////////////////////////////////////////
  public JServerProtocolData(ProviderHandle handle, WBEMServer server) throws WBEMException
  {
    mServer = server;
    // The map must exist before processPropFile fills it.
    mPropInfoMap = new ConcurrentHashMap<String, PropFileInfo>();
    processPropFile();
    initialize (handle);
  }
  
  ///////////////////////////////////////////////////////////////////////////////////////////////
  // CLASS Methods
  ///////////////////////////////////////////////////////////////////////////////////////////////
  private void addProtocolEndpoints(ClientProtocolAdapter protocolAdapter, JServerProtocol jserverProtocol, CIMObjectPath opProtocolService)
  {
    // Endpoints with a missing ProtocolIFType, an unknown type value, a missing PortNumber or an
    // unresolvable BindToAddress are logged and skipped; no endpoint object is built for them.
    try
    {
      CloseableIterator<CIMInstance> iterTCPProtocolEndpoints = getAssocatedTCPProtocolInstances(opProtocolService);
      while (iterTCPProtocolEndpoints.hasNext())
      {
        CIMInstance instTCPProtocolEndpoint = iterTCPProtocolEndpoints.next();
        CIMObjectPath opTCPProtocolEndpoint = instTCPProtocolEndpoint.getObjectPath();
        
        UnsignedInteger16 cpvProtocolIFType = (UnsignedInteger16)instTCPProtocolEndpoint.getPropertyValue("ProtocolIFType");
        if (null == cpvProtocolIFType)
        {
          Object[] objs = {instTCPProtocolEndpoint.getObjectPath()};
          mLogger.log(Level.WARNING, "TCPProtocolEndpoint {0} has a null ProtocolIFType Property.  This endpoint will not be started", objs);
          continue;
        }
        
        // A value that matches no ProtocolIFType gives null, which is handled just below.
        ProtocolIFType protocolIFType = ProtocolIFType.getProtocolIFType(cpvProtocolIFType.intValue());
        if (null == protocolIFType)
        {
          Object[] objs = {opTCPProtocolEndpoint, cpvProtocolIFType};
          mLogger.log(Level.WARNING, "TCPProtocolEndpoint {0} has an invalid ProtocolIFType property value, {1}.  This endpoint will not be started", objs);
          continue;
        }
        
        // Both parts are lower-cased, so protocol "Foo" with type name "HTTP" looks up
        // "foo.http.". A null result means the file has no override for this pair.
        String propFileInfoKey = createPropFileKey(protocolAdapter.getProtocolName(), protocolIFType.getName());        
        PropFileInfo propFileInfo = mPropInfoMap.get(propFileInfoKey);
        
        UnsignedInteger16 cpvEnabledDefault = (UnsignedInteger16)instTCPProtocolEndpoint.getPropertyValue("EnabledDefault");
        // When the instance has no EnabledDefault value, the endpoint is treated as Enabled.
        EnabledDefault enabledDefault = (null != cpvEnabledDefault) ?
            EnabledDefault.getEnabledDefault(cpvEnabledDefault.intValue()) : EnabledDefault.Enabled;
        
        String cpvName = (String)instTCPProtocolEndpoint.getPropertyValue("Name");
        UnsignedInteger32 cpvPort = (UnsignedInteger32)instTCPProtocolEndpoint.getPropertyValue("PortNumber");
        if (null == cpvPort)
        {
          Object[] objs = {opTCPProtocolEndpoint};
          mLogger.log(Level.WARNING, "TCPProtocolEndpoint {0} has a null PortNumber Property.  This endpoint will not be started", objs);
          continue;
        }

        String bindToAddress = (String)instTCPProtocolEndpoint.getPropertyValue("BindToAddress");
        InetAddress boundedInetAddress = null;
        
        try
        {
          // A null BindToAddress leaves the address null, and that null is passed on to the
          // endpoint.
          boundedInetAddress = (null != bindToAddress) ? InetAddress.getByName(bindToAddress) : null;
        }
        catch (UnknownHostException e)
        {
          // Despite the wording of the message, the continue below skips this endpoint entirely.
          Object[] objs = {opTCPProtocolEndpoint, bindToAddress};
          mLogger.log(Level.WARNING, "Could not bind TCPProtocolEndpoint {0} to IPAddress {1} because there is no IPProtocolEndpoint with that IP Address.  " +
              "Will bind to all available IP Addresses", objs);
          continue;
        }
        
        // These stay null unless the file changes a value. Only non-null ones are written back to
        // the instance.
        EnabledDefault newEnabledDefault = null;
        InetAddress newInetAddress = null;
      
        // Rules: if the file port equals the endpoint port, the entry is marked as used and a
        // non-Enabled endpoint is forced to Enabled (and rebound to the file address if that
        // differs). If the ports differ and the entry is exclusive, the endpoint is disabled. If
        // the file has no port, a differing file address rebinds the endpoint, or, with no
        // address, an exclusive entry disables it. Example: file port 5988, exclusive, endpoint
        // port 5989: the endpoint is disabled and the unmatched entry is later started on 5988.
        if (null != propFileInfo)
        {
          int propFilePort = propFileInfo.getPort();
          InetAddress propFileInetAddress = propFileInfo.getIPAddress();
          if (-1 != propFilePort)
          {
            if (propFilePort == cpvPort.intValue())
            {
              propFileInfo.setExists();
              if (enabledDefault != EnabledDefault.Enabled)
              {
                newEnabledDefault = EnabledDefault.Enabled;
                enabledDefault = EnabledDefault.Enabled;
                if (null != propFileInetAddress)
                {
                  if (!propFileInetAddress.equals(boundedInetAddress))
                  {
                    newInetAddress = propFileInetAddress;
                    boundedInetAddress = propFileInetAddress;
                  }
                }
              }
            }
            else 
            {  
              if (propFileInfo.isExclusive())
              {
                if (enabledDefault != EnabledDefault.Disabled)
                {
                 newEnabledDefault = EnabledDefault.Disabled;
                 enabledDefault = EnabledDefault.Disabled;
                }
              }
            }
          }
          else
          {
            if (null != propFileInetAddress)
            {
              if (!propFileInetAddress.equals(boundedInetAddress))
              {
                newInetAddress = propFileInetAddress;
                boundedInetAddress = propFileInetAddress;
              }
            }
            else
            {
              if (propFileInfo.isExclusive())
              {
                newEnabledDefault = EnabledDefault.Disabled;
                enabledDefault = EnabledDefault.Disabled;
              }
            }
          }          
        }
        try
        {
          // Each override also updates the working value, so both branches of this choice yield
          // the same flag.
          boolean enable = (null != newEnabledDefault) ? newEnabledDefault == EnabledDefault.Enabled : enabledDefault == EnabledDefault.Enabled;
          boundedInetAddress = (null != newInetAddress) ? newInetAddress : boundedInetAddress;
          // The endpoint object is built for disabled endpoints too, so the protocol still lists
          // them; it is only started further down.
          JServerEndpointHTTP endpoint = new JServerEndpointHTTP(protocolAdapter, cpvName, cpvPort.intValue(), protocolIFType, protocolAdapter.getProtocolName(), boundedInetAddress, enable, mHandle);
          ArrayList<CIMProperty<?>> propList = new ArrayList<CIMProperty<?>>();
          ArrayList<String> propNameList = new ArrayList<String>();
          
          if (null != newEnabledDefault)
          {
            propList.add(new CIMProperty<UnsignedInteger16>("EnabledDefault", CIMDataType.UINT16_T, new UnsignedInteger16(newEnabledDefault.getValue())));
            propNameList.add("EnabledDefault");
          }
          
          if (null != newInetAddress)
          {
            // The address is stored as a host name, which is what InetAddress.getByName resolves
            // on the next startup.
            propList.add(new CIMProperty<String>("BindToAddress", CIMDataType.STRING_T, newInetAddress.getHostName()));
            propNameList.add("BindToAddress");
          }
          
          // Only the overridden properties are named in modifyInstance, so other property values
          // are left unchanged. A failed write is logged, and the endpoint is still started and
          // added.
          if (!propList.isEmpty())
          {
            CIMInstance newInstance = deriveInstance(instTCPProtocolEndpoint, propList.toArray(new CIMProperty[propList.size()]));
            try
            {
              mInternalProvider.modifyInstance(newInstance, propNameList.toArray(new String[propNameList.size()]));
            }
            catch (WBEMException we)
            {
              mLogger.log(Level.WARNING, "Could not modify instance of TCPProtocolEndpoint, {0}, with values from tcppe.properties file", opTCPProtocolEndpoint);
            }
          }
          
          if (enable)
            endpoint.startEndpoint();
          jserverProtocol.addEndpoint(endpoint);
        }
        catch (Exception e)
        {
          Object[] objs = {instTCPProtocolEndpoint.getObjectPath(), e.getMessage()};
          mLogger.log(Level.SEVERE, "Could not initialize Protocol Endpoint {0}.\n{1}", objs);
        }
      }

      // Now start listener for each of the values in the properties file
      Enumeration<PropFileInfo> enumPropInfo = mPropInfoMap.elements();
      // Scans every entry in the map but acts only on this protocol's entries that have a port no
      // endpoint claimed. These get a new listener with the entry's type name and address, which
      // may be null.
      while (enumPropInfo.hasMoreElements())
      {
        PropFileInfo propFileInfo = enumPropInfo.nextElement();
        if (propFileInfo.getProtocol().equals(jserverProtocol.getProtocolName()) &&
            (-1 != propFileInfo.getPort()) && (!propFileInfo.exists()))
        {
          jserverProtocol.startEndpoint(propFileInfo.getPort(), propFileInfo.getProtocolIFType().getName(), propFileInfo.getIPAddress());
        }
      }
    }
    catch (WBEMException we)
    {
      Object[] objs = {opProtocolService, we.getMessage()};
      mLogger.log(Level.SEVERE, "Caught exception trying to get supported protocols:{0}", objs);
    }
  }
  
  private String createPropFileKey(String protocol, String scheme)
  {
    // The trailing dot lets property suffixes be appended directly, for example "foo.http." plus
    // "portnumber".
    return protocol.toLowerCase() + "." + scheme.toLowerCase() + ".";
  }
  
  private CloseableIterator<CIMInstance> getAssocatedTCPProtocolInstances(CIMObjectPath opProtocolService) throws WBEMException
  {
    // Returns the instances of the first CIM_TCPProtocolEndpoint class (or subclass) linked to the
    // service by CIM_ServiceAccessBySAP, with the service as Antecedent.
    CloseableIterator<CIMInstance> ret = null;
    CloseableIterator<CIMClass> iter = mInternalProvider.associatorClasses (opProtocolService, "CIM_ServiceAccessBySAP", "CIM_TCPProtocolEndpoint", "Antecedent", "Dependent", false);
    if (iter.hasNext()) 
    {
      // The class name comes from the association result, and the namespace comes from the service
      // path. All instances of that class in the namespace are enumerated.
      CIMObjectPath opTCPProtocolEndpoint = new CIMObjectPath(null, null, null, opProtocolService.getNamespace(), iter.next().getName(), null);
      ret = mInternalProvider.enumerateInstances(opTCPProtocolEndpoint, null, null, null, false);
    }
    else 
    {
      // With no associated class, an empty iterator lets the caller's loop finish without work.
      ret = new CloseableAddableIterator<CIMInstance>(Collections.<CIMInstance>emptyList());
    }
    return ret;
  }

  @Override
  public Protocol[] getSupportedProtocols()
  {
    // One JServerProtocol is built per protocol name. A protocol whose setup throws WBEMException
    // is logged and left out of the returned array, while the others continue.
    ArrayList<JServerProtocol> protocolList = new ArrayList<JServerProtocol>();
    Enumeration<String> enumProtocols = ProtocolServiceFactory.getProtocolList();
    while (enumProtocols.hasMoreElements())
    {
      String protocol = enumProtocols.nextElement();

      try
      {
        
        // Only the interop namespace matters here; the empty class name is a placeholder before
        // generateProtocolServiceObjectPath builds the service path.
        CIMObjectPath op = new CIMObjectPath(null, null, null, JServerProperties.getInteropNamespace(), "", null);
        CIMObjectPath opProtocolService = ProtocolServiceProvider.generateProtocolServiceObjectPath(op, protocol);
        ClientProtocolAdapter protocolAdapter = ProtocolServiceFactory.getProtocolAdapter(protocol);
        // The adapter is initialized with the server before the protocol and its endpoints use it.
        protocolAdapter.initialize(mServer);
        JServerProtocol jserverProtocol = new JServerProtocol(protocol, true, mHandle, mServer, protocolAdapter);
        
        // Add the associated endpoints to the protocol.  This will start the enabled TCP listeners.
        addProtocolEndpoints(protocolAdapter, jserverProtocol, opProtocolService);
        protocolList.add(jserverProtocol);
      }
      catch (WBEMException we)
      {
        Object[] objs = {protocol, we.getMessage()};
        mLogger.log(Level.SEVERE, "Could not initialize ProtocolService {0} because there was an " +
            "error getting the associated protocolEndpoints: {1}", objs);
      }
    }
    
    return protocolList.toArray(new JServerProtocol[protocolList.size()]);
  }
  
  private Properties loadPropertiesFile()
  {
    // Returns null when the file is missing or cannot be read or parsed. Callers treat null as "no
    // overrides".
    Properties props = null;
    FileInputStream inputStream = null;
    String propFilename = JServerProperties.getPropertiesDirectory() + File.separator + "tcppe.properties";
    try
    {
      inputStream = new java.io.FileInputStream (propFilename);
      props = new Properties();
      props.load(inputStream);
    }
    catch (Exception e)
    {
      props = null;
    }
    finally
    {
      if (null != inputStream)
      {
        try
        {
          inputStream.close();
        }
        catch (Exception e1) {}
      }
    }
    // The rename happens only after a successful load. The file is moved to the first unused name
    // among ".0" to ".999", so if ".0" and ".1" exist it becomes ".2".
    if (null != props)
    {
      // Rename the file so it won't be picked up again.
      File origFile = new File(propFilename);
      File renamedFile = null;
      try
      {
        for (int i = 0; i < 1000; i++)
        {
          String newPropFilename = propFilename + "." + i;
          renamedFile = new File(newPropFilename);
          if (!renamedFile.exists())
          {
            break;
          }
          else
           renamedFile = null;
        }
        // If all 1000 names are taken, the file keeps its name and only a warning is logged.
        if (null != renamedFile)
        {
          origFile.renameTo(renamedFile);
        }
        else
        {
          Object[] objs = {propFilename};
          mLogger.log(Level.WARNING, "Could not rename TCPProtocolProperties file: {0}", objs);
        }
      }
      catch (Throwable th)
      {
        String renamedFilename = (null != renamedFile) ? renamedFile.getAbsolutePath() : "null";
        Object[] objs = {propFilename, renamedFilename, th.toString()};
        mLogger.log(Level.WARNING, "Caught exception trying to rename TCPProtocolProperties file {0} to {1}\n{2} ", objs );
      }
    }
    return props;
  }
  
  private void processPropFile()
  {
    // For every protocol and every ProtocolIFType, reads three properties named "<key>portnumber",
    // "<key>ipaddress" and "<key>exclusive".
    Properties propFile = loadPropertiesFile();
    if (null != propFile)
    {
      Enumeration<String> enumProtocols = ProtocolServiceFactory.getProtocolList();
      while (enumProtocols.hasMoreElements())
      {
        String protocol = enumProtocols.nextElement();
        for (ProtocolIFType protocolIFType : ProtocolIFType.values())
        {
          String id = createPropFileKey(protocol, protocolIFType.getName());
          String portPropName = id + "PortNumber".toLowerCase();
          String ipAddressPropName = id + IPADDRESS;
          String exclusivePropName = id + EXCLUSIVE;
          String portString = propFile.getProperty(portPropName);
          String ipAddress = propFile.getProperty(ipAddressPropName);
          // The exclusive property counts by presence alone, so any value, even "false", makes the
          // entry exclusive.
          String exclusive = propFile.getProperty(exclusivePropName);
          
          // -1 is the marker for "no port" that addProtocolEndpoints checks.
          int port = -1;
          if (null != portString)
          {
            try
            {
              port = Integer.parseInt(portString);
            }
            catch (NumberFormatException nfe)
            {
              Object[] objs = {portPropName, portString};
              mLogger.log (Level.SEVERE, "Error reading values from TCPProtocolEndpoint properties file. The value of {0} was {1} " +
                  "but that is not a valid Integer value", objs);
              port = -1;
              // A bad port also discards the address, so the entry survives only if the exclusive
              // property is present.
              ipAddress = null;
            }
          }
          
          InetAddress inetAddress = null;
          
          if (null != ipAddress)
          {
            try
            {
              // An unresolvable address is logged and ignored, and the entry can still be kept for
              // its port or exclusive flag.
              inetAddress = InetAddress.getByName(ipAddress);
            }
            catch (UnknownHostException e)
            {
              Object[] objs = {ipAddressPropName, ipAddress};
              mLogger.log (Level.SEVERE, "Error reading values from TCPProtocolEndpoint properties file. The value of {0} was {1} " +
                  "but there is not an instances of IPProtocolEndpoint with that IPAddress.  Ignoring that value.", objs);
            }
          }
          
          // An entry is stored only if it carries at least one usable value: a port, a resolved
          // address or the exclusive flag.
          if ((-1 != port) || (null != inetAddress) || (null != exclusive))
          {
            // Add this to the propInfoMap
            PropFileInfo propFileInfo = new PropFileInfo (protocol, protocolIFType, port, inetAddress, null != exclusive);
            mPropInfoMap.put(id, propFileInfo);
          }
        }
      }
    }
  }

  @Override
  public void setParser(String protocol, RequestHandler handler) 
  {
  }
}
