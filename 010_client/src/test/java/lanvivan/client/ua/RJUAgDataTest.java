/*
 * Checks that RJUAgData reads ports, targets and hosts through the control and lists the Fibre
 * ports with their timeout, authentication switch and host names. The Admin and HM system
 * properties decide whether those ports are returned at all.
 */
package lanvivan.client.ua;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import lanvivan.client.data.StandInControl;
import lanvivan.client.ua.data.RJUAHostInf;
import lanvivan.client.ua.data.RJUAPortInf;
import lanvivan.client.ua.data.RJUATargetInf;

import org.junit.After;
import org.junit.Test;

/**
 * User authentication lists the array's FC ports with their targets (host groups) and hosts.
 */
public class RJUAgDataTest {

	/**
	 * Clears both properties so the test without them does not inherit them from the other test.
	 */
	@After
	public void clear() {
		System.clearProperty("Admin");
		System.clearProperty("HM");
	}

	@Test
	public void listsFibrePortsWithTargetsAndHosts() throws Exception {
		// With Admin and HM set to "1" both Fibre ports are returned; without them the same data
		// yields none.
		System.setProperty("Admin", "1");
		System.setProperty("HM", "1");
		try (StandInControl standIn = new StandInControl()) {
			RJUAgData data = new RJUAgData(standIn.getControl());
			assertArrayEquals(new int[] {0, 0}, data.getData());
			ArrayList ports = data.getPortList("Fibre");
			assertEquals(2, ports.size());
			RJUAPortInf port = data.getPortInf("CL1-A");
			assertEquals(45, port.iTimeOut);
			// An empty user name is expected for the port's FCSInf.
			assertEquals("", port.FCSInf.sUserName);
			RJUATargetInf target = data.getTargetInf("CL1-A", "1A-G00");
			assertEquals("Disable", target.sUAswitch);
			assertEquals("50060E8000000001", ((RJUAHostInf) target.HostList.get(0)).sUserName);
			// A target can exist with an empty host list.
			assertEquals(0, data.getTargetInf("CL2-A", "2A-G00").HostList.size());
		}
	}

	@Test
	public void aNonAdministratorGetsNoPortOfPartitionZero() throws Exception {
		try (StandInControl standIn = new StandInControl()) {
			RJUAgData data = new RJUAgData(standIn.getControl());
			assertArrayEquals(new int[] {0, 0}, data.getData());
			assertEquals(0, data.getPortList("Fibre").size());
		}
	}
}
