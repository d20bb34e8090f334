/*
 * Starts an RmiServerProcess once for the class, writes an embedded-mode provider.properties in a
 * temporary base directory pointing at that server's public port, and starts the provider's
 * mapping with system properties that name the array. Setup waits for the licence warning before
 * handing the server's RMI object to RMIObjectCache. After the handover it waits for either Ready
 * or the population warning, then registers an LDEV notifier that feeds ldevChanges. The tests
 * change LDEVs, pools, LU paths and health states through the provider and wait until the
 * notifiers report the changes.
 */
package com.elbelio.smi.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.elbelio.jserver.soma.LicenseService;
import com.elbelio.lanvivan.data.SanData;
import com.elbelio.lanvivan.data.SanObject;
import com.elbelio.lanvivan.rmi.SanRemote;
import com.elbelio.lanvivan.rmi.SanRequest;
import com.elbelio.lanvivan.rmi.server.RmiServerProcess;
import com.elbelio.lanvivan.rmi.ssl.SanSSLClientSocketFactory;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.LUPathObject;
import com.elbelio.smi.common.ProviderStatusUtils;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ThinPool;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.rmi.registry.LocateRegistry;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import lanvivan.common.Robj_interface_AddLUPath;
import lanvivan.common.Robj_interface_POOLsetDeletePool_IN;
import lanvivan.common.Robj_interface_PoolData;
import lanvivan.serverux.data.RmiObj_09_00_00;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The provider against the SVP RMI server stand-in, as the embedded provider starts: refused by
 * the licence check, then behind it with the stand-in's management server handed to its
 * connection. The tests run by name: the cache's first content and the LDEVs' status before the changes.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProviderDataTest {

	/**
	 * One serial links the PRODUCT_SERIAL_NUMBER property, the mapping, the cache and the
	 * callbacks, so every lookup in these tests must use it.
	 */
	private static final String SERIAL = "400001";

	private static RmiServerProcess svp;

	/**
	 * The default SSL context in use before the server's key was trusted, restored in
	 * stopProvider.
	 */
	private static SSLContext sslBefore;

	/**
	 * The status seen before the handover; refusedLicenceShowsInTheStatus checks it.
	 */
	private static String refused;

	/** The LDEV changes the provider tells: the DNs added and modified. */
	private static final BlockingQueue<String> ldevChanges = new LinkedBlockingQueue<String>();

	/** The status after the cache's population: Ready, or Warning when it failed. */
	private static String populated;

	private static String waitForStatus(final String... pStatus) throws Exception {
		String status = null;
		// Polls every 100 ms up to 600 times, about 60 s. It returns the last status read, or null
		// when every read threw; on a timeout that value is none of the wanted ones, so the
		// callers' equality checks fail.
		for (int i = 0; i < 600 && !java.util.Arrays.asList(pStatus).contains(status); i++) {
			Thread.sleep(100);
			try {
				status = ProviderStatusUtils.getCurrentStatus();
			} catch (javax.wbem.WBEMException notYet) {
			}
		}
		return status;
	}

	private static String waitForChange(final String pChange) throws InterruptedException {
		String change;
		do {
			// poll gives null after 30 s with nothing queued. Other changes are discarded until
			// the wanted one arrives, and null is returned on a timeout so that the caller's
			// assertEquals shows it.
			change = ldevChanges.poll(30, TimeUnit.SECONDS);
		} while (null != change && !pChange.equals(change));
		return change;
	}

	@BeforeClass
	public static void startProvider() throws Exception {
		svp = new RmiServerProcess();
		svp.start();
		sslBefore = svp.trustKey();
		// The temporary base holds wbem/jserver with its properties directory and conf, where the
		// provider looks for its settings.
		final File base = Files.createTempDirectory("smi").toFile();
		final File jserver = new File(base, "wbem/jserver");
		new File(jserver, "properties").mkdirs();
		new File(base, "conf").mkdirs();
		// The provider reads its operation mode, the server's public port and its check intervals
		// from this file.
		Files.write(new File(base, "conf/provider.properties").toPath(), ("OperationMode=embedded\nRMIPortNumber=" + svp.publicPort
				+ "\nVersionCheckInterval=1\nLicenseCheckInterval=1\n").getBytes());
		// Both property names point at the same jserver directory.
		System.setProperty("com.ws.jserver.basedir", jserver.getPath());
		System.setProperty("jserver.basedir", jserver.getPath());
		System.setProperty("MANAGE_USER_NAME", "maintenance");
		System.setProperty("MANAGE_PASSWORD", "raid-maint");
		System.setProperty("PRODUCT_MODEL", "20");
		System.setProperty("PRODUCT_SERIAL_NUMBER", SERIAL);
		// Only the mapping is started here; the RMI object is handed over after the refused status
		// has been seen.
		RMIObjectMapping.initializeRMIMapping(null);
		// Waiting for the licence warning first captures the status shown before the provider can
		// reach the array.
		refused = waitForStatus("Warning(Detail Code 08)");
		// The RMI object is looked up in the server's registry through the SSL socket factory;
		// from this point the provider's connection uses it.
		RMIObjectCache.handedOverForTests = (RmiObj_09_00_00) LocateRegistry.getRegistry("127.0.0.1", svp.publicPort,
				new SanSSLClientSocketFactory()).lookup("RmiObj_09_00_00");
		// Either status ends the wait; populated records which one came, for assumePopulated.
		populated = waitForStatus("Ready(Detail Code 00)", "Warning(Detail Code 02)");
		// Only added and modified LDEVs are queued, as their DN strings; deletions are ignored.
		CacheUpdater.registerUpdateCallback(CacheUpdater.CallBackType.LDEV, new CacheUpdateNotifier() {
			public <T extends Serializable> void cacheItemAdded(final T pObj) {
				ldevChanges.add("added " + ((DeviceNumber) pObj).getDNAsString());
			}

			public <T extends Serializable> void cacheItemDeleted(final T pObj) {
			}

			public <T extends Serializable> void cacheItemModified(final T pObj) {
				ldevChanges.add("modified " + ((DeviceNumber) pObj).getDNAsString());
			}
		}, SERIAL);
	}

	private static void assumePopulated() {
		// An unpopulated cache skips the test rather than failing it.
		assumeTrue("the cache's population failed: the stand-in does not serve all its reads", "Ready(Detail Code 00)".equals(populated));
	}

	@AfterClass
	public static void stopProvider() throws Exception {
		// The handover is cleared and the service closed before the SSL default is restored and
		// the server stopped.
		RMIObjectCache.handedOverForTests = null;
		new HitachiCacheMangerService().close();
		HealthStateMonitor.stop();
		SSLContext.setDefault(sslBefore);
		svp.stop();
	}

	@Test
	public void refusedLicenceShowsInTheStatus() {
		assertEquals("Warning(Detail Code 08)", refused);
	}

	@Test
	public void cacheHoldsEveryClassCacheStarterNames() throws Exception {
		assumePopulated();
		final List<String> missing = new ArrayList<String>();
		// Reads four private static String arrays of class names from CacheStarter by reflection;
		// each class must be cached as an array of itself.
		for (final String list : new String[] { "mPreCache", "mASyncClasses", "reqBySyncClasses", "mSynchronusClasses" }) {
			final Field field = CacheStarter.class.getDeclaredField(list);
			field.setAccessible(true);
			for (final String name : (String[]) field.get(null)) {
				// "[L" + name + ";" is the JVM name of an array class, for example
				// "[Lcom.elbelio.smi.common.DeviceNumber;" for DeviceNumber[].
				if (!HitachiCache.getHitachiCache(SERIAL).isCached(Class.forName("[L" + name + ";"))) {
					missing.add(name);
				}
			}
		}
		assertTrue("not cached: " + missing, missing.isEmpty());
		final DeviceNumber[] ldevs = HitachiCache.getHitachiCache(SERIAL).getCachedObject(DeviceNumber[].class);
		// The tests run in name order, so this count of five comes before
		// newLdevReachesTheNotifiers adds a sixth LDEV.
		assertEquals(5, ldevs.length);
	}

	@Test
	public void newLdevReachesTheNotifiers() throws Exception {
		assumePopulated();
		final RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(SERIAL).getRMIObject();
		final SanRemote remote = rmiObj.keyValueAPI_GetSanRemote();
		// The request is built as DeleteNormalVolumes builds its own, with account info added to
		// the general parameter before use.
		final SanData gp = rmiObj.keyValueAPI_GetStorageInfoParam(remote, "127.0.0.1");
		rmiObj.addAccountInfo(gp);
		final SanRequest create = remote.newRequest(gp, "MNTcreateLdevs");
		final SanObject ldev = create.newList("Ldevs").addObj();
		// Id [0, 0, 9] is LDKC 0, CU 0, LDEV 9; the notifier writes getDNAsString, so the change
		// expected is "added 9".
		ldev.putIntArray("Id", new int[] { 0, 0, 9 });
		ldev.putIntArray("ParityGroupId", new int[] { 1, 1 });
		ldev.putInt("EmulationType", 625);
		ldev.putLong("Capacity", 2097152);
		remote.invoke(gp, create);
		// The wait skips other changes and gives null after 30 s without any, which fails the
		// assertion.
		assertEquals("added 9", waitForChange("added 9"));
	}

	@Test
	public void poolDeletedAndLuPathAddedReachTheNotifiers() throws Exception {
		assumePopulated();
		// A queue of its own, so these changes do not mix with the LDEV changes in ldevChanges.
		final BlockingQueue<String> changes = new LinkedBlockingQueue<String>();
		final CacheUpdateNotifier notifier = new CacheUpdateNotifier() {
			public <T extends Serializable> void cacheItemAdded(final T pObj) {
				// A path is reported as port and LDEV, so port 1 with LDEV 1 gives "added path
				// 1:1".
				changes.add(pObj instanceof LUPathObject ? "added path " + ((LUPathObject) pObj).getSPort() + ":" + ((LUPathObject) pObj).getLDEV() : "added");
			}

			public <T extends Serializable> void cacheItemDeleted(final T pObj) {
				changes.add(pObj instanceof ThinPool ? "deleted pool " + ((ThinPool) pObj).getPoolID() : "deleted");
			}

			public <T extends Serializable> void cacheItemModified(final T pObj) {
			}
		};
		// One notifier serves both the thin pool and the LU path callbacks.
		CacheUpdater.registerUpdateCallback(CacheUpdater.CallBackType.THINPOOL, notifier, SERIAL);
		CacheUpdater.registerUpdateCallback(CacheUpdater.CallBackType.LUPATH, notifier, SERIAL);
		final RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(SERIAL).getRMIObject();
		final Robj_interface_PoolData pool = rmiObj.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.POOLDATA);
		pool.setSPoolId((short) 0);
		final Robj_interface_POOLsetDeletePool_IN delete = rmiObj.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.POOLSETDELETEPOOL_IN);
		delete.setObjPoolData(new Robj_interface_PoolData[] { pool });
		final Robj_interface_AddLUPath path = rmiObj.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.ADDLUPATH);
		path.setSPort((short) 1);
		path.setSHostGroup((short) 0);
		path.setSLUN((short) 0);
		path.setSLDKC((short) 0);
		path.setSCU((short) 0);
		path.setSLDEV((short) 1);
		// Both operations go in one setAllMethods call: deleting pool 0, and adding a path on port
		// 1, host group 0, LUN 0 to LDKC 0, CU 0, LDEV 1.
		rmiObj.setAllMethods(java.util.Arrays.asList(delete, path));
		final List<String> expected = java.util.Arrays.asList("deleted pool 0", "added path 1:1");
		final List<String> seen = new ArrayList<String>();
		// Collects changes until both expected strings are seen or 30 s pass with none; unexpected
		// changes stay in seen for the failure message.
		for (String change; !seen.containsAll(expected) && null != (change = changes.poll(30, TimeUnit.SECONDS));) {
			seen.add(change);
		}
		assertTrue("changes seen: " + seen, seen.containsAll(expected));
	}

	@Test
	public void healthStateMonitorReportsLdevWhoseStatusChanged() throws Exception {
		assumePopulated();
		// Uses the first LDEV of the cached array, the same object the monitor compares.
		final DeviceNumber ldev = HitachiCache.getHitachiCache(SERIAL).getCachedObject(DeviceNumber[].class)[0];
		// The cached LDEV's status is set apart from the one the array reports.
		final Field health = DeviceNumber.class.getDeclaredField("healthState");
		health.setAccessible(true);
		// Adding one makes the cached raw health state differ from the array's; even 127 wraps to
		// -128, which still differs. The monitor should then report the LDEV as modified.
		health.setByte(ldev, (byte) (ldev.getRawHealthState() + 1));
		assertEquals("modified " + ldev.getDNAsString(), waitForChange("modified " + ldev.getDNAsString()));
	}

	@Test
	public void licenceManagerFindsNoKey() throws Exception {
		// A fresh LicenseService is initialized with null arguments; the temporary base holds no
		// licence key.
		new LicenseService().initialize(null, null, null);
		// The check is given a fixed 3 s, since nothing signals when it has finished.
		Thread.sleep(3000);
		assertFalse(LicenseService.isLicensed());
	}
}
