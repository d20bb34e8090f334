/*
 * Drives the provider's storage jobs end to end. A server started once for the class takes CIM-XML
 * requests, and each test calls an intrinsic or extrinsic method on it. It then reads the result
 * back from the array through array, and from the provider through names, instance, volume or the
 * find methods. Job-starting calls are expected to return the pair {4096, 7} and to fill the first
 * out slot, from which affected gives a path of the class asked for. Every test shares one server
 * and one array, so names and other state left by one test are seen by the next. The tests that
 * add a volume, pool, host group or LU path delete it again before they end.
 */
package com.elbelio.smi.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeTrue;
import static com.elbelio.smi.jobs.JobsServer.*;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.ChassisArrayGroup;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.FCPort;
import com.elbelio.smi.common.PDEVInfoEntry;
import com.elbelio.smi.common.PortandHostGroupInfo;
import com.elbelio.smi.common.ProviderConstants;
import com.ws.wbem.client.adapter.cimxml.CIMXMLCodec;
import com.ws.wbem.jserver.ExampleSettings;
import com.ws.wbem.provider.jobservice.CIM_ConcreteJob;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMObjectPath;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_AddHostgroup;
import lanvivan.common.Robj_interface_RJiHostGroup;
import lanvivan.common.Robj_interface_RJiHostGroupInfoDetail;
import lanvivan.common.Robj_interface_RJiLUPathIndex;
import lanvivan.common.Robj_interface_RJiPortIndex;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The storage jobs through a real server that runs the provider against the SVP RMI server
 * stand-in, behind the licence check (RMIObjectCache.handedOverForTests): each returns a job that
 * completes with its result on the stand-in array, or fails with the array's refusal.
 */
public class JobsTest {

	/**
	 * Path of the controller configuration service of the array under test.
	 * DeleteProtocolController, ExposePaths and HidePaths are all invoked on it, so its keys must
	 * match what the server enumerates.
	 */
	private static final CIMObjectPath CONTROLLERS = new CIMObjectPath(NS + ":HITACHI_ControllerConfigurationService.CreationClassName="
			+ "\"HITACHI_ControllerConfigurationService\",Name=\"ControllerConfigurationService\",SystemCreationClassName="
			+ "\"HITACHI_StorageSystem\",SystemName=\"HM800S 200.400001\"");

	/**
	 * One server serves every test in the class, so array and provider state carry over from one
	 * test to the next in whatever order JUnit runs them.
	 */
	@BeforeClass
	public static void startServer() throws Exception {
		JobsServer.start();
	}

	/**
	 * Stops the shared server once, after the last test of the class.
	 */
	@AfterClass
	public static void stopServer() throws Exception {
		JobsServer.stop();
	}

	@Test
	public void anLdevAndAPoolAreNamedOnTheArray() throws Exception {
		// Names go straight through ElementNameData, not through CIM. The first argument is the
		// LDEV or pool number as a decimal string, and the result is read back from the array with
		// nameOnArray.
		new ElementNameData("1", SERIAL, SetResourceNameHelper.ResourceType.LDEV, "named").changeElementName();
		assertEquals("named", nameOnArray(1, 1));
		new ElementNameData("0", SERIAL, SetResourceNameHelper.ResourceType.POOL, "pool").changeElementName();
		assertEquals("pool", nameOnArray(2, 0));
		try {
			// 4095 is hex 0FFF, so this is LDEV 0:0F:FF, which the array does not have.
			// changeElementName must throw rather than return, and the message must contain 1-1.
			new ElementNameData("4095", SERIAL, SetResourceNameHelper.ResourceType.LDEV, "none").changeElementName();
			fail("no LDEV 0:0F:FF");
		} catch (WBEMException refused) {
			assertTrue(refused.getMessage(), refused.getMessage().contains("1-1"));
		}
	}

	@Test(timeout = 120000)
	public void aVolumeIsRenamedThroughModifyInstance() throws Exception {
		// Skips the test, rather than failing it, when the server's cache held no volume.
		assumeTrue("the provider's cache holds no volume", cached);
		// Renames the first volume the server enumerates, whichever it is.
		CIMObjectPath volume = paths(post("EnumerateInstanceNames", ExampleSettings.className("HITACHI_StorageVolume"))).get(0);
		// The job waits for the name in the provider's cache, which the nickname versions refresh.
		rename(volume, "renamed");
		// DeviceID is the LDEV number in decimal, so it is parsed to look the name up on the
		// array. The check runs as soon as ModifyInstance has answered.
		assertEquals("renamed", nameOnArray(1, Integer.parseInt((String) volume.getKeyValue("DeviceID"))));
	}

	/** Gives an instance a new ElementName through CIM-XML ModifyInstance. */
	private static void rename(CIMObjectPath pPath, String pName) throws Exception {
		// The instance carries only ElementName; its key properties come from the instance name
		// appended next.
		StringBuilder named = new StringBuilder("<IPARAMVALUE NAME=\"ModifiedInstance\"><VALUE.NAMEDINSTANCE>");
		CIMXMLCodec.appendInstanceName(named, pPath);
		// PropertyList names ElementName alone so that, under CIM ModifyInstance rules, no other
		// property of the instance is changed.
		named.append("<INSTANCE CLASSNAME=\"" + pPath.getObjectName() + "\"><PROPERTY NAME=\"ElementName\" TYPE=\"string\">"
				+ "<VALUE>" + pName + "</VALUE></PROPERTY></INSTANCE></VALUE.NAMEDINSTANCE></IPARAMVALUE>"
				+ "<IPARAMVALUE NAME=\"PropertyList\"><VALUE.ARRAY><VALUE>ElementName</VALUE></VALUE.ARRAY></IPARAMVALUE>");
		String modified = post("ModifyInstance", named.toString());
		// A successful ModifyInstance answers with an empty IMETHODRESPONSE. An error inside it
		// fails this check, with the whole response as the message.
		assertTrue(modified, modified.contains("<IMETHODRESPONSE NAME=\"ModifyInstance\"></IMETHODRESPONSE>"));
	}

	@Test(timeout = 600000)
	public void aHostGroupIsRelabelledByAJobThatTheServerShows() throws Exception {
		// The loop keeps the last path whose DeviceID is 0.0, which is host group 0 on port 0;
		// null means the server shows none.
		CIMObjectPath controller = null;
		for (CIMObjectPath path : names("HITACHI_SCSIProtocolController")) {
			controller = "0.0".equals(path.getKeyValue("DeviceID")) ? path : controller;
		}
		assumeTrue("the server shows no host group 0 on port 0", null != controller);
		// Job names are taken before the rename so that removeAll below leaves only the jobs the
		// rename started.
		List<CIMObjectPath> jobs = names("HITACHI_ConcreteJob");
		rename(controller, "relabelled");
		String label = null;
		// Reads the nickname straight from the array, not from the provider, and takes it from the
		// entry for port 0, host group 0.
		for (Robj_interface_RJiHostGroupInfoDetail detail : array.getHostGroupInfoDetail(new Robj_interface_RJiPortIndex[0])) {
			for (Robj_interface_RJiHostGroup group : detail.getObjHostGroup()) {
				if (0 == detail.getSPort() && 0 == group.getSHostgroupID()) {
					label = group.getStrHostgroupNickName();
				}
			}
		}
		assertEquals("relabelled", label);
		List<CIMObjectPath> job = names("HITACHI_ConcreteJob");
		job.removeAll(jobs);
		// Exactly one new job: the relabel must start neither none nor two.
		assertEquals(job.toString(), 1, job.size());
		// Asks for the HITACHI_AffectedJobElementSCSIProtocolController references of the new job.
		// The answer must name the relabelled controller by its DeviceID 0.0.
		String affected = post("ReferenceNames", ExampleSettings.instanceName("ObjectName", job.get(0).toString())
				+ "<IPARAMVALUE NAME=\"ResultClass\"><CLASSNAME NAME=\"HITACHI_AffectedJobElementSCSIProtocolController\"/></IPARAMVALUE>");
		assertTrue(affected, affected.contains("<KEYVALUE VALUETYPE=\"string\">0.0</KEYVALUE>"));
	}

	/** @return the number of the array's host groups of a port */
	private static int hostGroups(int pPort) throws Exception {
		// Sums over every detail entry of port pPort, so a port listed in several entries counts
		// all their host groups; a port not listed gives 0.
		int ret = 0;
		for (Robj_interface_RJiHostGroupInfoDetail detail : array.getHostGroupInfoDetail(new Robj_interface_RJiPortIndex[0])) {
			ret += pPort == detail.getSPort() ? detail.getObjHostGroup().length : 0;
		}
		return ret;
	}

	@Test(timeout = 600000)
	public void aProtocolControllerIsDeleted() throws Exception {
		// Skips unless the provider's own lookup finds port 1.
		assumeTrue("the provider finds no port", null != FCPort.find((short) 1, FCPort.PortTypeRequested.ALL, rmi()));
		// The cast holds only while createObj returns an Robj_interface_AddHostgroup for this
		// number.
		Robj_interface_AddHostgroup group = (Robj_interface_AddHostgroup) array.createObj(100728892);
		group.setSPort((short) 1);
		group.setSHostgroupID((short) 1);
		group.setStrHostgroupNickName("2A-G01");
		// The host group is added on the array directly, not through the provider, so the provider
		// learns of it only from its own refresh.
		array.setAllMethods(new ArrayList<Object>(List.of(group)));
		// Port 1 now has two host groups: the new one and one that was there already.
		assertEquals(2, hostGroups(1));
		// Polls every 100 ms, at most 600 times (60 s), until the provider finds host group 1 on
		// port 1. After 60 s the loop gives up without failing, and the delete below shows the
		// outcome.
		for (int i = 0; i < 600 && null == PortandHostGroupInfo.find(SERIAL, "HM800S 200.400001.1", null, "1", "1", null, false, null); i++) {
			Thread.sleep(100);
		}
		// DeviceID 1.1 is port 1, host group 1, in the same port.group form as 0.0.
		CIMObjectPath controller = new CIMObjectPath(NS + ":HITACHI_SCSIProtocolController.CreationClassName=\"HITACHI_SCSIProtocolController\","
				+ "DeviceID=\"1.1\",SystemCreationClassName=\"HITACHI_StorageProcessorSystem\",SystemName=\"HM800S 200.400001.1\"");
		// Children and units are both kept, so only the host group itself goes.
		int[] ret = invoke(CONTROLLERS, "DeleteProtocolController", new CIMArgument<?>[1],
				new CIMArgument<CIMObjectPath>("ProtocolController", new CIMDataType("HITACHI_SCSIProtocolController"), controller),
				new CIMArgument<Boolean>("DeleteChildrenProtocolControllers", CIMDataType.BOOLEAN_T, Boolean.FALSE),
				new CIMArgument<Boolean>("DeleteUnits", CIMDataType.BOOLEAN_T, Boolean.FALSE));
		// This method is expected to answer 0 rather than a job pair, and the array has one host
		// group fewer right after it.
		assertEquals(0, ret[0]);
		assertEquals(1, hostGroups(1));
	}

	@Test
	public void aCreatedHardwareIDIsKeptInTheDatFolder() throws Exception {
		// Uses the first hardware ID management service the server shows.
		CIMObjectPath service = names("HITACHI_StorageHardwareIDManagementService").get(0);
		// Returns 0, not a job pair. The new, unassigned ID must then be written to
		// unassignedStorageHardwareIDMap.ser in the dat directory.
		assertEquals(0, invoke(service, "CreateStorageHardwareID", new CIMArgument<?>[1],
				new CIMArgument<String>("StorageID", CIMDataType.STRING_T, "10000000C9FEDCBA"))[0]);
		assertTrue(new File(ProviderConstants.getDatDirectory(), "unassignedStorageHardwareIDMap.ser").exists());
	}

	@Test(timeout = 600000)
	public void aPoolAndAVolumeAreMadeNamedAndReturned() throws Exception {
		assumeTrue("the provider's cache holds no volume", cached);
		// Two out slots; job[0] is the one affected reads to reach the pool and the volume.
		CIMArgument<?>[] job = new CIMArgument<?>[2];
		// Builds the pool from the free drives 0.4 to 0.7, with no size given.
		assertArrayEquals(new int[] { 4096, 7 }, poolOf(job));
		CIMObjectPath pool = affected(job[0], "HITACHI_StoragePool");
		assertTrue(names("HITACHI_StoragePool").contains(pool));

		// Makes a volume of 1073741824 bytes, named made, in the new pool, with ElementType 2 as
		// in the other volume calls.
		assertArrayEquals(new int[] { 4096, 7 }, invoke(SERVICE, "CreateOrModifyElementFromStoragePool", job,
				new CIMArgument<String>("ElementName", CIMDataType.STRING_T, "made"),
				new CIMArgument<UnsignedInteger16>("ElementType", CIMDataType.UINT16_T, new UnsignedInteger16(2)),
				new CIMArgument<UnsignedInteger64>("Size", CIMDataType.UINT64_T, new UnsignedInteger64("1073741824")),
				new CIMArgument<CIMObjectPath>("InPool", new CIMDataType("HITACHI_StoragePool"), pool)));
		// The volume the job affected gives the new LDEV's DeviceID, its number in decimal.
		String dn = (String) affected(job[0], "HITACHI_StorageVolume").getKeyValue("DeviceID");
		assertEquals("made", nameOnArray(1, Integer.parseInt(dn)));
		// 2097152 is 1073741824 divided by 512, so the volume must report 512-byte blocks.
		assertEquals(new UnsignedInteger64("2097152"), instance(volume(dn)).getPropertyValue("NumberOfBlocks"));
		// Relabelling reuses the job slots, and the label then replaces made on the array.
		assertArrayEquals(new int[] { 4096, 7 }, invoke(SERVICE, "CreateOrModifyVolumeLabel", job,
				new CIMArgument<CIMObjectPath>("TargetVolume", new CIMDataType("HITACHI_StorageVolume"), volume(dn)),
				new CIMArgument<String>("Label", CIMDataType.STRING_T, "labelled")));
		assertEquals("labelled", nameOnArray(1, Integer.parseInt(dn)));

		// After the return, neither the provider's cache (DeviceNumber.find) nor the server
		// (volume) may know the LDEV.
		int[] returned = invoke(SERVICE, "ReturnToStoragePool", new CIMArgument<?>[1],
				new CIMArgument<CIMObjectPath>("TheElement", new CIMDataType("HITACHI_StorageVolume"), volume(dn)));
		assertArrayEquals(new int[] { 4096, 7 }, returned);
		assertNull(DeviceNumber.find(dn, rmi()));
		assertNull(volume(dn));

		// Counted before the delete: deleting the pool must take exactly one parity group away
		// from the array.
		int groups = array.getPGIndex().length;
		assertArrayEquals(new int[] { 4096, 7 }, invoke(SERVICE, "DeleteStoragePool", job,
				new CIMArgument<CIMObjectPath>("Pool", new CIMDataType("HITACHI_StoragePool"), pool)));
		assertEquals(groups - 1, array.getPGIndex().length);
		assertFalse(names("HITACHI_StoragePool").contains(pool));
	}

	/**
	 * @return what CreateOrModifyStoragePool returns for a pool of the free drives 0.4 to 0.7 and
	 *         of the sizes given
	 */
	private static int[] poolOf(CIMArgument<?>[] pOut, CIMArgument<?>... pSize) throws Exception {
		// matches tests the whole DeviceID, so 0.5 is taken while 0.10 and 10.4 are not.
		List<String> drives = new ArrayList<String>();
		for (CIMObjectPath extent : names("HITACHI_DiskExtent")) {
			if (((String) extent.getKeyValue("DeviceID")).matches("0\\.[4-7]")) {
				drives.add(extent.toString());
			}
		}
		// pSize may be empty, and then no Size is sent.
		List<CIMArgument<?>> in = new ArrayList<CIMArgument<?>>(List.of(pSize));
		// The first primordial pool the server shows is the source. Both the pool and the drives
		// are passed as path strings, not object references.
		in.add(new CIMArgument<String[]>("InPools", CIMDataType.STRING_ARRAY_T, new String[] { names("HITACHI_StoragePoolPrimordial").get(0).toString() }));
		in.add(new CIMArgument<String[]>("InExtents", CIMDataType.STRING_ARRAY_T, drives.toArray(new String[0])));
		return invoke(SERVICE, "CreateOrModifyStoragePool", pOut, in.toArray(new CIMArgument<?>[0]));
	}

	/** @return the number of the array's LU paths to an LDEV of CU 0 */
	private static int luPaths(int pLdev) throws Exception {
		int ret = 0;
		for (Robj_interface_RJiLUPathIndex path : array.getLUPathIndex(new Robj_interface_RJiPortIndex[0])) {
			// Counts each LU path whose CU is 0 and whose LDEV is pLdev, so paths to one LDEV
			// through several ports each count.
			ret += 0 == path.getSCU() && pLdev == path.getSLDEV() ? 1 : 0;
		}
		return ret;
	}

	@Test(timeout = 600000)
	public void aVolumeIsExposedToAHostAndHidden() throws Exception {
		assumeTrue("the provider's cache holds no volume", cached);
		// The volume's Name property, not its DeviceID, is what ExposePaths takes as the LU name.
		String[] lu = new String[] { (String) instance(volume("1")).getPropertyValue("Name") };
		CIMArgument<?>[] job = new CIMArgument<?>[1];
		// Passes one host WWN and one target port WWN; the host WWN is later looked for in the
		// masking and mapping views.
		assertArrayEquals(new int[] { 4096, 7 }, invoke(CONTROLLERS, "ExposePaths", job,
				new CIMArgument<String[]>("LUNames", CIMDataType.STRING_ARRAY_T, lu),
				new CIMArgument<String[]>("InitiatorPortIDs", CIMDataType.STRING_ARRAY_T, new String[] { "10000000C9ABCDEF" }),
				new CIMArgument<String[]>("TargetPortIDs", CIMDataType.STRING_ARRAY_T, new String[] { "50060E8010000000" })));
		// The array must have exactly one path to LDEV 1 of CU 0 right after the job.
		assertEquals(1, luPaths(1));
		CIMObjectPath controller = affected(job[0], "HITACHI_SCSIProtocolController");
		assertTrue(names("HITACHI_SCSIProtocolController").contains(controller));
		// The masking and mapping view joins the host's WWN, the volume and the port once the cache has the path.
		String views = "";
		// Checks up to 600 times, sleeping 100 ms after each miss, so the cache has 60 s to learn
		// of the path. The sleep in the loop update is skipped once the WWN shows.
		for (int i = 0; i < 600 && !views.contains("10000000C9ABCDEF"); i++, Thread.sleep(100)) {
			views = names("HITACHI_MaskingMappingView").toString();
		}
		assertTrue(views, views.contains("10000000C9ABCDEF"));

		// Hides the same LU through the controller that the expose created, reusing the job slot.
		assertArrayEquals(new int[] { 4096, 7 }, invoke(CONTROLLERS, "HidePaths", job,
				new CIMArgument<String[]>("LUNames", CIMDataType.STRING_ARRAY_T, lu),
				new CIMArgument<CIMObjectPath[]>("ProtocolControllers", new CIMDataType("HITACHI_SCSIProtocolController", 0),
						new CIMObjectPath[] { controller })));
		assertEquals(0, luPaths(1));
	}

	/** @return what CreateOrModifyElementFromStoragePool returns for a volume of a size in a pool */
	private static int[] volumeIn(CIMObjectPath pPool, long pSize) throws Exception {
		// No ElementName is sent, and the out-arguments go to a slot the caller never reads.
		return invoke(SERVICE, "CreateOrModifyElementFromStoragePool", new CIMArgument<?>[1],
				new CIMArgument<UnsignedInteger16>("ElementType", CIMDataType.UINT16_T, new UnsignedInteger16(2)),
				new CIMArgument<UnsignedInteger64>("Size", CIMDataType.UINT64_T, new UnsignedInteger64(Long.toString(pSize))),
				new CIMArgument<CIMObjectPath>("InPool", new CIMDataType("HITACHI_StoragePool"), pPool));
	}

	@Test(timeout = 600000)
	public void aBadSizeOrAnUnknownPoolFailsWithoutAJob() throws Exception {
		assumeTrue("the provider's cache holds no volume", cached);
		// A 1-byte volume in an existing pool must be refused with the pair {4097, 0} instead of a
		// job pair.
		assertArrayEquals(new int[] { 4097, 0 }, volumeIn(names("HITACHI_StoragePool").get(0), 1));
		// InstanceID 200.400001.9.9 names a pool the server does not show, which gives {5, 0} even
		// for a valid 1 GiB size.
		assertArrayEquals(new int[] { 5, 0 }, volumeIn(new CIMObjectPath(NS + ":HITACHI_StoragePool.InstanceID=\"HM800S 200.400001.9.9\""),
				1073741824));
		// Long.MAX_VALUE as the pool size is a valid unsigned 64-bit argument, yet it must be
		// refused like the 1-byte volume.
		assertArrayEquals(new int[] { 4097, 0 }, poolOf(new CIMArgument<?>[2],
				new CIMArgument<UnsignedInteger64>("Size", CIMDataType.UINT64_T, new UnsignedInteger64(Long.toString(Long.MAX_VALUE)))));
	}

	@Test(timeout = 120000)
	public void replicationCapabilitiesAnswerForTheReplicationTypeTheyAdvertise() throws Exception {
		assumeTrue("the provider's cache holds no volume", cached);
		// Uses the first capabilities instance the server shows.
		CIMObjectPath capabilities = names("HITACHI_ReplicationServiceCapabilities").get(0);
		// 6 is the one type in SupportedReplicationTypes.
		assertArrayEquals(new int[] { 0, 0 }, invoke(capabilities, "GetSupportedFeatures", new CIMArgument<?>[1],
				new CIMArgument<UnsignedInteger16>("ReplicationType", CIMDataType.UINT16_T, new UnsignedInteger16(6))));
	}

	@Test(timeout = 600000)
	public void aVolumeIsMadeInAPoolWithoutElementNames() throws Exception {
		assumeTrue("the provider's cache holds no volume", cached);
		CIMArgument<?>[] job = new CIMArgument<?>[1];
		// CreateElementsFromStoragePools takes an array of pools; only the first pool shown is
		// passed.
		assertArrayEquals(new int[] { 4096, 7 }, invoke(SERVICE, "CreateElementsFromStoragePools", job,
				new CIMArgument<UnsignedInteger16>("ElementType", CIMDataType.UINT16_T, new UnsignedInteger16(2)),
				new CIMArgument<UnsignedInteger64>("Size", CIMDataType.UINT64_T, new UnsignedInteger64("1073741824")),
				new CIMArgument<CIMObjectPath[]>("InPools", new CIMDataType("HITACHI_StoragePool", 0),
						new CIMObjectPath[] { names("HITACHI_StoragePool").get(0) })));
		CIMObjectPath made = affected(job[0], "HITACHI_StorageVolume");
		// The new volume is returned at once, so no later test finds it.
		assertArrayEquals(new int[] { 4096, 7 }, invoke(SERVICE, "ReturnToStoragePool", new CIMArgument<?>[1],
				new CIMArgument<CIMObjectPath>("TheElement", new CIMDataType("HITACHI_StorageVolume"), made)));
	}

	@Test(timeout = 600000)
	public void aPoolOfDrivesInUseFails() throws Exception {
		assumeTrue("the provider's cache holds no volume", cached);
		// A parity group that the other pool test does not take.
		int[] fb4pg = new int[] { 1, 9 };
		// Passes one drive, the entry found at 0, 0, which is already in use, so the job must end
		// in the Exception state.
		Set<PDEVInfoEntry> drives = new HashSet<PDEVInfoEntry>();
		drives.add(PDEVInfoEntry.find(rmi(), 0, 0));
		// run executes the job object directly, not through CIM, as user admin from 127.0.0.1.
		CIM_ConcreteJob pool = run(new CreateModifyNormalPool(SERIAL, "admin", "127.0.0.1", SERVICE, drives, 5, fb4pg[0], fb4pg[1]));
		assertEquals(CIM_ConcreteJob.JobState.Exception, pool.getJobState());
		// The job's error description must contain 6012.
		assertTrue(pool.getErrorDescription(), pool.getErrorDescription().contains("6012"));
		// Parity group 1-9 must not exist after the failure, so the failed job leaves nothing half
		// made.
		assertNull(ChassisArrayGroup.find(rmi(), fb4pg[0], fb4pg[1], false));
	}
}
