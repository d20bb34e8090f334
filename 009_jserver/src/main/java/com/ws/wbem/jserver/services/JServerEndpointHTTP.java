/*
 * Represents one HTTP or HTTPS listening endpoint, opened and closed through a
 * ClientProtocolAdapter on a fixed port. For HTTPS, startEndpoint first builds TLS settings by
 * following CIM_ElementSettingData from the protocol service to its WS_ProtocolServiceSettingData
 * class and reading that class's first instance. setEnabledDefault writes the EnabledDefault
 * property of the matching TCP protocol endpoint instance and mirrors the value in a field. The
 * constructor calls initialize with the provider handle before any of these methods can run.
 */
package com.ws.wbem.jserver.services;

import com.ws.utilities.CipherUtilities;
import com.ws.wbem.client.adapter.common.TLSInfo;
import com.ws.wbem.jserver.ClientProtocolAdapter;
import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.jserver.JServerSettings;
import com.ws.wbem.jserver.embed.EndPoint;
import com.ws.wbem.jserver.profiles.common.EnabledDefault;
import com.ws.wbem.jserver.profiles.common.ProtocolIFType;
import com.ws.wbem.jserver.profiles.common.WSBaseProvider;
import com.ws.wbem.jserver.profiles.dmtf.wbemserver.ProtocolServiceProvider;
import com.ws.wbem.jserver.profiles.dmtf.wbemserver.TCPProtocolEndpointProvider;

import java.io.FileOutputStream;
import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.logging.Level;

import javax.cim.CIMClass;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

public class JServerEndpointHTTP extends WSBaseProvider implements EndPoint {

	/**
	 * Not final because resetEndpoint replaces it; null means no host is passed to the adapter, as
	 * startEndpoint shows.
	 */
	private InetAddress mBoundedAddress;
	private boolean mDefaultEnabled;
	private final String mName;
	private final int mPort;
	/**
	 * Names the protocol service used both for the TLS settings lookup and for building the
	 * endpoint's object path together with mName.
	 */
	private final String mProtocol;
	private final ProtocolIFType mProtocolIFType;
	private final ClientProtocolAdapter mAdapter;
	
	public JServerEndpointHTTP(ClientProtocolAdapter adapter, String name, int port, ProtocolIFType protocolIFType,
			String protocolName, InetAddress boundedAddress, boolean enabledDefault, ProviderHandle handle) throws WBEMException {
		mAdapter = adapter;
		mName = name;
		mPort = port;
		mProtocolIFType = protocolIFType;
		mProtocol = protocolName;
		mBoundedAddress = boundedAddress;
		mDefaultEnabled = enabledDefault;
		initialize(handle);
	}
	
	public InetAddress getBoundToAddress() {
		return mBoundedAddress;
	}

	public boolean getEnabledDefault() {
		return mDefaultEnabled;
	}

	public String getName() {
		return mName;
	}

	public int getPort() {
		return mPort;
	}

	public String getScheme() {
		return mProtocolIFType.getName();
	}

	/**
	 * Returns null in several cases: no associated settings class, no instance of it, invalid
	 * ciphers, a failed or null password decryption, or a WBEMException. Only the first associated
	 * class and its first instance are ever read.
	 */
	private TLSInfo getTLSInfo()
	{
		TLSInfo tlsInfo = null;

		try {
			// The empty class name is acceptable here because this path only carries the namespace
			// into generateProtocolServiceObjectPath.
			CIMObjectPath op = new CIMObjectPath(null,null,null,JServerProperties.getInteropNamespace(),"",null);
			CIMObjectPath opProtocolService = ProtocolServiceProvider.generateProtocolServiceObjectPath(op, mProtocol);
			CloseableIterator<CIMClass> iter = mHandle.associatorClasses(opProtocolService, "CIM_ElementSettingData", 
					JServerSettings.replaceSchemaClassName("WS_ProtocolServiceSettingData"), "ManagedElement", "SettingData", false);
			if (iter.hasNext())
			{
				CIMObjectPath opSettingData = new CIMObjectPath(null,null,null,opProtocolService.getNamespace(),
						((CIMClass)iter.next()).getName(),null);
				CloseableIterator<CIMInstance> iterSettingData = mHandle.enumerateInstances(opSettingData, null);
				if (iterSettingData.hasNext())
				{
					CIMInstance instSettingData = (CIMInstance)iterSettingData.next();
					String[] enabledCipherSuites = (String[])instSettingData.getPropertyValue("EnabledCipherSuites");
					// Ciphers are validated before anything else is read; any invalid names are
					// logged and no TLSInfo is built.
					String invalidCiphers = CipherUtilities.validateCiphers(enabledCipherSuites);
					if (null != invalidCiphers)
					{
						mLogger.log(Level.SEVERE, "the SettingData instance, {0}, contains the following invalid ciphers: {1}", new Object[] {instSettingData.getObjectPath(), invalidCiphers});
					}
					else {
						
						// Get the J-Server Base Directory
						String basedir = JServerProperties.getBasedir();
						
						Boolean tempVal = (Boolean)instSettingData.getPropertyValue("MutualAuthenticationRequired");
						// Missing boolean settings default to false, so mutual authentication and
						// host name checking are off unless set.
						boolean authReq = (null != tempVal ? tempVal.booleanValue() : false);
						
						tempVal = (Boolean)instSettingData.getPropertyValue("ValidateCertHostName");
						boolean validateCertHostname = (null != tempVal ? tempVal.booleanValue() : false);
						tempVal = null;
						
						// Get the path to the Java Keystore
						String keystore = (String)instSettingData.getPropertyValue("KeyStoreFile");
						if (null != keystore)
							keystore = MessageFormat.format(keystore, basedir);
						
						// Get the path to the Java Truststore
						String truststore = (String)instSettingData.getPropertyValue("TrustStoreFile");
						if (null != truststore)
							truststore = MessageFormat.format(truststore, basedir);
						
						// Get the Keystore password
						String encryptedPassword = (String)instSettingData.getPropertyValue("KeyStorePassword");
						
						String decryptedPassword = null;
						// A decryption failure is logged only as a warning, leaving
						// decryptedPassword null, which leaves tlsInfo null.
						try {
							decryptedPassword = TLSInfo.decryptPassword (encryptedPassword);
						}
						catch (Exception e) {
							mLogger.log(Level.WARNING, 
									"Could not decrypt keystore password in SettingData instance {0}",
									new Object[] {opSettingData});
							
						}

						if (null != decryptedPassword)
							tlsInfo = new TLSInfo(authReq, validateCertHostname, keystore, decryptedPassword, truststore, enabledCipherSuites);
					}

				}
			}
		}
		catch (WBEMException we)
		{
			Object[] objs = new Object[] {mProtocol, we.getMessage()};
			mLogger.log(Level.SEVERE, "Caught error trying to get TLSInfo for protocol {0}: {1}", objs);
		}
		
		return tlsInfo;
	}
	
	/**
	 * this method should only be used for stopping, then starting an 
	 * endpoint, and should not be used to change a default setting
	 */
	public void resetEndpoint(int port, InetAddress boundedAddress) throws WBEMException {
		// Stopping first frees mPort, so the new listener can be created on the same port with the
		// new address.
		stopEndpoint();
		mBoundedAddress = boundedAddress;
		startEndpoint();
	}
	
	/**
	 * this method should be used to modify the EnabledDefault setting for a 
	 * protocol endpoint
	 */
	public void setEnabledDefault (boolean enabled) throws WBEMException
	{
		EnabledDefault newEnabledDefault = EnabledDefault.getEnabledDefault(enabled);
		
		CIMObjectPath op = new CIMObjectPath(null,null,null,JServerProperties.getInteropNamespace(),"",null);
		CIMObjectPath opProtocolEndpoint = TCPProtocolEndpointProvider.generateTCPProtocolEndpointObjectPath(
				op, mProtocol, mName);
		CIMInstance instProtocolEndpoint = mInternalProvider.getInstance(cleanSystemName(opProtocolEndpoint), null);
		
		UnsignedInteger16 cpvEnabledDefault = 
			(UnsignedInteger16)instProtocolEndpoint.getPropertyValue("EnabledDefault");
		// An instance with no EnabledDefault value counts as Disabled; a stored number that
		// getEnabledDefault maps to null forces a write below.
		EnabledDefault oldEnabledDefault = null != cpvEnabledDefault ? 
				EnabledDefault.getEnabledDefault(cpvEnabledDefault.intValue()) : EnabledDefault.Disabled;
		
		// The instance is written only when the value changes, and modifyInstance is limited to
		// EnabledDefault. mDefaultEnabled changes only after that write succeeds.
		if (null == oldEnabledDefault || newEnabledDefault != oldEnabledDefault)
		{
			CIMProperty<?>[] newProps = new CIMProperty<?>[]{
					new CIMProperty<UnsignedInteger16>("EnabledDefault", CIMDataType.UINT16_T, new UnsignedInteger16(newEnabledDefault.getValue()))
			};
			instProtocolEndpoint = deriveInstance(instProtocolEndpoint, newProps);
			mInternalProvider.modifyInstance(instProtocolEndpoint, new String[] { "EnabledDefault" });
			mDefaultEnabled = enabled;
		}
	}

	public void startEndpoint() throws WBEMException {
		//Create a listener on the specified port
		String boundedAddress = null!=mBoundedAddress?mBoundedAddress.getHostName():null;
		
		// If this is an HTTPS connection, then retrieve the TLSInfo object
		TLSInfo tlsInfo = (mProtocolIFType == ProtocolIFType.HTTPS ? getTLSInfo() : null);
		
		mAdapter.createListeningPort(mPort, boundedAddress, tlsInfo);
	}

	public boolean isStarted() {
		// Started state is read from the adapter by port, not tracked here, so it reflects any
		// listener on mPort.
		return mAdapter.isListening(mPort);
	}

	public void stopEndpoint() {
		//close the listener on the specified port
		mAdapter.deleteListeningPort(mPort);
	}

	@SuppressWarnings("unused")
	private void writePortValue(int portValue, ProtocolIFType protocolIFType)
	{
		String propFile = JServerProperties.getOMCAPropertiesFile();
		if(propFile!=null) {
			String protocolPortString = protocolIFType.toString().toLowerCase();
			try {
				FileOutputStream fos = new FileOutputStream(propFile, true /* append*/);
				StringBuffer buff = new StringBuffer(protocolPortString + "=" + portValue + "\n");
				byte[] vb = null;
				try {
					vb = buff.toString().getBytes("UTF-8");
				}catch(Exception ex) {
				}
				// An encoding failure leaves vb null, so a warning is logged instead of any bytes
				// being written.
				if(vb == null || vb.length == 0) {
					mLogger.warning("error writing port info to properties file for protocol:" + protocolPortString);
				} else {
					fos.write(vb);
					fos.close();
				}
			}catch(Exception e) {
				mLogger.warning("error writing port info to properties file for protocol:" + protocolPortString);
			}
		}
	}
}
