package com.elbelio.smi.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assume.assumeTrue;
import static com.elbelio.smi.jobs.JobsServer.*;

import com.elbelio.smi.common.ChassisArrayGroup;
import com.elbelio.smi.common.ThinPool;
import com.ws.wbem.jserver.ExampleSettings;
import com.ws.wbem.provider.jobservice.CIM_ConcreteJob;

import java.math.BigInteger;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMObjectPath;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger64;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The thin pool, thin volume and replica jobs through a real server that runs the provider against
 * the SVP RMI server stand-in, behind the licence check: each returns a job that completes with
 * its result on the stand-in array and in the next enumeration.
 */
public class ThinPoolAndReplicaJobsTest {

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
		assumeTrue("the provider's cache holds no volume", cached);
		CreateModifyNormalVolume component = new CreateModifyNormalVolume("admin", "127.0.0.1", SERVICE, null,
				ChassisArrayGroup.find(rmi(), 1, 1, false), 8L << 30, 625, new String[] { "component" });
		CIM_ConcreteJob made = run(component);
		assertEquals(made.getErrorDescription(), CIM_ConcreteJob.JobState.Completed, made.getJobState());
		CIMObjectPath extent = volume((String) component.getAffectedElements()[0].getKeyValue("DeviceID"));

		int[] pool = invoke(SERVICE, "CreateOrModifyStoragePool", new CIMArgument<?>[2],
				new CIMArgument<String>("ElementName", CIMDataType.STRING_T, "thin"),
				new CIMArgument<String[]>("InExtents", CIMDataType.STRING_ARRAY_T, new String[] { extent.toString() }));
		assertEquals(4096, pool[0]);
		assertEquals(7, pool[1]);
		assertEquals("thin", nameOnArray(2, 127));
		CIMObjectPath thin = null;
		for (CIMObjectPath path : paths(post("EnumerateInstanceNames", ExampleSettings.className("HITACHI_ThinProvisioningPool")))) {
			thin = path.toString().contains("127") ? path : thin;
		}

		int[] volume = invoke(SERVICE, "CreateOrModifyElementFromStoragePool", new CIMArgument<?>[3],
				new CIMArgument<String>("ElementName", CIMDataType.STRING_T, "thinvol"),
				new CIMArgument<UnsignedInteger16>("ElementType", CIMDataType.UINT16_T, new UnsignedInteger16(5)),
				new CIMArgument<UnsignedInteger64>("Size", CIMDataType.UINT64_T, new UnsignedInteger64(BigInteger.valueOf(1L << 30))),
				new CIMArgument<CIMObjectPath>("InPool", new CIMDataType("HITACHI_ThinProvisioningPool"), thin));
		assertEquals(4096, volume[0]);
		assertEquals(7, volume[1]);
		// The job ends when the array has the volume; the server shows it once its cache has it.
		CIMObjectPath thinVolume = null;
		for (int i = 0; i < 600 && null == thinVolume; i++, Thread.sleep(100)) {
			for (CIMObjectPath path : paths(post("EnumerateInstanceNames", ExampleSettings.className("HITACHI_StorageVolume")))) {
				thinVolume = "thinvol".equals(nameOnArray(1, Integer.parseInt((String) path.getKeyValue("DeviceID")))) ? path : thinVolume;
			}
		}

		int[] returned = invoke(SERVICE, "ReturnToStoragePool", new CIMArgument<?>[1],
				new CIMArgument<CIMObjectPath>("TheElement", new CIMDataType("HITACHI_StorageVolume"), thinVolume));
		assertEquals(4096, returned[0]);
		assertEquals(7, returned[1]);
		assertNull(nameOnArray(1, Integer.parseInt((String) thinVolume.getKeyValue("DeviceID"))));
		assertNull(volume((String) thinVolume.getKeyValue("DeviceID")));
	}
}
