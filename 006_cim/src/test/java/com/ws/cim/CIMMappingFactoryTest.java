/*
 * Checks that CIMMappingFactory resolves "mof" to MOFStyle, lists exactly one mapping, and rejects
 * the unknown name "xml" with a fixed message.
 */
package com.ws.cim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.ws.cim.mof.MOFStyle;

public class CIMMappingFactoryTest {

	@Test
	public void loadsTheNamedMappingAndReportsAnUnknownOne() throws Exception {
		assertTrue(CIMMappingFactory.getMapping("mof") instanceof MOFStyle);
		// The list is compared whole, so naming another mapping in the factory's properties file
		// changes this expected array.
		assertArrayEquals(new String[] { "MOF - mof" }, CIMMappingFactory.getSupportedMappings());
		try {
			CIMMappingFactory.getMapping("xml");
			fail("there is no xml mapping");
		} catch (IllegalArgumentException e) {
			assertEquals("The mapping is not supported.", e.getMessage());
		}
	}
}
