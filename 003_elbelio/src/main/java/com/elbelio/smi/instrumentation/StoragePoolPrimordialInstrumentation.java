/*
 * Serves the single primordial storage pool of a managed storage system as a CIM provider: it
 * builds that pool's object path and instance, answers GetSupportedSizes, and runs a background
 * polling thread for TotalManagedSpace changes. enumerate and getInstance resolve managed devices
 * through ProviderLibs and hand each device's RMIObjectCache to generateObjectPath and
 * generateInstance. Instance building sums every drive entry's capacity for TotalManagedSpace,
 * then subtracts parity group sizes for RemainingManagedSpace, so the total must be computed
 * first. GetSupportedSizes groups drives that pass the drive-kind and status test by capacity,
 * detail and RPM, and looks up each group with enough drives for the requested RAID level in the
 * static capacity table. The static polling thread is shared by all instances and is started or
 * stopped only by one exact filter query.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.ClosableAddableIteratorCB;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.PDEVInfoEntry;
import com.elbelio.smi.common.PGInfo;
import com.elbelio.smi.common.PrimordialPoolIndicationThread;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.ws.wbem.CloseableAddableIterator;

import java.math.BigInteger;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

import lanvivan.serverux.data.SANRmiException;

/**
 * Extends StoragePoolInstrumentation, using its mLogger, mHandle, setListen4InstMod and
 * extrinsic_GetSupportedSizeRange, and overrides the enumeration, instance, path, space and method
 * hooks for the primordial pool.
 */
public class StoragePoolPrimordialInstrumentation extends
		StoragePoolInstrumentation 
{
	/**
	 * Static, so one polling thread serves every instance of this class; null means no polling is
	 * running, and only the synchronized start and stop methods assign it.
	 */
	private static PrimordialPoolIndicationThread mIndThread = null;

	// Hard coded capacity per RAID level (columns) for each HDD spec capacity (rows).
	private static String[][] SpecCapa2RaidSizeTable = {
			{ "HDDSpecCapa", "RAID1(2D+2D)", "RAID5(3D+1P)", "RAID5(4D+1P)",
					"RAID5(6D+1P)", "RAID5(7D+1P)", "RAID6(6D+2P)",
					"RAID6(12D+2P)", "RAID6(14D+2P)" },
			{ "200GB", "384614912", "576922368", "769229824", "1153844736",
					"1346152192", "1153844736", "2307689472", "2692304384" },
			{ "300GB", "562884096", "844326144", "1125768192", "1688652288",
					"1970094336", "1688652288", "3377304576", "3940188672" },
			{ "400GB", "769230336", "1153845504", "1538460672", "2307691008",
					"2692306176", "2307691008", "4615382016", "5384612352" },
			{ "600GB", "1125768192", "1688652288", "2251536384", "3377304576",
					"3940188672", "3377304576", "6754609152", "7880377344" },
			{ "1.2TB", "2251536896", "3377305344", "4503073792", "6754610688",
					"7880379136", "6754610688", "13509221376", "15760758272" },
			{ "1.6TB", "3435970048", "5153955072", "6871940096",
					"10307910144", "12025895168", "10307910144",
					"20615820288", "24051790336" },
			{ "1.8TB", "3377512448", "5066268672", "6755024896",
					"10132537344", "11821293568", "10132537344",
					"20265074688", "23642587136" },
			{ "3.2TB", "6871944704", "10307917056", "13743889408",
					"20615834112", "24051806464", "20615834112",
					"41231668224", "48103612928" },
			{ "4.0TB", "7648717824", "11473076736", "15297435648",
					"22946153472", "26770512384", "22946153472",
					"45892306944", "53541024768" },
			{ "6.0TB", "11473076736", "17209615104", "22946153472",
					"34419230208", "40155768576", "34419230208",
					"68838460416", "80311537152" },
			{ "6.4TB", "13743894016", "20615841024", "27487788032",
					"41231682048", "48103629056", "41231682048",
					"82463364096", "96207258112" }, };

	/**
	 * Row 0 of the table holds the headers, so this returns the first RAID column header,
	 * RAID1(2D+2D), which getSizeRange uses when the caller gives no Goal.
	 */
	public static String getDefaultRaidLevel()
	{
		return SpecCapa2RaidSizeTable[0][1];
	}

	/**
	 * Groups the drives from pdevs into specCapaMap under a key of spec capacity, a dot, then
	 * drive detail and RPM appended with no separator; for example spec 600GB, detail D1 and RPM
	 * 10000 give 600GB.D110000. Only entries with drive kind 5 and HDD status 0 are added; kind 5
	 * with another status is logged and skipped, and other kinds are skipped silently. Lists
	 * already in the map are appended to, so reusing one map counts drives again.
	 */
	protected static void populateSpecCapaMap(
			CloseableAddableIterator<PDEVInfoEntry> pdevs,
			Map<String, List<PDEVInfoEntry>> specCapaMap)
	{
		mLogger.fine("Iterating free disks");
		for (; pdevs.hasNext();)
		{
			final PDEVInfoEntry pdev = pdevs.next();

			// We are interested in free disks only
			if ((5 == pdev.getDriveKind())
					&& (0 == pdev
							.getHddStatus()))
			{
				final String specCapaStr = pdev.getHddSpecCapacity();

				StringBuilder key = new StringBuilder(specCapaStr);
				key = key.append(".");
				key = key.append(pdev.getHddDriveDetail());
				key = key.append(pdev.getHddRPM());

				// A key seen for the first time gets a new list, so each list ends up holding
				// every qualifying drive with exactly that key.
				List<PDEVInfoEntry> specList = specCapaMap.get(key.toString());

				if (null == specList)
				{
					specList = new ArrayList<PDEVInfoEntry>();
					specCapaMap.put(key.toString(), specList);
				}
				specList.add(pdev);
			} else if (5 == pdev
					.getDriveKind()) 
			{
				mLogger.log(java.util.logging.Level.FINE,
						"HDD status is non-zero: {0}", pdev);
			}
		}

		mLogger.log(java.util.logging.Level.FINE,
				"Done iterating free disks{0}{1}", new Object[]
				{ System.lineSeparator(), specCapaMap });
	}
	/**
	 * Emits one result for each device that ProviderLibs.getManagedDevices returns for op, the
	 * InstanceID key and expectedValues: a reference when refInfo is given, otherwise an object
	 * path or a full instance depending on isObjectPath. On any failure the iterator receives the
	 * exception and is closed before the error is rethrown, with non-WBEM errors wrapped as
	 * CIM_ERR_FAILED.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
			String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
			throws WBEMException
	{

		final List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(
				op, "InstanceID",
				expectedValues);

		try
		{
			for (RMIObjectMapping device : devices)
			{
				if (null != refInfo)
				{
					refInfo.addReference(iter, this.generateObjectPath(op,
							device.getRMIObject()));
				} else if (isObjectPath)
				{
					iter.add(generateObjectPath(op, device.getRMIObject()));
				} else
				{
					iter.add(generateInstance(op, propertyList,
							device.getRMIObject()));
				}
			}

			// done() signals completion only after every device has been added without error.
			if (null != iter)
			{
				iter.done();
			}
		} catch (WBEMException we)
		{
			if (null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			// The caller still gets the original exception after the iterator has been marked
			// failed.
			throw we;
		} catch (final Throwable th)
		{
			final WBEMException we = new WBEMException(
					WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	}

	/**
	 * Writes the Sizes output into pOutArgs[0], so the caller must pass an array with at least one
	 * slot. Only ElementType 2 computes sizes; a missing or other ElementType is logged and
	 * answered with a single zero size. Both paths return code zero, and an empty size list is
	 * replaced by one zero entry so Sizes always has at least one element.
	 */
	protected Object extrinsic_getSupportedSizes(CIMObjectPath pOp,
			CIMArgument<?>[] pInArgs, CIMArgument<?>[] pOutArgs)
			throws WBEMException
	{
		mLogger.fine("Entering Primordial getSupportedSizes");
		UnsignedInteger32 ret;
		final RMIObjectMapping device = ProviderLibs
				.getManagedDeviceFromObjectPath(pOp,
						"InstanceID");

		try
		{
			UnsignedInteger16 elementType = null;
			CIMObjectPath goal = null;

			// reading input parameters ElementType and Goal
			for (final CIMArgument<?> arg : pInArgs)
			{
				// Names match case-insensitively; a repeated name keeps the last value, and a
				// value of the wrong type fails the cast and ends up as CIM_ERR_FAILED.
				if ("ElementType".equalsIgnoreCase(arg.getName()))
					elementType = (UnsignedInteger16) arg.getValue();
				else if ("Goal".equalsIgnoreCase(arg.getName()))
					goal = (CIMObjectPath) arg.getValue();
			}

			final List<UnsignedInteger64> sizes = new ArrayList<UnsignedInteger64>();
			if ((null != elementType)
					&& (2 == elementType.intValue()))
			{
				getSizeRange(device, goal, sizes);

				if (sizes.size() < 1)
				{
					sizes.add(ProviderConstants.UINT64_ZED);
				}

				ret = ProviderConstants.UINT32_ZED;
			} else
			{
				mLogger.log(java.util.logging.Level.SEVERE,
						"{0} is an invalid elementType, only 2 is supported",
						elementType);
				sizes.add(ProviderConstants.UINT64_ZED);
				ret = ProviderConstants.UINT32_ZED;
			}
			pOutArgs[0] = new CIMArgument<UnsignedInteger64[]>(
					"Sizes",
					CIMDataType.UINT64_ARRAY_T,
					sizes.toArray(new UnsignedInteger64[sizes.size()]));
			mLogger.log(java.util.logging.Level.FINE,
					"Primordial getSupportedSizes returning {0}", sizes);

		} catch (final WBEMException we)
		{
			// WBEM errors, such as a Goal path that cannot be resolved in getSizeRange, pass
			// through unchanged.
			throw we;
		} catch (final Throwable e)
		{
			// Other errors are reduced to their innermost cause so the client sees the underlying
			// failure text.
			Throwable t = e;
			while (null != t.getCause())
			{
				t = t.getCause();
			}
			throw new WBEMException(WBEMException.CIM_ERR_FAILED,
					t.toString(), null, t);
		} finally
		{
			mLogger.fine("exiting primordial getSupportedSizes");
		}

		return ret;
	}
	
	/**
	 * Builds the primordial pool instance from the RMIObjectCache in o[0] and trims it to
	 * propList. Name, Caption, Description and ElementName share one string that getEndString
	 * derives from the class name with '_', status is fixed at OK with HealthState 5, and
	 * ReservedSpace is zero. Any failure, a WBEMException included, is logged at its root cause
	 * and rethrown as a new CIM_ERR_FAILED.
	 */
	@Override
	public CIMInstance generateInstance(CIMObjectPath op, String[] propList,
			Object... o) throws WBEMException
	{
		mLogger.fine("Entering StoragePoolPrimordial::generateInstance");
		try
		{
			// The path is built first so the varargs check in generateObjectPath rejects a wrong o
			// before o[0] is cast here.
			CIMObjectPath retOP = generateObjectPath(op, o);

			RMIObjectCache rmiObj = (RMIObjectCache) o[0];
			final String SPCAG = ProviderLibs.getEndString(
					"HITACHI_StoragePoolPrimordial",
					'_');

			// Compute the total managed space;
			final UnsignedInteger64 totalManagedSpace = getTotalManagedSpace(rmiObj
					.getSMISMappingContainer());
			// Remaining space is derived from the total, so this has to run after
			// getTotalManagedSpace.
			final UnsignedInteger64 remainingSpace = getRemainingManagedSpace(
					rmiObj, totalManagedSpace);

			CIMProperty<?>[] keys = retOP.getKeys();
			// keys[0] is the InstanceID key from generateObjectPath; its value is reused as
			// PoolID, so both always carry the same string.
			CIMProperty<?>[] props =
			{
					keys[0], // Assume that it was done properly
					new CIMProperty<String>("Name",
							CIMDataType.STRING_T, SPCAG, false),
					new CIMProperty<UnsignedInteger16>(
							"ConsistsOf",
							CIMDataType.UINT16_T,
							ProviderConstants.UINT16_ONE, false),
					new CIMProperty<Boolean>(
							"Primordial",
							CIMDataType.BOOLEAN_T, Boolean.valueOf(true), false),
					new CIMProperty<UnsignedInteger64>(
							"TotalManagedSpace",
							CIMDataType.UINT64_T, totalManagedSpace, false),
					new CIMProperty<UnsignedInteger64>(
							"RemainingManagedSpace",
							CIMDataType.UINT64_T, remainingSpace, false),

					new CIMProperty<String>(
							"PoolID",
							CIMDataType.STRING_T,(String) keys[0].getValue(), false),
					new CIMProperty<UnsignedInteger16[]>("OperationalStatus",
							CIMDataType.UINT16_ARRAY_T,
							new UnsignedInteger16[]{new UnsignedInteger16(
								ProviderConstants.OP_STATUS_INDEX.OK
										.getStatusValue())}, false),
					new CIMProperty<String[]>(
							"StatusDescriptions",
							CIMDataType.STRING_ARRAY_T,
							new String[]{ProviderConstants
									.getOpStatusDescription(ProviderConstants.OP_STATUS_INDEX.OK)},
							false),
					new CIMProperty<UnsignedInteger16>(
							"HealthState",
							CIMDataType.UINT16_T,
							new UnsignedInteger16(5),
							false),
					new CIMProperty<String>("Caption",
							CIMDataType.STRING_T, SPCAG, false),
					new CIMProperty<String>(
							"Description",
							CIMDataType.STRING_T, SPCAG, false),
					new CIMProperty<String>("ElementName",
							CIMDataType.STRING_T, SPCAG, false),

					new CIMProperty<Boolean>(
							"ElementsShareSpace",
							CIMDataType.BOOLEAN_T,
							Boolean.FALSE, false),
					new CIMProperty<UnsignedInteger64>(
							"ReservedSpace",
							CIMDataType.UINT64_T,
							ProviderConstants.UINT64_ZED, false), };

			return new CIMInstance(retOP, props)
					.filterProperties(propList);
		} catch (Throwable e)
		{
			Throwable th = e;
			while (null != th.getCause())
			{
				th = th.getCause();
			}
			mLogger.log(java.util.logging.Level.SEVERE,
					"Error generating primordial pool instance", th);
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th
					.toString(), null, th);
		} finally
		{
			mLogger.fine("Leaving StoragePoolPrimordial::generateInstance");
		}
	}

	/**
	 * Checks that o starts with an RMIObjectCache, then keys the path on InstanceID set to the
	 * storage system name plus .Primordial, for example SYS1.Primordial for a system named SYS1.
	 * Scheme, host, port, namespace and schema name come from op, while the class name is fixed.
	 */
	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o)
			throws Exception
	{
		ProviderLibs.validateVARArgs(new Class[]
		{ RMIObjectCache.class }, o, "HITACHI_StoragePoolPrimordial");

		// We assume that this is ALWAYS the first element of object.
		RMIObjectCache rmiObj = (RMIObjectCache) o[0];

		StringBuffer keyValue = new StringBuffer(rmiObj.getSMISMappingContainer().getStorageSystemName());
		keyValue.append(".");
		keyValue.append("Primordial");
		CIMProperty<?>[] keys = new CIMProperty<?>[]
		{ new CIMProperty<String>("InstanceID",
				CIMDataType.STRING_T, keyValue.toString(), true) };

		return new CIMObjectPath(op.getScheme(), op.getHost(),
				op.getPort(), op.getNamespace(),
				"HITACHI_StoragePoolPrimordial", keys,
				op.getXmlSchemaName());
	}

	/**
	 * Resolves the managed device for op, then has ProviderLibs split the InstanceID at
	 * ID_SEPERATOR_AS_CHAR into a leading part and a tail. The instance is built only when the
	 * leading part equals the device's storage system name and the tail is exactly Primordial.
	 */
	@Override
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList)
			throws WBEMException
	{
		final RMIObjectMapping device = ProviderLibs
				.getManagedDeviceFromObjectPath(op,
						"InstanceID");

		try
		{
			final CIMProperty<?> cpInstID = op.getKey("InstanceID");

			if (null != cpInstID)
			{
				final String ssName = ProviderLibs.getAllButEndString(
						(String) cpInstID.getValue(),
						ProviderConstants.ID_SEPERATOR_AS_CHAR);
				final String primordial = ProviderLibs.getEndString(
						(String) cpInstID.getValue(),
						ProviderConstants.ID_SEPERATOR_AS_CHAR);

				if ((null != ssName)
						&& (ssName.equals(device.getStorageSystemName()))
						&& ("Primordial".equals(primordial)))
				{
					return generateInstance(op, propertyList,
							device.getRMIObject());
				}
			}
		} catch (final WBEMException we)
		{
			// NOT_FOUND and FAILED keep their code so a not-found result stays distinct from other
			// failures; any other WBEM code is folded into FAILED.
			if ((WBEMException.CIM_ERR_NOT_FOUND == we.getID())
					|| (WBEMException.CIM_ERR_FAILED == we.getID()))
			{
				throw we;
			} else
			{
				throw new WBEMException(WBEMException.CIM_ERR_FAILED, we
						.toString(), null, we);
			}
		} catch (Throwable th)
		{
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th
					.toString(), null, th);
		}
		// Reached when InstanceID is absent or does not name this device's primordial pool; it is
		// thrown outside the try so it is not rewrapped.
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op
				.toString());

	}

	/**
	 * Subtracts from the total the size of each parity group returned for rmiObj, computed as
	 * LPDEVSize times UINT64_512 times SPDEVCount; for example LPDEVSize 1000 and SPDEVCount 4
	 * remove 4000 times that constant. BigInteger keeps the products from overflowing, and a
	 * negative result is clamped to zero because UnsignedInteger64 cannot hold it. A WBEMException
	 * root cause is rethrown as is, and anything else becomes CIM_ERR_FAILED.
	 */
	private UnsignedInteger64 getRemainingManagedSpace(
			RMIObjectCache rmiObj, UnsignedInteger64 totalManagedSpace)
			throws WBEMException
	{
		mLogger.fine("Entering StoragePoolPrimordial::getRemainingManagedSpace");
		try
		{
			BigInteger result = totalManagedSpace.bigIntegerValue();

			final ClosableAddableIteratorCB<PGInfo> callback = new ClosableAddableIteratorCB<PGInfo>();
			// getPGInfos is handed the callback, whose wrapped iterator the loop below reads.
			PGInfo.getPGInfos(rmiObj, callback);
			final CloseableAddableIterator<PGInfo> details = callback
					.getWrappedCloseableAddableIter();
			while (details.hasNext())
			{

				final PGInfo detail = details.next();
				mLogger.log(java.util.logging.Level.FINE, "{0}", detail);
				BigInteger pgSize = BigInteger.valueOf(detail.getLPDEVSize());
				pgSize = pgSize.multiply(ProviderConstants.UINT64_512
						.bigIntegerValue());
				pgSize = pgSize.multiply(BigInteger.valueOf(detail
						.getSPDEVCount()));
				result = result.subtract(pgSize);
			}

			mLogger.log(java.util.logging.Level.FINE,
					"RMS BigInt is {0}", result);
			if (result.compareTo(BigInteger.ZERO) < 0)
			{
				result = BigInteger.ZERO;
			}
			return new UnsignedInteger64(result);

		} catch (final Throwable e)
		{
			Throwable t = e;
			while (null != t.getCause())
			{
				t = t.getCause();
			}
			mLogger.log(java.util.logging.Level.SEVERE,
					"Exception iterating PDEVInfoEntry", t);
			if (t instanceof WBEMException)
			{
				throw (WBEMException) t;
			} else
			{
				throw new WBEMException(WBEMException.CIM_ERR_FAILED,
						t.toString(), null, t);
			}
		} finally
		{
			mLogger.fine("Leaving StoragePoolPrimordial::getRemainingManagedSpace");
		}
	}

	/**
	 * Fetches the device's drive entries, picks the RAID level name, then groups the drives and
	 * looks up sizes. A null Goal uses the default level; otherwise the Goal instance is fetched
	 * through mHandle and its ElementName is the level, which yields sizes only if it equals a
	 * table header exactly. A Goal that resolves to null throws a WBEMException naming the path.
	 */
	private void getSizeRange(RMIObjectMapping device, CIMObjectPath goal,
			List<UnsignedInteger64> sizes) throws WBEMException
	{
		mLogger.fine("Getting free disks");
		final Map<String, List<PDEVInfoEntry>> specCapaMap = new HashMap<String, List<PDEVInfoEntry>>();
		final ClosableAddableIteratorCB<PDEVInfoEntry> cb = new ClosableAddableIteratorCB<PDEVInfoEntry>();
		PDEVInfoEntry.getPDEVInfoEntry(device.getRMIObject(), cb);

		String raidLvl;
		if (null == goal)
		{
			raidLvl = getDefaultRaidLevel();
		} else
		{
			final CIMInstance goalInst = mHandle.getInstance(goal, null);
			if (null == goalInst)
			{
				throw new WBEMException("Could not find " + goal);
			}

			mLogger.log(java.util.logging.Level.FINE,
					"Found goal instance {0}", goalInst);
			raidLvl = (String) goalInst.getPropertyValue("ElementName");
		}

		populateSpecCapaMap(cb.getWrappedCloseableAddableIter(),
				specCapaMap);
		getSizesFromSpecCapaTable(specCapaMap, raidLvl, sizes);
	}

	/**
	 * Adds one table capacity to sizes for each key whose group holds at least as many drives as
	 * getNumDisksInRaid reports for raidLvl. The value is the cell in the column whose header
	 * equals raidLvl and the row whose first cell equals the key's capacity part; keys with no
	 * matching row or level add nothing. With the HashMap from getSizeRange the order of sizes is
	 * unspecified.
	 */
	private void getSizesFromSpecCapaTable(
			Map<String, List<PDEVInfoEntry>> specCapaMap, String raidLvl,
			List<UnsignedInteger64> sizes)
	{
		mLogger.fine("Entering getSizesFromSpecCapaTable");
		final Set<String> keys = specCapaMap.keySet();
		final int numDisks = ProviderLibs.getNumDisksInRaid(raidLvl);
		mLogger.log(java.util.logging.Level.FINE, "{0} requires {1} disks", new Object[]
		{ raidLvl, numDisks });

		for (String key : keys)
		{
			final List<PDEVInfoEntry> specList = specCapaMap.get(key);
			mLogger.log(java.util.logging.Level.FINE,
					"Key: {0} has {1} disks", new Object[]
					{ key, specList.size() });

			if (specList.size() >= numDisks)
			{
				int xAxis = -1;
				int yAxis = -1;

				final int MAX_X = SpecCapa2RaidSizeTable[0].length;
				final int MAX_Y = SpecCapa2RaidSizeTable.length;

				// One index walks the rows and, while below the column count, also the header
				// columns, so level and capacity can be found in either order. For example,
				// raidLvl RAID5(3D+1P) with a 400GB key sets xAxis to 2 at idx 2 and yAxis to 3 at
				// idx 3, and 1153845504 is added.
				for (int idx = 1; idx < MAX_Y; idx++)
				{
					if ((xAxis < 1) && (idx < MAX_X))
					{
						mLogger.log(java.util.logging.Level.FINER, "{0}: Raid level: {1}: {2}", new Object[]
						{ key, raidLvl, SpecCapa2RaidSizeTable[0][idx] });
						if (raidLvl.equals(SpecCapa2RaidSizeTable[0][idx]))
						{
							xAxis = idx;
						}
					}

					// The key's capacity part is what ProviderLibs.getAllButEndString keeps before
					// the ID separator, and it must equal a row's first cell exactly.
					final String capacityStr = ProviderLibs
							.getAllButEndString(key,
									ProviderConstants.ID_SEPERATOR_AS_CHAR);
					mLogger.log(java.util.logging.Level.FINER, "{0}: Capacity: {1}: {2}", new Object[]
					{ key, capacityStr, SpecCapa2RaidSizeTable[idx][0] });
					if (capacityStr.equals(SpecCapa2RaidSizeTable[idx][0]))
					{
						yAxis = idx;
					}

					if ((xAxis > 0) && (yAxis > 0))
					{
						final String tableCapString = SpecCapa2RaidSizeTable[yAxis][xAxis];
						mLogger.log(java.util.logging.Level.INFO, "Found match for key: {0} at X: {1} Y: {2}, value: {3}", new Object[]
						{ key, xAxis, yAxis, tableCapString });
						final UnsignedInteger64 capValue = new UnsignedInteger64(
								tableCapString);
						sizes.add(capValue);
						// xAxis stays set, so resetting yAxis keeps the same match from being
						// added again on every later row.
						yAxis = -1;
					}
				}
			}
		}

		mLogger.log(java.util.logging.Level.FINE, "Exiting getSizesFromSpecCapaTable, sizes:{0}{1}", new Object[]
		{ System.lineSeparator(), sizes });
	}
	
	/**
	 * Sums getHDDCapaInBytes over every drive entry of the device, with no kind or status filter,
	 * in a BigInteger so the running total cannot overflow before conversion. A WBEMException root
	 * cause is rethrown as is, and any other error becomes CIM_ERR_FAILED.
	 */
	@Override
	public UnsignedInteger64 getTotalManagedSpace(RMIObjectMapping device)
			throws RemoteException, SANRmiException, WBEMException
	{
		mLogger.fine("Entering StoragePoolPrimordial::getTotalManagedSpace");
		try
		{
			BigInteger result = BigInteger.ZERO;

			final ClosableAddableIteratorCB<PDEVInfoEntry> callback = new ClosableAddableIteratorCB<PDEVInfoEntry>();
			PDEVInfoEntry.getPDEVInfoEntry(device.getRMIObject(), callback);
			final CloseableAddableIterator<PDEVInfoEntry> details = callback
					.getWrappedCloseableAddableIter();
			while (details.hasNext())
			{
				final PDEVInfoEntry detail = details.next();
				result = result.add(detail.getHDDCapaInBytes());
				mLogger.log(java.util.logging.Level.FINE, "{0}", detail);
			}

			mLogger.log(java.util.logging.Level.FINE, "TMS BigInt is {0}", result);
			return new UnsignedInteger64(result);
		} catch (final Throwable e)
		{
			Throwable t = e;
			while (null != t.getCause())
			{
				t = t.getCause();
			}
			mLogger.log(java.util.logging.Level.SEVERE,
					"Exception iterating PDEVInfoEntry", t);
			if (t instanceof WBEMException)
			{
				throw (WBEMException) t;
			} else
			{
				throw new WBEMException(WBEMException.CIM_ERR_FAILED,
						t.toString(), null, t);
			}
		} finally
		{
			mLogger.fine("Leaving StoragePoolPrimordial::getTotalManagedSpace");
		}
	}

	/**
	 * Dispatches on the method name, ignoring case. GetSupportedSizeRange on a path whose object
	 * name contains Primordial returns UINT32_TWO without writing output arguments; other paths
	 * use the inherited range handler. Unknown names raise CIM_ERR_METHOD_NOT_FOUND.
	 */
	@Override
	public Object invokeMethod(CIMObjectPath pOp, String pMethodName,
			CIMArgument<?>[] pInArgs, CIMArgument<?>[] pOutArgs)
			throws WBEMException
	{
		Object oRet = null;

		if ("GetSupportedSizes".equalsIgnoreCase(pMethodName))
		{
			oRet = extrinsic_getSupportedSizes(pOp, pInArgs, pOutArgs);
		} else if ("GetSupportedSizeRange"
				.equalsIgnoreCase(pMethodName))
		{
			if (pOp.getObjectName().contains("Primordial"))
			{
				// No Support
				oRet = ProviderConstants.UINT32_TWO;
			} else
			{
				oRet = extrinsic_GetSupportedSizeRange(pOp, pInArgs,
						pOutArgs);
			}
		} else
		{
			throw new WBEMException(WBEMException.CIM_ERR_METHOD_NOT_FOUND,
					"StoragePool does not know about the method: "
							+ pMethodName);
		}

		return oRet;

	}
	
	/**
	 * Only a query equal, ignoring case, to this TotalManagedSpace modification filter starts or
	 * stops polling; every other query is ignored. Repeated start or stop requests are absorbed by
	 * the null checks in startModifyCheck and stopModifyCheck.
	 */
	@Override
	public void processIndicationFilter(String query, boolean startListening)
	{
		if ("SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_StoragePool AND SourceInstance.CIM_StoragePool::TotalManagedSpace <> PreviousInstance.CIM_StoragePool::TotalManagedSpace"
				.equalsIgnoreCase(query))
		{
			if (startListening)
			{
				startModifyCheck();
			} else
			{
				stopModifyCheck();
			}
		}
	}

	/**
	 * Creates and starts the thread only when none exists, then turns on instance-modification
	 * listening. A failure is logged and swallowed, so the filter request itself does not fail.
	 */
	private synchronized void startModifyCheck()
	{
		if (mIndThread == null)
		{
			try
			{
				mIndThread = new PrimordialPoolIndicationThread(this,
						mHandle, "HITACHI_StoragePoolPrimordial");
				mIndThread.start();
				setListen4InstMod(true);
			} catch (Throwable we)
			{
				mLogger.log(java.util.logging.Level.SEVERE,
						"Encountered exception(" + we
								+ ") trying to setup modify instance for "
								+ "HITACHI_StoragePoolPrimordial", we);
			}
		}
	}
	
	/**
	 * Stops the thread and clears the field so a later start request can create a new one.
	 */
	private synchronized void stopModifyCheck()
	{
		if (mIndThread != null)
		{
			mIndThread.stopThread();
			mIndThread = null;
		}
	}
	
}
