/*
 * Checks the stop utility against a server started fresh before each test and torn down after it,
 * so the stop flag and the dead process never reach another test.
 */
package com.elbelio.lanvivan.rmi.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * SanUtilityMain 1 stops a running RMI server, through the status and stop batch stand-ins, and
 * blocks its restart.
 */
public class SanUtilityMainTest {

    private RmiServerProcess svp;

    @Before
    public void startServer() throws Exception {
        svp = new RmiServerProcess();
        svp.start();
    }

    @After
    public void stopServer() throws Exception {
        svp.stop();
    }

    @Test
    public void stopsTheServerAndBlocksARestart() throws Exception {
        // Runs in the rmiserver folder like the server, with argument 1, and must end within 60 s.
        Process stop = svp.java("com.elbelio.lanvivan.rmi.server.utility.SanUtilityMain", "1");
        assertTrue(stop.waitFor(60, TimeUnit.SECONDS));
        assertFalse(svp.server().isAlive());
        // After the stop, the server is dead, its name is gone from the private registry and the
        // stop flag exists in cnf.
        assertFalse(Arrays.asList(svp.registry.list()).contains(RmiServerProcess.BIND_NAME));
        assertTrue(Files.exists(svp.rmiserver.resolve("cnf/stopForcibly")));

        Process restart = svp.java("com.elbelio.lanvivan.rmi.server.SanRmiServer");
        assertTrue(restart.waitFor(30, TimeUnit.SECONDS));
        // The restart must exit by itself within 30 s and bind nothing, since the flag is still
        // there.
        assertEquals(0, svp.registry.list().length);
    }
}
