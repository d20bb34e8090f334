/*
 * Holds an HTTPS endpoint's TLS settings and builds a server SSLContext from them. The constructor
 * only stores its arguments and expects the plain password, which decryptPassword yields from the
 * stored Base64 text. createSSLContext opens the store files through load on every call, so each
 * call reads the files afresh.
 */
package com.ws.wbem.client.adapter.common;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The TLS settings of an HTTPS endpoint, as a protocol service's setting data gives them: the
 * Java keystore with the server's key, its password, an optional truststore for client
 * certificates, whether clients must show one, and the enabled cipher suites.
 */
public class TLSInfo {

	/**
	 * createSSLContext does not read this flag; it only reaches callers through
	 * isMutualAuthenticationRequired.
	 */
	private final boolean mMutualAuthenticationRequired;
	private final String mKeyStore;
	private final String mKeyStorePassword;
	private final String mTrustStore;
	/**
	 * The getter hands out this same array, not a copy.
	 */
	private final String[] mEnabledCipherSuites;

	/**
	 * @param mutualAuthRequired
	 *            <code>true</code> if clients must authenticate with a certificate
	 * @param validateCertHostname
	 *            whether the host names of client certificates are checked; the JDK's server
	 *            checks none
	 * @param keyStore
	 *            path of the Java keystore
	 * @param keyStorePassword
	 *            its password, decrypted
	 * @param trustStore
	 *            path of the truststore, or <code>null</code> for the JVM's default
	 * @param enabledCipherSuites
	 *            the cipher suites to enable, or <code>null</code> for the JVM's default
	 */
	public TLSInfo(boolean mutualAuthRequired, boolean validateCertHostname, String keyStore,
			String keyStorePassword, String trustStore, String[] enabledCipherSuites) {
		mMutualAuthenticationRequired = mutualAuthRequired;
		mKeyStore = keyStore;
		mKeyStorePassword = keyStorePassword;
		mTrustStore = trustStore;
		mEnabledCipherSuites = enabledCipherSuites;
	}

	/**
	 * Decrypts a keystore password as the setting data keeps it: the password's UTF-8 bytes,
	 * Base64-encoded.
	 *
	 * @return the password, or <code>null</code> for <code>null</code>
	 * @exception IllegalArgumentException
	 *                if the text is not Base64
	 */
	public static String decryptPassword(String encryptedPassword) {
		// Trimming first lets surrounding blanks or a line break pass the decoder, e.g. " YWJj"
		// with a trailing newline gives "abc"; text outside the Base64 alphabet throws.
		return null == encryptedPassword ? null
				: new String(Base64.getDecoder().decode(encryptedPassword.trim()), StandardCharsets.UTF_8);
	}

	/**
	 * @return the cipher suites to enable, or <code>null</code> for the JVM's default
	 */
	public String[] getEnabledCipherSuites() {
		return mEnabledCipherSuites;
	}

	/**
	 * @return <code>true</code> if clients must authenticate with a certificate
	 */
	public boolean isMutualAuthenticationRequired() {
		return mMutualAuthenticationRequired;
	}

	/**
	 * Builds the server's TLS context from the keystore and the truststore.
	 *
	 * @exception Exception
	 *                if a store can not be read or holds no usable key
	 */
	public SSLContext createSSLContext() throws Exception {
		// A missing password stays null rather than becoming an empty array, and this one array
		// unlocks the keystore, its key entries and the truststore alike.
		char[] password = null == mKeyStorePassword ? null : mKeyStorePassword.toCharArray();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(load(mKeyStore, password), password);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// Without a truststore the factory is initialized with null, which makes JSSE use the
		// JVM's default trust anchors; a given truststore is opened with the keystore's password.
		tmf.init(null == mTrustStore ? null : load(mTrustStore, password));
		SSLContext context = SSLContext.getInstance("TLS");
		// The null SecureRandom lets the JVM choose its default source.
		context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		return context;
	}

	private static KeyStore load(String pFile, char[] pPassword) throws Exception {
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		// try-with-resources closes the file even when load fails, e.g. on a wrong password.
		try (InputStream in = new FileInputStream(pFile)) {
			ks.load(in, pPassword);
		}
		return ks;
	}
}
