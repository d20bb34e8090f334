/*
 * Opens each RMI client connection through the JVM's default SSLSocketFactory; the factory is
 * Serializable because RMI sends it to clients with the stub.
 */
package com.elbelio.lanvivan.rmi.ssl;

import java.io.IOException;
import java.io.Serializable;
import java.net.Socket;
import java.rmi.server.RMIClientSocketFactory;

import javax.net.ssl.SSLSocketFactory;

/**
 * Client socket factory for the SSL RMI registry.
 * Certificates are checked with JSSE's default settings (javax.net.ssl.trustStore).
 */
public class SanSSLClientSocketFactory implements RMIClientSocketFactory, Serializable {

    private static final long serialVersionUID = 1L;

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return SSLSocketFactory.getDefault().createSocket(host, port);
    }

    @Override
    public boolean equals(Object obj) {
        // Equality by class alone makes all instances interchangeable, and hashCode follows the
        // same rule.
        return obj != null && obj.getClass() == getClass();
    }

    @Override
    public int hashCode() {
        return getClass().hashCode();
    }
}
