/*
 * Tracks, per storage serial number, which DKC chassis IDs a device reports, kept in a static map
 * shared by all threads. populateDKCChassis creates an entry under the map lock the first time a
 * serial is seen, or refreshes an existing one, filling it from the device's MP blade locations;
 * if population fails, the entry is dropped. getChassisInfo reads the map and, on a miss, looks up
 * the managed device and populates it on demand. Instances then answer location questions from
 * their cached ID array.
 */
package com.elbelio.smi.common;

import com.elbelio.smi.cache.RMIObjectCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_RJiMpbladeInfo;

public class ChassisInfo extends AbstractBaseCommonObject
{
  private static final long serialVersionUID = 1L;

  static final Map<String, ChassisInfo> infos = new HashMap<String, ChassisInfo>();
  private static String DKC0 = "DKC-0";

  private String[] dkcIDs = new String[0];
  private boolean hasDKC0 = false;

  private ChassisInfo( String serialNumber )
  {
    super(serialNumber);
  }

  /**
   * Only cDev shapes the label, as a two-digit zero-padded number; rDev is only range-checked. For
   * example, cDev 5 with rDev 10 gives "DKU-05", while cDev 48 logs an error and returns
   * "UNKNOWN".
   */
  public String getChassisLocation( int cDev, int rDev )
  {
    String ret = null;
    if ( ((rDev >= 0) && (rDev <= 63)) && ((cDev >= 0) && (cDev <= 47)) )
    {
        ret = String.format("DKU-%02d", cDev);
    }
    else
    {
      cacheLogger.log(Level.SEVERE, "RDev: {0} or CDev: {1} is invalid.", new Object[] {Integer.valueOf(rDev), Integer.valueOf(cDev)});
    }
    return (null != ret) ? ret : "UNKNOWN";
  }

  /**
   * Synchronized so that concurrent refreshes of one instance cannot interleave the flag write and
   * the array write. Exceptions other than WBEMException are wrapped as CIM_ERR_FAILED, so callers
   * deal with a single exception type.
   */
  private synchronized void getDKCChassisInfo( RMIObjectMapping device ) throws WBEMException
  {
    try
    {
      RMIObjectCache rmiObj = device.getRMIObject();
      Robj_interface_RJiMpbladeInfo [] bladeInfos = rmiObj.getMPBladeLocation();

      for ( Robj_interface_RJiMpbladeInfo bladeInfo : bladeInfos )
      {
        // The scan stops at the first blade found in chassis 0, because one such blade is enough
        // to list DKC-0.
        if ( (!hasDKC0) && (bladeInfo.getSChassis() == 0) )
        {
          hasDKC0 = true;
          break;
        }
      }

      ArrayList<String> dkcIDList = new ArrayList<String>();
      if ( hasDKC0 )
        dkcIDList.add(DKC0);

      // dkcIDs is replaced with a new array rather than changed in place, so an array already
      // returned by getDKCIDs keeps its old contents.
      dkcIDs = dkcIDList.toArray(new String[dkcIDList.size()]);
    }
    catch (Exception e)
    {
      throw (e instanceof WBEMException) ? (WBEMException) e : new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception populating DKC: " + e, null, e);
    }

  }

  /**
   * Failures are logged, not thrown, so a caller learns of a failure only by finding no map entry
   * afterwards, as getChassisInfo does.
   */
  protected static void populateDKCChassis( RMIObjectMapping device )
  {
    try
    {
      String serialNum = device.getSerialNumber();
      ChassisInfo info = null;
      try
      {
        info = infos.get(serialNum);
        if ( null == info )
        {
          synchronized ( infos )
          {
            // Make sure another thread didn't add an entry for this device.
            info = infos.get(serialNum);
            if ( null == info )
            {
              info = new ChassisInfo(serialNum);
              // The entry is put into the map only after getDKCChassisInfo succeeds, so a failure
              // on this path leaves no entry for the serial number.
              info.getDKCChassisInfo(device);
              infos.put(serialNum, info);
            }
          }
        }
        else
        {
          info.getDKCChassisInfo(device);
        }
      }
      catch (Throwable t)
      {
        if ( null != info ) // Drop the entry for this device on failure.
        {
          synchronized ( infos )
          {
            infos.remove(serialNum);
          }
        }
        cacheLogger.log(Level.SEVERE, "Error populating/updating Chassis info" , t);
      }
    }
    catch (WBEMException we)
    {
      // The inner handler catches every Throwable, so only getSerialNumber can raise an exception
      // that reaches this handler.
      cacheLogger.log(Level.SEVERE, "Unable to locate managed device: ", device);
    }
  }

  /**
   * Returns the cached entry, or builds it once on demand. It throws when the serial number has no
   * managed device, or when population left no entry because its errors were only logged.
   */
  public static ChassisInfo getChassisInfo( String serialNum ) throws WBEMException
  {
    ChassisInfo info = infos.get(serialNum);
    if ( null == info )
    {
      cacheLogger.log(Level.WARNING, "{0} has no data available, attempting to gather it now", serialNum);
      RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(serialNum);
      if ( null == device )
      {
        // No cache entry and no managed device for this serial number.
        throw new WBEMException("No managed device with serial # " + serialNum);
      }

      populateDKCChassis(device);
      info = infos.get(serialNum);
      if ( null == info )
      {
        throw new WBEMException("Unable to get chassis data for " + serialNum);
      }

    }

    return info;
  }

  public String[] getDKCIDs()
  {
    return dkcIDs;
  }

  public boolean hasDKC0()
  {
    return hasDKC0;
  }

  public boolean hasDKC1()
  {
	  return false;
  }

  /**
   * Returns true only for an exact, case-sensitive match against dkcIDs; a null location or an
   * empty array gives false. For example, "DKC-0" matches once chassis 0 has been seen, but
   * "dkc-0" never matches.
   */
  public boolean isValidDKCLocation( String location )
  {
    boolean ret = false;
    if ( null != location )
    {
      for ( String loc : dkcIDs )
      {
        if ( location.equals(loc) )
        {
          ret = true;
          break;
        }
      }
    }
    return ret;
  }
}
