/*
 * Writes a small repository file to a temporary folder, loads it into an InternalProvider and
 * wraps that in a CIMOMHandle. The tests then check enumeration across subclasses, pulled
 * enumeration, association walks, provider failure and the per-thread principal. The repository
 * lines declare a namespace, classes with their parents, an association, a provider for
 * WS_Failing, and instances that each close with end. Each test gets a fresh handle from load, and
 * list drains whatever iterator the handle returns.
 */
package com.ws.wbem.jserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.jserver.profiles.common.BaseInstanceProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.cim.CIMClass;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.UnsignedInteger32;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.client.EnumerateResponse;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules by which the server's handle dispatches to providers and the repository.
 */
public class CIMOMHandleTest {

	/** A provider that records a failure after the instances it gives. */
	public static class FailingProvider extends BaseInstanceProvider {
		/**
		 * A single shared instance lets providerFailureIsPassedOn use assertSame to check that the
		 * handle rethrows this very exception.
		 */
		static final WBEMException FAILURE = new WBEMException(WBEMException.CIM_ERR_FAILED, "array unreachable");

		@Override
		public CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath pPath, String[] pPropertyList,
				String pFilterQueryLanguage, String pFilterQuery, boolean pContinueOnError) {
			CloseableAddableIterator<CIMInstance> iter = new CloseableAddableIterator<CIMInstance>();
			// No instance is added and done is never called. The failure is set from another
			// thread, so the handle has to wait on the iterator and end with the exception.
			new Thread(() -> iter.setException(FAILURE)).start();
			return iter;
		}
	}

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	private CIMOMHandle mHandle;

	@Before
	public void load() throws Exception {
		File file = mFolder.newFile("jserver.repository");
		// Service a is a CIM_Service and b and c are WS_Service, so CIM_Service enumerates three.
		// The association links b to setting s, whose Ciphers value "A, B" is expected to load as
		// a two-element array.
		Files.write(file.toPath(), ("namespace interop\n"
				+ "class CIM_ManagedElement\nclass CIM_Service CIM_ManagedElement\nclass WS_Service CIM_Service\n"
				+ "class CIM_SettingData CIM_ManagedElement\nclass WS_Failing CIM_ManagedElement\n"
				+ "association CIM_ElementSettingData\n"
				+ "provider interop WS_Failing " + FailingProvider.class.getName() + "\n"
				+ "instance interop:CIM_Service.Name=\"a\"\nend\n"
				+ "instance interop:WS_Service.Name=\"b\"\nPort uint32 5989\nend\n"
				+ "instance interop:WS_Service.Name=\"c\"\nend\n"
				+ "instance interop:CIM_SettingData.InstanceID=\"s\"\nCiphers string[] A, B\nend\n"
				+ "instance interop:CIM_ElementSettingData\nkey ManagedElement ref interop:WS_Service.Name=\"b\"\n"
				+ "key SettingData ref interop:CIM_SettingData.InstanceID=\"s\"\nend\n").getBytes(StandardCharsets.UTF_8));
		InternalProvider repository = new InternalProvider();
		repository.load(file);
		mHandle = new CIMOMHandle(repository, getClass().getClassLoader());
	}

	/** The instances an iterator gives, read to its end. */
	static List<CIMInstance> list(CloseableIterator<CIMInstance> pIter) {
		// Reads until hasNext is false and does not close the iterator. WBEMServerTest uses it
		// too.
		List<CIMInstance> list = new ArrayList<CIMInstance>();
		while (pIter.hasNext()) {
			list.add(pIter.next());
		}
		return list;
	}

	@Test
	public void enumerationHoldsSubclassesAndIsPulledInParts() throws Exception {
		CIMObjectPath op = new CIMObjectPath("interop:CIM_Service");
		assertEquals(3, list(mHandle.enumerateInstances(op, null)).size());
		assertEquals(2, list(mHandle.enumerateInstances(new CIMObjectPath("interop:WS_Service"), null)).size());
		assertEquals(new UnsignedInteger32(5989L), mHandle.getInstance(new CIMObjectPath("interop:WS_Service.Name=\"b\""),
				null).getPropertyValue("Port"));

		// Asking for at most two of the three instances leaves the enumeration open, with a
		// context for the next pull.
		EnumerateResponse<CIMInstance> first = mHandle.enumerateInstances(op, null, null, null, null, false,
				new UnsignedInteger32(2L));
		assertEquals(2, list(first.getResponses()).size());
		assertFalse(first.isEnd());
		EnumerateResponse<CIMInstance> last = mHandle.getInstancesWithPath(op, first.getContext(), new UnsignedInteger32(2L));
		assertEquals(1, list(last.getResponses()).size());
		assertTrue(last.isEnd());
		// Once a pull has reported the end its context is gone, and reusing it is refused with
		// CIM_ERR_INVALID_PARAMETER.
		try {
			mHandle.getInstancesWithPath(op, first.getContext(), new UnsignedInteger32(2L));
			fail();
		} catch (WBEMException e) {
			assertEquals(WBEMException.CIM_ERR_INVALID_PARAMETER, e.getID());
		}
	}

	@Test
	public void associationsAreWalkedFromEitherEnd() throws Exception {
		CIMObjectPath service = new CIMObjectPath("interop:WS_Service.Name=\"b\"");
		// From b the association is followed with b as ManagedElement and the result as
		// SettingData, which yields setting s.
		List<CIMInstance> settings = list(mHandle.associatorInstances(service, "CIM_ElementSettingData",
				"CIM_SettingData", "ManagedElement", "SettingData", null));
		assertEquals(1, settings.size());
		assertEquals(2, ((String[]) settings.get(0).getPropertyValue("Ciphers")).length);
		CloseableIterator<CIMClass> classes = mHandle.associatorClasses(service, null, null, null, null, false);
		assertEquals("CIM_SettingData", classes.next().getName());
		assertFalse(classes.hasNext());
		assertEquals(1, list(mHandle.associatorInstances(settings.get(0).getObjectPath(), null, "CIM_Service", null,
				null, null)).size());
		// Naming SettingData as b's own role finds nothing, because b fills ManagedElement.
		// Service c has no association at all.
		assertEquals(0, list(mHandle.associatorInstances(service, null, null, "SettingData", null, null)).size());
		assertEquals(0, list(mHandle.associatorInstances(new CIMObjectPath("interop:WS_Service.Name=\"c\""), null, null,
				null, null, null)).size());
		// A reference lookup returns the single association instance, not the far end.
		assertEquals(1, list(mHandle.referenceInstances(service, null, null, null)).size());
	}

	@Test
	public void providerFailureIsPassedOn() throws Exception {
		try {
			// CIM_ManagedElement covers WS_Failing, so the failing provider is asked too, and its
			// exception ends the whole enumeration.
			mHandle.enumerateInstances(new CIMObjectPath("interop:CIM_ManagedElement"), null);
			fail();
		} catch (WBEMException e) {
			assertSame(FailingProvider.FAILURE, e);
		}
		try {
			// Instances served only from the repository answer no methods, so this call is
			// expected to fail with NOT_SUPPORTED.
			mHandle.invokeMethod(new CIMObjectPath("interop:WS_Service.Name=\"b\""), "StartService", null, null);
			fail();
		} catch (WBEMException e) {
			assertEquals(WBEMException.CIM_ERR_NOT_SUPPORTED, e.getID());
		}
	}

	@Test
	public void principalBelongsToTheRequestThread() throws Exception {
		mHandle.setProperty(CIMOMHandle.PRINCIPAL, "admin");
		// The array lets the lambda hand its result back. Starting it at "unset" shows that a null
		// really came from the other thread's read.
		String[] other = new String[] { "unset" };
		Thread thread = new Thread(() -> other[0] = mHandle.getProperty(CIMOMHandle.PRINCIPAL));
		thread.start();
		thread.join();
		assertNull(other[0]);
		assertEquals("admin", mHandle.getProperty(CIMOMHandle.PRINCIPAL));
		// Setting null clears the principal for this thread.
		mHandle.setProperty(CIMOMHandle.PRINCIPAL, null);
		assertNull(mHandle.getProperty(CIMOMHandle.PRINCIPAL));
	}
}
