/*
 * Publishes a fixed table of client types as CIM client setting-data instances for each managed
 * storage system, and maps client types to host modes. enumerate visits every device and every
 * table entry, and keeps only entries whose host mode matches a HostMode filter when one is given.
 * It emits paths or instances built by generateObjectPath and generateInstance. The InstanceID
 * joins the storage system name and the client type value, and getInstance splits it at the last
 * separator to find the entry again.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

public class StorageClientSettingDataInstrumentation extends BaseInstrumentation {
  /**
   * Immutable pairing of a client type code, its display text and a host mode.
   */
  static class ClientType {
    private ClientType(int val, String strVal, int hostMode) {
      mClientType = val;
      mStrVal = strVal;
      mHostMode = hostMode;
    }
    public int getHostMode() {
      return mHostMode;
    }
    public int getValue() {
      return mClientType;
    }
    private final int mClientType;
    private final String mStrVal;
    private final int mHostMode;
    
    /**
     * A null host mode matches every type, so a missing filter keeps every entry.
     */
    public boolean isHostMode(UnsignedInteger16 hostMode) {
      boolean ret = false;
      if(hostMode == null || hostMode.intValue() == mHostMode)
        ret = true;
      return ret;
    }
    
    @Override
    public String toString() {
      return mStrVal;
    }
  }
  /**
   * Each row holds a client type value, its display text and a host mode; for example, client type
   * 32772 maps to host mode 1.
   */
  private static final ClientType StdClientTypes[] = { new ClientType(2,"Standard", 0),
                                                 new ClientType(32772, "VMWare", 1),
                                                 new ClientType(5, "OpenVMS", 5),
                                                 new ClientType(6, "Tru64", 7),
                                                 new ClientType(3, "Solaris", 9),
                                                 new ClientType(7, "Netware", 10),
                                                 new ClientType(15, "Microsoft Windows", 12),
                                                 new ClientType(9, "AIX", 15),
                                                 new ClientType(32773, "VMware Extension", 33),
                                                 new ClientType(32815, "Windows Extension", 44),
                                                 new ClientType(32771, "UVM", 76)
                                               };


  /**
   * Linear search of the supported types that returns the host mode of the first match, or -1 if
   * none matches. Example: 15 gives 12, and 4 gives -1.
   */
  protected static int getHostModeFromClientType(RMIObjectCache rmiObj, int pClientType) {
    int ret = -1;
    List<ClientType> types = getSupportedClientTypes(rmiObj.getSMISMappingContainer());
    for(ClientType type : types) {
      if(type.mClientType == pClientType) {
        ret = type.mHostMode;
        break;
      }
    }
    return ret;
  }
  /**
   * Returns a fresh ArrayList copy of the table on every call, so a caller that changes the list
   * leaves the table untouched. The device argument is not read.
   */
  private static List<ClientType> getSupportedClientTypes(RMIObjectMapping device) {
    ArrayList<ClientType> clientTypes = new ArrayList<ClientType>(Arrays.asList(StdClientTypes));
    return clientTypes;
  }
  /**
   * Any failure, WBEMException included, is wrapped as CIM_ERR_FAILED, set on the iterator and
   * rethrown. The finally calls done whenever iter is non-null, even after an error.
   */
  @Override
  public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList,
                        String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath,
                        Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws
          WBEMException {
    try {
      // filter on instance id if possible
      List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "InstanceID", expectedValues,
                                                                    "ElementName");
      // The HostMode filter must be an UnsignedInteger16; any other type throws
      // ClassCastException, which becomes CIM_ERR_FAILED.
      UnsignedInteger16 hostMode = null;
      if(null!= expectedValues) {
         hostMode = (UnsignedInteger16)expectedValues.get("HostMode");
      }
      for(RMIObjectMapping device : devices) {
        for(ClientType thisType : getSupportedClientTypes(device)) {
          if(null != hostMode && !thisType.isHostMode(hostMode)) {
            continue;
          }
          if (isObjectPath)
            iter.add(generateObjectPath(op, device.getRMIObject(),thisType));
          else iter.add(generateInstance(op, propertyList,device.getRMIObject(), thisType));
        }
      }
    } catch (Throwable th) {
      WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
      if(null != iter)
        iter.setException(we);
      throw we;
    } finally {
      if(null != iter)
        iter.done();
    }
  }

  @Override
  public CIMInstance generateInstance(CIMObjectPath op, String[] propList, Object... o) throws
          Exception {
    // Building the path first checks that o holds an RMIObjectCache followed by a ClientType.
    CIMObjectPath retOP = generateObjectPath(op, o);
    ClientType clientType = (ClientType)o[1];
    

    CIMProperty<?> keys[] = retOP.getKeys();

    // ClientTypes holds only this entry's value, and Caption, Description and ElementName all show
    // its display text.
    CIMProperty<?> props[] = {
            keys[0],
            new CIMProperty<UnsignedInteger16[]>("ClientTypes", CIMDataType.UINT16_ARRAY_T,
                                                 new UnsignedInteger16[] { new UnsignedInteger16(clientType.getValue()) }, false),
            new CIMProperty<String>("Caption", CIMDataType.STRING_T, clientType.toString(), false),
            new CIMProperty<String>("Description", CIMDataType.STRING_T, clientType.toString(), false),
            new CIMProperty<String>("ElementName", CIMDataType.STRING_T, clientType.toString(), false)
    };

    return new CIMInstance(retOP, props).filterProperties(propList);
  }

  @Override
  public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o) throws
          Exception {
    // instance id is the system name plus the client type value
    ProviderLibs.validateVARArgs(new Class[]{RMIObjectCache.class, ClientType.class}, o,
                                 "HITACHI_StorageClientSettingData");
    RMIObjectCache rmiObj = (RMIObjectCache) o[0];
    final ClientType clientType = (ClientType)o[1];
    // Example: system name SYS1 with client type 15 gives "SYS1.15".
    final String instanceID = rmiObj.getSMISMappingContainer().getStorageSystemName() + "." + clientType.getValue();
    CIMProperty<?> keys[] = {
            new CIMProperty<String>("InstanceID", CIMDataType.STRING_T,
                                    instanceID, true)
    };
    return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(),
                             "HITACHI_StorageClientSettingData", keys, op.getXmlSchemaName());
  }

  /**
   * Splits the InstanceID at its last separator. The prefix must equal the device's storage system
   * name, and the suffix, parsed as an int, must match a table value, or the result is
   * CIM_ERR_NOT_FOUND. An ID without the separator makes lastIndexOf return -1, and the substring
   * call then throws, which is reported as CIM_ERR_FAILED.
   */
  @Override
  public CIMInstance getInstance(CIMObjectPath op, String[] propertyList)  throws WBEMException {
    RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "InstanceID");
    try {
      // get the instance id
      String instanceID = null != op.getKey("InstanceID") ? (String) op.getKey("InstanceID").getValue() : null;
      
      // validate against system
      if(null != instanceID) {
        int index = instanceID.lastIndexOf(ProviderConstants.ID_SEPERATOR_AS_CHAR);
        String ssNameValue = instanceID.substring(0, index);
        String ssName = device.getStorageSystemName();
        if( null!= ssName && ssName.equals(ssNameValue)) {
          String clientTypeValue = instanceID.substring((index+1));
          List<ClientType> clientTypes = getSupportedClientTypes(device);
          for(ClientType ct : clientTypes)
          {
            // A non-numeric suffix throws NumberFormatException here, which becomes
            // CIM_ERR_FAILED.
            if(ct.getValue() == Integer.parseInt(clientTypeValue))
               return generateInstance(op, propertyList, device.getRMIObject(), ct);
          }
        }
      }
    } catch(WBEMException we){
      throw we;
    } catch(Throwable th){
      throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
    }
    throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op != null ? op.toString() : null);
  }
}
