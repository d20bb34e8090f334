/*
 * Serves the association from an importing SCSI protocol controller (Antecedent) to the FC ports
 * of the same storage system (Dependent), limited to ports whose UsageRestriction equals
 * UINT16_THREE, which the log text calls "Back-End Only". The constructor wires in the controller
 * instrumentation as reference 1 and the FC port instrumentation as reference 2. assocEnumerate
 * returns the opposite endpoints of a given object, refEnumerate returns association instances
 * touching it, enumerate walks every mapped device, and getInstance resolves one association from
 * its two keys. Every entry point fetches FC port instances and applies the same UsageRestriction
 * test. Every entry point that fills an iterator calls done on success, or sets the exception and
 * closes the iterator before rethrowing.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Collection;
import java.util.Hashtable;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

public class ImportingSCSIPCForFCPortInstrumentation extends BaseAssocInstrumentation {

  protected ImportingSCSIPCForFCPortInstrumentation() {
    // Arguments are the association class, then for each end its class name, role and
    // instrumentation, looked up by fully qualified class name.
    super("HITACHI_ImportingSCSIPCForFCPort", "HITACHI_ImportingSCSIProtocolController",
          "Antecedent", BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.ImportingSCSIProtocolControllerInstrumentation"),
          "HITACHI_FCPort", "Dependent", BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.FCPortInstrumentation"));
  }

  public void assocEnumerate(CustomCloseableIterator<?> iter,
                             CIMObjectPath pAssocName,
                             CIMObjectPath pObjectName,
                             String pResultClass,
                             String pRole,
                             String pResultRole,
                             String[] pPropList,
                             String pFilterQueryLang,
                             String pFilterQuery,
                             boolean pContinueOnError,
                             boolean pIsObjectPath,
                             boolean pFromClient)
    throws WBEMException {
    try {
      // A null or different association name adds nothing but still reaches done, so the caller
      // gets an empty result rather than an error.
      if ((null != pAssocName) && "HITACHI_ImportingSCSIPCForFCPort".equalsIgnoreCase(pAssocName.getObjectName())) {
        // A null role or result role matches any; the given object must be the controller in the
        // Antecedent role.
        if ((pObjectName.getObjectName().equalsIgnoreCase("HITACHI_ImportingSCSIProtocolController")) &&
            ((null == pRole) || pRole.equalsIgnoreCase("Antecedent")) &&
            ((null == pResultRole) || pResultRole.equalsIgnoreCase("Dependent"))) {

          CIMInstance instImportingSCSIProtocolController = null;
          try {
            // A lookup failure is swallowed, so an unknown controller yields an empty result
            // instead of CIM_ERR_NOT_FOUND.
            instImportingSCSIProtocolController = getReference1Instrumentation().getInstance(pObjectName, new String[0]);
          } catch (WBEMException we) {
          }
          if (null != instImportingSCSIProtocolController) {
            // A path without keys serves as the class path for enumeration; the expected
            // SystemName, copied from the controller's key, restricts ports to the same storage
            // system.
            CIMObjectPath opFCPort = new CIMObjectPath(pObjectName.getScheme(), pObjectName.getHost(), pObjectName.getPort(), pObjectName.getNamespace(), "HITACHI_FCPort", null);
            Hashtable<String, Object> expValues = new Hashtable<String, Object>();
            expValues.put("SystemName", pObjectName.getKeyValue("SystemName"));
            CustomCloseableIterator<CIMInstance> iterFCPort = new CustomCloseableIterator<CIMInstance>();
            // Enumerated as full instances with all properties so UsageRestriction can be tested
            // below.
            getReference2Instrumentation().enumerate(iterFCPort, opFCPort, null, null, null, false, false, expValues, null);
            while (iterFCPort.hasNext()) {
              CIMInstance instFCPort = (CIMInstance) iterFCPort.next();
              if (ProviderConstants.UINT16_THREE.equals(instFCPort.getPropertyValue("UsageRestriction"))) {
                if (pIsObjectPath) {
                  iter.add(instFCPort.getObjectPath());
                } else {
                  iter.add(instFCPort.filterProperties(pPropList));
                }
              }
            }
          }

        } else if ((pObjectName.getObjectName().equalsIgnoreCase("HITACHI_FCPort")) &&
                   ((null == pRole) || pRole.equalsIgnoreCase("Dependent")) &&
                   ((null == pResultRole) || pResultRole.equalsIgnoreCase("Antecedent"))) {

          CIMInstance instFCPort = null;
          try {
            instFCPort = getReference2Instrumentation().getInstance(pObjectName, null);
          } catch (WBEMException we) {
          }
          if (null != instFCPort) {
            if (ProviderConstants.UINT16_THREE.equals(instFCPort.getPropertyValue("UsageRestriction"))) {
              // The controller is built straight from the device found by the port's SystemName
              // key, without a getInstance check.
              RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(pObjectName, "SystemName");
              if (pIsObjectPath) {
                iter.add(getReference1Instrumentation().generateObjectPath(pObjectName, device.getRMIObject()));
              } else {
                CIMInstance instImportingSCSIProtocolController = getReference1Instrumentation().generateInstance(pObjectName, pPropList, device.getRMIObject());
                iter.add(instImportingSCSIProtocolController.filterProperties(pPropList));
              }
            }

          }
        }
      }

      // Reached only if nothing threw; the catch blocks close the iterator instead.
      if (null != iter) {
        iter.done(); // indicates query completion
      }

    } catch (WBEMException we) {
      if (null != iter) {
        iter.setException(we);
        iter.close(); // release any resources held by the CloseableIterator
      }
      throw we;

    } catch (Throwable th) {
      WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
      if (null != iter) {
        iter.setException(we);
        iter.close(); // release any resources held by the CloseableIterator
      }
      throw we;
    }
  }

  /**
   * Ignores pExpectedValues and pRefInfo and visits every mapped device, pairing its controller
   * with each qualifying FC port.
   */
  public void enumerate(CustomCloseableIterator<?> iter,
                        CIMObjectPath pOp,
                        String[] pPropList,
                        String pFilterQueryLang,
                        String pFilterQuery,
                        boolean pContinueOnError,
                        boolean pIsObjectPath,
                        Hashtable<String, Object> pExpectedValues,
                        ReferenceInfo pRefInfo)
    throws WBEMException {
    Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
    try {
      for (RMIObjectMapping device : devices) {
        // One controller path per device, reused as the Antecedent of every association built for
        // that device.
        CIMObjectPath opImportingSCSIProtocolController = getReference1Instrumentation().generateObjectPath(pOp, device.getRMIObject());
        Hashtable<String, Object> expValues = new Hashtable<String, Object>();
        expValues.put("SystemName", device.getStorageSystemName());
        CustomCloseableIterator<CIMInstance> iterFCPort = new CustomCloseableIterator<CIMInstance>();
        CIMObjectPath opFCPort = new CIMObjectPath(pOp.getScheme(), pOp.getHost(), pOp.getPort(), pOp.getNamespace(), "HITACHI_FCPort", null);
        // Only UsageRestriction is requested from the ports, since nothing else is read; the
        // filter query and continue-on-error flag are passed through to the port enumeration.
        String[] spPropList = {"UsageRestriction"};
        getReference2Instrumentation().enumerate(iterFCPort, opFCPort, spPropList, pFilterQueryLang, pFilterQuery, pContinueOnError, false, expValues, null);

        while (iterFCPort.hasNext()) {
          CIMInstance instFCPort = (CIMInstance) iterFCPort.next();
          CIMProperty<?> cpConsistsOf = instFCPort.getProperty("UsageRestriction");
          // A port lacking UsageRestriction counts as not external and is skipped.
          boolean isExternal = (null != cpConsistsOf) ? ProviderConstants.UINT16_THREE.equals(cpConsistsOf.getValue()) : false;
          if (isExternal && (null != iter)) {
            if (pIsObjectPath) {
              // References are passed Antecedent first, then Dependent.
              iter.add(generateObjectPath(pOp, opImportingSCSIProtocolController, instFCPort.getObjectPath()));
            } else {
              iter.add(generateInstance(pOp, pPropList, opImportingSCSIProtocolController, instFCPort.getObjectPath()));
            }
          }
        }
      }

      if (null != iter) {
        iter.done(); // indicates query completion
      }

    } catch (WBEMException we) {
      if (null != iter) {
        iter.setException(we);
        iter.close(); // release any resources held by the CloseableIterator
      }
      throw we;

    } catch (Throwable th) {
      WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
      if (null != iter) {
        iter.setException(we);
        iter.close(); // release any resources held by the CloseableIterator
      }
      throw we;
    }
  }

  /**
   * Supplies an extra AccessPriority property with value UINT16_ONE; a new array is built on each
   * call.
   */
  public CIMProperty<?>[] getAdditionalProperties() {
    return new CIMProperty<?>[]{
      new CIMProperty<UnsignedInteger16>("AccessPriority", CIMDataType.UINT16_T, ProviderConstants.UINT16_ONE, false)
    };
  }

  public CIMInstance getInstance(CIMObjectPath opObjectName, String[] pPropList)
    throws WBEMException {

    try {
      // A missing Dependent key leaves the path null, and the FC port lookup is then attempted
      // with null.
      CIMObjectPath opFCPort = (null != opObjectName.getKey("Dependent")) ? (CIMObjectPath) opObjectName.getKey("Dependent").getValue() : null;
      CIMInstance instFCPort = null;
      try {
        // Lookup failures are swallowed so that each missing endpoint ends in the
        // CIM_ERR_NOT_FOUND at the bottom instead of a lookup error.
        instFCPort = getReference2Instrumentation().getInstance(opFCPort, null);
      } catch (WBEMException we) {
      }
      if (null != instFCPort) {
        // The port is checked before the controller, so a non-qualifying port is rejected without
        // a controller lookup.
        if (ProviderConstants.UINT16_THREE.equals(instFCPort.getPropertyValue("UsageRestriction"))) {
          CIMObjectPath opImportingSCSIPC = (null != opObjectName.getKey("Antecedent")) ? (CIMObjectPath) opObjectName.getKey("Antecedent").getValue() : null;
          CIMInstance instImportingSCSIPC = null;
          try {
            instImportingSCSIPC = getReference1Instrumentation().getInstance(opImportingSCSIPC, null);
          } catch (WBEMException we) {
          }
          if (null != instImportingSCSIPC) {
            // Built from the paths returned by the lookups rather than the keys as passed in.
            return generateInstance(opObjectName, pPropList, instImportingSCSIPC.getObjectPath(), instFCPort.getObjectPath());
          }
          mLogger.finest("Unable to find ImportingSCSIPC instance: " + opImportingSCSIPC);

        } else {
          mLogger.finest("Specified FCPort: " + opFCPort + " isn't a \"Back-End Only\" FCPort");
        }
      } else {
        mLogger.finest("Unable to find FCPort instance: " + opFCPort);
      }
    } catch (WBEMException we) {
      // A WBEMException from generateInstance is rethrown unchanged; only other failures become
      // CIM_ERR_FAILED.
      throw we;
    } catch (Throwable th) {
      throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
    }
    // Every failed check logs at finest and then ends here.
    throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, opObjectName.toString());
  }

  public void refEnumerate(CustomCloseableIterator<?> iter,
                           CIMObjectPath pAssocName,
                           CIMObjectPath pObjectName,
                           String pRole,
                           String[] pPropList,
                           String pFilterQueryLang,
                           String pFilterQuery,
                           boolean pContinueOnError,
                           boolean pIsObjectPath)
    throws WBEMException {
    try {
      // Same dispatch as assocEnumerate but with no result-role test, and it returns association
      // objects built from both endpoint paths.
      if ((null != pAssocName) && "HITACHI_ImportingSCSIPCForFCPort".equalsIgnoreCase(pAssocName.getObjectName())) {
        if ((pObjectName.getObjectName().equalsIgnoreCase("HITACHI_ImportingSCSIProtocolController")) &&
            ((null == pRole) || pRole.equalsIgnoreCase("Antecedent"))) {

          CIMInstance instImportingSCSIProtocolController = null;
          try {
            // An unknown controller is swallowed and yields an empty result.
            instImportingSCSIProtocolController = getReference1Instrumentation().getInstance(pObjectName, new String[0]);
          } catch (WBEMException we) {
          }
          if (null != instImportingSCSIProtocolController) {
            CIMObjectPath opFCPort = new CIMObjectPath(pObjectName.getScheme(), pObjectName.getHost(), pObjectName.getPort(), pObjectName.getNamespace(), "HITACHI_FCPort", null);
            Hashtable<String, Object> expValues = new Hashtable<String, Object>();
            // Ports are filtered to the controller's SystemName, then by UsageRestriction below.
            expValues.put("SystemName", pObjectName.getKeyValue("SystemName"));
            CustomCloseableIterator<CIMInstance> iterFCPort = new CustomCloseableIterator<CIMInstance>();
            getReference2Instrumentation().enumerate(iterFCPort, opFCPort, null, null, null, false, false, expValues, null);
            while (iterFCPort.hasNext()) {
              CIMInstance instFCPort = (CIMInstance) iterFCPort.next();
              if (ProviderConstants.UINT16_THREE.equals(instFCPort.getPropertyValue("UsageRestriction"))) {
                if (pIsObjectPath) {
                  // The controller path comes from the instance just fetched, so both ends exist
                  // when the association is built.
                  iter.add(generateObjectPath(pObjectName, instImportingSCSIProtocolController.getObjectPath(), instFCPort.getObjectPath()));
                } else {
                  iter.add(generateInstance(pObjectName, pPropList, instImportingSCSIProtocolController.getObjectPath(), instFCPort.getObjectPath()));
                }
              }
            }
          }

        } else if ((pObjectName.getObjectName().equalsIgnoreCase("HITACHI_FCPort")) &&
                   ((null == pRole) || pRole.equalsIgnoreCase("Dependent"))) {

          CIMInstance instFCPort = null;
          try {
            instFCPort = getReference2Instrumentation().getInstance(pObjectName, null);
          } catch (WBEMException we) {
          }
          if (null != instFCPort) {
            if (ProviderConstants.UINT16_THREE.equals(instFCPort.getPropertyValue("UsageRestriction"))) {
              // Unlike the controller branch, the Antecedent path is generated from the device
              // without confirming the controller through getInstance.
              RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(pObjectName, "SystemName");
              if (pIsObjectPath) {
                iter.add(generateObjectPath(pObjectName, getReference1Instrumentation().generateObjectPath(pObjectName, device.getRMIObject()), instFCPort.getObjectPath()));
              } else {
                iter.add(generateInstance(pObjectName, pPropList, getReference1Instrumentation().generateObjectPath(pObjectName, device.getRMIObject()), instFCPort.getObjectPath()));
              }
            }

          }
        }
      }

      // Marks completion only when no exception occurred; errors close the iterator in the catch
      // blocks.
      if (null != iter) {
        iter.done(); // indicates query completion
      }

    } catch (WBEMException we) {
      if (null != iter) {
        iter.setException(we);
        iter.close(); // release any resources held by the CloseableIterator
      }
      throw we;

    } catch (Throwable th) {
      WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
      if (null != iter) {
        iter.setException(we);
        iter.close(); // release any resources held by the CloseableIterator
      }
      throw we;
    }
  }
}
