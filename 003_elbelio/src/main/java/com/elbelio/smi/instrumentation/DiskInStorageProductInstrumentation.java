/*
 * Serves the HITACHI_DiskInStorageProduct association, linking a HITACHI_StorageProduct to the
 * HITACHI_DiskProduct entries of the same device. The constructor wires in two instrumentations.
 * Reference 1 builds storage product paths from a device's model, serial and vendor; reference 2
 * builds disk product paths from a `PDEVInfoEntry`. `enumerate` walks every known device, and
 * `CallbackIMPL` turns each physical-device entry into an association in a per-device iterator;
 * the results are then copied into the caller's iterator. `assocEnumerate` and `refEnumerate`
 * start from one endpoint and either hand the work to the disk product enumeration or build the
 * single storage product on the other side.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.IteratorCallbackIMPL;
import com.elbelio.smi.common.PDEVInfoEntry;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class DiskInStorageProductInstrumentation extends BaseAssocInstrumentation{

	/**
	 * Receives physical-device entries one at a time from `getPDEVInfoEntry`. Iterator, path,
	 * property list and output mode come from the `IteratorCallbackIMPL` fields set in the
	 * constructor.
	 */
	public class CallbackIMPL <E extends PDEVInfoEntry>extends IteratorCallbackIMPL<E>
	{
		public CallbackIMPL (
							 CustomCloseableIterator<?>	iter,
				             boolean						isObjectPath,
				             ReferenceInfo					refInfo,
							 CIMObjectPath					op,
							 String[] 						propertyList
							)
		{
			super(iter,isObjectPath,refInfo,op,propertyList);
		}
		
		@Override
		public boolean returnItem(E item)
		{
			boolean ret = true;
			// Once this callback's iterator is closed, for example after an earlier failure,
			// further items are refused and false is returned.
			if (!mIter.isClosed())
			{
				try
				{
					PDEVInfoEntry entry = item;
					RMIObjectMapping device	= RMIObjectMapping.getRMIObjectMapping(entry.getSerialNumber());
					// The storage product path is rebuilt from the device mapping for the entry's
					// serial, and the disk product path comes from the entry itself. Both become
					// the two references of the association.
					CIMObjectPath opStorageProduct	= getReference1Instrumentation().generateObjectPath(mOP,device.getModel(),device.getSerialNumber(),device.getVendor());
					CIMObjectPath opDiskProduct	= getReference2Instrumentation().generateObjectPath(mOP,entry);
					CIMInstance instAssoc		= generateInstance(mOP,mPropertyList,opStorageProduct,opDiskProduct);
					// The full association instance is always built; in object-path mode only its
					// path is added.
					if (mIsObjectPath)
					{
				  		mIter.add(instAssoc.getObjectPath());
					}
				 	else
				 	{
			  			mIter.add(instAssoc.filterProperties(mPropertyList));
				 	}
				}
				catch (Throwable thrown)
				{
					// A failure closes this callback's iterator with the error attached, so later
					// items for the same device are refused.
					WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,thrown.toString(),null,thrown);
					mIter.setException(we);
					mIter.close();
					ret = false;
				}	
			}
			else
			{
				ret = false;
			}
			
			return ret;
		}
	}
	
	
	/**
	 * The two endpoint instrumentations are looked up by fully qualified class name. "Parent" and
	 * "Child" are their property names.
	 */
	protected DiskInStorageProductInstrumentation()
	{
		super	(
				 "HITACHI_DiskInStorageProduct",
				 "HITACHI_StorageProduct",
				 "Parent",
				 BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageProductInstrumentation"),
				 "HITACHI_DiskProduct",
				 "Child",
				 BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.DiskProductInstrumentation")
				);
	}

	@Override
	public void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String resultClass, String role, String resultRole, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException
	{
		try
		{
			// Set to false when the disk product `enumerate` receives the iterator, so the
			// `done()` below is skipped.
			boolean needToCloseIter = true;
			
			// Any other association name yields an empty result: the iterator is only marked done.
			if   (null != assocName && "HITACHI_DiskInStorageProduct".equalsIgnoreCase(assocName.getObjectName()))
			{
				// Starting from a storage product, role must be null or Parent and resultRole must
				// be null or Child.
				if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) && (null == role || role.equalsIgnoreCase("Parent")) && (null == resultRole || resultRole.equalsIgnoreCase("Child")))
				{
					if (getReference1Instrumentation().instanceExists(objectName))
					{
						// The device is located from the IdentifyingNumber key. A Name search
						// value then limits the disk product enumeration to that device's storage
						// system.
						RMIObjectMapping device	= ProviderLibs.getManagedDeviceFromObjectPath(objectName,"IdentifyingNumber", ".", 0);
						Hashtable<String, Object> depSearchProps = new Hashtable<String, Object>();
						depSearchProps.put("Name",device.getStorageSystemName());
						getReference2Instrumentation().enumerate(iter,objectName,propertyList,filterQueryLanguage,filterQuery,continueOnError,isObjectPath,depSearchProps,null);
						needToCloseIter = false;
					}
				}
				else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) && (null == role || role.equalsIgnoreCase(getReference2PropertyName())) && (null == resultRole || resultRole.equalsIgnoreCase(getReference1PropertyName())))
				{
					if (getReference2Instrumentation().instanceExists(objectName))
					{
						// Starting from a disk product, the device comes from its Name key, and
						// the only result is that device's storage product.
						RMIObjectMapping device	= ProviderLibs.getManagedDeviceFromObjectPath(objectName,"Name");
						if (isObjectPath)
						{
							iter.add(getReference1Instrumentation().generateObjectPath(objectName,device.getModel(),device.getSerialNumber(),device.getVendor()));
						}
						else
						{
							iter.add(getReference1Instrumentation().generateInstance(objectName,propertyList,device.getModel(),device.getSerialNumber(),device.getVendor()));
						}
					}
				}
			}
			
			if (null != iter && needToCloseIter)
			{
				iter.done();
			}		
		}
		catch (WBEMException we)
		{
			// Unlike the firmware enumeration, errors here are both recorded on the iterator and
			// rethrown.
			if (null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		catch (Throwable th)
		{
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,th.toString(),null,th);
			if (null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}	
	}

	@Override
	public void enumerate	(
									CustomCloseableIterator<?>  iter,
									CIMObjectPath				op,
									String[]                    propertyList,
									String						filterQueryLanguage,
									String						filterQuery,
									boolean						continueOnError,
									boolean						isObjectPath,
									Hashtable<String,Object>	expectedValues,
									ReferenceInfo				refInfo
							)
	throws WBEMException
	{
		// All known device mappings are copied into a list that the loop below iterates.
		Collection<RMIObjectMapping> devs = RMIObjectMapping.getAllRMIObjectMappings();
		ArrayList<RMIObjectMapping> devices = new ArrayList<RMIObjectMapping>(devs);
		
		// Each device gets its own iterator, typed to match the requested output, and its own
		// callback.
		List<CustomCloseableIterator<?>> iterList = new ArrayList<CustomCloseableIterator<?>>(devices.size());
		
		try
		{
			for (RMIObjectMapping device : devices)
			{
				CustomCloseableIterator<?> threadIter;
				if (isObjectPath)
				{
					threadIter = new CustomCloseableIterator<CIMObjectPath>();
				}
				else
				{
					threadIter = new CustomCloseableIterator<CIMInstance>();
				}
				iterList.add(threadIter);
				CallbackIMPL<PDEVInfoEntry> callback = new CallbackIMPL<PDEVInfoEntry>(threadIter,isObjectPath,refInfo,op,propertyList);
				PDEVInfoEntry.getPDEVInfoEntry(device.getRMIObject(),callback);
			}
			
			// Results are copied into the caller's iterator one device after another, in the order
			// the devices were listed.
			for (CustomCloseableIterator<?> t : iterList)
			{
				while (t.hasNext())
				{
					if (isObjectPath)
					{
						iter.add((CIMObjectPath)t.next());
					}
					else
					{
						iter.add((CIMInstance)t.next());
					}
				}
			}
		}
		catch (WBEMException we)
		{
			if (null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		catch (Throwable th)
		{
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,th.toString(),null,th);
			if (null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		finally
		{
			// On the error paths the iterator was already closed, so `done()` is skipped.
			if (null != iter && !iter.isClosed())
			{
				iter.done();
			}
		}	
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList)	throws WBEMException
	{
		try
		{
			String pnStorageProduct = getReference1PropertyName();
			// Each reference key must hold a CIMObjectPath. If either is missing, the method ends
			// in CIM_ERR_NOT_FOUND.
			CIMObjectPath opStorageProduct = (null != op.getKey(pnStorageProduct)) ? (CIMObjectPath) op.getKey(pnStorageProduct).getValue() : null;
			String pnDiskProduct = getReference2PropertyName();
			CIMObjectPath opDiskProduct = (null != op.getKey(pnDiskProduct)) ? (CIMObjectPath) op.getKey(pnDiskProduct).getValue() : null;
			
			if ((null != opStorageProduct) && (null != opDiskProduct))
			{
				CIMInstance instStorageProduct = getReference1Instrumentation().getInstance(opStorageProduct, null);
				CIMInstance instDiskProduct = getReference2Instrumentation().getInstance(opDiskProduct, null);
				if (null != instStorageProduct && null != instDiskProduct)
				{
					// The association is built from the paths of the instances the endpoint
					// instrumentations returned, not from the paths in `op`.
					return generateInstance(op, propertyList, instStorageProduct.getObjectPath(), instDiskProduct.getObjectPath());
				}
			}
			
			throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND,op.toString());
		}
		catch (WBEMException we)
		{
			throw we;
		}
		catch (Throwable th)
		{
			throw new WBEMException(WBEMException.CIM_ERR_FAILED,th.toString(),null,th);
		}
	}

	@Override
	public void refEnumerate	(
								CustomCloseableIterator<?>	iter,
								CIMObjectPath				assocName,
								CIMObjectPath				objectName,
								String						role,
								String[]					propertyList,
								String						filterQueryLanguage,
								String						filterQuery,
								boolean						continueOnError,
								boolean						isObjectPath
								)	
	throws WBEMException
	{
		try
		{
			boolean needToCloseIter = true;
			
			if (null != assocName && "HITACHI_DiskInStorageProduct".equalsIgnoreCase(assocName.getObjectName()))
			{
				String cnStorageProduct = getReference1ClassName();
				String cnDiskProduct = getReference2ClassName();
				String pnStorageProduct = getReference1PropertyName();
				String pnDiskProduct = getReference2PropertyName();
				// Starting from a storage product, role must be null or the storage product
				// property name.
				if (objectName.getObjectName().equalsIgnoreCase(cnStorageProduct) && (null == role || role.equalsIgnoreCase(getReference1PropertyName())))
				{
					CIMInstance instStorageProduct = null;
					// A lookup that throws WBEMException leaves the instance null, so the request
					// ends with an empty, done iterator.
					try
					{
						instStorageProduct = getReference1Instrumentation().getInstance(objectName,null);
					}
					catch (WBEMException we)
					{
						// Don't care if this is null
					}
					
					if (null != instStorageProduct)
					{
						// A keyless disk product path carries the host and namespace of
						// `objectName` into the enumeration.
						CIMObjectPath opDiskProduct = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(), objectName.getNamespace(), getReference2ClassName(), null, objectName.getXmlSchemaName());
						RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath	(
																									objectName,
																									"IdentifyingNumber",
																									".",
																									0
																								);
						Hashtable<String,Object> depSearchProps = new Hashtable<String,Object>();
						depSearchProps.put("Name",device.getStorageSystemName());
						// The disk product `enumerate` is asked only for object paths with an
						// empty property list. The caller's `propertyList` and `isObjectPath`, the
						// storage product path and both property names travel in `refInfo`
						// instead.
						ReferenceInfo refInfo = new ReferenceInfo(instStorageProduct.getObjectPath(),null,pnStorageProduct,pnDiskProduct,propertyList,isObjectPath,this);
						
						getReference2Instrumentation().enumerate	(
																	 iter,
																	 opDiskProduct,
																	 new String[] {},
																	 null,
																	 null,
																	 continueOnError,
																	 true,
																	 depSearchProps,
																	 refInfo
																	);
						
						needToCloseIter = false;
					}						 
					
				}
				else if (objectName.getObjectName().equalsIgnoreCase(cnDiskProduct) && (null == role || role.equalsIgnoreCase(pnDiskProduct)))
				{
					CIMInstance instDiskProduct = null;
					try
					{
						instDiskProduct = getReference2Instrumentation().getInstance(objectName,null);
					}
					catch (WBEMException we)
					{
						// Don't care if this is null
					}
					
					if (null != instDiskProduct)
					{
						// Starting from a disk product, exactly one association is produced,
						// pointing to its device's storage product.
						RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName,"Name");
						CIMObjectPath opStorageProduct = getReference1Instrumentation().generateObjectPath(objectName,device.getModel(),device.getSerialNumber(),device.getVendor());
						if (isObjectPath)
						{
							iter.add(generateObjectPath(objectName,opStorageProduct,instDiskProduct.getObjectPath()));
						}
						else
						{
							iter.add(generateInstance(objectName,propertyList,opStorageProduct,instDiskProduct.getObjectPath()));
						}
					}
				}
			}
			
			if (null != iter && needToCloseIter)
			{
				iter.done();
			}
		}
		catch (WBEMException we)
		{
			if (null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		catch (Throwable th)
		{
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,th.toString(),null,th);
			if (null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}			
	}
}
