/*
 * Serves the association between primordial storage pools and storage pools. The two sides are
 * linked through a shared InstanceID key, and only pools whose ConsistsOf equals UINT16_ONE are
 * kept. enumerate walks every device mapping, builds that device's primordial pool path and
 * enumerates the matching pools. assocEnumerate returns the object at the far end from either
 * side, while refEnumerate and getInstance return association objects built by generateInstance,
 * which adds a SpaceConsumed value sized from the parity group behind the pool. Each enumeration
 * calls iter.done() on success; on failure it stores the exception on the iterator, closes it and
 * rethrows.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.ChassisArrayGroup;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.PGInfo;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.math.BigInteger;
import java.util.Collection;
import java.util.Hashtable;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

/**
 * <p>
 * The instances of the Scaleable provider's HITACHI_AllocatedFromStoragePoolPrimordial class.  This
 * class represents the association between a pool and a primordial pool.
 * </p>
 */
public class AllocatedFromStoragePoolPrimordialInstrumentation extends BaseAssocInstrumentation {

	/**
	 * Reference 1 is HITACHI_StoragePoolPrimordial in the Antecedent role and reference 2 is
	 * HITACHI_StoragePool in the Dependent role, each with its instrumentation looked up by class
	 * name.
	 */
	protected AllocatedFromStoragePoolPrimordialInstrumentation() {
		super("HITACHI_AllocatedFromStoragePoolPrimordial", "HITACHI_StoragePoolPrimordial", "Antecedent",
			BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StoragePoolPrimordialInstrumentation"),
			"HITACHI_StoragePool", "Dependent", 
			BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StoragePoolInstrumentation"));
	}

	/**
	 * Returns the objects at the other end of the association from objectName. A primordial pool
	 * yields its CAG storage pools, and a CAG storage pool yields the primordial pool of its
	 * device. An association name other than this class, or an objectName and role pair matching
	 * neither branch, completes the iterator with nothing added.
	 */
	@Override
	public void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String resultClass, String role, String resultRole, String[] propertyList, 
		String filterLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath, boolean shouldTestInst) throws WBEMException {

		try {
			// Check to see get an assoc enum
			if ( null != assocName && "HITACHI_AllocatedFromStoragePoolPrimordial".equalsIgnoreCase(assocName.getObjectName())) {

				// role must name the primordial side's property and resultRole the pool side's; a
				// null value for either matches anything.
				if ( 	objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) && 
						(null == role 		|| role.equalsIgnoreCase(getReference1PropertyName())) &&
						(null == resultRole || resultRole.equalsIgnoreCase(getReference2PropertyName())) ) {
					
					CIMInstance instStoragePoolPrimordial = null;
					// A failed lookup is swallowed and leaves the instance null, so a primordial
					// pool that cannot be fetched produces no results rather than an error.
					try { instStoragePoolPrimordial = getReference1Instrumentation().getInstance(objectName, null); }
					catch (WBEMException we) { }

					if ( null != instStoragePoolPrimordial ) {

						// Get the storage pool paths
						CIMObjectPath opStoragePool = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(), objectName.getNamespace(), getReference2ClassName(), 
							new CIMProperty[] { objectName.getKey("InstanceID") });

						// The pool path carries the primordial pool's InstanceID key and is passed
						// as the object path of the pool enumeration; isObjectPath is passed as
						// false so full instances come back and ConsistsOf can be read from them.
						CustomCloseableIterator<CIMInstance> iterStoragePool = new CustomCloseableIterator<CIMInstance>();
						getReference2Instrumentation().enumerate(iterStoragePool, opStoragePool, null, null, null, false, false, null, null);
						while ( iterStoragePool.hasNext() ) {
							CIMInstance instStoragePool = iterStoragePool.next();
							// Next make sure it is a CAG pool
							if ( ProviderConstants.UINT16_ONE.equals(instStoragePool.getPropertyValue("ConsistsOf")) ) {
								// isObjectPath chooses between returning bare pool paths and pool
								// instances reduced to propertyList.
								if ( isObjectPath ) {
									iter.add(instStoragePool.getObjectPath());
								} else {
									iter.add(instStoragePool.filterProperties(propertyList));
								}
							}
						}
					}

				} else if ( 	objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) && 
								(null == role 		|| role.equalsIgnoreCase(getReference2PropertyName())) && 
								(null == resultRole || resultRole.equalsIgnoreCase(getReference1PropertyName())) ) {
				
					// Starting from a storage pool, the pool is fetched first so its ConsistsOf
					// value can be checked; lookup failures again give no result instead of an
					// error.
					CIMInstance instStoragePool = null;
					try { instStoragePool = getReference2Instrumentation().getInstance(objectName, null); }
					catch (WBEMException we) { }

					// Next make sure it is a CAG pool
					if ( null != instStoragePool && ProviderConstants.UINT16_ONE.equals(instStoragePool.getPropertyValue("ConsistsOf")) ) {
						// Next get the device mapping of this pool
						RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(instStoragePool.getObjectPath(), "InstanceID");
						// The device mapping comes from the pool's InstanceID, and its RMI object
						// is what the primordial instrumentation builds the path or instance from,
						// so each qualifying pool adds exactly one primordial pool.
						if ( isObjectPath ) {
							iter.add(getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject()));	
						} else {
							iter.add(getReference1Instrumentation().generateInstance(objectName, propertyList, device.getRMIObject()));
						}
					}
				}
			}

			// done() runs even when no branch matched, so an unmatched request completes with no
			// elements.
			if ( null != iter ) {
				iter.done();
			}

		} catch (WBEMException we) { 
			// The exception is recorded on the iterator and the iterator closed before rethrowing,
			// so both the reader of the iterator and the caller see the failure.
			if ( null != iter ) {
				iter.setException(we);
				iter.close();
			}
			throw we;

		} catch (Throwable th) {
			// Any other throwable, including runtime exceptions, is wrapped as CIM_ERR_FAILED with
			// the original as its cause, so this method throws only WBEMException.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if ( null != iter ) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	}

	/**
	 * Lists every association by walking all device mappings. Each device's primordial pool path
	 * supplies the InstanceID used to enumerate storage pools, and each qualifying pool is paired
	 * with that primordial path. With no device mappings the iterator completes empty.
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath objectName, String[] propertyList,
		String filterQueryLanguage, String filterQuery, boolean continueOnError,
		boolean isObjectPath, Hashtable<String, Object> addedProperties, ReferenceInfo refInfo) throws WBEMException {

		Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();

		try {


			for ( RMIObjectMapping device: devices ) {
				CIMObjectPath opStoragePoolPrimordial = getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject());
			
				// Now get the storage pools association to that pool
				CustomCloseableIterator<CIMInstance> iterStoragePool = new CustomCloseableIterator<CIMInstance>();
				CIMObjectPath opStoragePool = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(), objectName.getNamespace(), getReference2ClassName(), 
					new CIMProperty[] { opStoragePoolPrimordial.getKey("InstanceID") });
				// The filter arguments and continueOnError are forwarded to the pool enumeration;
				// isObjectPath is fixed at false because ConsistsOf must be read from full
				// instances.
				getReference2Instrumentation().enumerate(iterStoragePool, opStoragePool, null, filterQueryLanguage, filterQuery, continueOnError, false, null, null);
				while ( iterStoragePool.hasNext() ) {
					CIMInstance instStoragePool = iterStoragePool.next();
					// Check to see if we are external, if we are, then continue.  No associated primordial pool because
					// there are no InternalLDEVs from GetPool
					CIMProperty<?> cpConsistsOf = instStoragePool.getProperty("ConsistsOf"); 
					// A pool without ConsistsOf is skipped. As in assocEnumerate and
					// refEnumerate, only pools with ConsistsOf equal to UINT16_ONE are kept.
					boolean isExternal = (null != cpConsistsOf) ? !ProviderConstants.UINT16_ONE.equals(cpConsistsOf.getValue()) : true;
					if ( !isExternal ) {
						if ( isObjectPath ) {
							// The association itself is added here, with the primordial path first
							// and the pool path second, the order in which generateInstance reads
							// o[0] and o[1].
							iter.add(generateObjectPath(objectName, opStoragePoolPrimordial, instStoragePool.getObjectPath()));
						} else {
							iter.add(generateInstance(objectName, propertyList, opStoragePoolPrimordial, instStoragePool.getObjectPath()));
						}
					}
				}
			}

			if ( null != iter ) {
				iter.done();
			}

		} catch (WBEMException we) { 
			if ( null != iter ) {
				iter.setException(we);
				iter.close();
			}
			throw we;

		} catch (Throwable th) {
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if ( null != iter ) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	}

	
	/*
	 * Builds the association instance from the primordial pool path and the storage pool path,
	 * adding the SpaceConsumed property computed from the parity group size.
	 */
	@Override
	public CIMInstance generateInstance(CIMObjectPath opObjectName, String[] propList, Object...o) throws Exception {
		CIMObjectPath opAssoc = generateObjectPath(opObjectName, o);

		// o[1] must be the storage pool path; o[0] is used only through generateObjectPath.
		CIMObjectPath opStoragePool = (CIMObjectPath) o[1];
		try {
			CIMProperty<?> key1 = (CIMProperty<?>) opAssoc.getKey(getReference1PropertyName());
			CIMProperty<?> key2 = (CIMProperty<?>) opAssoc.getKey(getReference2PropertyName());
			// The array holds the two reference keys at indexes 0 and 1, and SpaceConsumed is
			// filled in at index 2 below.
			CIMProperty<?> []props = new CIMProperty<?>[3];
			props[0] = key1;
			props[1] = key2;
			
			//
			// build capacity property
			CIMProperty<?> instID = opStoragePool.getKey("InstanceID");
			
			/*
			 * Get the device mapping from the pool
			 */
			RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opStoragePool, "InstanceID");
			// The CAG is found from the device's RMI object and the pool's InstanceID string; when
			// there is no match the method throws instead of reporting zero.
			ChassisArrayGroup cag = ChassisArrayGroup.find(device.getRMIObject(), false, (String)instID.getValue());
			if (cag == null) {
				throw new WBEMException("Unable to find a matching CAG for pool: " + opStoragePool);
			}
			
			long result=0;

			// The parity group is located by the CAG's Fb4 and Pg values, and its size alone makes
			// up result.
			PGInfo pg = PGInfo.find(device.getRMIObject(), cag.getFb4(), cag.getPg());
			if (pg != null) {
				// 512L keeps the product in long arithmetic; for example, LPDEVSize 4,000,000 and
				// SPDEVCount 4 give 4,000,000 × 512 × 4 = 8,192,000,000 bytes, which is beyond the
				// int range.
				long pgSize = pg.getLPDEVSize() * 512L * pg.getSPDEVCount(); // user space in bytes
				result += pgSize;
			} else {
				throw new WBEMException("Unable to match ChassisArrayGroup, " + cag.getFb4() + "." + cag.getPg() + ", to PGInfo");
			}

			// The long result is turned into the UINT64 SpaceConsumed value through BigInteger.
			UnsignedInteger64 value = new UnsignedInteger64(BigInteger.valueOf(result));
			props[2] = new CIMProperty("SpaceConsumed", CIMDataType.UINT64_T, value, false);

			// propList is applied to the keys and to SpaceConsumed alike.
			return new CIMInstance(opAssoc, props).filterProperties(propList);

		} catch (WBEMException we) { 
			throw we;
		} catch (Throwable th) {
			// The not-found WBEMExceptions thrown above pass through unchanged; anything else,
			// such as a failed cast of o[1], becomes CIM_ERR_FAILED.
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
	}

	 /* This method fetches the inst of a class on the basis of a CIMObjectPath and 
	 * propertyList. Both references are resolved through their instrumentations'
	 * getInstance methods before the association instance is generated.
	 */
	@Override
	public CIMInstance getInstance(CIMObjectPath opObjectName, String[] propertyList) throws WBEMException {

		try {

			CIMProperty<?> cpKey;
			// Get the first reference object path
			
			String pnReference1 = getReference1PropertyName();
			cpKey = opObjectName.getKey(pnReference1);
			// A missing key leaves the reference path null.
			CIMObjectPath opReference1 = (cpKey != null) ? ((CIMObjectPath) cpKey.getValue()) : null;

			// Use the first reference to get a concrete instance.
			CIMInstance instReference1 = null;
			// An empty property list is requested because only the object path of the primordial
			// instance is used later.
			try { instReference1 = getReference1Instrumentation().getInstance(opReference1, new String[0]); } 
			catch (WBEMException we ) {} 
			
			// If either reference lookup fails or returns null, control leaves the try block and
			// reaches the CIM_ERR_NOT_FOUND throw at the end.
			if ( null != instReference1 ) {

				// Gets the second reference path key property
				String pnReference2 = getReference2PropertyName();
				cpKey = opObjectName.getKey(pnReference2);
				CIMObjectPath opReference2 = (cpKey != null) ? ((CIMObjectPath) cpKey.getValue()) : null;
				
				// Use the second reference to get a concrete instance.
				CIMInstance instReference2 = null;
				try { instReference2 = getReference2Instrumentation().getInstance(opReference2, null); }
				catch (WBEMException we ) {
					instReference2 = null;
				} 

				// Now create an association instance and return
				if ( null != instReference2) {
					
					//generate the instance, generateInstance should filter the properties
					CIMInstance instReturn = generateInstance(opObjectName, propertyList, instReference1.getObjectPath(), instReference2.getObjectPath());
					
					// The instance is built from the object paths of the two fetched instances,
					// not from the raw key values in opObjectName.
					return instReturn.filterProperties(propertyList);
				}
			}
		} catch (WBEMException we) { 
			throw we;
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
		// Reached only when one of the references was not found; the message is the requested
		// path.
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, opObjectName.toString());
	}			


	/**
	 * Works like assocEnumerate but returns association objects that pair objectName with the
	 * other side, and checks only role. A primordial pool yields one association for each CAG pool
	 * enumerated with its InstanceID, and a CAG pool yields one association to its device's
	 * primordial pool.
	 */
	@Override
	public void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, 
			String role, String[] propertyList, String filterLanguage, String filterQuery, 
			boolean continueOnError, boolean isObjectPath) throws WBEMException {
	
		try {
			// Check to see get an assoc enum
			if ( null != assocName &&  "HITACHI_AllocatedFromStoragePoolPrimordial".equalsIgnoreCase(assocName.getObjectName())) {

				if ( 	objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) && 
						(null == role 		|| role.equalsIgnoreCase(getReference1PropertyName())) ) {
					
					CIMInstance instStoragePoolPrimordial = null;
					// An empty property list is enough here because only the primordial instance's
					// object path is passed on.
					try { instStoragePoolPrimordial = getReference1Instrumentation().getInstance(objectName, new String[0]); }
					catch (WBEMException we) { }

					if ( null != instStoragePoolPrimordial ) {

						// Get the storage pool paths
						CIMObjectPath opStoragePool = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(), objectName.getNamespace(), getReference2ClassName(), 
							new CIMProperty[] { objectName.getKey("InstanceID") });

						CustomCloseableIterator<CIMInstance> iterStoragePool = new CustomCloseableIterator<CIMInstance>();
						getReference2Instrumentation().enumerate(iterStoragePool, opStoragePool, null, null, null, false, false, null, null);
						while ( iterStoragePool.hasNext() ) {
							CIMInstance instStoragePool = iterStoragePool.next();
							// Next make sure it is a CAG pool
							if ( ProviderConstants.UINT16_ONE.equals(instStoragePool.getPropertyValue("ConsistsOf")) ) {
								if ( isObjectPath ) {
									// The primordial path comes first and the pool path second,
									// matching what generateInstance reads as o[1].
									iter.add(generateObjectPath(objectName, instStoragePoolPrimordial.getObjectPath(), instStoragePool.getObjectPath()));
								} else {
									iter.add(generateInstance(objectName, propertyList, instStoragePoolPrimordial.getObjectPath(), instStoragePool.getObjectPath()));
								}
							}
						}
					}

				} else if ( 	objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) && 
								(null == role 		|| role.equalsIgnoreCase(getReference2PropertyName())) ) {
				
					CIMInstance instStoragePool = null;
					// Lookup failures are swallowed, so a pool that cannot be fetched or is not a
					// CAG pool adds nothing.
					try { instStoragePool = getReference2Instrumentation().getInstance(objectName, null); }
					catch (WBEMException we) { }

					// Next make sure it is a CAG pool
					if ( null != instStoragePool && new UnsignedInteger16(1).equals(instStoragePool.getPropertyValue("ConsistsOf")) ) {
						// Next get the device mapping of this pool
						RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "InstanceID");
						if ( isObjectPath ) {
							// The primordial path is generated from the device mapping of
							// objectName's InstanceID and paired with the fetched pool's path.
							iter.add(generateObjectPath(objectName, getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject()), instStoragePool.getObjectPath()));	
						} else {
							iter.add(generateInstance(objectName, propertyList, getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject()), instStoragePool.getObjectPath()));
						}
					}
				}
			}

			// Completion is signalled even when no branch matched, leaving an empty result.
			if ( null != iter ) {
				iter.done();
			}

		} catch (WBEMException we) { 
			if ( null != iter ) {
				// As in the other enumerations, the failure is stored on the iterator and the
				// iterator closed before the exception is rethrown.
				iter.setException(we);
				iter.close();
			}
			throw we;

		} catch (Throwable th) {
			// Non-WBEM throwables are wrapped as CIM_ERR_FAILED so callers see one exception type.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if ( null != iter ) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	}
}
