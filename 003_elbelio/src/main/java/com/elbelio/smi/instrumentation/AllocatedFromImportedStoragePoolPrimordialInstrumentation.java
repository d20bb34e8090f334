/*
 * Serves the CIM association that links a primordial imported storage pool (reference 1, the
 * Antecedent) to storage pools (reference 2, the Dependent), answering enumerate, getInstance,
 * associator and reference queries. Links are not stored: each call recomputes them by enumerating
 * storage pools through the reference 2 instrumentation, filtered by a SystemName taken from the
 * primordial pool's InstanceID key, and keeping only pools whose ConsistsOf equals the value two.
 * The enumeration methods fill a caller-owned CustomCloseableIterator. On success they mark it
 * done; on failure they set the exception and close it before rethrowing. generateInstance builds
 * the association instance that getInstance, enumerate and refEnumerate return.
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
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

/**
 * The constructor fixes the reference class names, property names and peer instrumentations, and
 * the getReference accessors read them back.
 */
public class AllocatedFromImportedStoragePoolPrimordialInstrumentation extends
		BaseAssocInstrumentation {

	/**
	 * Reference 1 is the primordial imported pool class in the Antecedent role, and reference 2 is
	 * the storage pool class in the Dependent role. Each peer instrumentation is looked up by its
	 * class name, so both must be obtainable from BaseInstrumentation when this object is built.
	 */
	protected AllocatedFromImportedStoragePoolPrimordialInstrumentation() {
		super("HITACHI_AllocatedFromImportedStoragePoolPrimordial", // instrumentationName
				"HITACHI_ImportedStoragePoolPrimordial", // Reference
														 // 1
														 // ClassName
				"Antecedent", // Reference 1 PropertyName
				BaseInstrumentation
						.getInstrumentationInstance(ImportedStoragePoolPrimordialInstrumentation.class
								.getName()), // Reference 1 Instrumentation
				"HITACHI_StoragePool", // Reference 2
									   // ClassName
				"Dependent", // Reference 2 PropertyName
				BaseInstrumentation
						.getInstrumentationInstance(StoragePoolInstrumentation.class
								.getName())); // Reference 2 Instrumentation
	}

	// Verify that the two objectPaths are implicitly associated with the given
	// assocName else throws out
	// WBEMException
	@Override
	public void assocEnumerate(final CustomCloseableIterator<?> iter,
							   final CIMObjectPath assocName,
							   final CIMObjectPath objectName,
							   final String resultClass,
							   final String role,
							   final String resultRole,
							   final String[] propertyList,
							   final String filterQueryLanguage,
							   final String filterQuery,
							   final boolean continueOnError,
							   final boolean isObjectPath,
							   final boolean shouldTestInst)
			throws WBEMException {
		try {
			// Any other association name falls through to done with nothing added, so the caller
			// sees an empty result rather than an error.
			if ((null != assocName)
					&& ("HITACHI_AllocatedFromImportedStoragePoolPrimordial"
						.equalsIgnoreCase(assocName.getObjectName()))) {

				// A null role or resultRole acts as a wildcard. A non-null role must name the side
				// objectName plays, and a non-null resultRole the opposite side, both compared
				// without case.
				if (objectName.getObjectName().equalsIgnoreCase(
						this.getReference1ClassName())
						&& ((null == role) || role
								.equalsIgnoreCase(this.getReference1PropertyName()))
						&& ((null == resultRole) || resultRole
								.equalsIgnoreCase(this.getReference2PropertyName()))) {
					CIMInstance instImportedStoragePoolPrimordial = null;

					// A lookup failure is swallowed and leaves the instance null, so an unknown
					// primordial pool yields an empty result instead of an error.
					try {
						// Check and throw WBEMException if Instance is not
						// available listed Profile(s).
						instImportedStoragePoolPrimordial = this
								.getReference1Instrumentation().getInstance(
										objectName, new String[0]);
					} catch (WBEMException we) {
						// No need to do anything here
					}
					// The storage pool path below is class-level, with no keys, on the same
					// scheme, host, port and namespace as objectName, so the search properties
					// rather than a key scope the enumeration.
					if (null != instImportedStoragePoolPrimordial) {
						// Get list of all StoragePoolInstances.
						CIMObjectPath opStoragePool = new CIMObjectPath(
								objectName.getScheme(),
								objectName.getHost(), objectName.getPort(),
								objectName.getNamespace(),
								this.getReference2ClassName(), null);

						CustomCloseableIterator<CIMInstance> iterStoragePool = new CustomCloseableIterator<CIMInstance>();
						// Example: an objectName whose InstanceID key is "A" gives the search
						// table {SystemName=A}, which is passed as the expected values of the pool
						// enumeration.
						Hashtable<String, Object> expectedVals = this
								.getReference1SearchProperties(objectName);
						this.getReference2Instrumentation().enumerate(
								iterStoragePool, opStoragePool, null, null,
								null, false, false, expectedVals, null);

						// The pool enumeration fills a local iterator first; only pools whose
						// ConsistsOf matches are copied to the caller's iterator.
						while (iterStoragePool.hasNext()) {
							CIMInstance instStoragePool = iterStoragePool
									.next();

							// Check just to be sure instance returned satisfies
							// the search for Primordial Pool.
							if (ProviderConstants.UINT16_TWO
									.equals(instStoragePool
											.getPropertyValue("ConsistsOf"))) {
								// Associators return the far-side object itself, either the pool
								// path or the pool instance trimmed to propertyList, not the
								// association.
								if (isObjectPath) {
									iter
											.add(instStoragePool
													.getObjectPath());
								} else {
									iter
											.add(instStoragePool
													.filterProperties(propertyList));
								}

							}
						}
					}
				} else if (objectName.getObjectName().equalsIgnoreCase(
						this.getReference2ClassName())
						&& ((null == role) || role
								.equalsIgnoreCase(this.getReference2PropertyName()))
						&& ((null == resultRole) || resultRole
								.equalsIgnoreCase(this.getReference1PropertyName()))) {
					// In the reverse direction, starting from a storage pool, the associated
					// primordial pool is rebuilt from the managed device mapping rather than found
					// by enumeration.
					CIMInstance instStoragePool = null;

					try {
						// Check and throw WBEMException if Instance is not
						// available listed Profile(s).
						// Additional check to return only valid
						// StoragePoolInstances that actually associate with any
						// ImportedStoragePoolPrimordial.
						instStoragePool = this.getReference2Instrumentation()
								.getInstance(objectName, null);
					} catch (WBEMException we) {
						// No need to do anything here
					}
					// Only pools with ConsistsOf equal to two are linked; for any other pool
					// nothing is added.
					if ((null != instStoragePool)
							&& new UnsignedInteger16(2)
									.equals(instStoragePool
											.getPropertyValue("ConsistsOf"))) {

						// The device mapping is resolved from the InstanceID key of the fetched
						// pool's own path and is then used to generate the primordial pool path or
						// instance.
						RMIObjectMapping device = ProviderLibs
								.getManagedDeviceFromObjectPath(instStoragePool
										.getObjectPath(),
										"InstanceID");

						if (isObjectPath) {
							iter
									.add(this.getReference1Instrumentation()
											.generateObjectPath(objectName,
													device.getRMIObject()));
						} else {
							CIMInstance instImportedStoragePoolPrimordial = this
									.getReference1Instrumentation()
									.generateInstance(objectName, propertyList,
											device.getRMIObject());
							iter
									.add(instImportedStoragePoolPrimordial
											.filterProperties(propertyList));
						}

					}
				}
			}
			// The result is marked complete only after all adds, so consumers see the end of
			// results once the whole walk has succeeded.
			if (null != iter) {
				iter.done();
			}
		} catch (WBEMException we) {
			// The exception is recorded on the iterator and the iterator is closed before
			// rethrowing, so a consumer reading it also learns of the error.
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}

			throw we;
		} catch (Throwable th) {
			// Any other throwable, runtime errors included, is wrapped as CIM_ERR_FAILED with the
			// cause kept.
			WBEMException we = new WBEMException(
					WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}

			throw we;
		}
	}

	// isObjectPath = true indicates to generate only object path else generate
	// the instance
	@Override
	public void enumerate(final CustomCloseableIterator<?> iter,
						  final CIMObjectPath objectName,
						  final String[] propertyList,
						  final String filterQueryLanguage,
						  final String filterQuery,
						  final boolean continueOnError,
						  final boolean isObjectPath,
						  final Hashtable<String, Object> expectedValues,
						  final ReferenceInfo refInfo)
			throws WBEMException {
		// Every association instance is enumerated by walking each managed device mapping,
		// deriving its primordial pool path and pairing that path with each matching storage pool.
		Collection<RMIObjectMapping> devices = RMIObjectMapping
				.getAllRMIObjectMappings();

		try {
			// For each managed device, prepare a Primordial Pool
			// Object and check with Pool Class(es).
			for (RMIObjectMapping device : devices) {
				// Generate the OP of the primordialPool for super class to
				// handle.
				CIMObjectPath opImportedStoragePoolPrimordial = this
						.getReference1Instrumentation().generateObjectPath(
								objectName, device.getRMIObject());

				CustomCloseableIterator<CIMInstance> iterStoragePool = new CustomCloseableIterator<CIMInstance>();

				CIMObjectPath opStoragePool = new CIMObjectPath(objectName
						.getScheme(), objectName.getHost(), objectName
						.getPort(), objectName.getNamespace(), this
						.getReference2ClassName(), null);
				// Only TotalManagedSpace and ConsistsOf are requested: ConsistsOf for the filter
				// below, and TotalManagedSpace for the SpaceConsumed value that generateInstance
				// derives.
				String[] spPropList = {"TotalManagedSpace", "ConsistsOf"};
				// The SystemName filter comes from the generated primordial path's InstanceID, so
				// each device's pass yields only pools with that system name.
				Hashtable<String, Object> expectedVals = this
						.getReference1SearchProperties(opImportedStoragePoolPrimordial);
				this.getReference2Instrumentation().enumerate(iterStoragePool,
						opStoragePool, spPropList, filterQueryLanguage,
						filterQuery, continueOnError, false, expectedVals,
						null);

				while (iterStoragePool.hasNext()) {
					CIMInstance instStoragePool = iterStoragePool.next();

					// Check just to be sure instance returned satisfies the
					// search for Primordial Pool.
					CIMProperty<?> cpConsistsOf = instStoragePool
							.getProperty("ConsistsOf");
					// A pool lacking the ConsistsOf property gets isExternal false and is skipped.
					boolean isExternal = (null != cpConsistsOf) ? ProviderConstants.UINT16_TWO
							.equals(cpConsistsOf.getValue())
							: false;

					if (isExternal) {
						// Here the association itself is returned, unlike in associators: its path
						// combines the primordial path and the pool path.
						if (isObjectPath) {
							iter
									.add(generateObjectPath(objectName,
															opImportedStoragePoolPrimordial,
															instStoragePool.getObjectPath()));
						} else {
							iter
									.add(generateInstance(objectName,
														  propertyList,
														  opImportedStoragePoolPrimordial,
														  instStoragePool));
						}
					}
				}
			}
			if (null != iter) {
				iter.done();
			}
		} catch (WBEMException we) {
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}

			throw we;
		} catch (Throwable th) {
			WBEMException we = new WBEMException(
					WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}

			throw we;
		}
	}

	@Override
	public CIMInstance generateInstance(final CIMObjectPath objectName,
										final String[] propertyList,
										final Object... o)
			throws Exception {
		// Expects o[0] to be the primordial pool path and o[1] the storage pool instance. With
		// fewer than two arguments it throws IllegalArgumentException naming the association
		// class, and a wrong type in either slot raises ClassCastException.
		CIMInstance ci = null;

		// Pre-Req: Instance check happens before instance is being generated.
		if ((null != o) && (o.length >= 2)) {
			CIMObjectPath primordialPool = (CIMObjectPath) o[0];
			CIMInstance instStoragePool = (CIMInstance) o[1];
			// The inherited generateObjectPath builds the association path, and its two reference
			// keys become the instance's first two properties.
			CIMObjectPath opAssoc = generateObjectPath(
					objectName,
					primordialPool,
					instStoragePool.getObjectPath());

			// Collect the two reference keys of the association
			CIMProperty<?> key1 = opAssoc
					.getKey(this.getReference1PropertyName()); // "Antecedent"
			CIMProperty<?> key2 = opAssoc.getKey(this
					.getReference2PropertyName()); // "Dependent"

			CIMProperty<?>[] props = new CIMProperty<?>[3];

			// SpaceConsumed takes the pool's TotalManagedSpace; if the pool instance lacks that
			// property, the value stays null but the property is still present. Example: a
			// TotalManagedSpace of 1000 gives a SpaceConsumed of 1000.
			UnsignedInteger64 value = null;
			if (null != instStoragePool) {
				CIMProperty<?> sc = instStoragePool
						.getProperty("TotalManagedSpace");
				if (sc != null) {
					value = (UnsignedInteger64) sc.getValue();
				}
			}

			props[0] = key1;
			props[1] = key2;
			props[2] = new CIMProperty<UnsignedInteger64>(
					"SpaceConsumed",
					CIMDataType.UINT64_T, value, false);

			ci = new CIMInstance(opAssoc, props);
		} else {
			throw new IllegalArgumentException(
					ProviderConstants.GENERATE_INSTANCE_ILLEGAL_ARGUMENT
							+ " "
							+ "HITACHI_AllocatedFromImportedStoragePoolPrimordial");
		}
		// The result is trimmed to propertyList before it is returned.
		return ci.filterProperties(propertyList);
	}

	// Check for Instance before populating data related to it.
	@Override
	public CIMInstance getInstance(final CIMObjectPath opObjectName, String[] propertyList)
			throws WBEMException {
		try {
			String pnReference1 = this.getReference1PropertyName();
			// Reads the Antecedent key as an object path; a missing key gives null, which is then
			// handed to the reference 1 lookup.
			CIMObjectPath opReference1 = opObjectName.getKey(pnReference1) != null ? (CIMObjectPath) opObjectName
					.getKey(pnReference1).getValue()
					: null;


			CIMInstance instReference1 = null;
			// A failed lookup is swallowed here, so the caller gets CIM_ERR_NOT_FOUND at the end
			// of the method instead of the peer's own error.
			try {
				// Check and throw WBEMException if Instance is not available
				// listed Profile(s).
				instReference1 = this.getReference1Instrumentation()
						.getInstance(opReference1, null);
			} catch (WBEMException we) {
				// No need to do anything here
			}

			// Both ends must exist before the association is generated; the first missing end is
			// logged at finest level.
			if (null != instReference1) {
				String pnReference2 = this.getReference2PropertyName();
				CIMObjectPath opReference2 = opObjectName.getKey(pnReference2) != null ? (CIMObjectPath) opObjectName
						.getKey(pnReference2).getValue()
						: null;

				CIMInstance instReference2 = null;
				try {
					// Check and throw WBEMException if Instance is not
					// available listed Profile(s).
					instReference2 = this.getReference2Instrumentation()
							.getInstance(opReference2, null);
				} catch (WBEMException we) {
					// No need to do anything here
				}

				// The instance is built from the path of the fetched primordial instance rather
				// than from the key in the request.
				if (null != instReference2) {
					CIMInstance instReturn = generateInstance(opObjectName,
							propertyList, instReference1.getObjectPath(),
							instReference2);
					return instReturn.filterProperties(propertyList);
				} else {
					mLogger.finest("Unable to find instance: " + opReference2);
				}
			} else {
				mLogger.finest("Unable to find instance: " + opReference1);
			}
		} catch (WBEMException we) {
			throw we;
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED,
					th.toString(), null, th);
		}

		// Reached whenever either end is missing; the message is the requested path.
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND,
				opObjectName.toString());
	}

	@Override
	public Hashtable<String, Object> getReference1SearchProperties(
			final CIMObjectPath opRef2) {
		// Maps the InstanceID key of the given path to a SystemName search value; a missing key or
		// a null value yields an empty table. Null is checked before put because Hashtable rejects
		// null values, and a non-String InstanceID raises ClassCastException.
		Hashtable<String, Object> ret = new Hashtable<String, Object>();
		CIMProperty<?> cpInstID = opRef2.getKey("InstanceID");
		if (null != cpInstID) {
			String instID = (String) cpInstID.getValue();
			if (null != instID) {
				ret.put("SystemName", instID);
			}
		}
		return ret;
	}

	@Override
	public Hashtable<String, Object> getReference2SearchProperties(
			final CIMObjectPath opRef1) {
		// Same mapping as getReference1SearchProperties: an InstanceID of "A" becomes
		// {SystemName=A}, and the table is empty if the key is absent.
		Hashtable<String, Object> ret = new Hashtable<String, Object>();
		CIMProperty<?> cpInstID = opRef1.getKey("InstanceID");
		if (null != cpInstID) {
			String instID = (String) cpInstID.getValue();
			if (null != instID) {
				ret.put("SystemName", instID);
			}
		}
		return ret;
	}

	@Override
	public void refEnumerate(final CustomCloseableIterator<?> iter,
							 final CIMObjectPath assocName,
							 final CIMObjectPath objectName,
							 final String role,
							 final String[] propertyList,
							 final String filterQueryLanguage,
							 final String filterQuery,
							 final boolean continueOnError,
							 final boolean isObjectPath)
			throws WBEMException {
		try {
			// Reference queries follow the same routing as associators but return association
			// objects, and only role is checked because there is no result role.
			if ((null != assocName)
					&& ("HITACHI_AllocatedFromImportedStoragePoolPrimordial"
						.equalsIgnoreCase(assocName.getObjectName()))) {

				if (objectName.getObjectName().equalsIgnoreCase(
						this.getReference1ClassName())
						&& ((null == role) || role
								.equalsIgnoreCase(this.getReference1PropertyName()))) {
					// The primordial pool must exist; a lookup failure leaves it null and gives an
					// empty result.
					CIMInstance instImportedStoragePoolPrimordial = null;
					try {
						// Check and throw WBEMException if Instance is not
						// available listed Profile(s).
						instImportedStoragePoolPrimordial = this
								.getReference1Instrumentation().getInstance(
										objectName, new String[]{});
					} catch (WBEMException we) {
						// No need to do anything here
					}
					if (null != instImportedStoragePoolPrimordial) {
						// Get list of all StoragePoolInstances.
						CIMObjectPath opStoragePool = new CIMObjectPath(
								objectName.getScheme(),
								objectName.getHost(), objectName.getPort(),
								objectName.getNamespace(),
								this.getReference2ClassName(), null);
						CustomCloseableIterator<CIMInstance> iterStoragePool = new CustomCloseableIterator<CIMInstance>();
						// The reference 2 search table gives the same SystemName filter as the one
						// the associator branch builds.
						Hashtable<String, Object> expectedVals = this
								.getReference2SearchProperties(objectName);

						this.getReference2Instrumentation().enumerate(
								iterStoragePool, opStoragePool, null, null,
								null, false, false, expectedVals, null);

						while (iterStoragePool.hasNext()) {
							CIMInstance instStoragePool = iterStoragePool
									.next();

							// Check just to be sure instance returned satisfies
							// the search for Primordial Pool.
							if (new UnsignedInteger16(2)
									.equals(instStoragePool
											.getPropertyValue("ConsistsOf"))) {
								// Each match yields the association path or instance built from
								// the fetched primordial path and the pool; generateInstance
								// already trims the instance to propertyList.
								if (isObjectPath) {
									iter
											.add(generateObjectPath(objectName,
													instImportedStoragePoolPrimordial
																	.getObjectPath(),
													instStoragePool.getObjectPath()));
								} else {
									CIMInstance ci = generateInstance(
											objectName,
											propertyList,
											instImportedStoragePoolPrimordial
													.getObjectPath(),
											instStoragePool);
									iter.add(ci);
								}

							}
						}
					}
				} else if (objectName.getObjectName().equalsIgnoreCase(
						this.getReference2ClassName())
						&& ((null == role) || role
								.equalsIgnoreCase(this.getReference2PropertyName()))) {
					// Starting from a storage pool, the pool must exist and have ConsistsOf equal
					// to two; otherwise nothing is added.
					CIMInstance instStoragePool = null;
					try {
						// Check and throw WBEMException if Instance is not
						// available listed Profile(s).
						// Additional check to return only valid
						// StoragePoolInstances that actually associate with any
						// ImportedStoragePoolPrimordial.
						instStoragePool = this.getReference2Instrumentation()
								.getInstance(objectName, null);
					} catch (WBEMException we) {
						// No need to do anything here
					}
					if ((null != instStoragePool)
							&& new UnsignedInteger16(2)
									.equals(instStoragePool
											.getPropertyValue("ConsistsOf"))) {
						// Unlike the associator branch, this branch resolves the device mapping
						// from the request's objectName InstanceID rather than from the fetched
						// pool's path, and then generates the primordial path from it.
						RMIObjectMapping device = ProviderLibs
								.getManagedDeviceFromObjectPath(objectName,
										"InstanceID");

						if (isObjectPath) {
							iter
									.add(generateObjectPath(
											objectName,
											this.getReference1Instrumentation()
													.generateObjectPath(
															objectName,
															device.getRMIObject()),
											instStoragePool.getObjectPath()));

						} else {
							CIMInstance ci = generateInstance(objectName,
									propertyList, this
											.getReference1Instrumentation()
											.generateObjectPath(objectName,
													device.getRMIObject()),
									instStoragePool);

							iter.add(ci);
						}

					}
				}
			}
			// Completion and failure are handled the same way as in the other enumerators: done
			// after all adds, or exception set, iterator closed and rethrown.
			if (null != iter) {
				iter.done();
			}
		} catch (WBEMException we) {
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}

			throw we;
		} catch (Throwable th) {
			WBEMException we = new WBEMException(
					WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}

			throw we;
		}
	}
}
