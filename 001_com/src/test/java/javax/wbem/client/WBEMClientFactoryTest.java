/*
 * Checks that the factory turns down the protocol name "SOAP" with an IllegalArgumentException
 * carrying "invalid protocol name", and that CIM-XML is the only protocol it reports.
 */
package javax.wbem.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class WBEMClientFactoryTest {

	@Test
	public void refusesAnUnknownProtocol() throws Exception {
		try {
			WBEMClientFactory.getClient("SOAP");
			fail("SOAP is no protocol of the factory");
		} catch (IllegalArgumentException e) {
			assertEquals("invalid protocol name", e.getMessage());
		}
		assertArrayEquals(new String[] { "CIM-XML" }, WBEMClientFactory.getSupportedProtocols());
	}
}
