/*
 * Serves a CIM association between storage volumes and the thin provisioning pools that contain
 * them, answering association, reference, enumerate and single-instance requests. Each request
 * arrives with a source object path. The code checks which endpoint class that path names and
 * recovers the managed device from a key property. It then either walks the pool's member LDEV
 * numbers or looks up the pool that holds a volume. One private helper does the pool-to-volume
 * walk, and its isAssocCall flag chooses between emitting the volumes themselves and emitting
 * association rows. Results go into a caller-supplied iterator: the code calls done() on it after
 * a normal run, and setException() then close() after a failure.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.ThinPool;

import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Set;
import java.util.logging.Level;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

// Associates a HITACHI_StorageVolume with the HITACHI_ThinProvisioningPool it is part of

@SuppressWarnings("static-access")
public final class ComposedThinProvisioningPoolInstrumentation extends BaseAssocInstrumentation {

	/**
	 * Association class name; assocEnumerate and refEnumerate compare it case-insensitively with
	 * the requested association and add nothing on a mismatch.
	 */
	private static final String CCN_HITACHI_COMPOSEDTHINPROVISIONINGPOOL = "HITACHI_ComposedThinProvisioningPool";
	/**
	 * Endpoint class names handed to the base class: the volume class is reference 1 and the pool
	 * class is reference 2, each paired with the role property name passed beside it.
	 */
	private static final String CCN_ANTECEDENT = "HITACHI_StorageVolume";
	private static final String CCN_DEPENDENT = "HITACHI_ThinProvisioningPool";

	/**
	 * Looks up both endpoint instrumentations by class name at construction; the getReference1/2
	 * accessors used below return them, so reference 1 calls act on volumes and reference 2 calls
	 * act on pools.
	 */
	protected ComposedThinProvisioningPoolInstrumentation()  {
		// Antecedent = HITACHI_StorageVolume
		// Dependent = HITACHI_ThinProvisioningPool
		super(
				CCN_HITACHI_COMPOSEDTHINPROVISIONINGPOOL,
				CCN_ANTECEDENT, "Antecedent",
				BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageVolumeInstrumentation"),
				CCN_DEPENDENT, "Dependent",
				BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.ThinProvisioningPoolInstrumentation")
				);
	}

	 /**
	  * Returns the objects at the far end of the association from objectName: the volumes inside a
	  * pool, or the pool that holds a volume. role must name the source's property and resultRole
	  * the far side's, with null matching either; any other combination adds nothing but still
	  * reaches done().
	  */
	 @Override
	public void assocEnumerate(
	         CustomCloseableIterator<?> iter,
	         CIMObjectPath assocName,
	         CIMObjectPath objectName,
	         String resultClass,
	         String role,
	         String resultRole,
	         String[] propertyList,
	         String filterQueryLanguage,
	         String filterQuery,
	         boolean continueOnError,
	         boolean isObjectPath,
	         boolean shouldTestInst
	         ) throws WBEMException {
	     WBEMException we = null;
	     try {
	     	boolean needToCloseIter = true;

	         // check the assocName
	         if (null == assocName || !CCN_HITACHI_COMPOSEDTHINPROVISIONINGPOOL.equalsIgnoreCase(assocName.getObjectName())) {
	             // Nothing to do...
	         } else {
	         	if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) &&
	         			(null == role || role.equalsIgnoreCase(getReference2PropertyName())) &&
	         			(null == resultRole || resultRole.equalsIgnoreCase(getReference1PropertyName())))
		         	{
	         		// When shouldTestInst is false, the existence lookup is skipped and the path
	         		// is taken as given.
	         		if (false == shouldTestInst || true == getReference2Instrumentation().instanceExists(objectName))
		         	{
		         		// Resolve the device and the pool ID from the pool's InstanceID

		     			RMIObjectMapping device =
		     					ProviderLibs.getManagedDeviceFromObjectPath(objectName, "InstanceID");

		     			// The pool's InstanceID key carries both the device, resolved above, and
		     			// the pool number extracted next.
		     			CIMProperty<?> cpPoolID = objectName.getKey("InstanceID");

		     			String strPoolID = (String)cpPoolID.getValue();

		     			// The pool number is the trailing segment returned by getEndString and
		     			// must fit a short; otherwise the NumberFormatException is wrapped as
		     			// CIM_ERR_FAILED below.
		     			short poolID = Short.parseShort(ProviderLibs.getEndString(strPoolID, ProviderConstants.ID_SEPERATOR_AS_CHAR));

		     			// isAssocCall true makes the helper add the volume objects themselves
		     			// rather than association rows.
		     			getStorageVolumesFromThinPool(device.getRMIObject(), iter, objectName,
		     					propertyList, isObjectPath, poolID, true);

		         	}
	         	}
	         	else if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) &&
	         			(null == role || role.equalsIgnoreCase(getReference1PropertyName())) &&
	         			(null == resultRole || resultRole.equalsIgnoreCase(getReference2PropertyName())))
		        {
	         		if (false == shouldTestInst || true == getReference1Instrumentation().instanceExists(objectName))
	         		{

	     		        // For a volume, the device comes from the SystemName key instead of
	     		        // InstanceID.
	     		        RMIObjectMapping device =
	     		        		ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");

	     		        CIMProperty<?> cpDevID = objectName.getKey("DeviceID");

	     		        String strDevID = (String)cpDevID.getValue();

	     				// The volume's DeviceID is parsed as a long and used to find the AOU-type
	     				// pool that holds it. A non-numeric ID throws and is reported as
	     				// CIM_ERR_FAILED, while a volume with no matching pool simply yields an
	     				// empty result.
	     				ThinPool tp = ThinPool.find(device.getRMIObject(),
	     						Long.valueOf(strDevID).longValue(),
	     						ThinPool.ThinPoolType.AOU);

	     				if (null!= tp) {
	     					if (isObjectPath) {
		     			        CIMObjectPath retOP =
		     						getReference2Instrumentation().generateObjectPath(objectName, tp);

		     			           if (null != retOP) {
		     			            iter.add(retOP);
		     			        }
	     					} else {
	     						CIMInstance ret =
	     							getReference2Instrumentation().generateInstance(objectName, propertyList, tp);
	     						if (null != ret) {
		     			            iter.add(ret);
	     						}
	     					}
	     				}
	         		}
		        }
	         }
	         // done() marks a normal end, including when no branch matched, so an unmatched
	         // request gives an empty result rather than an error.
	         if (null != iter) {
	         	iter.done();
	             needToCloseIter = false;
	         }
	     } catch (WBEMException e) {
	         we = e;
	         throw we;
	     } catch (Throwable th) {
	         // Any non-WBEM failure, such as a number parse error, is wrapped as CIM_ERR_FAILED
	         // with the original kept as the cause.
	         we = new WBEMException(
	             WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
	         throw we;
	     } finally {
	         // The iterator is closed with the error only after a failure; after a normal run,
	         // done() has already finished it.
	         if (null != we && null != iter) {
	             iter.setException(we);
	             iter.close();
	         }
	     }
	 }

	/**
	 * Lists the volume-to-pool associations across all managed devices, one device at a time. It
	 * passes -1 instead of a parsed pool ID, and isAssocCall false so that the helper builds
	 * association rows.
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
			String[] propertyList, String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
			throws WBEMException {

		 Collection<RMIObjectMapping> devices =
		 		RMIObjectMapping.getAllRMIObjectMappings();

		    WBEMException we = null;
		    try {
		        for (RMIObjectMapping rmis : devices) {

		        	getStorageVolumesFromThinPool(rmis.getRMIObject(), iter, op, propertyList, isObjectPath, (short)-1, false);

		        }
		    } catch (WBEMException e) {
		        we = e;
		        // An error stops the loop over the remaining devices; results already added stay
		        // in the iterator, which is then closed with the exception.
		        if (null != iter) {
		            iter.setException(we);
		            iter.close();
		        }
		        throw we;
		    } catch (Throwable th) {
		        if (null != iter) {
		            we = new WBEMException(
		                WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		            iter.setException(we);
		            iter.close();
		            throw we;
		        }
		    }

		    if (null != iter) {
		        iter.done();
		    }
	}

	 /**
	  * Rebuilds one association instance from its two reference keys. The pool endpoint is
	  * resolved first and then the volume endpoint, each through its own instrumentation with an
	  * empty property list; if a key is absent, null is passed on.
	  */
	 @Override
	 public CIMInstance getInstance(CIMObjectPath opObjectName,
	             String[] propertyList)
	         throws WBEMException {
	     CIMInstance instReturn = null;
	     WBEMException we = null;
	     try {
	         String pnReference2 = getReference2PropertyName();
	         CIMObjectPath opReference2 =
	             (opObjectName.getKey(pnReference2) != null) ?
	                 (CIMObjectPath)opObjectName.getKey(pnReference2).getValue() :
	                 null;
	         CIMInstance instReference2 = null;
	         // A lookup error is swallowed, so a missing endpoint ends in CIM_ERR_NOT_FOUND rather
	         // than in the lookup's own error.
	         try {
	             instReference2 =
	                 getReference2Instrumentation().getInstance(opReference2, new String[0]);
	         } catch (WBEMException ex) {
	             // nothing
	         }
	         if (null == instReference2) {
	         } else {

	             String pnReference1 = getReference1PropertyName();
	             CIMObjectPath opReference1 =
	                 (opObjectName.getKey(pnReference1) != null) ?
	                     (CIMObjectPath)opObjectName.getKey(pnReference1).getValue() :
	                     null;
	             CIMInstance instReference1 = null;
	             try {
	                 instReference1 =
	                     getReference1Instrumentation().getInstance(opReference1, new String[0]);
	             } catch (WBEMException ex) {
	                 // nothing
	             }
	             if (null == instReference1) {
	             } else {
	                 opReference2 = instReference2.getObjectPath();
	                 instReturn =
	                     generateInstance(opObjectName, propertyList,
	                                      instReference1.getObjectPath(),
	                                      instReference2.getObjectPath());
	                 // The generated instance is trimmed to propertyList before it is returned.
	                 return instReturn.filterProperties(propertyList);

	             }
	         }
	     } catch (WBEMException e) {
	         we = e;
	         throw we;
	     } catch (Throwable th) {
	         we = new WBEMException(
	             WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
	         throw we;
	     }

	     // Reached only when one of the two endpoints could not be resolved.
	     we = new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, opObjectName.toString());
	     throw we;
	 }

	//======================================================================
	// Adds the storage volumes contained in the thin pools of a device to the iterator,
	// either as association results or, for association calls, as the volumes themselves
	private void getStorageVolumesFromThinPool(RMIObjectCache objCache,  CustomCloseableIterator<?> iter,
			CIMObjectPath op,
			String[] propertyList,
			boolean isObjectPath,
			short tPoolID, boolean isAssocCall) throws Exception {


	    // getThinPools reports its pools through a callback that collects them into a list, read
	    // back just below.
	    CommonClassAsList<ThinPool> callback = new CommonClassAsList<ThinPool>();
	    ThinPool.getThinPools(objCache, callback, tPoolID, true);

		LinkedList<ThinPool> tPools = callback.getReturnValue();
		callback = null;

	    ThinPool tp;

		// poll() drains the list, so each pool is visited once and the list is empty afterwards.
		for (tp = tPools.poll(); null != tp; tp = tPools.poll()) {

			// The pool path is built once per pool and reused for every volume in that pool.
			CIMObjectPath depObj = getReference2Instrumentation().generateObjectPath(op, tp);

			Set<String> containedDNs = tp.getContainingLDEVs();

			for (String DN : containedDNs) {

				// Each member LDEV number is looked up as a device number on the same device; one
				// that cannot be found leaves data null and is skipped below.
				DeviceNumber data = DeviceNumber.find(DN, true, objCache);

				CIMObjectPath antObj =
						getReference1Instrumentation().generateObjectPath(op, data);

	        	if (null != data) {
	        		if (isObjectPath){
		        		CIMObjectPath retOP;
		        		// Outside association calls, each hit becomes an association row pairing
		        		// the volume path with the pool path; in association calls, the volume
		        		// path itself is returned.
		        		if (!isAssocCall) {
		        			retOP = generateObjectPath(op, antObj, depObj);
		        		} else {
		        			retOP = antObj;
		        		}
	        			   if (null != retOP) {
	        			        iter.add(retOP);
	        			    }
	        		} else {
	        			CIMInstance ret;
	        			if (!isAssocCall) {
		        			ret=
		        					generateInstance(op,
		        							propertyList,
		        							antObj,
		        							depObj);
	        			} else {
	        				// In association calls the full volume instance is built from the
	        				// device number, instead of an association instance.
	        				ret = getReference1Instrumentation().generateInstance(op, propertyList, data);
	        			}
	        			if (null != ret) {
	        				iter.add(ret);
	        			}
	        		}
				}
			}
	    }
	    return;
    }

	/**
	 * Returns the association rows that reference objectName in either role. Unlike
	 * assocEnumerate, it always verifies that the source exists and has no resultRole filter.
	 */
	@Override
	public void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName,
			CIMObjectPath objectName, String role, String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath)
			throws WBEMException {

	    WBEMException we = null;
	     try {
	     	boolean needToCloseIter = true;

	         // check the assocName
	         if (null == assocName || !CCN_HITACHI_COMPOSEDTHINPROVISIONINGPOOL.equalsIgnoreCase(assocName.getObjectName())) {
	             // Nothing to do...
	         } else {
	         	if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) &&
	         			(null == role || role.equalsIgnoreCase(getReference2PropertyName()))) {
	         			if (true == getReference2Instrumentation().instanceExists(objectName))
		         	{
		         		// Resolve the device and the pool ID from the pool's InstanceID

		     			RMIObjectMapping device =
		     					ProviderLibs.getManagedDeviceFromObjectPath(objectName, "InstanceID");

		     			CIMProperty<?> cpPoolID = objectName.getKey("InstanceID");

		     			String strPoolID = (String)cpPoolID.getValue();

		     			short poolID = Short.parseShort(ProviderLibs.getEndString(strPoolID, ProviderConstants.ID_SEPERATOR_AS_CHAR));

		     			// isAssocCall false makes the helper emit an association row between the
		     			// pool and each member volume.
		     			getStorageVolumesFromThinPool(device.getRMIObject(), iter, objectName,
		     					propertyList, isObjectPath, poolID, false);

		         	}
	         		}
	         	else if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) &&
	         			(null == role || role.equalsIgnoreCase(getReference1PropertyName())))
		        {
	         		if (true == getReference1Instrumentation().instanceExists(objectName))
	         		{

	     		        RMIObjectMapping device =
	     		        		ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");

	     		        CIMProperty<?> cpDevID = objectName.getKey("DeviceID");

	     		        String strDevID = (String)cpDevID.getValue();

	     				ThinPool tp = ThinPool.find(device.getRMIObject(),
	     						Long.valueOf(strDevID).longValue(),
	     						ThinPool.ThinPoolType.AOU);

	     				if (null != tp) {
							CIMObjectPath depObj =
									getReference2Instrumentation().generateObjectPath(objectName, tp);

							// The volume reference copies objectName's scheme, host, port,
							// namespace, class name and keys, with a fixed XML schema name added,
							// rather than using a path generated by the volume instrumentation.
							CIMObjectPath antOp = new
									CIMObjectPath(
											objectName.getScheme(),
											objectName.getHost(),
											objectName.getPort(),
											objectName.getNamespace(),
											objectName.getObjectName(),
											objectName.getKeys(),
											"http://schemas.storage.example/wbem/wsman/1/vsp");


		        		if (isObjectPath){
		        			CIMObjectPath retOP;
		        			retOP = generateObjectPath(objectName, antOp, depObj);
	        			   if (null != retOP) {
	        			        iter.add(retOP);
	        			    }
		        		} else {
		        			CIMInstance ret;
		        			ret = generateInstance(objectName, propertyList, antOp, depObj);
		        			if (null != ret) {
		        				iter.add(ret);
		        			}
		        		}
					}
	         	}
	         }
	         }
	         if (null != iter) {
	         	iter.done();
	             needToCloseIter = false;
	         }
	     } catch (WBEMException e) {
	         we = e;
	         throw we;
	     } catch (Throwable th) {
	         we = new WBEMException(
	             WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		     // Only non-WBEM failures are logged, at SEVERE, before being rethrown.
		     mLogger.log(Level.SEVERE, th.getLocalizedMessage(), th);
	         throw we;
	     } finally {
	         if (null != we && null != iter) {
	             iter.setException(we);
	             iter.close();
	         }
	     }
	}

}
