/*
 * Runs the array's thin pool, thin volume, Thin Image snapshot and protection methods through the
 * CIM-XML server that JobsServer starts once for the class. Each result is checked twice: on the
 * array through the RMI helpers, and in the server's later enumerations. Each method call goes
 * through invoke, and its two numbers are compared with the started-job return code and the job
 * state. Where the enumeration lags behind the array, the test polls it. The first test is one
 * chain: a normal volume becomes the pool's only extent, the pool gives a thin volume, and the
 * volume is returned before the pool is deleted.
 */
package com.elbelio.smi.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assume.assumeTrue;
import static com.elbelio.smi.jobs.JobsServer.*;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.ChassisArrayGroup;
import com.elbelio.smi.common.ThinPool;
import com.ws.wbem.jserver.ExampleSettings;
import com.ws.wbem.provider.jobservice.CIM_ConcreteJob;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMDateTime;
import javax.cim.CIMDateTimeInterval;
import javax.cim.CIMObjectPath;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger64;

import lanvivan.common.Robj_interface_AddPoolDataSx;
import lanvivan.common.Robj_interface_MRCFgetQSPairInfo_OUT;
import lanvivan.common.Robj_interface_MRCFgetQSPairLdev2;
import lanvivan.common.Robj_interface_POOLsetAddPoolSx_IN;
import lanvivan.common.Robj_interface_PoolVolDataSx;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The thin pool, thin volume, snapshot and protection jobs through a real server that runs the
 * provider against the SVP RMI server stand-in, behind the licence check: each returns a job that
 * completes with its result on the stand-in array and in the next enumeration.
 */
public class ThinPoolAndReplicaJobsTest {

	/**
	 * One server serves every test, so LDEVs and pools made by one test are still on it for the
	 * tests after it.
	 */
	@BeforeClass
	public static void startServer() throws Exception {
		JobsServer.start();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		JobsServer.stop();
	}

	@Test(timeout = 900000)
	public void aThinPoolAndAThinVolumeAreMadeAndTheVolumeReturned() throws Exception {
		// Skips rather than fails when JobsServer's cached flag is false.
		assumeTrue("the provider's cache holds no volume", cached);
		CreateModifyNormalVolume component = new CreateModifyNormalVolume("admin", "127.0.0.1", SERVICE, null,
				ChassisArrayGroup.find(rmi(), 1, 1, false), 8L << 30, 625, new String[] { "component" });
		CIM_ConcreteJob made = run(component);
		// The job's error description is the assertion message, so a failed job shows its reason.
		assertEquals(made.getErrorDescription(), CIM_ConcreteJob.JobState.Completed, made.getJobState());
		// The new volume's DeviceID comes from the job's first affected element, and its path
		// becomes the pool's extent.
		CIMObjectPath extent = volume((String) component.getAffectedElements()[0].getKeyValue("DeviceID"));

		// InExtents carries the extent path in its string form.
		int[] pool = invoke(SERVICE, "CreateOrModifyStoragePool", new CIMArgument<?>[2],
				new CIMArgument<String>("ElementName", CIMDataType.STRING_T, "thin"),
				new CIMArgument<String[]>("InExtents", CIMDataType.STRING_ARRAY_T, new String[] { extent.toString() }));
		// In CIM, 4096 is the return code of a method that checked its parameters and started a
		// job, and 7 is the Completed value of JobState.
		assertEquals(4096, pool[0]);
		assertEquals(7, pool[1]);
		// In the calls here, a first argument of 2 reads a pool's name and 1 reads an LDEV's name;
		// the array now names pool 127 "thin".
		assertEquals("thin", nameOnArray(2, 127));
		CIMObjectPath thin = null;
		for (CIMObjectPath path : paths(post("EnumerateInstanceNames", ExampleSettings.className("HITACHI_ThinProvisioningPool")))) {
			// Keeps the last pool path whose text contains "127". If none does, thin stays null
			// and the next call gets a null pool.
			thin = path.toString().contains("127") ? path : thin;
		}

		// The size 1L << 30 is 1073741824 bytes (1 GiB), taken from the pool found above.
		int[] volume = invoke(SERVICE, "CreateOrModifyElementFromStoragePool", new CIMArgument<?>[3],
				new CIMArgument<String>("ElementName", CIMDataType.STRING_T, "thinvol"),
				new CIMArgument<UnsignedInteger16>("ElementType", CIMDataType.UINT16_T, new UnsignedInteger16(5)),
				new CIMArgument<UnsignedInteger64>("Size", CIMDataType.UINT64_T, new UnsignedInteger64(BigInteger.valueOf(1L << 30))),
				new CIMArgument<CIMObjectPath>("InPool", new CIMDataType("HITACHI_ThinProvisioningPool"), thin));
		assertEquals(4096, volume[0]);
		assertEquals(7, volume[1]);
		// The job ends when the array has the volume; the server shows it once its cache has it.
		CIMObjectPath thinVolume = null;
		// The sleep sits in the loop's update, so each scan that finds nothing waits 100 ms; after
		// 600 scans, about 60 s, thinVolume stays null.
		for (int i = 0; i < 600 && null == thinVolume; i++, Thread.sleep(100)) {
			for (CIMObjectPath path : paths(post("EnumerateInstanceNames", ExampleSettings.className("HITACHI_StorageVolume")))) {
				// Matches on the array's name for the LDEV that each DeviceID parses to, so a
				// volume counts only once the array has named it "thinvol".
				thinVolume = "thinvol".equals(nameOnArray(1, Integer.parseInt((String) path.getKeyValue("DeviceID")))) ? path : thinVolume;
			}
		}

		int[] returned = invoke(SERVICE, "ReturnToStoragePool", new CIMArgument<?>[1],
				new CIMArgument<CIMObjectPath>("TheElement", new CIMDataType("HITACHI_StorageVolume"), thinVolume));
		assertEquals(4096, returned[0]);
		assertEquals(7, returned[1]);
		// After the return, the array has no name for that LDEV, and volume() finds no path for
		// its DeviceID.
		assertNull(nameOnArray(1, Integer.parseInt((String) thinVolume.getKeyValue("DeviceID"))));
		assertNull(volume((String) thinVolume.getKeyValue("DeviceID")));

		int[] deleted = invoke(SERVICE, "DeleteStoragePool", new CIMArgument<?>[1],
				new CIMArgument<CIMObjectPath>("Pool", new CIMDataType("HITACHI_ThinProvisioningPool"), thin));
		assertEquals(4096, deleted[0]);
		assertEquals(7, deleted[1]);
		assertNull(nameOnArray(2, 127));
		// The enumeration text must no longer hold the pool's key "400001.127".
		assertFalse(post("EnumerateInstanceNames", ExampleSettings.className("HITACHI_ThinProvisioningPool")).contains("400001.127"));
	}

	@Test(timeout = 900000)
	public void aSnapshotIsMadeSplitAndDeleted() throws Exception {
		assumeTrue("the provider's cache holds no volume", cached);
		// A Thin Image pool (kind 8) of LDEV 1, where the snapshots take their pages.
		Robj_interface_PoolVolDataSx volume = rmi().smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.POOLVOLDATA);
		volume.setSLDKC((short) 0);
		volume.setSCU((short) 0);
		volume.setSLDEV((short) 1);
		Robj_interface_AddPoolDataSx pool = rmi().smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.ADDPOOLDATA);
		pool.setSPoolId((short) 2);
		pool.setByPoolKind((byte) 8);
		pool.setObjPoolVolData(new Robj_interface_PoolVolDataSx[] { volume });
		Robj_interface_POOLsetAddPoolSx_IN pools = rmi().smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.POOLSETADDPOOL_IN);
		pools.setObjPoolData(new Robj_interface_AddPoolDataSx[] { pool });
		// The request goes straight to the array and not through the CIM server, so the provider
		// learns of the pool only from the array.
		array.getCmnData(pools);
		// Waits up to 600 × 100 ms, about 60 s, for ThinPool.find to see pool 2 as a QS pool; if
		// it never does, the loop just ends and the test goes on.
		for (int i = 0; i < 600 && null == ThinPool.find(rmi(), (short) 2, ThinPool.ThinPoolType.QS); i++) {
			Thread.sleep(100);
		}
		// Takes the first replication service that the server lists.
		CIMObjectPath service = paths(post("EnumerateInstanceNames", ExampleSettings.className("HITACHI_ReplicationService"))).get(0);
		// The source is the volume whose DeviceID is "0".
		int[] made = invoke(service, "CreateElementReplica", new CIMArgument<?>[2],
				new CIMArgument<String>("ElementName", CIMDataType.STRING_T, "snap"),
				new CIMArgument<UnsignedInteger16>("SyncType", CIMDataType.UINT16_T, new UnsignedInteger16(7)),
				new CIMArgument<CIMObjectPath>("SourceElement", new CIMDataType("HITACHI_StorageVolume"), volume("0")));
		assertEquals(4096, made[0]);
		assertEquals(7, made[1]);
		// The snapshot lands on LDEV 16, which the array names "snap".
		assertEquals("snap", nameOnArray(1, 16));
		// The pair status of S-VOL 16 must equal the array's value 0x0230; pairStatus gives -1
		// when there is no such pair.
		assertEquals(0x0230, pairStatus(16));

		List<CIMObjectPath> snapshots = new ArrayList<CIMObjectPath>();
		// Polls up to 600 times, 100 ms apart, until the server lists a
		// HITACHI_SnapshotSynchronized instance.
		for (int i = 0; i < 600 && snapshots.isEmpty(); i++, Thread.sleep(100)) {
			snapshots = paths(post("EnumerateInstanceNames", ExampleSettings.className("HITACHI_SnapshotSynchronized")));
		}
		CIMObjectPath snapshot = snapshots.get(0);
		// Its SyncedElement key must be the volume of LDEV 16, the snapshot just made.
		assertEquals(volume("16"), snapshot.getKeyValue("SyncedElement"));
		int[] deleted = invoke(service, "ModifyReplicaSynchronization", new CIMArgument<?>[1],
				new CIMArgument<UnsignedInteger16>("Operation", CIMDataType.UINT16_T, new UnsignedInteger16(19)),
				new CIMArgument<CIMObjectPath>("Synchronization", new CIMDataType("HITACHI_SnapshotSynchronized"), snapshot));
		assertEquals(4096, deleted[0]);
		assertEquals(7, deleted[1]);
		// -1 means the array no longer has a Thin Image pair whose S-VOL is LDEV 16.
		assertEquals(-1, pairStatus(16));
	}

	/** @return the status of the array's Thin Image pair of an S-VOL (of LDKC 0, CU 0), or -1 */
	private static int pairStatus(int pSVol) throws Exception {
		// Reads the pair list with a request object that createObj makes from code 0x07020500, and
		// casts the answer to the QS pair info result.
		Robj_interface_MRCFgetQSPairInfo_OUT pairs = (Robj_interface_MRCFgetQSPairInfo_OUT) array.getCmnData(array.createObj(0x07020500));
		int ret = -1;
		for (Robj_interface_MRCFgetQSPairLdev2 pair : pairs.getQSPairStatus().getQSPairLdev2()) {
			// Compares only SLDEV and requires a non-zero S-VOL attribute; LDKC and CU are not
			// compared. If several pairs match, the last one's status wins.
			ret = pSVol == pair.getRobjLDEVIndex().getSLDEV() && 0 != pair.getSVolAtrb() ? pair.getIPairStatus() : ret;
		}
		return ret;
	}

	@Test(timeout = 600000)
	public void aVolumeIsProtected() throws Exception {
		assumeTrue("the provider's cache holds no volume", cached);
		// Takes the first protection service that the server lists.
		CIMObjectPath service = paths(post("EnumerateInstanceNames", ExampleSettings.className("HITACHI_StorageProtectionService"))).get(0);
		CIMObjectPath extent = null;
		// Keeps the last extent whose DeviceID is "0", or null if there is none.
		for (CIMObjectPath path : paths(post("EnumerateInstanceNames", ExampleSettings.className("HITACHI_LDEVExtent")))) {
			extent = "0".equals(path.getKeyValue("DeviceID")) ? path : extent;
		}
		// CIMDateTimeInterval(10, 0, 0, 0, 0) is 10 days and 0 hours, minutes, seconds and
		// microseconds.
		int[] ret = invoke(service, "Protect", new CIMArgument<?>[1],
				new CIMArgument<CIMObjectPath>("Element", new CIMDataType("HITACHI_LDEVExtent"), extent),
				new CIMArgument<UnsignedInteger16>("ElementType", CIMDataType.UINT16_T, new UnsignedInteger16(3)),
				new CIMArgument<UnsignedInteger16>("Access", CIMDataType.UINT16_T, new UnsignedInteger16(2)),
				new CIMArgument<CIMDateTime>("TimePeriod", CIMDataType.DATETIME_T, new CIMDateTimeInterval(10, 0, 0, 0, 0)));
		assertEquals(4096, ret[0]);
		assertEquals(7, ret[1]);
		// The retention term read back from the array must equal the 10 days that were sent.
		assertEquals(10, array.getGuardRetention((byte) 0, new int[] { 0x80000000 })[0].getIRetentionTerm((short) 0));
	}

	/**
	 * There is no cache check here, because the call names no volume.
	 */
	@Test(timeout = 600000)
	public void aThinPoolOfNoVolumeIsRefused() throws Exception {
		// Sends only an empty InExtents and no ElementName.
		int[] ret = invoke(SERVICE, "CreateOrModifyStoragePool", new CIMArgument<?>[2],
				new CIMArgument<String[]>("InExtents", CIMDataType.STRING_ARRAY_T, new String[0]));
		// Only the return code is checked; 5 is CIM's invalid-parameter code for this method.
		assertEquals(5, ret[0]);
	}
}
