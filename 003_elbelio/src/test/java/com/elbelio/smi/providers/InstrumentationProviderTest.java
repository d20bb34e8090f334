/*
 * Calls GetInstance on a provider created directly, outside any server, after a licence service
 * has been opened and closed, and expects access denied.
 */
package com.elbelio.smi.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.elbelio.jserver.soma.LicenseService;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

import org.junit.Test;

/**
 * The provider's licence rule: without a valid licence it answers nothing.
 */
public class InstrumentationProviderTest {

	@Test
	public void refusesRequestsWithoutALicence() throws Exception {
		new LicenseService().close();
		try {
			new InstrumentationProvider().getInstance(new CIMObjectPath(
					"root/hitachi/smis:HITACHI_StorageSystem.CreationClassName=\"HITACHI_StorageSystem\",Name=\"x.1\""), null);
			// Reached only when getInstance returns normally.
			fail("answered without a licence");
		} catch (WBEMException e) {
			assertEquals(WBEMException.CIM_ERR_ACCESS_DENIED, e.getID());
		}
	}
}
