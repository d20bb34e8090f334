/*
 * Serves one replication service instance per managed storage system over CIM and runs its two
 * extrinsic methods. enumerate and getInstance build results through generateObjectPath and
 * generateInstance, which derive every key from constants plus the storage system name of the
 * device's cached object. invokeMethod dispatches by name to the CreateElementReplica or
 * ModifyReplicaSynchronization handler. Each handler parses its in-arguments and turns problems
 * into return code 5 (invalid parameter) or 4 (failed). On success it submits a job, puts the job
 * path in the first out-argument slot and returns 4096. validateSourceElement holds the source
 * volume checks and is static, so other code can reuse them with its own method name in the log
 * text.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.ResourceRestriction;
import com.elbelio.smi.jobs.CreateElementReplica;
import com.elbelio.smi.jobs.ModifyReplicaSynchronization;
import com.ws.wbem.provider.jobservice.CIM_ConcreteJob;

import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.wbem.WBEMException;

/**
 * 
 * 
 * Describes the replication service capabilities of the block server
 * 
 * 
 * 
 */
public class ReplicationServiceInstrumentation extends BaseInstrumentation {

	/**
	 * validates the source element for creating a snapshot, parameter
	 * is the StorageVolume referenced by the method argument "SourceElement"
	 * @param dnSourceElement
	 * @return An error code, or 0 if there is no error
	 * @throws WBEMException
	 */
    protected static int validateSourceElement(final DeviceNumber dnSourceElement) throws WBEMException {
    	// Delegates with the default method name, so log messages read the same as calling the
    	// two-argument form with a null name.
    	return validateSourceElement(dnSourceElement, "CreateElementReplica");
    }
	/**
	 * Applies four checks in order and reports only the first that fails: the volume needs LU
	 * paths, must not be a pool volume, must not be a mainframe volume, and must have usage 2 or
	 * 32768. For example, a volume with paths that is neither pool nor mainframe but has usage 4
	 * yields 5. dnSourceElement is dereferenced at once, so callers pass a volume they have
	 * already found.
	 */
	protected static int validateSourceElement(final DeviceNumber dnSourceElement, final String methodName)
		throws WBEMException {
		int retVal = 0;
		// A null method name falls back to the name used by the one-argument form; it only changes
		// the log text.
		String methName=(null==methodName)?"CreateElementReplica":methodName;
		if(!dnSourceElement.hasPaths()) {
			// Each failing check sets 5, the invalid parameter code its message reports, and the
			// else-if chain skips the remaining checks.
			retVal = 5;
			mLogger.severe(methName+" returned error \"Invalid_Parameter\" ("+5+") because the "+"StorageVolume referenced by the method argument \""+"SourceElement"+"\" "+"did not have any LU Paths: " + dnSourceElement.getDNAsString());
		} else if(dnSourceElement.isVolumeIsPool()) {
			retVal = 5;
			mLogger.severe(methName+" returned error \"Invalid_Parameter\" ("+5+") because the "+"StorageVolume referenced by the method argument \""+"SourceElement"+"\" "+"is a pool volume: " + dnSourceElement.getDNAsString());
		} else if(dnSourceElement.isMFVolume()) {
			retVal = 5;
			mLogger.severe(methName+" returned error \"Invalid_Parameter\" ("+5+") because the "+"StorageVolume referenced by the method argument \""+"SourceElement"+"\" "+"is a MainFrame volume: " + dnSourceElement.getDNAsString());
		} else if((dnSourceElement.getUsageValue().intValue()!=2)
			   &&(dnSourceElement.getUsageValue().intValue()!=32768)) {
			retVal = 5;
			mLogger.severe(methName+" returned error \"Invalid_Parameter\" ("+5+") because the "+"StorageVolume referenced by the method argument \""+"SourceElement"+"\" "+"must have a Usage value of 2 (Unrestricted) or 32768"+" (Thin Provisioning volume)"
					   + " but it has a value of: "+dnSourceElement.getUsageValue());
		}
		// 0 means every check passed.
		return retVal;
	}

	@SuppressWarnings("static-access")
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
		// Each managed device matched by the SystemName value in expectedValues gives one result.
		// With refInfo set, the path is handed to refInfo as a reference. Otherwise the iterator
		// receives either a path or a full instance, depending on isObjectPath. When no device
		// matches, nothing is added and the iterator is still marked done.
		try {
			List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "SystemName", expectedValues);
			for(RMIObjectMapping device : devices) {
				if(null != refInfo) {
					refInfo.addReference(iter, generateObjectPath(op, device.getRMIObject()));
				} else {
					if (isObjectPath) {
						iter.add(generateObjectPath(op, device.getRMIObject()));
					} else {
						iter.add(generateInstance(op, propertyList, device.getRMIObject()));
					}
				}
			}
			if(null!=iter) {
				// done tells the consumer that no more elements follow, so it runs only after
				// every device was added.
				iter.done();
			}
		} catch (WBEMException we) {
			// The exception is stored in the iterator before it is closed, so a consumer reading
			// from it sees the error. The same exception is then rethrown to the caller.
			if(null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (Throwable th) {
			// Any other throwable, including runtime errors, is wrapped as CIM_ERR_FAILED with the
			// cause kept, so callers only ever see WBEMException.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if(null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	}

	/**
	 * Extrinsic method CreateElementReplica
	 * 
	 * @param pOp The client supplied CIMObjectPath that indicates the instance to run the method on
	 * @param pInArgs The in arguments the client passed into the method
	 * @param pOutArgs Place to return the out parameters from the method
	 * @return The return code for the method
	 * @throws WBEMException
	 */
	private Object extrinsic_CreateElementReplica(final CIMObjectPath pOp, final CIMArgument<?>[] pInArgs, /*OUT*/ final CIMArgument<?>[] pOutArgs) throws WBEMException {
		// Resolved before the try block, so a failure to find the device for the SystemName key
		// propagates out instead of becoming return code 4.
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(pOp, "SystemName");
		// Appears only in the WaitForCopyState error message, as the one supported value.
		UnsignedInteger16 mWaitForCopyState = new UnsignedInteger16(4);
		// Return code: 0 while everything is valid, 5 for a bad argument, 4 for a failure, 4096
		// once a job was submitted.
		int retVal = 0;
		CIMObjectPath opSourceElement = null;
		CIMObjectPath opTargetSettingGoal = null;
		DeviceNumber dnSourceElement=null;
		String label = null;
		
		try {
			// Parse and validate the CIMArguments; most invalid ones stop the parsing
			for(CIMArgument<?> arg : pInArgs) {
				// Null entries in the argument array are skipped rather than treated as invalid.
				if(null == arg) {
					continue;
				}
				
				String argName = arg.getName();
				// Argument names are matched ignoring case.
				if("ElementName".equalsIgnoreCase(argName)) {
					label = (String) arg.getValue();
					// A name rejected by the length-32 check sets 5 and clears the label but does
					// not break, so later arguments are still parsed. The invalid name still
					// blocks job creation, because retVal stays non-zero.
					if(!ProviderLibs.isElementNameValid(label, 32)) {
						mLogger.log(Level.WARNING, "{0} {1} is not valid - \"{2}\"  ", new Object[]{
								"CreateElementReplica",
								"ElementName",
								label}
						);
						retVal = 5;
						label = null;
					}
				} else if ("SourceAccessPoint".equalsIgnoreCase(argName)
						|| "ReplicationSettingData".equalsIgnoreCase(argName)
						|| "Job".equalsIgnoreCase(argName)
						|| "TargetAccessPoint".equalsIgnoreCase(argName)
						|| "Synchronization".equalsIgnoreCase(argName)) {
				    // These args are ignored.
				    continue;
				} else if ("TargetElement".equalsIgnoreCase(argName)
						|| "TargetPool".equalsIgnoreCase(argName)) {
					// These are accepted only as null; any value stops parsing with 5.
					if (null != arg.getValue()) {
                        // If not null, then return Invalid_Parameter
                        retVal = 5;
                        mLogger.severe(
                                "CreateElementReplica returned error \"Invalid_Parameter\" (" + 5 + ") because the method argument \""
                                + argName + "\""
                                + "had a non-null value but only "
                                + "null is supported"
                        );
                        break;
					}
				}else if ("SyncType".equalsIgnoreCase(argName)) {
					// A missing SyncType, or any value other than 7, is rejected. A value of
					// another type throws ClassCastException at the cast, which the outer catch
					// turns into 4.
					UnsignedInteger16 syncType = (UnsignedInteger16) arg.getValue();
					if(null == syncType || syncType.compareTo(ProviderConstants.UINT16_SEVEN)!=0) {
						retVal = 5;
						mLogger.severe(
								"CreateElementReplica returned error \"Invalid_Parameter\" ("
								+ 5
								+ ") because the method argument \"SyncType\" had a value of "
								+ syncType + " but only a value of "
								+ ProviderConstants.UINT16_SEVEN
								+ " is supported"
						);
						break;
					}
				} else if ("Mode".equalsIgnoreCase(argName)) {
					// Unlike SyncType, a null Mode is accepted; only a non-null value other than 2
					// fails.
					UnsignedInteger16 mode = (UnsignedInteger16) arg.getValue();
					if (null != mode) {
						if (mode.compareTo(ProviderConstants.UINT16_TWO) != 0) {
							// If not null or 2, then return Invalid_Parameter
							retVal = 5;
							mLogger.severe(
									"CreateElementReplica returned error \"Invalid_Parameter\" ("
									+ 5
									+ ") because the method argument \"Mode\""
									+ "had a value of "
									+ mode
									+ " but "
									+ "only a value of " + ProviderConstants.UINT16_TWO
									+ " or null is supported"
							);
							break;
						}
					}
				} else if ("WaitForCopyState".equalsIgnoreCase(argName)) {
					UnsignedInteger16 waitForCopyState = (UnsignedInteger16) arg.getValue();
					// Null, or anything other than 4, fails, so this argument must be 4 whenever
					// it is sent.
					if (null == waitForCopyState || waitForCopyState.compareTo(ProviderConstants.UINT16_FOUR) != 0) {
						retVal = 5;
						mLogger.severe(
								"CreateElementReplica returned error \"Invalid_Parameter\" ("
								+ 5
								+ ") because the method argument \"WaitForCopyState\""
								+ "had a value of "
								+ waitForCopyState
								+ " but only a value of "
								+ mWaitForCopyState 
								+ " is supported"
						);
						break;
					}
				} else if ("SourceElement".equalsIgnoreCase(argName)) {
					// Must be non-null and must name the storage volume class, compared ignoring
					// case. The volume itself is looked up by its key only after the loop.
					opSourceElement = (CIMObjectPath) arg.getValue();
					if(null == opSourceElement) {
						retVal = 5;
						mLogger.severe("CreateElementReplica returned error \"Invalid_Parameter\" ("
								 + 5
								 + ") because the method argument \"SourceElement was null but a non-null value is required");
						break;
					} else if(!opSourceElement.getObjectName().toLowerCase().equals("HITACHI_StorageVolume".toLowerCase())) {
						retVal = 5;
						mLogger.severe("CreateElementReplica returned error \"Invalid_Parameter\" ("
								 + 5
								 + ") because the method argument \"SourceElement was not an object path for the class: "
								 + "HITACHI_StorageVolume");
						break;
					}
				} else if ("TargetSettingGoal".equalsIgnoreCase(argName)) {
					// Null is allowed and leaves the goal unset for the job. A non-null path must
					// name the snapshot pool setting class, compared ignoring case.
					opTargetSettingGoal = (CIMObjectPath) arg.getValue();
					if(null == opTargetSettingGoal) {
						continue;
					} else {
						// make sure that the path is to a HITACHI_SnapshotPoolSetting
						String opName = opTargetSettingGoal.getObjectName();
						if("HITACHI_SnapshotPoolSetting".equalsIgnoreCase(opName)) {
							continue;
						} else {
							retVal = 5;
							mLogger.log(Level.SEVERE, "{0} returned error \"Invalid_Parameter\" ({1}) because the method argument \"{2}\" is a {3} but must a {4}", new Object[]{
									"CreateElementReplica",
									Integer.valueOf(5),
									argName,
									opTargetSettingGoal.getObjectName(),
									"HITACHI_SnapshotPoolSetting"
							});
							break;
						}
					}
				} else {
					// Unknown argument names are only logged at FINE and ignored.
					// ModifyReplicaSynchronization rejects them instead.
					mLogger.log(Level.FINE,
							"{0} \"Invalid_Parameter\" ({1}), ignoring.",
							new Object[]{"CreateElementReplica", argName}
					);
				}
			}
			// SourceElement is required even if the loop never saw it. It is resolved through its
			// DeviceID key against the device's cached object.
			if(retVal!=0) {
				// done with the input parameters, found an invalid one
			} else if(null == opSourceElement) {
				retVal = 5;
				mLogger.severe("CreateElementReplica returned error \"Invalid_Parameter\" ("
						 + 5
						 + ") because the method argument \"SourceElement was null but a non-null value is required");
			} else {
				// look up the DeviceNumber of the StorageVolume to use for the source
				String deviceIDKeyVal = (null!=opSourceElement.getKey("DeviceID"))
									  ? (String) opSourceElement.getKey("DeviceID").getValue()
									  : null;
				if(null!=deviceIDKeyVal) {
					dnSourceElement=DeviceNumber.find(deviceIDKeyVal, device.getRMIObject());
				}
				if(null!=dnSourceElement) {
					// validateSourceElement returns 0 or 5, so a valid volume keeps retVal at 0
					// and lets the job be created.
					retVal = validateSourceElement(dnSourceElement);
				} else {
					retVal = 5;
					mLogger.severe("CreateElementReplica returned error \"Invalid_Parameter\" ("
							 + 5
							 + ") because the StorageVolume referenced by the method argument \"SourceElement\" could not be found: "
							 + opSourceElement);
				}
			}
				
			// create the job object and execute it
			if(retVal==0) {
				// The job receives the caller principal from the provider handle, the host and
				// path of the service, the source volume, the optional target setting goal and the
				// optional label.
				CreateElementReplica createElementReplica = new CreateElementReplica(mHandle.getProperty("javax.wbem.provider.Principal"),pOp.getHost(),pOp,dnSourceElement,opTargetSettingGoal,label,mHandle);
				CIM_ConcreteJob conJob = createElementReplica.submitJob();
				// A null job is reported as 4. Otherwise the job path goes in pOutArgs[0], and
				// 4096 tells the client that the work continues in that job.
				if (conJob != null) {
					mLogger.log(Level.INFO, "Job created: {0}, Params: {1}", new Object[]{conJob.getInstanceID(), createElementReplica.toString()});
					CIMObjectPath tJob = conJob.getCIMObjectPath(pOp);
					// pOutArgs is written by index, so the caller must supply at least one slot.
					pOutArgs[0] = new CIMArgument<CIMObjectPath>("Job", new CIMDataType("CIM_ConcreteJob"), tJob);
					retVal=4096;
				} else {
					retVal=4;
				}
			}
			
		} catch (Throwable th) {
			// Any throwable inside the try, including failed casts of argument values, becomes
			// return code 4 instead of an exception.
			retVal = 4;
			mLogger.log(Level.SEVERE, "CreateElementReplica- Returning \"Failed\" ("+4+") because an exception was caught", th);
		}
		// The code is returned as a uint32, the type the method result carries.
		return new UnsignedInteger32(retVal);
	}

	/**
	 * Extrinsic method ModifyReplicaSynchronization
	 * 
	 * @param pOp The client supplied CIMObjectPath that indicates the instance to run the method on
	 * @param pInArgs The in arguments the client passed into the method
	 * @param pOutArgs Place to return the out parameters from the method
	 * @return The return code for the method
	 * @throws WBEMException
	 */
	private Object extrinsic_ModifyReplicaSynchronization(final CIMObjectPath pOp, final CIMArgument<?>[] pInArgs, /*OUT*/ final CIMArgument<?>[] pOutArgs) throws WBEMException {
		// Resolved outside the try, as in CreateElementReplica, so a lookup failure propagates
		// rather than becoming 4.
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(pOp, "SystemName");
		// Operation code 19 is the only operation accepted.
		UnsignedInteger16 mOperation = new UnsignedInteger16(19);
		CIMObjectPath opSynchronization=null;
		int retVal = 0;
		
		try {
			// Parse and validate the CIMArguments, stopping at the first invalid one
			for(CIMArgument<?> arg : pInArgs) {
				if(null == arg) {
					continue;
				}
				
				String argName = arg.getName();
				// WaitForCopyState is accepted with any value here, unlike in
				// CreateElementReplica.
				if("WaitForCopyState".equalsIgnoreCase(argName)){
					// can be anything, ignored
					continue;
				} else if ("SyncPair".equalsIgnoreCase(argName)
						|| "Force".equalsIgnoreCase(argName)
						|| "Job".equalsIgnoreCase(argName)
						|| "ReplicationSettingData".equalsIgnoreCase(argName)) {
				    // These args are ignored.
				    continue;
				} else if("SettingsState".equalsIgnoreCase(argName)){
					// only null is supported
					if (null != arg.getValue()) {
						// If not null, then return Invalid_Parameter
						retVal = 5;
						mLogger.warning("ModifyReplicaSynchronization returned error \"Invalid_Parameter\" ("
								+ 5
								+ ") because the method argument \""
								+ argName + "\""
								+ "had a non-null value but only "
								+ "null is supported"
						);
						break;
					}
				} else if ("Operation".equalsIgnoreCase(argName)) {
					UnsignedInteger16 operation = (UnsignedInteger16) arg.getValue();
					// Compared by int value; null, or any value other than 19, fails.
					if(null == operation || operation.intValue()!=mOperation.intValue()) {
						retVal = 5;
						mLogger.warning(
								"ModifyReplicaSynchronization returned error \"Invalid_Parameter\" ("
								+ 5
								+ ") because the method argument \"Operation\" had a value of "
								+ operation + " but only a value of "
								+ mOperation
								+ " is supported"
						);
						break;
					}
				} else if ("Synchronization".equalsIgnoreCase(argName)) {
					// Must be non-null and must name the snapshot synchronized association class,
					// compared ignoring case.
					opSynchronization = (CIMObjectPath) arg.getValue();
					if(null == opSynchronization) {
						retVal = 5;
						mLogger.warning("ModifyReplicaSynchronization returned error \"Invalid_Parameter\" ("
								 + 5
								 + ") because the method argument \"Synchronization was null but a non-null value is required");
						break;
					} else if(!opSynchronization.getObjectName().toLowerCase().equals("HITACHI_SnapshotSynchronized".toLowerCase())) {
						retVal = 5;
						mLogger.severe("ModifyReplicaSynchronization returned error \"Invalid_Parameter\" ("
								 + 5
								 + ") because the method argument \"Synchronization was not an object path for the class: "
								 + "HITACHI_SnapshotSynchronized");
						break;
					}
				} else {
					// Any name not listed above stops parsing with 5, so clients must send only
					// the recognised arguments.
					retVal = 5;
					mLogger.warning("ModifyReplicaSynchronization returned error \"Invalid_Parameter\" ("
							 + 5
							 + ") because the method argument \"" + argName
							 + "\" is not a valid argument name");
					break;
				}
			}
			
			// Filled from the association instrumentation and later handed to the job together
			// with the two volumes.
			CIMInstance instSnapshotSynchronized = null;
			if(retVal!=0) {
				// done with the input parameters, found an invalid one
			} else if(null == opSynchronization) {
				retVal = 5;
				mLogger.warning("ModifyReplicaSynchronization returned error \"Invalid_Parameter\" ("
						 + 5
						 + ") because the method argument \"Synchronization was null but a non-null value is required");
			} else {
				// The association instrumentation is looked up by its fully qualified class name.
				// If the returned object is of another type, the cast throws, and the outer catch
				// turns that into return code 4.
				SnapshotSynchronizedInstrumentation snapshotSyncInst = (SnapshotSynchronizedInstrumentation)BaseAssocInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.SnapshotSynchronizedInstrumentation");
				try {
					// A WBEMException here, for example when the association does not exist, is
					// swallowed. It leaves the instance null, which is then reported as 5.
					instSnapshotSynchronized = snapshotSyncInst.getInstance(opSynchronization, null);
				} catch(WBEMException we) {
					// do nothing
				}
				if(null==instSnapshotSynchronized) {
					retVal = 5;
					mLogger.warning("ModifyReplicaSynchronization returned error \"Invalid_Parameter\" ("
							 + 5
							 + ") because the method argument \"Synchronization was null but a non-null value is required");
				}
			}

			if(retVal!=0) {
				// done with the input parameters, found an invalid one
			} else {
				// get the parts of the association, check them, and then submit the job
				DeviceNumber[] snapshotSynchronizedDNs=null;
				// The association path's SystemElement and SyncedElement keys hold the paths of
				// the two volumes. A missing key or a missing DeviceID on either one gives 4, not
				// 5.
				CIMObjectPath opSystemElement = (null!=opSynchronization.getKey("SystemElement"))
						  ? (CIMObjectPath) opSynchronization.getKey("SystemElement").getValue()
						  : null;
				CIMObjectPath opSyncedElement = (null!=opSynchronization.getKey("SyncedElement"))
						  ? (CIMObjectPath) opSynchronization.getKey("SyncedElement").getValue()
						  : null;
				if(null==opSyncedElement||null==opSystemElement) {
					retVal=4;
				} else {
					// get the DeviceNumbers for the two StorageVolumes
					String systemElementDeviceID = (null != opSystemElement.getKey("DeviceID")) 
							  ? (String) opSystemElement.getKey("DeviceID").getValue()
							  : null;
					String syncedElementDeviceID = (null != opSyncedElement.getKey("DeviceID")) 
							  ? (String) opSyncedElement.getKey("DeviceID").getValue()
							  : null;

					// Neither element may belong to a restricted pool.
					if(null==systemElementDeviceID||null==syncedElementDeviceID) {
						retVal=4;
					} else {
						// The volumes are looked up and checked in turn, system element first. The
						// first volume that is missing or fails the usability check sets 4 and
						// skips the rest.
						DeviceNumber systemElementDeviceNumber = DeviceNumber.find(systemElementDeviceID,device.getRMIObject());
						if(null!=systemElementDeviceNumber) {
							if(ResourceRestriction.isVolumeUsageUsable(systemElementDeviceNumber)) {
								DeviceNumber syncedElementDeviceNumber = DeviceNumber.find(syncedElementDeviceID, device.getRMIObject());
								if(null!=syncedElementDeviceNumber) {
									if(ResourceRestriction.isVolumeUsageUsable(syncedElementDeviceNumber)) {
										// Index 0 holds the system element and index 1 the synced
										// element. The array is created only when both volumes
										// passed, so a non-null array is the signal to submit.
										snapshotSynchronizedDNs=new DeviceNumber[2];
										snapshotSynchronizedDNs[0]=systemElementDeviceNumber;
										snapshotSynchronizedDNs[1]=syncedElementDeviceNumber;
									} else {
										retVal=4;
										mLogger.severe("ModifyReplicaSynchronization returned error \"FAILED\" ("+4+") because the SyncedElement "+syncedElementDeviceID+" belongs to a restricted pool");
									}
								} else {
									retVal=4;
									mLogger.warning("ModifyReplicaSynchronization returned error \"FAILED\" ("+4+") because the service could not find the DeviceNumber object for the SyncedElement");
								}
							} else {
								retVal=4;
								mLogger.severe("ModifyReplicaSynchronization returned error \"FAILED\" ("+4+") because the SystemElement "+systemElementDeviceID+" belongs to a restricted pool");
							}
						} else {
							retVal=4;
							mLogger.warning("ModifyReplicaSynchronization returned error \"FAILED\" ("+4+") because the service could not find the DeviceNumber object for the SystemElement");
						}
					}
				}
				// A null array here always comes with retVal 4, set by one of the branches above.
				if(null!=snapshotSynchronizedDNs) {
					ModifyReplicaSynchronization modifyReplicaSynchronization = new ModifyReplicaSynchronization(mHandle.getProperty("javax.wbem.provider.Principal"),
																												  pOp.getHost(),
																												  pOp,
																												  snapshotSynchronizedDNs,
																												  instSnapshotSynchronized);
					// A null job is reported as 4. Otherwise the job path is returned in
					// pOutArgs[0] with 4096, as in CreateElementReplica.
					CIM_ConcreteJob conJob = modifyReplicaSynchronization.submitJob();
					if (conJob != null) {
						mLogger.log(Level.INFO, "Job created: {0}, params : {1}", new Object[]{conJob.getInstanceID(), modifyReplicaSynchronization.toString()});
						CIMObjectPath tJob = conJob.getCIMObjectPath(pOp);
						pOutArgs[0] = new CIMArgument<CIMObjectPath>("Job", new CIMDataType("CIM_ConcreteJob"), tJob);
						retVal=4096;
					} else {
						retVal=4;
					}
				}
			}
		} catch (Throwable th) {
			retVal = 4;
			mLogger.log(Level.SEVERE, "ModifyReplicaSynchronization- Returning \"Failed\" ("+4+") because an exception was caught", th);
		}
		return new UnsignedInteger32(retVal);
	}

	@Override
	public CIMInstance generateInstance(CIMObjectPath op, String[] propList, Object ... o) throws Exception {
		// The four keys become the first four properties, so generateObjectPath must keep them in
		// the order CreationClassName, SystemCreationClassName, Name, SystemName.
		CIMObjectPath retOP = generateObjectPath(op, o);
		CIMProperty<?>[] keys = retOP.getKeys();
        // The caption, description and element name all use the service class name with its prefix
        // removed, which gives ReplicationService.
        String repSrvcName = "HITACHI_ReplicationService".substring("HITACHI_".length());
        // Every state and status property is a constant, so the service reports the same started
        // and healthy values for every device.
        CIMProperty<?>[] retProps = new CIMProperty<?>[]{
                keys[0],
                keys[1],
                keys[2],
                keys[3],
                new CIMProperty<String>("StartMode",CIMDataType.STRING_T, "Automatic",false),
                new CIMProperty<Boolean>("Started",CIMDataType.BOOLEAN_T, true,false),
                new CIMProperty<UnsignedInteger16>("EnabledState",CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE,false),
                new CIMProperty<UnsignedInteger16>("RequestedState",CIMDataType.UINT16_T, ProviderConstants.UINT16_TWELVE,false),
                new CIMProperty<UnsignedInteger16>("EnabledDefault",CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO,false),
                new CIMProperty<UnsignedInteger16[]>("OperationalStatus",CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[]{ProviderConstants.UINT16_TWO},false),
                new CIMProperty<String[]>("StatusDescriptions",CIMDataType.STRING_ARRAY_T, new String[]{ProviderConstants.getOpStatusDescription(ProviderConstants.OP_STATUS_INDEX.OK)},false),
                new CIMProperty<UnsignedInteger16>("HealthState",CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE,false),
                new CIMProperty<String>("Caption",CIMDataType.STRING_T,repSrvcName,false),
                new CIMProperty<String>("Description",CIMDataType.STRING_T,repSrvcName,false),
                new CIMProperty<String>("ElementName",CIMDataType.STRING_T,repSrvcName,false)
        };		
		// The full property set is always built, and filterProperties then trims it to propList.
		return new CIMInstance(retOP, retProps).filterProperties(propList);
	}

	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object ... o) throws Exception {
	    // Checks o against the expected argument types, one RMIObjectCache, before o[0] is cast.
	    ProviderLibs.validateVARArgs(new Class<?>[]{RMIObjectCache.class}, o, "HITACHI_ReplicationService");
		RMIObjectCache rmiObj = (RMIObjectCache) o[0];
		// Only SystemName differs between devices; the other three keys are constants, so each
		// storage system yields exactly one service path.
		CIMProperty<?>[] keys = new CIMProperty<?>[] {
				new CIMProperty<String>("CreationClassName", CIMDataType.STRING_T, "HITACHI_ReplicationService", true),
				new CIMProperty<String>("SystemCreationClassName", CIMDataType.STRING_T, "HITACHI_StorageSystem", true),
				new CIMProperty<String>("Name", CIMDataType.STRING_T, "HITACHI_ReplicationService".substring("HITACHI_".length()), true),
				new CIMProperty<String>("SystemName", CIMDataType.STRING_T, rmiObj.getSMISMappingContainer().getStorageSystemName(), true)
		};
		// Scheme, host, port, namespace and schema name are copied from the request path, so the
		// result is addressed the same way as the request.
		return new CIMObjectPath(
				op.getScheme(),
				op.getHost(),
				op.getPort(),
				op.getNamespace(),
				"HITACHI_ReplicationService",
				keys,
				op.getXmlSchemaName()
		);
	}

	@Override
    public CIMInstance getInstance(final CIMObjectPath op, final String[] propertyList) throws WBEMException {
    	// Runs before the try block, so anything it throws is not wrapped as CIM_ERR_FAILED.
    	RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "SystemName");
        try {
		    CIMProperty<?> cpCCN = op.getKey("CreationClassName");
			String ccName = (null != cpCCN)
			  		      ? (String) cpCCN.getValue()
			  		      : null;
			// CreationClassName must match exactly, including case, unlike the case-insensitive
			// class checks on method arguments. A missing or different value gives
			// CIM_ERR_NOT_FOUND.
			if(null==ccName || !ccName.equals("HITACHI_ReplicationService")) {
				throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
			}
            String sysName = device.getStorageSystemName();
            String sysNameVal = (null != op.getKey("SystemName")) ? (String) op.getKey("SystemName").getValue() : null;
            // SystemName must equal the device's storage system name exactly; otherwise the path
            // names no instance here.
            if(null == sysNameVal || !sysNameVal.equals(sysName)) {
            	throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
            } else {
            	return generateInstance(op, propertyList, device.getRMIObject());
            }
        } catch (WBEMException we) {
            // Rethrown unchanged, so the not-found codes above reach the caller as they are.
            throw we;
        } catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }
    }

	/**
	 * Method names match ignoring case. Both handlers always return a non-null UnsignedInteger32,
	 * so the method-not-found exception at the end is reached only for other names.
	 */
	public Object invokeMethod(final CIMObjectPath pOp, final String pMethodName, final CIMArgument<?>[] pInArgs, final CIMArgument<?>[] pOutArgs) throws WBEMException {
		try {
			Object ret = null;
			
			if(pMethodName.equalsIgnoreCase("CreateElementReplica")) {
				ret = extrinsic_CreateElementReplica(pOp, pInArgs, pOutArgs);
			} else if(pMethodName.equalsIgnoreCase("ModifyReplicaSynchronization")) {
				ret = extrinsic_ModifyReplicaSynchronization(pOp, pInArgs, pOutArgs);
			}
			if(null!=ret) {
				return ret;
			} 
		} catch (WBEMException we) {
			throw we;
		} catch (Throwable th) {
	          throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
	    }
		throw new WBEMException(WBEMException.CIM_ERR_METHOD_NOT_FOUND, pOp.getObjectName()+" does not support the method: "+pMethodName);
	}
}
