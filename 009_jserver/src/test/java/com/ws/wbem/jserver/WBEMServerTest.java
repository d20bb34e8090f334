/*
 * Starts the server in process from a fresh copy of the example settings for each test and drives
 * it through the ProviderHandle it hands its providers. copyExample lays out the tree and points
 * JServerProperties.BASEDIR at it. start appends the test's lines to the repository before
 * starting, and stop shuts everything down and undoes the global settings. Creation, modification
 * and deletion are not on ProviderHandle, so CIMHandle reaches them by reflection. Log records are
 * collected in mLog, and the recording adapters report through system properties.
 */
package com.ws.wbem.jserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.tools.ToolProvider;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the real server from a copy of the example settings tree and works through the handle
 * it hands its providers.
 */
public class WBEMServerTest {

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	private File mBasedir;
	private StartJWBEMServer mStart;
	private ProviderHandle mHandle;
	private final List<String> mLog = new ArrayList<String>();
	/**
	 * Formats each record with its parameters so tests can compare whole message texts. It hangs
	 * on the com.ws.wbem.jserver logger, so it also sees records that propagate up from that
	 * logger's children.
	 */
	private final Handler mLogHandler = new Handler() {
		public void publish(LogRecord pRecord) {
			mLog.add(java.text.MessageFormat.format(pRecord.getMessage(), pRecord.getParameters()));
		}

		public void flush() {
		}

		public void close() {
		}
	};

	@Before
	public void copyExample() throws IOException {
		mBasedir = mFolder.newFolder("jserver");
		ExampleSettings.copy(mBasedir, "");
		System.setProperty(JServerProperties.BASEDIR, mBasedir.getPath());
		// stop removes the handler again; otherwise each test would add another one to the same
		// global logger.
		Logger.getLogger("com.ws.wbem.jserver").addHandler(mLogHandler);
	}

	@After
	public void stop() {
		// A test that has already stopped the server sets mStart to null so the server is not
		// stopped twice.
		if (null != mStart) {
			mStart.stop();
		}
		Logger.getLogger("com.ws.wbem.jserver").removeHandler(mLogHandler);
		System.clearProperty(JServerProperties.BASEDIR);
	}

	private void start(String pRepositoryLines) throws Exception {
		// Appending rather than replacing keeps the example repository and adds the test's lines
		// after it. This must happen before start, when the server reads the file.
		Files.write(new File(mBasedir, "properties/jserver.repository").toPath(), pRepositoryLines
				.getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
		mStart = new StartJWBEMServer();
		mStart.start();
		mHandle = mStart.getProviderHandle();
	}

	private static CIMObjectPath path(String pPath) {
		return new CIMObjectPath(pPath);
	}

	/**
	 * A getInstance that succeeds fails the test. The exception text is the assertion message, so
	 * a wrong code shows what came back.
	 */
	private void assertError(int pId, CIMObjectPath pPath) {
		try {
			mHandle.getInstance(pPath, null);
			fail("no error for " + pPath);
		} catch (WBEMException e) {
			assertEquals(e.toString(), pId, e.getID());
		}
	}

	@Test
	public void startsServicesServesAndStops() throws Exception {
		start("");
		// Putting mLog in the message shows every logged line if the expected start message is
		// missing.
		assertTrue(mLog.toString(), mLog.contains("Started service com.ws.wbem.jserver.services.JServerClasspathService"));
		assertTrue(mLog.contains("Started service com.ws.wbem.jserver.services.ObjectManagerAdapterService"));
		File status = new File(mBasedir, "properties/" + StartJWBEMServer.STATUS_FILE);
		// After start the status file is expected to hold exactly this text, with no trailing
		// newline.
		assertEquals("Initializing(Detail Code 00)", new String(Files.readAllBytes(status.toPath()), StandardCharsets.UTF_8));

		CIMInstance manager = CIMOMHandleTest.list(mHandle.enumerateInstances(path("interop:CIM_ObjectManager"), null)).get(0);
		assertEquals("1.0.0", manager.getPropertyValue("Version"));
		assertEquals("JServer", manager.getPropertyValue("Name"));
		// Build must agree between the enumerated instance and a direct get of the same path.
		assertEquals(manager.getPropertyValue("Build"), mHandle.getInstance(manager.getObjectPath(), null).getPropertyValue("Build"));

		// An unknown class, an unknown key and an unknown namespace each map to their own error
		// code.
		assertError(WBEMException.CIM_ERR_INVALID_CLASS, path("interop:WS_NoSuchClass.Name=\"x\""));
		assertError(WBEMException.CIM_ERR_NOT_FOUND, path("interop:WS_ObjectManager.Name=\"nobody\""));
		assertError(WBEMException.CIM_ERR_INVALID_NAMESPACE, path("root/none:WS_ObjectManager.Name=\"x\""));

		mStart.stop();
		mStart = null;
		assertTrue(mLog.contains("Stopped service com.ws.wbem.jserver.services.ObjectManagerAdapterService"));
		assertEquals("Stopped(Detail Code 00)", new String(Files.readAllBytes(status.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void objectManagerAdapterIsCreatedModifiedStartedAndStopped() throws Exception {
		// A repository instance that names RecordingProviderAdapter in Handle, with this
		// EnabledDefault, is expected to be started when the server boots.
		start("instance interop:WS_ObjectManagerAdapter.SystemCreationClassName=\"CIM_ComputerSystem\",SystemName=\"unknown\","
				+ "CreationClassName=\"WS_ObjectManagerAdapter\",Name=\"PPA-Boot\"\n"
				+ "AdapterType uint16 3\nEnabledDefault uint16 2\nHandle string " + RecordingProviderAdapter.class.getName()
				+ "\nend\n");
		assertEquals("started PPA-Boot", System.getProperty("jserver.test.adapter"));
		CIMHandle handle = new CIMHandle(mHandle);
		CIMObjectPath op = path("interop:WS_ObjectManagerAdapter.SystemCreationClassName=\"CIM_ComputerSystem\","
				+ "SystemName=\"unknown\",CreationClassName=\"WS_ObjectManagerAdapter\",Name=\"PPA-Test\"");
		CIMInstance adapter = new CIMInstance(op, new CIMProperty<?>[] {
				new CIMProperty<UnsignedInteger16>("AdapterType", CIMDataType.UINT16_T, new UnsignedInteger16(3)),
				new CIMProperty<String>("Handle", CIMDataType.STRING_T, RecordingProviderAdapter.class.getName()),
				new CIMProperty<UnsignedInteger16>("EnabledDefault", CIMDataType.UINT16_T, new UnsignedInteger16(2)),
				new CIMProperty<UnsignedInteger32>("PortNumber", CIMDataType.UINT32_T, new UnsignedInteger32(5990)),
				new CIMProperty<String>("Name", CIMDataType.STRING_T, "PPA-Test") });
		// Creating the adapter instance also starts it, as the recorded state shows.
		CIMObjectPath created = handle.create(adapter);
		assertEquals("started PPA-Test", System.getProperty("jserver.test.adapter"));

		CIMInstance stored = mHandle.getInstance(created, null);
		// StopService returns 0, stops the adapter and leaves Started false and EnabledState 3 on
		// the stored instance.
		assertEquals(new UnsignedInteger32(0L), mHandle.invokeMethod(stored.getObjectPath(), "StopService", null, null));
		assertEquals("stopped", System.getProperty("jserver.test.adapter"));
		stored = mHandle.getInstance(stored.getObjectPath(), null);
		assertEquals(Boolean.FALSE, stored.getPropertyValue("Started"));
		assertEquals(new UnsignedInteger16(3), stored.getPropertyValue("EnabledState"));
		assertEquals(new UnsignedInteger32(0L), mHandle.invokeMethod(stored.getObjectPath(), "StartService", null, null));
		assertEquals("started PPA-Test", System.getProperty("jserver.test.adapter"));
		assertEquals(Boolean.TRUE, mHandle.getInstance(stored.getObjectPath(), null).getPropertyValue("Started"));
		try {
			// Reset is not answered by the adapter instance and is expected to fail with
			// NOT_SUPPORTED.
			mHandle.invokeMethod(stored.getObjectPath(), "Reset", new CIMArgument<?>[0], null);
			fail();
		} catch (WBEMException e) {
			assertEquals(WBEMException.CIM_ERR_NOT_SUPPORTED, e.getID());
		}

		// A PortNumber change on the running adapter is accepted and stored.
		handle.modify(stored.deriveInstance(new CIMProperty<?>[] { new CIMProperty<UnsignedInteger32>("PortNumber",
				CIMDataType.UINT32_T, new UnsignedInteger32(5991)) }), new String[] { "PortNumber" });
		assertEquals(new UnsignedInteger32(5991), mHandle.getInstance(created, null).getPropertyValue("PortNumber"));
		try {
			// Changing Handle, which holds the adapter's class name, is refused with
			// CIM_ERR_FAILED.
			handle.modify(stored.deriveInstance(new CIMProperty<?>[] { new CIMProperty<String>("Handle",
					CIMDataType.STRING_T, "other") }), new String[] { "Handle" });
			fail();
		} catch (WBEMException e) {
			assertEquals(WBEMException.CIM_ERR_FAILED, e.getID());
		}
		// Stopping the server stops its adapters too.
		mStart.stop();
		mStart = null;
		assertEquals("stopped", System.getProperty("jserver.test.adapter"));
	}

	@Test
	public void adapterThatCannotStartIsRolledBack() throws Exception {
		start("");
		CIMObjectPath op = path("interop:WS_ObjectManagerAdapter.SystemCreationClassName=\"CIM_ComputerSystem\","
				+ "SystemName=\"unknown\",CreationClassName=\"WS_ObjectManagerAdapter\",Name=\"PPA-Missing\"");
		CIMInstance adapter = new CIMInstance(op, new CIMProperty<?>[] {
				new CIMProperty<UnsignedInteger16>("AdapterType", CIMDataType.UINT16_T, new UnsignedInteger16(3)),
				new CIMProperty<String>("Handle", CIMDataType.STRING_T, "com.example.NoSuchAdapter"),
				new CIMProperty<UnsignedInteger16>("EnabledDefault", CIMDataType.UINT16_T, new UnsignedInteger16(2)),
				new CIMProperty<String>("Name", CIMDataType.STRING_T, "PPA-Missing") });
		try {
			// The Handle names a class that does not exist, so the adapter cannot start. Creation
			// must fail, and the instance must not be left behind.
			new CIMHandle(mHandle).create(adapter);
			fail();
		} catch (WBEMException e) {
			assertEquals(e.toString(), WBEMException.CIM_ERR_FAILED, e.getID());
		}
		assertError(WBEMException.CIM_ERR_NOT_FOUND, op);
	}

	/** The operations beyond ProviderHandle, reached on the server's own handle class. */
	private static final class CIMHandle {
		private final ProviderHandle mHandle;

		CIMHandle(ProviderHandle pHandle) {
			mHandle = pHandle;
		}

		/**
		 * getMethod finds only public methods with exactly these parameter types on the handle's
		 * runtime class. The InvocationTargetException is unwrapped so the handle's own
		 * WBEMException reaches the tests' catch blocks.
		 */
		private Object call(String pMethod, Class<?>[] pTypes, Object... pArgs) throws Exception {
			try {
				return mHandle.getClass().getMethod(pMethod, pTypes).invoke(mHandle, pArgs);
			} catch (java.lang.reflect.InvocationTargetException e) {
				throw (Exception) e.getCause();
			}
		}

		CIMObjectPath create(CIMInstance pInstance) throws Exception {
			return (CIMObjectPath) call("createInstance", new Class<?>[] { CIMInstance.class }, pInstance);
		}

		void modify(CIMInstance pInstance, String[] pPropertyList) throws Exception {
			call("modifyInstance", new Class<?>[] { CIMInstance.class, String[].class }, pInstance, pPropertyList);
		}

		void delete(CIMObjectPath pPath) throws Exception {
			call("deleteInstance", new Class<?>[] { CIMObjectPath.class }, pPath);
		}
	}

	@Test
	public void providersMadeByTheServersCodeHaveItsHandle() throws Exception {
		// A WBEMServer is started directly here, without StartJWBEMServer, and closed in finally.
		WBEMServer server = new WBEMServer();
		server.start();
		try {
			// Inside the anonymous subclass, an inherited mHandle field, if the provider has one,
			// hides the test's field, which is still null because start was not called. The
			// provider made after the server started must hold that server's handle.
			assertSame(server.getProviderHandle(), new com.ws.wbem.jserver.profiles.common.WSBaseProvider() {
				ProviderHandle handle() {
					return mHandle;
				}
			}.handle());
		} finally {
			server.close();
		}
	}

	@Test
	public void indicationsGoToTheIndicationHandlers() throws Exception {
		// A subscription naming only a Handler is expected to receive this indication, so the
		// recorded count is 1.
		startRecordingIndications("instance interop:CIM_IndicationSubscription.Handler=\"h\"\nend\n");
		// deliverEvent is given null subscriptions; the server works out which ones apply and
		// passes an array to the handler.
		mHandle.deliverEvent(new CIMInstance(path("root/hitachi/smis:HITACHI_AlertIndication"), new CIMProperty<?>[0]), null);
		assertEquals("HITACHI_AlertIndication to 1", System.getProperty("jserver.test.indication"));
	}

	/**
	 * Starts the server with the recording indication handler in place of the CIM-XML one.
	 */
	private void startRecordingIndications(String pRepositoryLines) throws Exception {
		File repository = new File(mBasedir, "properties/jserver.repository");
		// The copied repository names CIMXMLIndicationHandler. Swapping that class name in its
		// text puts the recording handler in its place, and start then appends the test's lines.
		Files.write(repository.toPath(), new String(Files.readAllBytes(repository.toPath()), StandardCharsets.UTF_8).replace(
				CIMXMLIndicationHandler.class.getName(), RecordingIndicationHandler.class.getName()).getBytes(
				StandardCharsets.UTF_8));
		start(pRepositoryLines);
	}

	@Test
	public void indicationsGoToTheSubscriptionsWhoseFilterSelectsThem() throws Exception {
		startRecordingIndications("instance interop:CIM_IndicationFilter.Name=\"volumes\"\n"
				+ "Query string SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_StorageVolume\nend\n"
				+ "instance interop:CIM_IndicationSubscription\nkey Filter ref interop:CIM_IndicationFilter.Name=\"volumes\"\n"
				+ "key Handler ref interop:CIM_ListenerDestinationCIMXML.Name=\"listener\"\nend\n");
		// The handler is called even when no subscription matches, and then reports 0.
		mHandle.deliverEvent(new CIMInstance(path("root/hitachi/smis:HITACHI_AlertIndication"), new CIMProperty<?>[0]), null);
		assertEquals("HITACHI_AlertIndication to 0", System.getProperty("jserver.test.indication"));
		// The filter asks for creations whose SourceInstance ISA CIM_StorageVolume. The
		// vendor-named creation and volume classes are expected to count as those CIM classes, so
		// only the volume creation reaches the subscription.
		CIMInstance disk = new CIMInstance(path("root/hitachi/smis:HITACHI_DiskDrive.DeviceID=\"1\""), new CIMProperty<?>[0]);
		mHandle.deliverEvent(new CIMInstance(path("root/hitachi/smis:HITACHI_InstCreation"), new CIMProperty<?>[] {
				new CIMProperty<CIMInstance>("SourceInstance", CIMDataType.OBJECT_T, disk) }), null);
		assertEquals("HITACHI_InstCreation to 0", System.getProperty("jserver.test.indication"));
		CIMInstance volume = new CIMInstance(path("root/hitachi/smis:HITACHI_StorageVolume.DeviceID=\"1\""), new CIMProperty<?>[0]);
		mHandle.deliverEvent(new CIMInstance(path("root/hitachi/smis:HITACHI_InstCreation"), new CIMProperty<?>[] {
				new CIMProperty<CIMInstance>("SourceInstance", CIMDataType.OBJECT_T, volume) }), null);
		assertEquals("HITACHI_InstCreation to 1", System.getProperty("jserver.test.indication"));
	}

	@Test
	public void windowsDomainsAreServed() throws Exception {
		start("");
		CIMHandle handle = new CIMHandle(mHandle);
		CIMObjectPath op = path("interop:WS_WindowsDomain.Name=\"CORP\"");
		// After creation the domain can be enumerated and fetched, and after deletion it is
		// NOT_FOUND.
		handle.create(new CIMInstance(op, new CIMProperty<?>[] { new CIMProperty<String>("Name", CIMDataType.STRING_T,
				"CORP", true) }));
		List<CIMInstance> domains = CIMOMHandleTest.list(mHandle.enumerateInstances(path("interop:WS_WindowsDomain"), null));
		assertEquals(1, domains.size());
		assertEquals("CORP", mHandle.getInstance(op, null).getPropertyValue("Name"));
		handle.delete(op);
		assertError(WBEMException.CIM_ERR_NOT_FOUND, op);
	}

	@Test
	public void libraryPathExtendsTheProviderClassPath() throws Exception {
		File lib = mFolder.newFolder("lib");
		File source = new File(lib, "LibraryProvider.java");
		// The provider source is written and compiled into lib, outside the test classpath. It is
		// compiled against the test classpath because it extends BaseInstanceProvider, and run
		// returns 0 on success.
		Files.write(source.toPath(), ("public class LibraryProvider extends "
				+ "com.ws.wbem.jserver.profiles.common.BaseInstanceProvider {}").getBytes(StandardCharsets.UTF_8));
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp",
				System.getProperty("java.class.path"), source.getPath()));
		// The library path instance gives lib's file URI, which File.toURI ends with a slash for a
		// directory. The server is expected to load LibraryProvider from there and serve the one
		// WS_Library instance.
		start("class WS_Library CIM_ManagedElement\nprovider interop WS_Library LibraryProvider\n"
				+ "instance interop:WS_Library.Name=\"one\"\nend\n"
				+ "instance interop:WS_WBEMServerLibraryPath.InstanceID=\"lib\"\nurl string " + lib.toURI() + "\nend\n");
		assertEquals(1, CIMOMHandleTest.list(mHandle.enumerateInstances(path("interop:WS_Library"), null)).size());
	}
}
