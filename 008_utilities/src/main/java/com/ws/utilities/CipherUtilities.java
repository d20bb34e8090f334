/*
 * Compares the given cipher suite names with those of the default SSL server socket factory and
 * reports the names that are missing.
 */
package com.ws.utilities;

import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * Checks TLS cipher suite names against those this Java runtime supports.
 */
public class CipherUtilities
{
    /**
     * @param ciphers the cipher suite names; null stands for the runtime's defaults.
     * @return null when every name is supported, else the unsupported names joined by ", ".
     */
    public static String validateCiphers(String[] ciphers)
    {
        // A null list means the defaults are used, so there is nothing to check and nothing is
        // reported.
        if (null == ciphers)
        {
            return null;
        }
        List<String> supported = Arrays.asList(
            ((SSLServerSocketFactory) SSLServerSocketFactory.getDefault()).getSupportedCipherSuites());
        StringBuilder invalid = new StringBuilder();
        for (String cipher : ciphers)
        {
            if (!supported.contains(cipher))
            {
                // The separator goes only before the second and later names. For example,
                // {"TLS_NONE", "TLS_AES_128_GCM_SHA256", "RC4"} gives "TLS_NONE, RC4". An empty
                // array gives null.
                invalid.append(invalid.length() > 0 ? ", " : "").append(cipher);
            }
        }
        return invalid.length() > 0 ? invalid.toString() : null;
    }
}
