/*
 * Serves the thin-provisioning pool setting CIM class for enumeration and single-instance lookup.
 * enumerate resolves the managed devices from the request path and any expected InstanceID, then
 * asks ThinPool.getThinPools for each device. It passes a CallbackHandler, which turns each pool
 * into a reference, an object path or a full instance and adds it to the caller's iterator.
 * getInstance reads the pool number from the InstanceID key and looks it up with ThinPool.find.
 * generateInstance builds on generateObjectPath, so the key is built the same way on every path.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.IteratorCallbackIMPL;
import com.elbelio.smi.common.PassthruIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.ThinPool;

import java.math.BigInteger;
import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

public class ThinProvisioningPoolSettingInstrumentation extends BaseInstrumentation
{

	/**
	 * On failure the iterator gets the exception and is closed before the exception is rethrown,
	 * so the consumer sees the error rather than a silently short result.
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter,
			CIMObjectPath op,
			String[] propertyList,
			String filterQueryLanguage,
			String filterQuery,
			boolean continueOnError,
			boolean isObjectPath,
			Hashtable<String, Object> expectedValues,
			ReferenceInfo refInfo
	) throws WBEMException
	{

		/* Our enumerate method was called. Get all of managed
		 * devices for this class */
		List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(
				op,
				"InstanceID",
				".",
				2,
				expectedValues,
				"InstanceID",
				".",
				1);

		try
		{
			// Stays -1 unless an InstanceID is among the expected values; otherwise it is the
			// trailing part of that ID after the separator.
			short poolID = -1;

			if (expectedValues != null)
			{
				String expVal = (String) expectedValues.get("InstanceID");

				if (expVal != null)
				{
					String pool = ProviderLibs.getEndString(expVal, ProviderConstants.ID_SEPERATOR_AS_CHAR);
					// A non-numeric or out-of-range value (such as "40000") throws
					// NumberFormatException, which the Throwable branch reports as CIM_ERR_FAILED.
					poolID = Short.parseShort(pool);
				}
			}

			// One wrapper is shared by every device's callback, so results from all devices land
			// in the same caller iterator.
			PassthruIterator<?> deviceIter = new PassthruIterator<Object>(iter);

			for (RMIObjectMapping device : devices)
			{
				CallbackHandler<ThinPool> callback = new CallbackHandler<ThinPool>(deviceIter, isObjectPath, refInfo, op, propertyList);

				ThinPool.getThinPools(device.getRMIObject(), callback, poolID, true);
			}
		}
		catch (WBEMException we)
		{
			// The iterator may be null, so it is only marked and closed when present.
			if (null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		catch (Throwable th)
		{
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);

			if (null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		finally
		{
			// Both error branches have already closed the iterator, so done() runs only after a
			// successful pass over all devices.
			if (null != iter && !iter.isClosed())
			{
				iter.done();
			}
		}

	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	@Override
	public CIMInstance generateInstance(CIMObjectPath op,
			String[] propList,
			Object... args) throws Exception
	{
		// Builds the path first, which also validates args; its single InstanceID key is reused as
		// the instance's first property.
		CIMObjectPath retOP = generateObjectPath(op, args);

		CIMProperty<?>[] keys = retOP.getKeys();

		// Apart from the key, every property is a fixed value that does not depend on the pool.
		CIMProperty<?>[] props = new CIMProperty<?>[] {
				keys[0],
				new CIMProperty("DataOrganization", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO, false),
				new CIMProperty<String>("CUImage", CIMDataType.STRING_T, null, false),
				new CIMProperty<String>("SubsystemID", CIMDataType.STRING_T, null, false),
				new CIMProperty<String>("EmulatedDevice", CIMDataType.STRING_T, null, false),
				new CIMProperty("ThinProvisionedPoolType", CIMDataType.UINT16_T, ProviderConstants.UINT16_EIGHT, false),
				new CIMProperty("ThinProvisionedInitialReserve", CIMDataType.UINT64_T, ProviderConstants.UINT64_ZED, false),
				new CIMProperty<Boolean>("NoSinglePointOfFailure", CIMDataType.BOOLEAN_T, Boolean.valueOf(false), false),
				new CIMProperty("DataRedundancyMax", CIMDataType.UINT16_T, ProviderConstants.UINT16_ONE, false),
				new CIMProperty("DataRedundancyMin", CIMDataType.UINT16_T, ProviderConstants.UINT16_ONE, false),
				new CIMProperty("DataRedundancyGoal", CIMDataType.UINT16_T, ProviderConstants.UINT16_ONE, false),
				new CIMProperty("PackageRedundancyMax", CIMDataType.UINT16_T, ProviderConstants.UINT16_ZED, false),
				new CIMProperty("PackageRedundancyMin", CIMDataType.UINT16_T, ProviderConstants.UINT16_ZED, false),
				new CIMProperty("PackageRedundancyGoal", CIMDataType.UINT16_T, ProviderConstants.UINT16_ZED, false),
				new CIMProperty("DeltaReservationMax", CIMDataType.UINT8_T, ProviderConstants.UINT8_100, false),
				new CIMProperty("DeltaReservationMin", CIMDataType.UINT8_T, ProviderConstants.UINT8_100, false),
				new CIMProperty("DeltaReservationGoal", CIMDataType.UINT8_T, ProviderConstants.UINT8_100, false),
				new CIMProperty("ChangeableType", CIMDataType.UINT16_T, ProviderConstants.UINT16_ZED, false),
				new CIMProperty<Integer>("ExtentStripeLength", CIMDataType.UINT16_T, null, false),
				new CIMProperty<Integer>("ExtentStripeLengthMax", CIMDataType.UINT16_T, null, false),
				new CIMProperty<Integer>("ExtentStripeLengthMin", CIMDataType.UINT16_T, null, false),
				new CIMProperty<Integer>("ParityLayout", CIMDataType.UINT16_T, null, false),
				new CIMProperty<String>("ElementName", CIMDataType.STRING_T, "UNKNOWN", false),
				new CIMProperty<String>("Caption", CIMDataType.STRING_T, "UNKNOWN", false),
				new CIMProperty<String>("Description", CIMDataType.STRING_T, "UNKNOWN", false),
				new CIMProperty("ExtentType", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO, false)
		};
		// Drops any property not named in propList.
		return new CIMInstance(retOP, props).filterProperties(propList);
	}

	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... args) throws Exception
	{

		// Rejects args that do not hold a ThinPool before the cast on the next line.
		ProviderLibs.validateVARArgs(new Class[] {ThinPool.class}, args, "HITACHI_ThinProvisioningPoolSetting");
		ThinPool tp = (ThinPool) args[0];

		RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(tp.getSerialNumber());
		// The key combines the storage system name of the device that owns the pool's serial
		// number with the pool ID. The remaining parts are passed as null.
		String keyValue = ProviderLibs.createInstanceID("HITACHI_ThinProvisioningPoolSetting", device.getStorageSystemName(), null, BigInteger.valueOf(tp.getPoolID()), null);

		CIMProperty<?>[] keys = new CIMProperty<?>[] {
				new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, keyValue, true),
		};

		// Scheme, host, port, namespace and schema come from the incoming path; only the class
		// name and keys are replaced.
		return new CIMObjectPath(op.getScheme(),
				op.getHost(),
				op.getPort(),
				op.getNamespace(),
				"HITACHI_ThinProvisioningPoolSetting",
				keys,
				op.getXmlSchemaName());
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException
	{
		// The device is resolved from the InstanceID of the requested path before the pool is
		// looked up.
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "InstanceID", ".", 2);

		try
		{
			String instID = (null != op.getKey("InstanceID")) ? (String) op.getKey("InstanceID").getValue() : null;
			String strPoolID = ProviderLibs.getEndString(instID, ProviderConstants.ID_SEPERATOR_AS_CHAR);
			// A malformed pool number throws here and becomes CIM_ERR_FAILED rather than
			// CIM_ERR_NOT_FOUND.
			short poolID = Short.valueOf(strPoolID).shortValue();

			// Only pools of the AOU type are searched.
			ThinPool data = ThinPool.find(device.getRMIObject(), poolID, ThinPool.ThinPoolType.AOU);

			if (data != null)
			{
				return generateInstance(op, propertyList, data);
			}
		}
		catch (WBEMException we)
		{
			throw we;
		}
		catch (Throwable th)
		{
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}

		// Reached only when find returns null, meaning no matching pool exists on the device.
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	}

	/**
	 * Converts each pool delivered by ThinPool.getThinPools into output on the shared iterator.
	 */
	private class CallbackHandler<E extends ThinPool> extends IteratorCallbackIMPL<E>
	{
		protected CallbackHandler(CustomCloseableIterator<?> iter, boolean isObjectPath, ReferenceInfo refInfo, CIMObjectPath op, String[] propertyList)
		{
			super(iter, isObjectPath, refInfo, op, propertyList);
		}

		@Override
		public boolean returnItem(E item)
		{
			boolean ret = true;

			// Once the iterator is closed, nothing more is added and false is returned to the
			// caller.
			if (!mIter.isClosed())
			{
				try
				{
					ThinPool tp = (ThinPool) item;

					// A reference request takes precedence over an object-path request, and full
					// instances are built only when neither applies.
					if (null != mRefInfo)
					{
						mRefInfo.addReference(mIter, generateObjectPath(mOP, tp));
					}
					else if (mIsObjectPath)
					{
						CIMObjectPath objToAdd = generateObjectPath(mOP, tp);
						mIter.add(objToAdd);
					}
					else
					{
						CIMInstance instToAdd = generateInstance(mOP, mPropertyList, tp);
						mIter.add(instToAdd);
					}
				}
				catch (Throwable thrown)
				{
					// The failure closes the iterator. This item still returns true, but every
					// later call returns false through the closed check.
					WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, thrown.toString(), null, thrown);

					mIter.setException(we);
					mIter.close();
				}
			}
			else
			{
				ret = false;
			}

			return ret;
		}

	}

}
