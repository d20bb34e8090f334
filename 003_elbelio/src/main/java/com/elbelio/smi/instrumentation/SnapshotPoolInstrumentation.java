/*
 * Lists and looks up the snapshot pools of the managed arrays. enumerate asks
 * ThinPool.getThinPools to fill a CommonClassAsList for each device. It builds every pool's path
 * and adds only those whose InstanceID matches the expected one, or all when none is given.
 * getInstance gets the pool through ProviderLibs.getSnapShotPool and accepts it only when its
 * regenerated InstanceID equals the requested one. The instance reports capacity in bytes, with
 * the remaining space from ProviderLibs.calcCTPRMS4Snapshot.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.ThinPool;

import java.math.BigInteger;
import java.util.Hashtable;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

/**
 * The instances of HITACHI_SnapshotPool: the snapshot (QS) pools of the managed arrays, keyed by
 * InstanceID "storage system name.pool ID".
 */
public class SnapshotPoolInstrumentation extends BaseInstrumentation {

	private static final String CLASS_NAME = "HITACHI_SnapshotPool";

	/**
	 * Adds the snapshot pools; with expected values, the one of InstanceID.
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
		Instances.enumerate(iter, () -> {
			// Compared with the full generated InstanceID, so it must include the system name
			// prefix.
			String instID = null == expectedValues ? null : (String) expectedValues.get("InstanceID");
			for (RMIObjectMapping device : ProviderLibs.getManagedDevices(op, "InstanceID", expectedValues, new String[] {
					"InstanceID", "SystemName" })) {
				CommonClassAsList<ThinPool> callback = new CommonClassAsList<ThinPool>();
				ThinPool.getThinPools(device.getRMIObject(), callback, (short) -1, false);
				for (ThinPool tp : callback.getReturnValue()) {
					// Built only for the comparison below; Instances.add builds the path again for
					// pools that pass.
					CIMObjectPath path = generateObjectPath(op, tp);
					// With instID "S1.3", only pool 3 of array S1 is added; with no instID, every
					// pool is added.
					if (null == instID || instID.equals(path.getKeyValue("InstanceID"))) {
						Instances.add(iter, this, op, propertyList, isObjectPath, refInfo, tp);
					}
				}
			}
		});
	}

	@Override
	public CIMInstance generateInstance(CIMObjectPath op, String[] propertyList, Object... o) throws Exception {
		ThinPool tp = (ThinPool) o[0];
		// The same string serves as PoolID and ElementName.
		String poolID = String.valueOf(tp.getPoolID());
		return Instances.instance(generateObjectPath(op, o), propertyList,
				new CIMProperty<String>("PoolID", CIMDataType.STRING_T, poolID, false),
				new CIMProperty<String>("ElementName", CIMDataType.STRING_T, poolID, false),
				new CIMProperty<Boolean>("Primordial", CIMDataType.BOOLEAN_T, Boolean.FALSE, false),
				new CIMProperty<UnsignedInteger64>("TotalManagedSpace", CIMDataType.UINT64_T, new UnsignedInteger64(BigInteger
						.valueOf(tp.getPoolCapaAsBytes())), false),
				new CIMProperty<UnsignedInteger64>("RemainingManagedSpace", CIMDataType.UINT64_T, ProviderLibs
						.calcCTPRMS4Snapshot(tp, true), false));
	}

	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o) throws Exception {
		ProviderLibs.validateVARArgs(new Class[] { ThinPool.class }, o, CLASS_NAME);
		ThinPool tp = (ThinPool) o[0];
		return Instances.path(op, CLASS_NAME, "InstanceID", RMIObjectMapping.getRMIObjectMapping(tp.getSerialNumber())
				.getStorageSystemName() + "." + tp.getPoolID());
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException {
		// Runs before Instances.get, so any exception it throws reaches the caller unchanged
		// instead of through get's mapping.
		ProviderLibs.getManagedDeviceFromObjectPath(op, "InstanceID");
		return Instances.get(op, () -> {
			ThinPool tp = ProviderLibs.getSnapShotPool(op);
			// Regenerating the InstanceID and comparing it with the request rejects any pool whose
			// array or ID differs from the path, giving not found.
			if (null != tp && generateObjectPath(op, tp).getKeyValue("InstanceID").equals(op.getKeyValue("InstanceID"))) {
				return generateInstance(op, propertyList, tp);
			}
			return null;
		});
	}
}
