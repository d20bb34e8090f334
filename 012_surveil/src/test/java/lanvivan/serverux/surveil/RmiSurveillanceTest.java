package lanvivan.serverux.surveil;

import static org.junit.Assert.assertNotNull;

import java.net.ServerSocket;

import lanvivan.serverux.data.SanRmiMultiDKCUtility;
import lanvivan.serverux.standin.ManagementServer;

import org.junit.Test;

/**
 * RmiSurveillance's watcher looks up the control object of the array's management server.
 */
public class RmiSurveillanceTest {

	/**
	 * JDK 17 no longer has java.rmi.activation.ActivateFailedException, the second class of
	 * initException's list, so its Class.forName throws and the program exits with code 4 before
	 * it watches anything. This watcher keeps the part of the list built before that.
	 */
	static class Watcher extends RmiSurveillance {
		Watcher() throws ClassNotFoundException {
			super(1, 5);
		}

		@Override
		void initException() {
			try {
				super.initException();
			} catch (ClassNotFoundException e) {
				// The classes after the missing one stay out of the list.
			}
		}
	}

	@Test
	public void watcherLooksUpTheControlObject() throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		ManagementServer server = new ManagementServer(port);
		try {
			Watcher watcher = new Watcher();
			watcher.nInitWait = 0;
			watcher.strRmiObjURL = SanRmiMultiDKCUtility.makeLookupPath("rmi://127.0.0.1:" + port + "/");
			watcher.setDaemon(true);
			watcher.start();
			for (int i = 0; i < 50 && watcher.rmicontrol == null; i++) {
				Thread.sleep(100);
			}
			assertNotNull(watcher.rmicontrol);
			assertNotNull(watcher.rmicontrol.getTime());
		} finally {
			server.stop();
		}
	}
}
