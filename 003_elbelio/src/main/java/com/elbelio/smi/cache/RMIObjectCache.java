/*
 * Wraps one storage device's remote management interface. It implements that interface itself, and
 * it builds and keeps an RMI connection made of the registry, the key-value server, the control
 * object and the license-checked remote object. That connection is rebuilt when a health probe
 * fails. Almost every interface method gets the remote object through smisGetUnderlyingRMIObject,
 * which may retry with long waits, and forwards its arguments and result unchanged with log lines
 * around the call. Key-value requests take a second path: parameters carrying client, storage and
 * optionally account data go through keyValueAPI_Invoke, which bounds concurrent requests with a
 * semaphore and logs or throws on error codes. Connection state, lazily created model information,
 * the clone maker and per-type request templates are shared by all callers of one instance,
 * published through volatile fields and guarded by the instance monitor.
 */
package com.elbelio.smi.cache;

import com.elbelio.lanvivan.data.SanData;
import com.elbelio.lanvivan.data.SanDataException;
import com.elbelio.lanvivan.data.SanObject;
import com.elbelio.lanvivan.rmi.SanRemote;
import com.elbelio.lanvivan.rmi.SanRequest;
import com.elbelio.lanvivan.rmi.SanResponse;
import com.elbelio.lanvivan.rmi.SanRmiException;
import com.elbelio.lanvivan.rmi.ssl.SanSSLClientSocketFactory;
import com.elbelio.smi.common.ProviderProperties;
import com.elbelio.smi.common.ProviderStatusUtils;
import com.elbelio.smi.common.RMIObjectMapping;

import java.rmi.AccessException;
import java.rmi.ConnectException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIClientSocketFactory;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

import lanvivan.common.RCobj_interface_CheckRet;
import lanvivan.common.Robj_interface_AddCV;
import lanvivan.common.Robj_interface_AddHostgroup;
import lanvivan.common.Robj_interface_AddLUPath;
import lanvivan.common.Robj_interface_AddWWN;
import lanvivan.common.Robj_interface_ArgMonitoringInfoLDKC;
import lanvivan.common.Robj_interface_AuditUserInfo;
import lanvivan.common.Robj_interface_BASEgetSetStatusSx;
import lanvivan.common.Robj_interface_CREnvInfo;
import lanvivan.common.Robj_interface_CRgetURLInfo;
import lanvivan.common.Robj_interface_CVAEInfo;
import lanvivan.common.Robj_interface_CVSAddCV;
import lanvivan.common.Robj_interface_CVSgetLDEVFormatProgInfo;
import lanvivan.common.Robj_interface_CVSgetLDEVIDInfo;
import lanvivan.common.Robj_interface_CVSgetPGEncryptionInfo;
import lanvivan.common.Robj_interface_CVSgetPGEncryptionInfoEx;
import lanvivan.common.Robj_interface_CVSgetPreQuickFormatProgInfo;
import lanvivan.common.Robj_interface_CVSgetQuickFormatProgInfo;
import lanvivan.common.Robj_interface_ChangeHostgroup;
import lanvivan.common.Robj_interface_CloneMaker;
import lanvivan.common.Robj_interface_ConfVerDetailList;
import lanvivan.common.Robj_interface_ConfVerSummary;
import lanvivan.common.Robj_interface_DCRgetAllDCRInfo;
import lanvivan.common.Robj_interface_DCRgetDCRCacheInfoPartial;
import lanvivan.common.Robj_interface_DISKgetDKCStatusInfo;
import lanvivan.common.Robj_interface_DISKgetDKUStatusInfo;
import lanvivan.common.Robj_interface_DISKgetErrorLogInfo;
import lanvivan.common.Robj_interface_DISKgetLDEVCapacity;
import lanvivan.common.Robj_interface_DISKgetLDEVCapacity2;
import lanvivan.common.Robj_interface_DISKgetSubsystemInfo;
import lanvivan.common.Robj_interface_DISKgetSubsystemInfoEx;
import lanvivan.common.Robj_interface_DISKgetVersionInfoEx;
import lanvivan.common.Robj_interface_DKCgetAllPGNumber;
import lanvivan.common.Robj_interface_DKCgetHDDInfo;
import lanvivan.common.Robj_interface_DKCgetLDEVInfoDetail_IN;
import lanvivan.common.Robj_interface_DKCgetLDEVInfoDetail_OUT;
import lanvivan.common.Robj_interface_DKCgetPDEVInfo;
import lanvivan.common.Robj_interface_DKCgetPDEVInfo2;
import lanvivan.common.Robj_interface_DKCgetShreddingStatus;
import lanvivan.common.Robj_interface_DKCgetSystemOption;
import lanvivan.common.Robj_interface_DelCV;
import lanvivan.common.Robj_interface_DelHostgroup;
import lanvivan.common.Robj_interface_DelLUPath;
import lanvivan.common.Robj_interface_DelWWN;
import lanvivan.common.Robj_interface_EXDExternalVolume;
import lanvivan.common.Robj_interface_EXDExternalVolumeEx;
import lanvivan.common.Robj_interface_HIHsmCHACHPCompositionInfo;
import lanvivan.common.Robj_interface_HIHsmCHACHPCompositionInfoArgInfo;
import lanvivan.common.Robj_interface_HIHsmCHASMCompositionInfo;
import lanvivan.common.Robj_interface_HIHsmCHASMCompositionInfoArgInfo;
import lanvivan.common.Robj_interface_HIHsmDKADKPCompositionInfo;
import lanvivan.common.Robj_interface_HIHsmDKADKPCompositionInfoArgInfo;
import lanvivan.common.Robj_interface_HIHsmLdevArgInfo;
import lanvivan.common.Robj_interface_HIHsmLdevInfo;
import lanvivan.common.Robj_interface_HIHsmMPPCBMPCompositionInfo;
import lanvivan.common.Robj_interface_HIHsmMPPCBMPCompositionInfoArgInfo;
import lanvivan.common.Robj_interface_HIHsmManualPlanProgressArgInfoEx;
import lanvivan.common.Robj_interface_HIHsmManualPlanProgressEx;
import lanvivan.common.Robj_interface_LDEVStatisticInfo;
import lanvivan.common.Robj_interface_LUNMgetLDEVStatus;
import lanvivan.common.Robj_interface_LUNSgetWWNList;
import lanvivan.common.Robj_interface_LogonUserInfo;
import lanvivan.common.Robj_interface_MonMonitoringInfoLDKC;
import lanvivan.common.Robj_interface_ODGDgetGuardRetention;
import lanvivan.common.Robj_interface_POOLIndex;
import lanvivan.common.Robj_interface_POOLInfoDetailSx;
import lanvivan.common.Robj_interface_POOLgetAOUVolRelation;
import lanvivan.common.Robj_interface_POOLgetAOUVolRelation2;
import lanvivan.common.Robj_interface_POOLgetAOUVolRelationSx;
import lanvivan.common.Robj_interface_POOLgetAOUVolUsedPage;
import lanvivan.common.Robj_interface_POOLgetAllPoolInfo;
import lanvivan.common.Robj_interface_POOLgetAllPoolInfo2;
import lanvivan.common.Robj_interface_POOLgetAllPoolInfo3;
import lanvivan.common.Robj_interface_POOLgetAllPoolInfo4;
import lanvivan.common.Robj_interface_POOLgetAllPoolInfoSx;
import lanvivan.common.Robj_interface_POOLgetAllPoolInfoSx_IN;
import lanvivan.common.Robj_interface_POOLgetAllPoolInfoSx_OUT;
import lanvivan.common.Robj_interface_POOLgetPbTSMFrequencyDistributionInfo;
import lanvivan.common.Robj_interface_POOLgetPbTSMMonitorOperationInfo;
import lanvivan.common.Robj_interface_POOLgetPoolVolInfo;
import lanvivan.common.Robj_interface_POOLgetPoolVolInfoSx;
import lanvivan.common.Robj_interface_POOLgetPoolVolInfoSx_IN;
import lanvivan.common.Robj_interface_POOLgetPoolVolInfoSx_OUT;
import lanvivan.common.Robj_interface_PPKgetKeyLicense;
import lanvivan.common.Robj_interface_PPKgetKeyLicensePartial;
import lanvivan.common.Robj_interface_PPKgetKeyLicenseStatus;
import lanvivan.common.Robj_interface_PPKgetKeyLicenseUx;
import lanvivan.common.Robj_interface_PPKgetPPKey;
import lanvivan.common.Robj_interface_PPKgetPPKeyPartial;
import lanvivan.common.Robj_interface_PbTSMFrequencyDistributionPool;
import lanvivan.common.Robj_interface_PoolVolDataSx;
import lanvivan.common.Robj_interface_PortStatisticInfo;
import lanvivan.common.Robj_interface_RJSetGettingParamDevice;
import lanvivan.common.Robj_interface_RJSetGettingParamDeviceEx;
import lanvivan.common.Robj_interface_RJSetGettingParamLDEV;
import lanvivan.common.Robj_interface_RJSetGettingParamVol;
import lanvivan.common.Robj_interface_RJiCHAInfoDetail;
import lanvivan.common.Robj_interface_RJiCUIndex;
import lanvivan.common.Robj_interface_RJiCVDEVCountInfo;
import lanvivan.common.Robj_interface_RJiCacheInfo;
import lanvivan.common.Robj_interface_RJiChaInfo;
import lanvivan.common.Robj_interface_RJiDkaInfo;
import lanvivan.common.Robj_interface_RJiFcoePortInfo;
import lanvivan.common.Robj_interface_RJiHPAVgetAliasLDEV;
import lanvivan.common.Robj_interface_RJiHURgetAllJNLGrps;
import lanvivan.common.Robj_interface_RJiHURgetJNLGrps;
import lanvivan.common.Robj_interface_RJiHURgetPairsInfo;
import lanvivan.common.Robj_interface_RJiHURgetSystemOptionEx;
import lanvivan.common.Robj_interface_RJiHostGroupInfoDetail;
import lanvivan.common.Robj_interface_RJiInputHurPairParam;
import lanvivan.common.Robj_interface_RJiLDEVIndex;
import lanvivan.common.Robj_interface_RJiLDEVInfoDetail;
import lanvivan.common.Robj_interface_RJiLDEVInfoDetail2;
import lanvivan.common.Robj_interface_RJiLDEVInfoDetail3;
import lanvivan.common.Robj_interface_RJiLDEVInfoDetailEUx;
import lanvivan.common.Robj_interface_RJiLDEVInfoDetailEx;
import lanvivan.common.Robj_interface_RJiLDEVInfoDetailSUx;
import lanvivan.common.Robj_interface_RJiLDEVInfoDetailSx;
import lanvivan.common.Robj_interface_RJiLDEVInfoDetailUx;
import lanvivan.common.Robj_interface_RJiLDKCIndex;
import lanvivan.common.Robj_interface_RJiLUPathIndex;
import lanvivan.common.Robj_interface_RJiLUSEInfoDetail;
import lanvivan.common.Robj_interface_RJiMpbladeInfo;
import lanvivan.common.Robj_interface_RJiPGIndex;
import lanvivan.common.Robj_interface_RJiPGInfoDetail;
import lanvivan.common.Robj_interface_RJiPGInfoDetail2;
import lanvivan.common.Robj_interface_RJiPGInfoDetailEx;
import lanvivan.common.Robj_interface_RJiPGLDEVIndex;
import lanvivan.common.Robj_interface_RJiPRMClass;
import lanvivan.common.Robj_interface_RJiPRMName;
import lanvivan.common.Robj_interface_RJiPRMUsableID;
import lanvivan.common.Robj_interface_RJiPairStatus;
import lanvivan.common.Robj_interface_RJiPortAttributeInfoDetail;
import lanvivan.common.Robj_interface_RJiPortIndex;
import lanvivan.common.Robj_interface_RJiPortInfoDetail;
import lanvivan.common.Robj_interface_RJiRMCPCUOption;
import lanvivan.common.Robj_interface_RJiRMCPget1CTGDetail;
import lanvivan.common.Robj_interface_RJiRMCPgetCTG;
import lanvivan.common.Robj_interface_RJiRMCPgetMRCU;
import lanvivan.common.Robj_interface_RJiRMCPgetPair;
import lanvivan.common.Robj_interface_RJiResourceName;
import lanvivan.common.Robj_interface_RJiSIPairParm;
import lanvivan.common.Robj_interface_RJiSIgetPairStatus;
import lanvivan.common.Robj_interface_RJiSSIDInfoDetail;
import lanvivan.common.Robj_interface_RJiVDEVIndex;
import lanvivan.common.Robj_interface_RJiVDEVInfoDetail;
import lanvivan.common.Robj_interface_RJiWWN;
import lanvivan.common.Robj_interface_SetSSID;
import lanvivan.serverux.data.GetRmiException;
import lanvivan.serverux.data.RmiControlObj;
import lanvivan.serverux.data.RmiObj_09_00_00;
import lanvivan.serverux.data.RmiTimeoutValue;
import lanvivan.serverux.data.SANRmiException;
import lanvivan.serverux.data.SetRmiException;

/**
 * An instance is usable only after its constructor has connected. After that, callers share it
 * across threads. The cached remote references, the connection and the model info are volatile,
 * and their first creation happens under a lock: this instance's monitor, or the connection
 * object's own monitor for the remote object.
 */
public final class RMIObjectCache implements RmiObj_09_00_00 {

	/**
	 * Enumerated list of objects to be created, matching up with values on the HM800
	 */
	public enum creationObjects {
		/**
		 * Every constant below has its own case in the generic creation factory further down. A
		 * constant added here without a matching case falls to that switch's default branch, which
		 * only logs, so the factory returns null.
		 */
		ADDCV,
		ADDHOSTGROUP,
		ADDLUPATH,
		ADDWWN,
		CVSAddCV,
		DELCV,
		DELHOSTGROUP,
		DELLUPATH,
		DELWWN,
		MAKELUSE,
		RJILDKCINDEX,
		RJISIPAIRPARM,
		RJISIGETPAIRFILTER,
		RELEASELUSE,
		RJILDEVINDEX,
		RJIPGINDEX,
		RJIPORTINDEX,
		RJIVDEVINDEX,
		RJIWWN,
		SetGettingLDEV,
		SetGettingParam,
		SETSSID,
		ODGDSETGUARDRETENTION,
		ODGDSETGUARDRETENTION_IN,
		SETQUICKFORMAT,
		RJICUINDEX,
		POOLINDEX,
		POOLSETADDPOOL_IN,
		ADDPOOLDATA,
		POOLSETDELETEPOOL_IN,
		POOLDATA,
		SETAOUADDVVOL_IN,
		AOUADDVVOL,
		EXDSETAOURELEASEVVOL_IN,
		EXDPGOPERATION,
		POOLVOLDATA,
		AUDITLOG,
		SETRESOURCENAME_IN,
		RESOURCENAME,
		GETDATABASEVALIDATOR_IN,
		RSGGETRSGS_IN,
		EXDGETEXTERNALMAPPEDVOLUME_IN,
		EXDGETSTATUS_IN,
		LUNMGETAUTHUSERINFOFCSP_IN,
		MRCFGETQSPAIRPARAM,
		MRCFGETQSPAIRINFO_IN,
		MRCFSETQSPAIRDETAIL,
		MRCFSETQSPAIRDETAIL2,
		MRCFSETQSPAIRMAIN,
		MRCFSETQSPAIRINFO_IN, 
		POOLgetAllPoolInfo5_IN,
		DKCLDEVINFODETAIL,
		POOLGETPOOLINFOSX_IN,
		PGINFODETAIL_IN,
		VIRTUALLDEVS_IN,
		HUVMGETVDKCS_IN,
		PORTSTATISTICINFO2_IN,
		POOLGETAOUVOLRELATIONSX_IN,
		CHANGEHOSTGROUP
	}
	
	/**
	 * Specifies whether the current object has been determined to access a model manufacturered by 
	 * Hitachi, HP, or an unknown vendor
	 */
	public enum vendorType
	{
		/**
		 * smisSetVendor picks one of these from the license-check result, and the test path in the
		 * remote-object setup assigns the first. Until one of those has run, smisGetVendor returns
		 * null.
		 */
		HITACHI,
		HP,
		UNKNOWN
	}
	
	/**
	 * Logger used to report logging messages dealing with the interactions of the provider with SMI-S
	 * through the CIM Server.
	 */
	private final static Logger mProviderLogger = Logger
			.getLogger("com.elbelio.smis.logger.provider");
	
	/**
	 * Logger used for all interactions with the cache class. It is used also in the various
	 * mapping classes
	 */
	private static final Logger mCacheLogger = Logger
			.getLogger("com.elbelio.smis.logger.cache");;
	
	/**
	 * Number of retries contacting the device (e.g. getRMIObject())
	 */
	private final static short NUMBER_RETRIES = 3;

	/**
	 * Number of milliseconds between connection attempts to the device.
	 */
	private final static long TIMEOUT = 45000L;
	
	/** key for Account info for storage secure KeyValue API **/
	public static final String RMI_KEY_ACCOUNT_INFO = "AccountInfo";
	/** key for Password info for storage secure KeyValue API **/
	public static final String RMI_KEY_PASSWORD = "Password";
	/** key for user id for storage secure KeyValue API **/
	public static final String RMI_KEY_USER_NAME = "UserName";
	/** key for Error info for storage secure KeyValue API **/
	public static final String RMI_KEY_VAL_ERROR_INFO = "ErrorInfo";
	/** key for Id value for storage secure KeyValue API **/
	public static final String RMI_KEY_VAL_ID = "Id";
	/** key for Message ID for storage secure KeyValue API **/
	public static final String RMI_KEY_VAL_MESSAGE_ID = "MessageId";

	/** The generic string appended to many exception messages **/
	private static final String EXCEPTION_STRING = " occurred while getting remote object";

	/**
	 * Provides a way to access the CIM Server properties related to the device for which the object
	 * is created
	 */	
	private final DeviceData deviceData;
	
	
	/**
	 * Contains the model information related to the current object
	 */
	private volatile ModelInfo model;

	/**
	 * Stores the storage type for the current object
	 */
	private String storageType;

	/**
	 * Specifies the maximum number of times the provider should retry attempting to lock
	 * resources (increase can reduce concurrency but increases odds of success)
	 */
	private final int lockRetries;
	
	/**
	 * Specifies the wait time between each attempt to lock the resources
	 */
	private final int lockWaitTime;
	
	/**
	 * Specifies which vendor the object corresponds to: Hitachi, HP, Unknown
	 */
	private vendorType mVendor;
	
	/**
	 * Specifies whether the current model is a domestic model
	 */
	private boolean mDomestic;
	
	/**
	 * Specifies whether the current model is an overseas model
	 */	
	private boolean mOverSeas;
	
	/**
	 * Specifies whether the current object supports VOS3 or not
	 */
	private boolean mSupportsVOS3;

	/**
	 * Provides the mapping to serial numbers, host names, model, device type and CIM 
	 * object path for HM800 devices
	 */
	private final RMIObjectMapping container;

	// cached values
	/**
	 * Hitachi RMI Objects -- cached on class
	 */
	private volatile Robj_interface_DelCV delCV;
	/**
	 * Each of these fields, like delCV above and rjiLDEVindex below, is a template. It is created
	 * on the first factory request for its type and kept for the life of this instance. The
	 * factory returns a clone made from it rather than the template itself.
	 */
	private volatile Robj_interface_AddCV addCV;
	private volatile Robj_interface_AddHostgroup addHostGrp;
	private volatile Robj_interface_DelHostgroup delHostGrp;
	private volatile Robj_interface_AddLUPath addLUPath;
	private volatile Robj_interface_AddWWN addWWN;
	private volatile Robj_interface_DelLUPath dellLUPath;
	private volatile Robj_interface_DelWWN delWWN;
	private volatile Robj_interface_CVSAddCV cvsAddCV;
	/**
	 * Fetched once from the remote object by getCloneMaker. Nothing here resets it when the
	 * connection is rebuilt.
	 */
	private volatile Robj_interface_CloneMaker globalCloneMaker;
	private volatile Robj_interface_SetSSID setSSID;
	private volatile Robj_interface_RJiCUIndex cuIndex;
	private volatile Robj_interface_RJiVDEVIndex vdevIndex;
	private volatile Robj_interface_RJiWWN rjiWWN;
	private volatile Robj_interface_POOLIndex poolIndex;
	/**
	 * resourceName and poolVolDataSx are also templates, but the factory hands them out through
	 * their own clone() method instead of the clone maker.
	 */
	private volatile Robj_interface_RJiResourceName resourceName;
	private volatile Robj_interface_PoolVolDataSx poolVolDataSx;
	private volatile Robj_interface_ChangeHostgroup changeHostGroup;
	/**
	 * Value used to track maximum number of concurrent connection to a backing HM800
	 */
	private final Semaphore concurrentAccess;
	
	/**
	 * Template for the RJILDEVINDEX factory case, following the same create-once, clone-per-call
	 * rule as the fields above.
	 */
	private volatile Robj_interface_RJiLDEVIndex rjiLDEVindex;

	/**
	 * 
	 * @param dd : The DeviceData that contains all of the particulars of the device
	 * @param mappingContainer : The mapping that corresponds to the device
	 * @throws WBEMException if the connection to the device cannot be created
	 */
	public RMIObjectCache(DeviceData dd, RMIObjectMapping mappingContainer) throws WBEMException {
		// The semaphore, deviceData and container are set before connecting for two reasons.
		// Building the connection already sends a key-value request through keyValueAPI_Invoke,
		// which acquires concurrentAccess. It also reads the host, credentials, model type and
		// serial number from deviceData.
		try {
			// The permit count caps how many key-value requests on this instance run at once. With
			// a count of zero or less, acquire blocks, including for the request made while this
			// constructor connects.
			concurrentAccess = new Semaphore(ProviderProperties.getConcurrentAuthRequests());
			deviceData = dd;
			container = mappingContainer;
			mCacheLogger.info("Creating RMIObjectCache for "
					+ dd.getDeviceHostName());
			// With the field null, keyValueAPI_GetConnection takes its build branch instead of
			// probing an existing connection.
			hm800Connection = null;
			hm800Connection = keyValueAPI_GetConnection();
		} catch (RemoteException re) {
			// A RemoteException from connecting becomes a CIM_ERR_FAILED WBEMException, and
			// provider status is not changed here. This includes the shutdown refusal and failures
			// that keyValueAPI_GetConnection already rewrapped with their root cause.
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, re.toString(), null, re);
		} catch (Throwable e) {
			// Any other failure, such as a NumberFormatException from a non-numeric serial number
			// in deviceData, first marks provider status as an unexpected warning and is then
			// wrapped the same way.
			ProviderStatusUtils.setProviderStatus(ProviderStatusUtils.ProviderStatus.Warning,
					ProviderStatusUtils.ProviderStatusDetailCode.UNEXPECTED);
			throw new WBEMException(WBEMException.CIM_ERR_FAILED,
					"Failed to create connection to back end device: "
							+ e.toString(), null, e);
		}
		// Read only after a successful connection, because the exceptions above leave the
		// constructor first. lock() uses both values to bound its retries and the sleep between
		// them.
		lockRetries = ProviderProperties.getLockRetries();
		lockWaitTime = ProviderProperties.getLockWaitTime();
	}

	/**
	 * Adds account information to the data passed into key value APIs
	 * 
	 * @param parameter : the parameters needed for the call
	 * @throws SanDataException Indicates failure within the key-value API
	 */
	public void addAccountInfo(SanData parameter) throws SanDataException {
		// Creates the AccountInfo sub-object holding the user name. The next statement fetches it
		// back by the same key to add the password.
		parameter.newObj(RMI_KEY_ACCOUNT_INFO).putString(RMI_KEY_USER_NAME,
				deviceData.getUser());
		// Credentials are read from deviceData on every call rather than held here, so later
		// requests see any change made there.
		parameter.getObj(RMI_KEY_ACCOUNT_INFO).putString(RMI_KEY_PASSWORD,
				deviceData.getDeviceUserPassword());
	}

	/**
	 * Like most interface methods below, this logs at FINE, gets the remote object through
	 * smisGetUnderlyingRMIObject and forwards the call. Only obtaining the object is retried, so
	 * an exception thrown by the forwarded call itself goes straight to the caller.
	 */
	@Override
	public void clearAuditInfo() throws RemoteException, SANRmiException {
		mProviderLogger.fine("making RMI call to  clearAuditInfo");
		smisGetUnderlyingRMIObject().clearAuditInfo();		
		mProviderLogger.fine("clearAuditInfo returned");
	}

	/**
	 * The int selects what kind of object the remote side builds. The generic creation factory
	 * below passes a fixed code here for each creationObjects value that is not served from a
	 * cached template.
	 */
	@Override
	public Object createObj(int objectType) throws RemoteException,
			SANRmiException {
		mProviderLogger.fine("making RMI call to  createObj");
		Object ret = smisGetUnderlyingRMIObject().createObj(objectType);
		mProviderLogger.fine("createObj returned");
		return ret;
	}

	/**
	 * cuIndexes has the element type that the getCUIndex overloads return, so their result can be
	 * passed straight in.
	 */
	@Override
	public Robj_interface_RJiHPAVgetAliasLDEV[] getAliasLDEV(Robj_interface_RJiCUIndex[] cuIndexes)
			throws RemoteException, SANRmiException {
		Robj_interface_RJiHPAVgetAliasLDEV[] ret = null;
		mProviderLogger.fine("making RMI call to  getAliasLDEV");
		ret = smisGetUnderlyingRMIObject().getAliasLDEV(cuIndexes);
		mProviderLogger.fine("getAliasLDEV returned");
		return ret;
	}

	@Override
	public Robj_interface_DCRgetAllDCRInfo[] getAllDCRInfo() throws RemoteException,
			SANRmiException {
		// The null initializer has no effect on the result: the forwarded call either assigns ret
		// or throws.
		Robj_interface_DCRgetAllDCRInfo[] ret = null;
		mProviderLogger.fine("making RMI call to  getAllDCRinfo");
		ret = smisGetUnderlyingRMIObject().getAllDCRInfo();
		mProviderLogger.fine("getAllDCRinfo returned");
		return ret;
	}

	@Override
	public Robj_interface_DKCgetAllPGNumber[] getAllPGNumber()
			throws RemoteException, SANRmiException {
		Robj_interface_DKCgetAllPGNumber[] ret = null;
		mProviderLogger.fine("making RMI call to  getAllPGNumber");
		ret = smisGetUnderlyingRMIObject().getAllPGNumber();
		mProviderLogger.fine("getAllPGNumber returned");
		return ret;
	}

	/**
	 * The numbered pool-info variants below each forward to the remote method of the same name.
	 * They take no arguments and differ only in the result type they return.
	 */
	@Override
	public Robj_interface_POOLgetAllPoolInfo getAllPoolInfo()
			throws SANRmiException, RemoteException {
		Robj_interface_POOLgetAllPoolInfo ret = null;
		mProviderLogger.fine("making RMI call to  getAllPoolInfo");
		ret = smisGetUnderlyingRMIObject().getAllPoolInfo();
		mProviderLogger.fine("getAllPoolInfo returned");
		return ret;
	}

	@Override
	public Robj_interface_POOLgetAllPoolInfo2 getAllPoolInfo2()
			throws SANRmiException, RemoteException {
		Robj_interface_POOLgetAllPoolInfo2 ret = null;
		mProviderLogger.fine("making RMI call to getAllPoolInfo2");
		ret = smisGetUnderlyingRMIObject().getAllPoolInfo2();
		mProviderLogger.fine("getAllPoolInfo2 returned");
		return ret;
	}

	@Override
	public Robj_interface_POOLgetAllPoolInfo3 getAllPoolInfo3()
			throws SANRmiException, RemoteException {
		mProviderLogger.fine("making RMI call to getAllPoolInfo3");
		Robj_interface_POOLgetAllPoolInfo3 ret = smisGetUnderlyingRMIObject().getAllPoolInfo3();
		mProviderLogger.fine("getAllPoolInfo3 returned");
		return ret;
	}

	@Override
	public Robj_interface_POOLgetAllPoolInfo4 getAllPoolInfo4()
			throws SANRmiException, RemoteException {
		mProviderLogger.fine("making RMI call to getAllPoolInfo4");
		Robj_interface_POOLgetAllPoolInfo4 ret = smisGetUnderlyingRMIObject().getAllPoolInfo4();
		mProviderLogger.fine("getAllPoolInfo4 returned");
		return ret;
	}

	@Override
	public Robj_interface_LUNSgetWWNList[] getAllWWNList()
			throws RemoteException, SANRmiException {
		mProviderLogger.fine("making RMI call to getAllWWNList");
		Robj_interface_LUNSgetWWNList[] ret = smisGetUnderlyingRMIObject().getAllWWNList();
		mProviderLogger.fine("getAllWWNList returned");
		return ret;
	}

	/**
	 * ldevIndexes has the element type returned by getLDEVIndex. The relation, relation2 and
	 * relationSx variants take the same input and differ only in the result type they forward.
	 */
	@Override
	public Robj_interface_POOLgetAOUVolRelation[] getAOUVolRelation(
			Robj_interface_RJiLDEVIndex[] ldevIndexes) throws SANRmiException,
			RemoteException {
		mProviderLogger.fine("making RMI call to getAOUVolRelation");
		Robj_interface_POOLgetAOUVolRelation[] ret = smisGetUnderlyingRMIObject().getAOUVolRelation(ldevIndexes);
		mProviderLogger.fine("getAOUVolRelation returned");
		return ret;
	}

	@Override
	public Robj_interface_POOLgetAOUVolRelation2[] getAOUVolRelation2(
			Robj_interface_RJiLDEVIndex[] ldevIndexes) throws SANRmiException,
			RemoteException {
		mProviderLogger.fine("making RMI call to getAOUVolRelation2");
		Robj_interface_POOLgetAOUVolRelation2[] ret = smisGetUnderlyingRMIObject().getAOUVolRelation2(ldevIndexes);
		mProviderLogger.fine("getAOUVolRelation2 returned");
		return ret;
	}

	@Override
	public Robj_interface_POOLgetAOUVolRelationSx[] getAOUVolRelationSx(
			Robj_interface_RJiLDEVIndex[] ldevIndexes) throws SANRmiException,
			RemoteException {
		Robj_interface_POOLgetAOUVolRelationSx[] ret = null;
		mProviderLogger.fine("making RMI call to getAOUVolRelationSx");
		ret = smisGetUnderlyingRMIObject().getAOUVolRelationSx(ldevIndexes);
		mProviderLogger.fine("getAOUVolRelationSx returned");
		return ret;
	}

	@Override
	public Robj_interface_POOLgetAOUVolUsedPage[] getAOUVolUsedPage()
			throws RemoteException, SANRmiException {
		mProviderLogger.fine("making RMI call to getAOUVolUsedPage");
		Robj_interface_POOLgetAOUVolUsedPage[] ret = smisGetUnderlyingRMIObject().getAOUVolUsedPage();
		mProviderLogger.fine("getAOUVolUsedPage returned");
		return ret;
	}

	/**
	 * Declares GetRmiException rather than SANRmiException, matching the remote method; either
	 * kind passes through unchanged.
	 */
	@Override
	public Robj_interface_RJiCacheInfo getCacheInfo()
			throws RemoteException, GetRmiException {
		Robj_interface_RJiCacheInfo ret = null;
		mProviderLogger.fine("making RMI call to getCacheInfo");
		ret = smisGetUnderlyingRMIObject().getCacheInfo();
		mProviderLogger.fine("getCacheInfo returned");
		return ret;
	}

	@Override
	public Robj_interface_RJiCHAInfoDetail[] getCHAInfoDetail()
			throws RemoteException, SANRmiException {
		Robj_interface_RJiCHAInfoDetail[] ret = null;
		mProviderLogger.fine("making RMI call to getCHAInfoDetail");
		ret = smisGetUnderlyingRMIObject().getCHAInfoDetail();
		mProviderLogger.fine("getCHAInfoDetail returned");
		return ret;
	}

	@Override
	public Robj_interface_RJiChaInfo[] getCHALocation()
			throws RemoteException, SANRmiException {
		mProviderLogger.fine("making RMI call to getCHALocation");
		Robj_interface_RJiChaInfo[] ret = smisGetUnderlyingRMIObject().getCHALocation();
		mProviderLogger.fine("getCHALocation returned");
		return ret;
	}

	@Override
	public Robj_interface_CREnvInfo getChangeReportEnv()
			throws SANRmiException, RemoteException {
		Robj_interface_CREnvInfo ret = null;
		mProviderLogger.fine("making RMI call to getChangeReportEnv");
		ret = smisGetUnderlyingRMIObject().getChangeReportEnv();
		mProviderLogger.fine("getChangeReportEnv returned");
		return ret;
	}

	@Override
	public Robj_interface_CRgetURLInfo[] getChangeReportURLInfo()
			throws SANRmiException, RemoteException {
		Robj_interface_CRgetURLInfo[] ret = null;
		mProviderLogger.fine("making RMI call to getChangeReportURLInfo");
		ret = smisGetUnderlyingRMIObject().getChangeReportURLInfo();
		mProviderLogger.fine("getChangeReportURLInfo returned");
		return ret;
	}

	/**
	 * Uses a fixed host string for the ClientInfo entry. createHM800RMIControlObj calls this
	 * variant, while keyValueAPI_GetStorageInfoParam calls the two-argument one with its own host
	 * value.
	 */
	private SanData getClientInfoParameter(SanRemote sanremote)
			throws SanDataException, RemoteException, SanRmiException {
		return getClientInfoParameter(sanremote, "127.0.0.1");
	}

	/**
	 * Builds a fresh GeneralParameter data object from the given SanRemote and stores clientIP
	 * under ClientInfo.HostName. Callers then add further sub-objects, such as StorageInfo or
	 * AccountInfo, to the same object.
	 */
	public SanData getClientInfoParameter(SanRemote sanremote, String clientIP)
			throws SanDataException, RemoteException, SanRmiException {
		// building GeneralParameter object.
		SanData generalParameter = sanremote.newData("GeneralParameter");

		// building ClientInfo Object.
		generalParameter.newObj("ClientInfo").putString("HostName", clientIP);
		return generalParameter;
	}

	/**
	 * Double-checked lazy fetch. The unsynchronized read serves every call after the first. The
	 * second null test under this instance's monitor makes concurrent first callers share one
	 * fetched clone maker instead of each asking the remote object.
	 */
	@Override
	public Robj_interface_CloneMaker getCloneMaker() throws SANRmiException,
			RemoteException {
		mProviderLogger.fine("making RMI call to getCloneMaker");
		Robj_interface_CloneMaker ret;
		if (null == globalCloneMaker) {
			synchronized (this) {
				if (null == globalCloneMaker)
					ret = globalCloneMaker = smisGetUnderlyingRMIObject()
							.getCloneMaker();
				else
					ret = globalCloneMaker;
			}
		} else
			ret = globalCloneMaker;
		mProviderLogger.fine("getCloneMaker returned");
		return ret;
	}

	/**
	 * Generic request entry. The caller passes an input object made by the creation factory and
	 * casts the Object result to the matching output type, as smisGetLDEVInfoDetail3,
	 * smisGetPoolDetails and smisGetPoolVolInfoSx do.
	 */
	@Override
	public Object getCmnData(Object input) throws SANRmiException, RemoteException {
		mProviderLogger.fine("making RMI call to getCmnData");
		Object ret = smisGetUnderlyingRMIObject().getCmnData(input);
		mProviderLogger.fine("getCmnData returned");
		return ret;
	}

	@Override
	public Robj_interface_ConfVerDetailList getConfVerDetail(int[] ids)
			throws RemoteException, SANRmiException {
		mProviderLogger.fine("making RMI call to getConfVerDetail");
		Robj_interface_ConfVerDetailList ret = smisGetUnderlyingRMIObject().getConfVerDetail(ids);
		mProviderLogger.fine("getConfVerDetail returned");
		return ret;
	}

	@Override
	public Robj_interface_ConfVerSummary getConfVerSummary()
			throws RemoteException, SANRmiException {
		Robj_interface_ConfVerSummary ret = null;
		mProviderLogger.fine("making RMI call to getConfVerSummary");
		ret = smisGetUnderlyingRMIObject().getConfVerSummary();
		mProviderLogger.fine("getConfVerSummary returned");
		return ret;
	}

	@Override
	public Robj_interface_RJiPairStatus getCopyStatus(int groupId, short copyIndex)
			throws RemoteException, GetRmiException {
		mProviderLogger.fine("making RMI call to getCopyStatus");
		Robj_interface_RJiPairStatus ret = smisGetUnderlyingRMIObject().getCopyStatus(groupId, copyIndex);
		mProviderLogger.fine("getCopyStatus returned");
		return ret;
	}

	/**
	 * The three getCUIndex overloads are picked at compile time by argument type: one LDKC index,
	 * an array of them, or an array plus a volume getting-parameter object. Each forwards to the
	 * remote overload with the same parameters.
	 */
	@Override
	public Robj_interface_RJiCUIndex[] getCUIndex(Robj_interface_RJiLDKCIndex ldkcIndex)
			throws RemoteException, SANRmiException {
		mProviderLogger.fine("making RMI call to getCUIndex(Robj_interface_RJiLDKCIndex)");
		Robj_interface_RJiCUIndex[] ret = smisGetUnderlyingRMIObject().getCUIndex(ldkcIndex);
		mProviderLogger.fine("getCUIndex returned");
		return ret;
	}

	@Override
	public Robj_interface_RJiCUIndex[] getCUIndex(Robj_interface_RJiLDKCIndex[] ldkcIndexes)
			throws RemoteException, SANRmiException {
		mProviderLogger.fine("making RMI call to getCUIndex(Robj_interface_RJiLDKCIndex[])");
		Robj_interface_RJiCUIndex[] ret = smisGetUnderlyingRMIObject().getCUIndex(ldkcIndexes);
		mProviderLogger.fine("getCUIndex returned");
		return ret;
	}

	@Override
	public Robj_interface_RJiCUIndex[] getCUIndex(Robj_interface_RJiLDKCIndex[] ldkcIndexes, Robj_interface_RJSetGettingParamVol settingParam)
			throws RemoteException, SANRmiException {
		mProviderLogger.fine("making RMI call to getCUIndex(Robj_interface_RJiLDKCIndex[], Robj_interface_RJSetGettingParamVol)");
		Robj_interface_RJiCUIndex[] ret = smisGetUnderlyingRMIObject().getCUIndex(ldkcIndexes, settingParam);
		mProviderLogger.fine("getCUIndex returned");
		return ret;
	}

	@Override
	public Robj_interface_CVAEInfo[] getCVAEInfo() throws RemoteException, SANRmiException {
		Robj_interface_CVAEInfo[] ret = null;
		mProviderLogger.fine("making RMI call to getCVAEInfo");
		ret = smisGetUnderlyingRMIObject().getCVAEInfo();
		mProviderLogger.fine("getCVAEInfo returned");
		return ret;
	}

	@Override
	public Robj_interface_RJiCVDEVCountInfo getCVDEVCountInfo()
			throws RemoteException, SANRmiException {
		Robj_interface_RJiCVDEVCountInfo ret = null;
		mProviderLogger.fine("making RMI call to getCVDEVCountInfo");
		ret = smisGetUnderlyingRMIObject().getCVDEVCountInfo();
		mProviderLogger.fine("getCVDEVCountInfo returned");
		return ret;
	}

	/**
	 * requests is a raw ArrayList, so its element type is not checked at compile time. The element
	 * type of the result is not known here and is left to the caller.
	 */
	@Override
	public ArrayList<?> getDataChangeTable(ArrayList requests)
			throws RemoteException, GetRmiException {
		mProviderLogger.fine("making RMI call to getDataChangeTable");
		ArrayList<?> ret = smisGetUnderlyingRMIObject().getDataChangeTable(requests);
		mProviderLogger.fine("getDataChangeTable returned");
		return ret;
	}

	@Override
	public Robj_interface_DCRgetDCRCacheInfoPartial getDCRCacheInfoPartial()
			throws RemoteException, SANRmiException {
		Robj_interface_DCRgetDCRCacheInfoPartial ret = null;
		mProviderLogger.fine("making RMI call to getDCRCacheInfoPartial");
		ret = smisGetUnderlyingRMIObject().getDCRCacheInfoPartial();
		mProviderLogger.fine("getDCRCacheInfoPartial returned");
		return ret;
	}

	@Override
	public Robj_interface_RJiDkaInfo[] getDKALocation()
			throws RemoteException, SANRmiException {
		mProviderLogger.fine("making RMI call to getDKALocation");
		Robj_interface_RJiDkaInfo[] ret = smisGetUnderlyingRMIObject().getDKALocation();
		mProviderLogger.fine("getDKALocation returned");
		return ret;
	}

	@Override
	public Robj_interface_DISKgetDKCStatusInfo getDKCStatusInfo()
			throws RemoteException, GetRmiException {
		Robj_interface_DISKgetDKCStatusInfo ret = null;
		mProviderLogger.fine("making RMI call to getDKCStatusInfo");
		ret = smisGetUnderlyingRMIObject().getDKCStatusInfo();
		mProviderLogger.fine("getDKCStatusInfo returned");
		return ret;
	}

	@Override
	public Robj_interface_DISKgetDKUStatusInfo getDKUStatusInfo()
			throws RemoteException, GetRmiException {
		Robj_interface_DISKgetDKUStatusInfo ret = null;
		mProviderLogger.fine("making RMI call to getDKUStatusInfo");
		ret = smisGetUnderlyingRMIObject().getDKUStatusInfo();
		mProviderLogger.fine("getDKCStatusInfo returned");
		return ret;
	}

	@Override
	public Robj_interface_DISKgetErrorLogInfo[] getErrorLogInfo()
			throws RemoteException, GetRmiException {
		mProviderLogger.fine("making RMI call to getErrorlogInfo");
		Robj_interface_DISKgetErrorLogInfo[] ret = smisGetUnderlyingRMIObject().getErrorLogInfo();
		mProviderLogger.fine("getDKUStatusInfo retruned");
		return ret;
	}

	@Override
	public String getErrorStatus()
			throws RemoteException, GetRmiException {
		mProviderLogger.fine("making RMI call to getErrorStatus");
		String ret = smisGetUnderlyingRMIObject().getErrorStatus();
		mProviderLogger.fine("getErrorStatus returned");
		return ret;
	}

	/**
	 * pgIndexes has the element type that the getPGIndex overloads return. The Ex variant below
	 * takes the same input and forwards to its own remote method.
	 */
	@Override
	public Robj_interface_EXDExternalVolume[] getExternalVolumeInfo(Robj_interface_RJiPGIndex[] pgIndexes)
			throws RemoteException, SANRmiException {
		mProviderLogger.fine("making RMI call to getExternalVolumeInfo");
		Robj_interface_EXDExternalVolume[] ret = smisGetUnderlyingRMIObject().getExternalVolumeInfo(pgIndexes);
		mProviderLogger.fine("getExternalVolumeInfo returned");
		return ret;
	}

	@Override
	public Robj_interface_EXDExternalVolumeEx[] getExternalVolumeInfoEx(Robj_interface_RJiPGIndex[] pgIndexes)
			throws RemoteException, SANRmiException {
		mProviderLogger.fine("making RMI call to getExternalVolumeInfoEx");
		Robj_interface_EXDExternalVolumeEx[] ret = smisGetUnderlyingRMIObject().getExternalVolumeInfoEx(pgIndexes);
		mProviderLogger.fine("getExternalVolumeInfoEx returned");
		return ret;
	}

	@Override
	public Robj_interface_RJiFcoePortInfo[] getFcoePortInfo()
			throws RemoteException, SANRmiException {
		mProviderLogger.fine("making RMI call to getFcoePortInfo");
		Robj_interface_RJiFcoePortInfo[] ret = smisGetUnderlyingRMIObject().getFcoePortInfo();
		mProviderLogger.fine("getFcoePortInfo returned");
		return ret;
	}

	@Override
	public Robj_interface_ODGDgetGuardRetention[] getGuardRetention(byte guardType, int[] ids)
			throws RemoteException, SANRmiException {
		mProviderLogger.fine("making RMI call to getGuardRetention");
		Robj_interface_ODGDgetGuardRetention[] ret = smisGetUnderlyingRMIObject().getGuardRetention(guardType, ids);
		mProviderLogger.fine("getGuardRetention returned");
		return ret;
	}

	@Override
	public Robj_interface_DKCgetHDDInfo[] getHDDInfo() throws SANRmiException,
			RemoteException {
		Robj_interface_DKCgetHDDInfo[] ret = null;
		mProviderLogger.fine("making RMI call to getHDDInfo");
		ret = smisGetUnderlyingRMIObject().getHDDInfo();
		mProviderLogger.fine("getGuardRetention returned");
		return ret;
	}

	/**
	 * portIndexes has the element type getPortIndex returns, so a port listing can be passed
	 * straight in.
	 */
	@Override
	public Robj_interface_RJiHostGroupInfoDetail[] getHostGroupInfoDetail(Robj_interface_RJiPortIndex[] portIndexes)
			throws RemoteException, SANRmiException {
		mProviderLogger.fine("making RMI call to getHostGroupInfoDetail");
		Robj_interface_RJiHostGroupInfoDetail[] ret = smisGetUnderlyingRMIObject().getHostGroupInfoDetail(portIndexes);
		mProviderLogger.fine("getHostGroupInfoDetail returned");
		return ret;
	}

	/**
	 * The Ex and Sx journal-group methods share a signature and forward both ints unchanged to the
	 * remote method of the same name.
	 */
	@Override
	public Robj_interface_RJiHURgetAllJNLGrps getHurAllJNLGrpsEx(int firstParam,
			int secondParam) throws RemoteException, SANRmiException {
		mProviderLogger.fine("making RMI call to getHurAllJNLGrpsEx(arg0, arg1)");
		Robj_interface_RJiHURgetAllJNLGrps ret = smisGetUnderlyingRMIObject().getHurAllJNLGrpsEx(firstParam, secondParam);
		mProviderLogger.fine("getHurAllJNLGrpsEx returned");
		return ret;
	}

	@Override
	public Robj_interface_RJiHURgetAllJNLGrps getHurAllJNLGrpsSx(int firstParam,
			int secondParam) throws RemoteException, SANRmiException {
		mProviderLogger.fine("making RMI call to getHurAllJNLGrpsSx(arg0, arg1)");
		Robj_interface_RJiHURgetAllJNLGrps ret = smisGetUnderlyingRMIObject().getHurAllJNLGrpsSx(firstParam, secondParam);
		mProviderLogger.fine("getHurAllJNLGrpsSx returned");
		return ret;
	}

	@Override
	public Robj_interface_RJiHURgetJNLGrps getHurJNLGrps(int firstParam, int secondParam,
			int thirdParam) throws RemoteException, SANRmiException {
		mProviderLogger.fine("making RMI call to useRMI");
		Robj_interface_RJiHURgetJNLGrps ret = smisGetUnderlyingRMIObject().getHurJNLGrps(firstParam, secondParam, thirdParam);
		mProviderLogger.fine("useRMI returned");
		return ret;
	}

	@Override
	public Robj_interface_RJiHURgetPairsInfo getHurPairsInfo(Robj_interface_RJiInputHurPairParam pairParam)
			throws RemoteException, SANRmiException {
		mProviderLogger.fine("making RMI call to getHurPairsInfo");
		Robj_interface_RJiHURgetPairsInfo ret = smisGetUnderlyingRMIObject().getHurPairsInfo(pairParam);
		mProviderLogger.fine("getHurPairsInfo returned");
		return ret;
	}

	@Override
	public Robj_interface_RJiHURgetSystemOptionEx getHurSystemOption(int systemId)
			throws RemoteException, SANRmiException {
		mProviderLogger.fine("making RMI call to getHurSystemOption");
		Robj_interface_RJiHURgetSystemOptionEx ret = smisGetUnderlyingRMIObject().getHurSystemOption(systemId);
		mProviderLogger.fine("getHurSystemOption returned");
		return ret;
	}

	@Override
	public Robj_interface_PPKgetKeyLicense getKeyLicense()
			throws RemoteException, SANRmiException {
		mProviderLogger.fine("making RMI call to getKeyLicense");
		Robj_interface_PPKgetKeyLicense ret = smisGetUnderlyingRMIObject().getKeyLicense();
		mProviderLogger.fine("getKeyLicense returned");
		return ret;
	}

	@Override
	public Robj_interface_PPKgetKeyLicensePartial[] getKeyLicensePartial()
			throws RemoteException, SANRmiException {
		mProviderLogger.fine("making RMI call to getKeyLicensePartial");
		Robj_interface_PPKgetKeyLicensePartial[] ret = smisGetUnderlyingRMIObject().getKeyLicensePartial();
		mProviderLogger.fine("getKeyLicensePartial returned");
		return ret;
	}

	@Override
	public Robj_interface_PPKgetKeyLicenseStatus[] getKeyLicenseStatus()
			throws RemoteException, SANRmiException {
		mProviderLogger.fine("making RMI call to getKeyLicenseStatus");
		Robj_interface_PPKgetKeyLicenseStatus[] ret = smisGetUnderlyingRMIObject().getKeyLicenseStatus();
		mProviderLogger.fine("getKeyLicenseStatus returned");
		return ret;
	}

	@Override
	public Robj_interface_PPKgetKeyLicenseUx getKeyLicenseUx()
			throws RemoteException, SANRmiException {
		mProviderLogger.fine("making RMI call to getKeyLicenseUx");
		Robj_interface_PPKgetKeyLicenseUx ret = smisGetUnderlyingRMIObject().getKeyLicenseUx();
		mProviderLogger.fine("getKeyLicenseUx returned");
		return ret;
	}

	@Override
	public Robj_interface_DISKgetLDEVCapacity getLDEVCapacity()
			throws RemoteException, SANRmiException {
		mProviderLogger.fine("making RMI call to getLDEVCapacity");
		Robj_interface_DISKgetLDEVCapacity ret = smisGetUnderlyingRMIObject().getLDEVCapacity();
		mProviderLogger.fine("getLDEVCapacity returned");
		return ret;
	}

	@Override
	public Robj_interface_DISKgetLDEVCapacity2 getLDEVCapacity2()
			throws RemoteException, SANRmiException {
		mProviderLogger.fine("making RMI call to getLDEVCapacity2");
		Robj_interface_DISKgetLDEVCapacity2 ret = smisGetUnderlyingRMIObject().getLDEVCapacity2();
		mProviderLogger.fine("getLDEVCapacity2 returned");
		return ret;
	}

	@Override
	public Robj_interface_CVSgetLDEVFormatProgInfo getLDEVFormatProgInfo()
			throws RemoteException, SANRmiException {
		Robj_interface_CVSgetLDEVFormatProgInfo ret = null;
		mProviderLogger.fine("making RMI call to getLDEVFormatProgInfo");
		ret = smisGetUnderlyingRMIObject().getLDEVFormatProgInfo();
		mProviderLogger.fine("getLDEVFormatProgInfo returned");
		return ret;
	}

	@Override
	public Robj_interface_CVSgetLDEVIDInfo[] getLDEVIDInfo() throws RemoteException, SANRmiException {
		mProviderLogger.fine("making RMI call to getLDEVIDInfo");
		Robj_interface_CVSgetLDEVIDInfo[] ret = smisGetUnderlyingRMIObject().getLDEVIDInfo();
		mProviderLogger.fine("getLDEVIDInfo returned");
		return ret;
	}

	/**
	 * Eight getLDEVIndex overloads follow, picked at compile time by the static argument type:
	 * none, CU, LDKC, PG or VDEV indexes, or LDKC indexes with a getting parameter. Passing a bare
	 * null needs a cast to choose one. Their result type is what getLDEVStatus,
	 * getLDEVStatisticInfo, getLUPathIndex, getLUSEInfoDetail, getAOUVolRelation and the LDEV
	 * detail methods accept.
	 */
	@Override
	public Robj_interface_RJiLDEVIndex[] getLDEVIndex() throws RemoteException, SANRmiException {
		Robj_interface_RJiLDEVIndex[] ret = null;
		mProviderLogger.fine("making RMI call to getLDEVIndex");
		ret = smisGetUnderlyingRMIObject().getLDEVIndex();
		mProviderLogger.fine("getLDEVIndex returned");
		return ret;
	}

	@Override
	public Robj_interface_RJiLDEVIndex[] getLDEVIndex(Robj_interface_RJiCUIndex cuIndex)
			throws RemoteException, SANRmiException {
		Robj_interface_RJiLDEVIndex[] ret = null;
		mProviderLogger.fine("making RMI call to getLDEVIndex(Robj_interface_RJiCUIndex)");
		ret = smisGetUnderlyingRMIObject().getLDEVIndex(cuIndex);
		mProviderLogger.fine("getLDEVIndex returned");
		return ret;
	}

	@Override
	public Robj_interface_RJiLDEVIndex[] getLDEVIndex(Robj_interface_RJiCUIndex[] cuIndexes)
			throws RemoteException, SANRmiException {
		Robj_interface_RJiLDEVIndex[] ret = null;
		mProviderLogger.fine("making RMI call to getLDEVIndex(Robj_interface_RJiCUIndex[])");
		ret = smisGetUnderlyingRMIObject().getLDEVIndex(cuIndexes);
		mProviderLogger.fine("getLDEVIndex returned");
		return ret;
	}

	@Override
	public Robj_interface_RJiLDEVIndex[] getLDEVIndex(Robj_interface_RJiLDKCIndex ldkcIndex)
			throws RemoteException, SANRmiException {
		Robj_interface_RJiLDEVIndex[] ret = null;
		mProviderLogger.fine("making RMI call to getLDEVIndex(Robj_interface_RJiLDKCIndex)");
		ret = smisGetUnderlyingRMIObject().getLDEVIndex(ldkcIndex);
		mProviderLogger.fine("getLDEVIndex returned");
		return ret;
	}

	@Override
	public Robj_interface_RJiLDEVIndex[] getLDEVIndex(Robj_interface_RJiLDKCIndex[] ldkcIndexes)
			throws RemoteException, SANRmiException {
		Robj_interface_RJiLDEVIndex[] ret = null;
		mProviderLogger.fine("making RMI call to getLDEVIndex(Robj_interface_RJiLDKCIndex[])");
		ret = smisGetUnderlyingRMIObject().getLDEVIndex(ldkcIndexes);
		mProviderLogger.fine("getLDEVIndex returned");
		return ret;
	}

	@Override
	public Robj_interface_RJiLDEVIndex[] getLDEVIndex(Robj_interface_RJiLDKCIndex[] ldkcIndexes,
			Robj_interface_RJSetGettingParamVol settingParam) throws RemoteException, SANRmiException {
		Robj_interface_RJiLDEVIndex[] ret = null;
		mProviderLogger.fine("making RMI call to getLDEVIndex(Robj_interface_RJiLDKCIndex[], Robj_interface_RJSetGettingParamVol");
		ret = smisGetUnderlyingRMIObject().getLDEVIndex(ldkcIndexes, settingParam);
		mProviderLogger.fine("getLDEVIndex returned");
		return ret;
	}

	@Override
	public Robj_interface_RJiLDEVIndex[] getLDEVIndex(Robj_interface_RJiPGIndex[] pgIndexes)
			throws RemoteException, SANRmiException {
		Robj_interface_RJiLDEVIndex[] ret = null;
		mProviderLogger.fine("making RMI call to getLDEVIndex(Robj_interface_RJiPGIndex[])");
		ret = smisGetUnderlyingRMIObject().getLDEVIndex(pgIndexes);
		mProviderLogger.fine("getLDEVIndex returned");
		return ret;
	}

	@Override
	public Robj_interface_RJiLDEVIndex[] getLDEVIndex(Robj_interface_RJiVDEVIndex[] vdevIndexes)
			throws RemoteException, SANRmiException {
		Robj_interface_RJiLDEVIndex[] ret = null;
		mProviderLogger.fine("making RMI call to getLDEVIndex(Robj_interface_RJiVDEVIndex[])");
		ret = smisGetUnderlyingRMIObject().getLDEVIndex(vdevIndexes);
		mProviderLogger.fine("getLDEVIndex returned");
		return ret;
	}

	public Robj_interface_RJiLDEVInfoDetail[] getLDEVInfoDetail( Robj_interface_RJiLDEVIndex[] ldevIndexes, Robj_interface_RJSetGettingParamLDEV settingParam)
			throws RemoteException, SANRmiException {
		mProviderLogger.fine("making RMI call to getLDEVInfoDetail(Robj_interface_RJiLDEVIndex[], Robj_interface_RJSetGettingParamLDEV)");
		Robj_interface_RJiLDEVInfoDetailEUx[] ret = getLDEVInfoDetailEUx(ldevIndexes, settingParam);
		mProviderLogger.fine("getLDEVInfoDetailreturned");
		return (Robj_interface_RJiLDEVInfoDetail[]) (Object) ret;
	}

	/**
	 * Unlike the LDEV detail methods around it, this forwards to its own remote method rather than
	 * going through getLDEVInfoDetailSUx.
	 */
	@Override
	public Robj_interface_RJiLDEVInfoDetail2[] getLDEVInfoDetail2(
			Robj_interface_RJiLDEVIndex[] ldevIndexes, Robj_interface_RJSetGettingParamLDEV settingParam)
			throws RemoteException, SANRmiException {
		Robj_interface_RJiLDEVInfoDetail2[] ret = null;
		mProviderLogger.fine("making RMI call to getLDEVInfoDetail2(Robj_interface_RJiVDEVIndex[], Robj_interface_RJSetGettingParamLDEV)");
		ret = smisGetUnderlyingRMIObject().getLDEVInfoDetail2(ldevIndexes, settingParam);
		mProviderLogger.fine("getLDEVInfoDetail2 returned");
		return ret;
	}

	public Robj_interface_RJiLDEVInfoDetailEUx[] getLDEVInfoDetailEUx(
			Robj_interface_RJiLDEVIndex[] ldevIndexes, Robj_interface_RJSetGettingParamLDEV settingParam)
			throws RemoteException, SANRmiException {
		return (Robj_interface_RJiLDEVInfoDetailEUx[]) (Object) getLDEVInfoDetailSUx(ldevIndexes, settingParam);
	}

	public Robj_interface_RJiLDEVInfoDetailEx[] getLDEVInfoDetailEx(
			Robj_interface_RJiLDEVIndex[] ldevIndexes, Robj_interface_RJSetGettingParamLDEV settingParam)
			throws RemoteException, SANRmiException {
		return (Robj_interface_RJiLDEVInfoDetailEx[]) (Object) getLDEVInfoDetailSUx(ldevIndexes, settingParam);
	}

	/**
	 * This is the remote call behind several public detail methods in this class:
	 * getLDEVInfoDetailEUx, getLDEVInfoDetailEx, getLDEVInfoDetailSx and getLDEVInfoDetailUx all
	 * call it with their unchanged arguments.
	 */
	@Override
	public Robj_interface_RJiLDEVInfoDetailSUx[] getLDEVInfoDetailSUx(
			Robj_interface_RJiLDEVIndex[] ldevIndexes, Robj_interface_RJSetGettingParamLDEV settingParam)
			throws RemoteException, SANRmiException {
		Robj_interface_RJiLDEVInfoDetailSUx[] ret = null;
		mProviderLogger.fine("making RMI call to getLDEVInfoDetailEUx(Robj_interface_RJiLDEVIndex[], Robj_interface_RJSetGettingParamLDEV)");
		ret = smisGetUnderlyingRMIObject().getLDEVInfoDetailSUx(ldevIndexes, settingParam);
		mProviderLogger.fine("getLDEVInfoDetailSUx returned");
		return ret;
	}
	
	public Robj_interface_RJiLDEVInfoDetailSx[] getLDEVInfoDetailSx(
			Robj_interface_RJiLDEVIndex[] ldevIndexes,
			Robj_interface_RJSetGettingParamLDEV settingParam)
			throws RemoteException, SANRmiException {
		return (Robj_interface_RJiLDEVInfoDetailSx[]) (Object) getLDEVInfoDetailSUx(ldevIndexes, settingParam);
	}

	public Robj_interface_RJiLDEVInfoDetailUx[] getLDEVInfoDetailUx(
			Robj_interface_RJiLDEVIndex[] ldevIndexes, Robj_interface_RJSetGettingParamLDEV settingParam)
			throws RemoteException, SANRmiException {
		return (Robj_interface_RJiLDEVInfoDetailUx[]) (Object) getLDEVInfoDetailSUx(ldevIndexes, settingParam);
	}

	@Override
	public Robj_interface_LDEVStatisticInfo[] getLDEVStatisticInfo(
			Robj_interface_RJiLDEVIndex[] ldevIndexes) throws RemoteException, SANRmiException {
		mProviderLogger.fine("making RMI call to getLDEVStatisticInfo");
		Robj_interface_LDEVStatisticInfo[] ret = smisGetUnderlyingRMIObject().getLDEVStatisticInfo(ldevIndexes);
		mProviderLogger.fine("getLDEVStatisticInfo returned");
		return ret;
	}

	@Override
	public Robj_interface_LUNMgetLDEVStatus[] getLDEVStatus(Robj_interface_RJiLDEVIndex[] ldevIndexes)
			throws RemoteException, SANRmiException {
		mProviderLogger.fine("making RMI call to getLDEVStatus");
		Robj_interface_LUNMgetLDEVStatus[] ret = smisGetUnderlyingRMIObject().getLDEVStatus(ldevIndexes);
		mProviderLogger.fine("getLDEVStatus returned");
		return ret;
	}

	/**
	 * Its result is what getCUIndex and the LDKC getLDEVIndex overloads accept, which makes it the
	 * start of the LDKC, CU, LDEV lookup chain.
	 */
	@Override
	public Robj_interface_RJiLDKCIndex[] getLDKCIndex() throws RemoteException,	SANRmiException {
		Robj_interface_RJiLDKCIndex[] ret = null;
		mProviderLogger.fine("making RMI call to getLDKCIndex");
		ret = smisGetUnderlyingRMIObject().getLDKCIndex();
		mProviderLogger.fine("getLDKCIndex returned");
		return ret;
	}

	/**
	 * The no-argument and int overloads forward to different remote overloads. userType is not
	 * checked here.
	 */
	@Override
	public Robj_interface_LogonUserInfo[] getLogonUserList() throws SANRmiException,
			RemoteException {
		Robj_interface_LogonUserInfo[] ret = null;
		mProviderLogger.fine("making RMI call to getLogonUserList()");
		ret = smisGetUnderlyingRMIObject().getLogonUserList();
		mProviderLogger.fine("getLogonUserList returned");
		return ret;
	}

	@Override
	public Robj_interface_LogonUserInfo[] getLogonUserList(int userType) throws SANRmiException,
			RemoteException {
		mProviderLogger.fine("making RMI call to getLogonUserList(int)");
		Robj_interface_LogonUserInfo[] ret = smisGetUnderlyingRMIObject().getLogonUserList(userType);
		mProviderLogger.fine("getLogonUserList returned");
		return ret;
	}

	/**
	 * Three getLUPathIndex overloads, chosen by argument type: LDEV indexes, one port index, or an
	 * array of port indexes.
	 */
	@Override
	public Robj_interface_RJiLUPathIndex[] getLUPathIndex(Robj_interface_RJiLDEVIndex[] ldevIndexes)
			throws RemoteException, SANRmiException {
		mProviderLogger.fine("making RMI call to getLUPathIndex(Robj_interface_RJiLDEVIndex[])");
		Robj_interface_RJiLUPathIndex[] ret = smisGetUnderlyingRMIObject().getLUPathIndex(ldevIndexes);
		mProviderLogger.fine("getLUPathIndex returned");
		return ret;
	}

	@Override
	public Robj_interface_RJiLUPathIndex[] getLUPathIndex(Robj_interface_RJiPortIndex portIndex)
			throws RemoteException, SANRmiException {
		mProviderLogger.fine("making RMI call to getLUPathIndex(Robj_interface_RJiPortIndex)");
		Robj_interface_RJiLUPathIndex[] ret = smisGetUnderlyingRMIObject().getLUPathIndex(portIndex);
		mProviderLogger.fine("getLUPathIndex returned");
		return ret;
	}

	@Override
	public Robj_interface_RJiLUPathIndex[] getLUPathIndex(Robj_interface_RJiPortIndex[] portIndexes)
			throws RemoteException, SANRmiException {
		mProviderLogger.fine("making RMI call to getLUPathIndex(Robj_interface_RJiPortIndex[])");
		Robj_interface_RJiLUPathIndex[] ret = smisGetUnderlyingRMIObject().getLUPathIndex(portIndexes);
		mProviderLogger.fine("getLUPathIndex returned");
		return ret;
	}

	@Override
	public Robj_interface_RJiLUSEInfoDetail[] getLUSEInfoDetail()
			throws RemoteException, SANRmiException {
		Robj_interface_RJiLUSEInfoDetail[] ret = null;
		mProviderLogger.fine("making RMI call to getLUSEInfoDetail()");
		ret = smisGetUnderlyingRMIObject().getLUSEInfoDetail();
		mProviderLogger.fine("getLUSEInfoDetail returned");
		return ret;
	}

	@Override
	public Robj_interface_RJiLUSEInfoDetail[] getLUSEInfoDetail(Robj_interface_RJiLDEVIndex[] ldevIndexes)
			throws RemoteException, SANRmiException {
		mProviderLogger.fine("making RMI call to getLUSEInfoDetail(Robj_interface_RJiLDEVIndex[])");
		Robj_interface_RJiLUSEInfoDetail[] ret = smisGetUnderlyingRMIObject().getLUSEInfoDetail(ldevIndexes);
		mProviderLogger.fine("getLUSEInfoDetail returned");
		return ret;
	}

	/**
	 * Seven getMonitorInfo overloads follow. Each argument-info type selects, at compile time, the
	 * remote overload and its result type, so the caller's argument type decides what comes back.
	 */
	@Override
	public Robj_interface_MonMonitoringInfoLDKC getMonitorInfo(	Robj_interface_ArgMonitoringInfoLDKC argInfo)
			throws RemoteException, SANRmiException {
		mProviderLogger.fine("making RMI call to getMonitorInfo(Robj_interface_ArgMonitoringInfoLDKC)");
		Robj_interface_MonMonitoringInfoLDKC ret = smisGetUnderlyingRMIObject().getMonitorInfo(argInfo);
		mProviderLogger.fine("getMonitorInfo returned");
		return ret;
	}

	@Override
	public Robj_interface_HIHsmCHACHPCompositionInfo getMonitorInfo(Robj_interface_HIHsmCHACHPCompositionInfoArgInfo argInfo) throws RemoteException, SANRmiException {
		mProviderLogger.fine("making RMI call to getMonitorInfo(Robj_interface_HIHsmCHACHPCompositionInfoArgInfo)");
		Robj_interface_HIHsmCHACHPCompositionInfo ret = smisGetUnderlyingRMIObject().getMonitorInfo(argInfo);
		mProviderLogger.fine("getMonitorInfo returned");
		return ret;
	}

	@Override
	public Robj_interface_HIHsmCHASMCompositionInfo getMonitorInfo(Robj_interface_HIHsmCHASMCompositionInfoArgInfo argInfo) throws RemoteException, SANRmiException {
		mProviderLogger.fine("making RMI call to getMonitorInfo(Robj_interface_HIHsmCHASMCompositionInfoArgInfo)");
		Robj_interface_HIHsmCHASMCompositionInfo ret = smisGetUnderlyingRMIObject().getMonitorInfo(argInfo);
		mProviderLogger.fine("getMonitorInfo returned");
		return ret;
	}

	@Override
	public Robj_interface_HIHsmDKADKPCompositionInfo getMonitorInfo(Robj_interface_HIHsmDKADKPCompositionInfoArgInfo argInfo)
			throws RemoteException, SANRmiException {
		mProviderLogger.fine("making RMI call to getMonitorInfo(Robj_interface_HIHsmDKADKPCompositionInfoArgInfo)");
		Robj_interface_HIHsmDKADKPCompositionInfo ret = smisGetUnderlyingRMIObject().getMonitorInfo(argInfo);
		mProviderLogger.fine("getMonitorInfo returned");
		return ret;
	}

	@Override
	public Robj_interface_HIHsmLdevInfo getMonitorInfo(Robj_interface_HIHsmLdevArgInfo argInfo)
			throws RemoteException, SANRmiException {
		mProviderLogger.fine("making RMI call to getMonitorInfo(Robj_interface_HIHsmLdevArgInfo)");
		Robj_interface_HIHsmLdevInfo ret = smisGetUnderlyingRMIObject().getMonitorInfo(argInfo);
		mProviderLogger.fine("getMonitorInfo returned");
		return ret;
	}

	@Override
	public Robj_interface_HIHsmManualPlanProgressEx getMonitorInfo(Robj_interface_HIHsmManualPlanProgressArgInfoEx argInfo)
			throws RemoteException, SANRmiException {
		mProviderLogger.fine("making RMI call to getMonitorInfo(Robj_interface_HIHsmManualPlanProgressArgInfoEx)");
		Robj_interface_HIHsmManualPlanProgressEx ret = smisGetUnderlyingRMIObject().getMonitorInfo(argInfo);
		mProviderLogger.fine("getMonitorInfo returned");
		return ret;
	}

	@Override
	public Robj_interface_HIHsmMPPCBMPCompositionInfo getMonitorInfo(Robj_interface_HIHsmMPPCBMPCompositionInfoArgInfo argInfo)
			throws RemoteException, SANRmiException {
		mProviderLogger.fine("making RMI call to getMonitorInfo(Robj_interface_HIHsmMPPCBMPCompositionInfoArgInfo)");
		Robj_interface_HIHsmMPPCBMPCompositionInfo ret = smisGetUnderlyingRMIObject().getMonitorInfo(argInfo);
		mProviderLogger.fine("getMonitorInfo returned");
		return ret;
	}

	@Override
	public Robj_interface_RJiMpbladeInfo[] getMPBladeLocation()
			throws RemoteException, SANRmiException {
		mProviderLogger.fine("making RMI call to getMPBladeLocation");
		Robj_interface_RJiMpbladeInfo[] ret = smisGetUnderlyingRMIObject().getMPBladeLocation();
		mProviderLogger.fine("getMPBladeLocation returned");
		return ret;
	}

	/**
	 * Logs the call at INFO rather than FINE. The entry line therefore appears whenever INFO is
	 * enabled for this logger, while its returned line does not.
	 */
	@Override
	public Robj_interface_POOLgetPbTSMFrequencyDistributionInfo[] getPbTSMFrequencyDistribution(Robj_interface_PbTSMFrequencyDistributionPool[] pools)
			throws SANRmiException, RemoteException {
		mProviderLogger.info("making RMI call to getPbTSMFrequencyDistribution");
		Robj_interface_POOLgetPbTSMFrequencyDistributionInfo[] ret = smisGetUnderlyingRMIObject().getPbTSMFrequencyDistribution(pools);
		mProviderLogger.fine("getPbTSMFrequencyDistribution returned");
		return ret;
	}

	/**
	 * poolIndexes has the type that the POOLINDEX factory case hands out.
	 */
	@Override
	public Robj_interface_POOLgetPbTSMMonitorOperationInfo[] getPbTSMMonitorOperationInfo(Robj_interface_POOLIndex[] poolIndexes)
			throws SANRmiException, RemoteException {
		mProviderLogger.fine("making RMI call to getPbTSMMonitorOperationInfo");
		Robj_interface_POOLgetPbTSMMonitorOperationInfo[] ret = smisGetUnderlyingRMIObject().getPbTSMMonitorOperationInfo(poolIndexes);
		mProviderLogger.fine("getPbTSMMonitorOperationInfo returned");
		return ret;
	}

	@Override
	public Robj_interface_DKCgetPDEVInfo getPDEVInfo() throws RemoteException, SANRmiException {
		Robj_interface_DKCgetPDEVInfo ret = null;
		mProviderLogger.fine("making RMI call to getPDEVInfo");
		ret = smisGetUnderlyingRMIObject().getPDEVInfo();
		mProviderLogger.fine("getPDEVInfo returned");
		return ret;
	}

	@Override
	public Robj_interface_DKCgetPDEVInfo2 getPDEVInfo2() throws RemoteException,
	SANRmiException {
		Robj_interface_DKCgetPDEVInfo2 ret = null;
		mProviderLogger.fine("making RMI call to getPDEVInfo2");
		ret = smisGetUnderlyingRMIObject().getPDEVInfo2();
		mProviderLogger.fine("getPDEVInfo2 returned");
		return ret;
	}

	/**
	 * settingParam has the extended getting-parameter type that the Ex overloads of getPGIndex and
	 * getVDEVIndex also accept.
	 */
	@Override
	public Robj_interface_CVSgetPGEncryptionInfo[] getPGEncryptionInfo(Robj_interface_RJSetGettingParamDeviceEx settingParam)
			throws RemoteException, SANRmiException {
		mProviderLogger.fine("making RMI call to getPGEncryptionInfo");
		Robj_interface_CVSgetPGEncryptionInfo[] ret = smisGetUnderlyingRMIObject().getPGEncryptionInfo(settingParam);
		mProviderLogger.fine("getPGEncryptionInfo returned");
		return ret;
	}

	@Override
	public Robj_interface_CVSgetPGEncryptionInfoEx[] getPGEncryptionInfoEx(
			Robj_interface_RJSetGettingParamDeviceEx settingParam) throws RemoteException, SANRmiException {
		mProviderLogger.fine("making RMI call to getPGEncryptionInfoEx");
		Robj_interface_CVSgetPGEncryptionInfoEx[] ret = smisGetUnderlyingRMIObject().getPGEncryptionInfoEx(settingParam);
		mProviderLogger.fine("getPGEncryptionInfoEx returned");
		return ret;
	}

	/**
	 * Three getPGIndex overloads. Their result feeds getPGInfoDetail and its variants,
	 * getPGLDEVIndex, getExternalVolumeInfo and the PG getLDEVIndex overload.
	 */
	@Override
	public Robj_interface_RJiPGIndex[] getPGIndex() throws RemoteException, SANRmiException {
		Robj_interface_RJiPGIndex[] ret = null;
		mProviderLogger.fine("making RMI call to getPGIndex()");
		ret = smisGetUnderlyingRMIObject().getPGIndex();
		mProviderLogger.fine("getPGIndex returned");
		return ret;
	}

	@Override
	public Robj_interface_RJiPGIndex[] getPGIndex(Robj_interface_RJSetGettingParamDevice settingParam)
			throws RemoteException, SANRmiException {
		Robj_interface_RJiPGIndex[] ret = null;
		mProviderLogger.fine("making RMI call to getPGIndex(Robj_interface_RJSetGettingParamDevice)");
		ret = smisGetUnderlyingRMIObject().getPGIndex(settingParam);
		mProviderLogger.fine("getPGIndex returned");
		return ret;
	}

	@Override
	public Robj_interface_RJiPGIndex[] getPGIndex(Robj_interface_RJSetGettingParamDeviceEx settingParam) throws RemoteException,
			SANRmiException {
		mProviderLogger.fine("making RMI call to getPGIndex(Robj_interface_RJSetGettingParamDeviceEx)");
		Robj_interface_RJiPGIndex[] ret = smisGetUnderlyingRMIObject().getPGIndex(settingParam);
		mProviderLogger.fine("getPGIndex returned");
		return ret;
	}

	@Override
	public Robj_interface_RJiPGInfoDetail[] getPGInfoDetail(Robj_interface_RJiPGIndex[] pgIndexes)
			throws RemoteException, SANRmiException {
		mProviderLogger.fine("making RMI call to getPGInfoDetail(Robj_interface_RJiPGIndex)");
		Robj_interface_RJiPGInfoDetail[] ret = smisGetUnderlyingRMIObject().getPGInfoDetail(pgIndexes);
		mProviderLogger.fine("getPGInfoDetailEx returned");
		return ret;
	}

	@Override
	public Robj_interface_RJiPGInfoDetail2[] getPGInfoDetail2(
			Robj_interface_RJiPGIndex[] pgIndexes) throws RemoteException, SANRmiException {
		mProviderLogger.fine("making RMI call to getPGInfoDetail2(Robj_interface_RJiPGIndex)");
		Robj_interface_RJiPGInfoDetail2[] ret = smisGetUnderlyingRMIObject().getPGInfoDetail2(pgIndexes);
		mProviderLogger.fine("getPGInfoDetail2 returned");
		return ret;
	}

	@Override
	public Robj_interface_RJiPGInfoDetailEx[] getPGInfoDetailEx(
			Robj_interface_RJiPGIndex[] pgIndexes) throws RemoteException, SANRmiException {
		mProviderLogger.fine("making RMI call to getPGInfoDetailEx(Robj_interface_RJiPGIndex)");
		Robj_interface_RJiPGInfoDetailEx[] ret = smisGetUnderlyingRMIObject().getPGInfoDetailEx(pgIndexes);
		mProviderLogger.fine("getPGInfoDetailEx returned");
		return ret;
	}

	@Override
	public Robj_interface_RJiPGLDEVIndex[] getPGLDEVIndex(Robj_interface_RJiPGIndex[] pgIndexes)
			throws RemoteException, SANRmiException {
		mProviderLogger.fine("making RMI call to getPGLDEVIndex");
		Robj_interface_RJiPGLDEVIndex[] ret = smisGetUnderlyingRMIObject().getPGLDEVIndex(pgIndexes);
		mProviderLogger.fine("getPGLDEVIndex returned");
		return ret;
	}

	/**
	 * getPoolVolInfo and getPoolVolInfo2 take and return the same types but call different remote
	 * methods. smisGetPoolVolInfoSx further down reaches a third form through getCmnData.
	 */
	@Override
	public Robj_interface_POOLgetPoolVolInfo[] getPoolVolInfo(Robj_interface_POOLIndex[] poolIndexes)
			throws SANRmiException, RemoteException {
		mProviderLogger.fine("making RMI call to getPoolVolInfo");
		Robj_interface_POOLgetPoolVolInfo[] ret = smisGetUnderlyingRMIObject().getPoolVolInfo(poolIndexes);
		mProviderLogger.fine("getPoolVolInfo returned");
		return ret;
	}

	@Override
	public Robj_interface_POOLgetPoolVolInfo[] getPoolVolInfo2(
			Robj_interface_POOLIndex[] poolIndexes) throws SANRmiException,	RemoteException {
		mProviderLogger.fine("making RMI call to getPoolVolInfo2");
		Robj_interface_POOLgetPoolVolInfo[] ret = smisGetUnderlyingRMIObject().getPoolVolInfo2(poolIndexes);
		mProviderLogger.fine("getPoolVolInfo2 returned");
		return ret;
	}

	@Override
	public Robj_interface_RJiPortAttributeInfoDetail[] getPortAttributeInfoDetail()
			throws RemoteException, SANRmiException {
		Robj_interface_RJiPortAttributeInfoDetail[] ret = null;
		mProviderLogger.fine("making RMI call to getPortAttributeInfoDetail");
		ret = smisGetUnderlyingRMIObject().getPortAttributeInfoDetail();
		mProviderLogger.fine("getPortAttributeInfoDetail returned");
		return ret;
	}

	/**
	 * The result feeds getHostGroupInfoDetail, the port overloads of getLUPathIndex and
	 * getPortStatisticInfo.
	 */
	@Override
	public Robj_interface_RJiPortIndex[] getPortIndex()
			throws RemoteException, SANRmiException {
		Robj_interface_RJiPortIndex[] ret = null;
		mProviderLogger.fine("making RMI call to getPortIndex");
		ret = smisGetUnderlyingRMIObject().getPortIndex();
		mProviderLogger.fine("getPortIndex returned");
		return ret;
	}

	@Override
	public Robj_interface_RJiPortInfoDetail[] getPortInfoDetail()
			throws RemoteException, SANRmiException {
		Robj_interface_RJiPortInfoDetail[] ret = null;
		mProviderLogger.fine("making RMI call to getPortInfoDetail");
		ret = smisGetUnderlyingRMIObject().getPortInfoDetail();
		mProviderLogger.fine("getPortInfoDetail returned");
		return ret;
	}

	@Override
	public Robj_interface_PortStatisticInfo[] getPortStatisticInfo(Robj_interface_RJiPortIndex[] portIndexes)
			throws RemoteException, SANRmiException {
		mProviderLogger.fine("making RMI call to getPortStatisticInfo");
		Robj_interface_PortStatisticInfo[] ret = smisGetUnderlyingRMIObject().getPortStatisticInfo(portIndexes);
		mProviderLogger.fine("getPortStatisticInfo returned");
		return ret;
	}

	@Override
	public Robj_interface_PPKgetPPKey[] getPPKey() throws RemoteException, SANRmiException {
		Robj_interface_PPKgetPPKey[] ret = null;
		mProviderLogger.fine("making RMI call to getPPKey");
		ret = smisGetUnderlyingRMIObject().getPPKey();
		mProviderLogger.fine("getPPKey returned");
		return ret;
	}

	@Override
	public Robj_interface_PPKgetPPKeyPartial[] getPPKeyPartial()
			throws RemoteException, SANRmiException {
		Robj_interface_PPKgetPPKeyPartial[] ret = null;
		mProviderLogger.fine("making RMI call to getPPKeyPartial");
		ret = smisGetUnderlyingRMIObject().getPPKeyPartial();
		mProviderLogger.fine("getPPKeyPartial returned");
		return ret;
	}

	@Override
	public Robj_interface_CVSgetPreQuickFormatProgInfo getPreQuickFormatProgInfo()
			throws RemoteException, SANRmiException {
		mProviderLogger.fine("making RMI call to getPreQuickFormatProgInfo");
		Robj_interface_CVSgetPreQuickFormatProgInfo ret = smisGetUnderlyingRMIObject().getPreQuickFormatProgInfo();
		mProviderLogger.fine("getPreQuickFormatProgInfo returned");
		return ret;
	}

	@Override
	public Robj_interface_RJiPRMClass getPRMClass() throws RemoteException, SANRmiException {
		Robj_interface_RJiPRMClass ret = null;
		mProviderLogger.fine("making RMI call to getPRMClass");
		ret = smisGetUnderlyingRMIObject().getPRMClass();
		mProviderLogger.fine("getPRMClass returned");
		return ret;
	}

	@Override
	public Robj_interface_RJiPRMName getPRMName()
			throws RemoteException, SANRmiException {
		Robj_interface_RJiPRMName ret = null;
		mProviderLogger.fine("making RMI call to getPPRMName");
		ret = smisGetUnderlyingRMIObject().getPRMName();
		mProviderLogger.fine("getPPRMName returned");
		return ret;
	}

	@Override
	public Robj_interface_RJiPRMUsableID[] getPRMUsableID()
			throws RemoteException, SANRmiException {
		Robj_interface_RJiPRMUsableID[] ret = null;
		mProviderLogger.fine("making RMI call to getPRMUsableID");
		ret = smisGetUnderlyingRMIObject().getPRMUsableID();
		mProviderLogger.fine("getPRMUsableID returned");
		return ret;
	}

	@Override
	public int getProgInfo() throws RemoteException, SANRmiException {
		mProviderLogger.fine("making RMI call to getProgInfo");
		int ret = smisGetUnderlyingRMIObject().getProgInfo();
		mProviderLogger.fine("getProgInfo returned");
		return ret;
	}

	@Override
	public Robj_interface_CVSgetQuickFormatProgInfo getQuickFormatProgInfo()
			throws RemoteException, SANRmiException {
		mProviderLogger.fine("making RMI call to getQuickFormatProgInfo");
		Robj_interface_CVSgetQuickFormatProgInfo ret = smisGetUnderlyingRMIObject().getQuickFormatProgInfo();
		mProviderLogger.fine("getQuickFormatProgInfo returned");
		return ret;
	}

	/**
	 * The result's element type is the same one the RESOURCENAME factory case produces.
	 */
	@Override
	public Robj_interface_RJiResourceName[] getResourceName(int resourceType, int[] resourceIds)
			throws RemoteException, SANRmiException {
		mProviderLogger.fine("making RMI call to getResourceName");
		Robj_interface_RJiResourceName[] ret = smisGetUnderlyingRMIObject().getResourceName(resourceType, resourceIds);
		mProviderLogger.fine("getResourceName returned");
		return ret;
	}

	/**
	 * All four rmcp methods take ctgNumber as a short, so callers holding an int must cast it.
	 */
	@Override
	public Robj_interface_RJiRMCPget1CTGDetail getRmcp1CTGDetail(short ctgNumber, int detailIndex) throws RemoteException, GetRmiException {
		mProviderLogger.fine("making RMI call to getRmcp1CTGDetail");
		Robj_interface_RJiRMCPget1CTGDetail ret = smisGetUnderlyingRMIObject().getRmcp1CTGDetail(ctgNumber, detailIndex);
		mProviderLogger.fine("getRmcp1CTGDetail returned");
		return ret;
	}

	@Override
	public Robj_interface_RJiRMCPgetCTG getRmcpCTG(short ctgNumber) throws RemoteException,	GetRmiException {
		mProviderLogger.fine("making RMI call to getRmcpCTG");
		Robj_interface_RJiRMCPgetCTG ret = smisGetUnderlyingRMIObject().getRmcpCTG(ctgNumber);
		mProviderLogger.fine("getRmcpCTG returned");
		return ret;
	}

	@Override
	public Robj_interface_RJiRMCPCUOption getRmcpCUOption(short ctgNumber)
			throws RemoteException, SANRmiException {
		mProviderLogger.fine("making RMI call to getRmcpCUOption");
		Robj_interface_RJiRMCPCUOption ret = smisGetUnderlyingRMIObject().getRmcpCUOption(ctgNumber);
		mProviderLogger.fine("getRmcpCUOption returned");
		return ret;
	}

	@Override
	public Robj_interface_RJiRMCPgetMRCU getRmcpMRCU(short ctgNumber, int mrcuIndex)
			throws RemoteException, GetRmiException {
		mProviderLogger.fine("making RMI call to getRmcpMRCU");
		Robj_interface_RJiRMCPgetMRCU ret = smisGetUnderlyingRMIObject().getRmcpMRCU(ctgNumber, mrcuIndex);
		mProviderLogger.fine("getRmcpMRCU returned");
		return ret;
	}

	/**
	 * ldevIndexes.length is read to build the log text, so a null array throws
	 * NullPointerException here before any remote call. The string is built even when FINE is
	 * disabled.
	 */
	@Override
	public Robj_interface_RJiRMCPgetPair getRmcpPair(int groupNumber, Robj_interface_RJiLDEVIndex[] ldevIndexes)
			throws RemoteException, GetRmiException {
		mProviderLogger.fine("making RMI call to getRmcpPair with "+ ldevIndexes.length + " elements");
		Robj_interface_RJiRMCPgetPair ret = smisGetUnderlyingRMIObject().getRmcpPair(groupNumber, ldevIndexes);
		mProviderLogger.fine("getRmcpPair returned");
		return ret;
	}

	/**
	 * Two overloads: one returns all timeout values, the other a single value looked up by name.
	 */
	@Override
	public RmiTimeoutValue[] getRmiTimeoutValue() throws SANRmiException, RemoteException {
		RmiTimeoutValue[] ret = null;
		mProviderLogger.fine("making RMI call to getRmiTimeoutValue()");
		ret = smisGetUnderlyingRMIObject().getRmiTimeoutValue();
		mProviderLogger.fine("getRmiTimeoutValue returned");
		return ret;
	}

	@Override
	public RmiTimeoutValue getRmiTimeoutValue(String name)
			throws SANRmiException, RemoteException {
		RmiTimeoutValue ret = null;
		mProviderLogger.fine("making RMI call to getRmiTimeoutValue(String)");
		ret = smisGetUnderlyingRMIObject().getRmiTimeoutValue(name);
		mProviderLogger.fine("getRmiTimeoutValue returned");
		return ret;
	}

	/**
	 * The remote object has just answered getServerTime during verification in getOldStyleRMIObj.
	 * This second call fetches the value returned to the caller.
	 */
	@Override
	public Date getServerTime() throws SANRmiException, RemoteException {
		mProviderLogger.fine("making RMI call to getServerTime");
		Date ret = smisGetUnderlyingRMIObject().getServerTime();
		mProviderLogger.fine("getServerTime returned");
		return ret;
	}

	/**
	 * The three set-status variants return an int, a String and a structured object respectively,
	 * each taken straight from the remote method of the same name.
	 */
	@Override
	public int getSetStatus() throws RemoteException, GetRmiException {
		mProviderLogger.fine("making RMI call to getSetStatus");
		int ret = smisGetUnderlyingRMIObject().getSetStatus();
		mProviderLogger.fine("getSetStatus returned");
		return ret;
	}

	@Override
	public String getSetStatusEx() throws SANRmiException, RemoteException {
		mProviderLogger.fine("making RMI call to getSetStatusEx");
		String ret = smisGetUnderlyingRMIObject().getSetStatusEx();
		mProviderLogger.fine("getSetStatus returned");
		return ret;
	}

	@Override
	public Robj_interface_BASEgetSetStatusSx getSetStatusSx()
			throws RemoteException, SANRmiException {
		mProviderLogger.fine("making RMI call to getSetStatusSx");
		Robj_interface_BASEgetSetStatusSx ret = smisGetUnderlyingRMIObject().getSetStatusSx();
		mProviderLogger.fine("getSetStatusSx returned");
		return ret;
	}

	@Override
	public Robj_interface_DKCgetShreddingStatus[] getShreddingStatus(int deviceId)
			throws RemoteException, SANRmiException {
		mProviderLogger.fine("making RMI call to getShreddingStatus");
		Robj_interface_DKCgetShreddingStatus[] ret = smisGetUnderlyingRMIObject().getShreddingStatus(deviceId);
		mProviderLogger.fine("getShreddingStatus returned");
		return ret;
	}

	@Override
	public Robj_interface_RJiSIgetPairStatus getSIPairVolInf(Robj_interface_RJiSIPairParm pairParam)
			throws RemoteException, SANRmiException {
		mProviderLogger.fine("making RMI call to getSIPairVolInf");
		Robj_interface_RJiSIgetPairStatus ret = smisGetUnderlyingRMIObject().getSIPairVolInf(pairParam);
		mProviderLogger.fine("getSIPairVolInf returned");
		return ret;
	}

	/**
	 * Retrieves the HM800 model name
	 * 
	 * @return String containing the HM800 model name
	 * @throws WBEMException Exception containing any underlying issues
	 * @see com.elbelio.smi.cache.ModelInfo#getModelName()
	 */
	public String getSMIHm800ModelName() throws WBEMException {
		// The first call creates the model info, so this accessor can fail with the WBEMException
		// that creation may throw.
		return getSMIModelInfo().getModelName();
	}
	
	/**
	 * Retrieves the current object's related model information 
	 * 
	 * @return ModelInfo object corresponding to the current object
	 * @throws WBEMException Indicates failure to retrieve information related to the
	 * 			current object
	 * @see com.elbelio.smi.cache.ModelInfo
	 */
	public ModelInfo getSMIModelInfo() throws WBEMException
	{
		// Reads the volatile field once into a local. The second read under the lock lets threads
		// that waited reuse the instance another thread created. Once it is set,
		// createHM800RMIControlObj and keyValueAPI_GetStorageInfoParam switch from the deviceData
		// model type to model.getModelID().
		ModelInfo tmp = model;
		if (null == tmp) {
			synchronized (this) {
				tmp = model;
				if (null == tmp)
					model = tmp = new ModelInfo(this);
			}
		}
		return tmp;
	}

	/**
	 * Retrieves the name of the current device
	 * 
	 * @return String the name of the current device
	 */
	public String getSMISDeviceName() {
		// This host name is also the registry host in initializeRegistry and the device name sent
		// with the license check.
		return deviceData.getDeviceHostName();
	}

	/**
	 * Retrieves the password for the user for the current device
	 * 
	 * @return String the password for the user for the current device
	 */
	private String getSMISDevicePwd() {
		// Used only by the license check in setRealOldStyleRMIObj. Other credential users read
		// deviceData directly.
		return deviceData.getDeviceUserPassword();
	}
	
	/**
	 * Get the string denoting which pools may be specified for new volumes
	 * 
	 * @return String denoting the pools which are eligible for provisioning
	 */
	public String getSMISDeviceRestrictedPoolString()
	{
		// This accessor and the two after it read deviceData on each call and keep nothing here.
		return deviceData.getRestrictedPoolString();
	}
	
	/**
	 * Get the string denoting which Volume Type is used while creating snapshot drives
	 * 
	 * @return String denoting the Volume Type used while creating a snapshot
	 */
	public String getSMISDeviceRestrictedVVolForSnapshot()
	{
		return deviceData.getRestrictedVVolForSnapshot();
	}
	
	/**
	 * Gets the resource groups that are available for provisioning
	 * 
	 * @return String denoting groups which can be used for provisioning
	 */
	public String getSMISDeviceUsableResourceGroups()
	{
		return deviceData.getUsableRSGs();
	}

	/**
	 * Retrieves the current user of the device
	 * 
	 * @return String the current user of the device
	 */
	private String getSMISDeviceUser() {
		return deviceData.getUser();
	}

	/**
	 * Retrieves the mapping container object containing the mapping information
	 * related to the current object
	 * 
	 * @return RMIObjectMapping corresponding to the current object
	 */
	public RMIObjectMapping getSMISMappingContainer() {
		return container;
	}

	@Override
	public Robj_interface_RJiSSIDInfoDetail getSSIDInfoDetail() throws RemoteException,
			SANRmiException {
		mProviderLogger.fine("making RMI call to getSSIDInfoDetail");
		Robj_interface_RJiSSIDInfoDetail ret = smisGetUnderlyingRMIObject().getSSIDInfoDetail();
		mProviderLogger.fine("getSSIDInfoDetail returned");
		return ret;
	}

	/**
	 * The returned int is also written into the FINE log message.
	 */
	@Override
	public int getStatusInfo() throws RemoteException, GetRmiException {
		mProviderLogger.fine("making RMI call to getStatusInfo");
		int ret = smisGetUnderlyingRMIObject().getStatusInfo();
		mProviderLogger.fine("getStatusInfo returned: " + ret);
		return ret;
	}

	/**
	 * The result is concatenated into the log text before the logger checks its level, so its
	 * toString runs on every call; a null result prints as null.
	 */
	@Override
	public Object getStatusInfoEx() throws RemoteException, SANRmiException {
		mProviderLogger.fine("making RMI call to getStatusInfoEx");
		Object ret = smisGetUnderlyingRMIObject().getStatusInfoEx();
		mProviderLogger.fine("getStatusInfoEx returned: " + ret);
		return ret;
	}

	@Override
	public Robj_interface_DISKgetSubsystemInfo getSubsystemInfo()
			throws RemoteException, GetRmiException {
		Robj_interface_DISKgetSubsystemInfo ret = null;
		mProviderLogger.fine("making RMI call to getSubsystemInfo");
		ret = smisGetUnderlyingRMIObject().getSubsystemInfo();
		mProviderLogger.fine("getSubsystemInfo returned");
		return ret;
	}

	@Override
	public Robj_interface_DISKgetSubsystemInfoEx getSubsystemInfoEx()
			throws RemoteException, GetRmiException {
		Robj_interface_DISKgetSubsystemInfoEx ret = null;
		mProviderLogger.fine("making RMI call to getSubsystemInfoEx");
		ret = smisGetUnderlyingRMIObject().getSubsystemInfoEx();
		mProviderLogger.fine("getSubsystemInfoEx returned");
		return ret;
	}

	@Override
	public Robj_interface_DKCgetSystemOption[] getSystemOption()
			throws RemoteException, SANRmiException {
		Robj_interface_DKCgetSystemOption[] ret = null;
		mProviderLogger.fine("making RMI call to getSystemOption");
		ret = smisGetUnderlyingRMIObject().getSystemOption();
		mProviderLogger.fine("getSystemOption returned");
		return ret;
	}

	/**
	 * Two getVDEVIndex overloads. Their result feeds getVDEVInfoDetail and the VDEV overload of
	 * getLDEVIndex.
	 */
	@Override
	public Robj_interface_RJiVDEVIndex[] getVDEVIndex(Robj_interface_RJSetGettingParamDevice settingParam)
			throws RemoteException, SANRmiException {
		Robj_interface_RJiVDEVIndex[] ret = null;
		mProviderLogger.fine("making RMI call to getVDEVIndex(Robj_interface_RJSetGettingParamDevice)");
		ret = smisGetUnderlyingRMIObject().getVDEVIndex(settingParam);
		mProviderLogger.fine("getVDEVIndex returned");
		return ret;
	}

	@Override
	public Robj_interface_RJiVDEVIndex[] getVDEVIndex(Robj_interface_RJSetGettingParamDeviceEx settingParam)
			throws RemoteException, SANRmiException {
		Robj_interface_RJiVDEVIndex[] ret = null;
		mProviderLogger.fine("making RMI call to getVDEVIndex(Robj_interface_RJSetGettingParamDeviceEx)");
		ret = smisGetUnderlyingRMIObject().getVDEVIndex(settingParam);
		mProviderLogger.fine("getVDEVIndex returned");
		return ret;
	}

	@Override
	public Robj_interface_RJiVDEVInfoDetail[] getVDEVInfoDetail(Robj_interface_RJiVDEVIndex[] vdevIndexes)
			throws RemoteException, SANRmiException {
		Robj_interface_RJiVDEVInfoDetail[] ret = null;
		mProviderLogger.fine("making RMI call to getVDEVInfoDetail");
		ret = smisGetUnderlyingRMIObject().getVDEVInfoDetail(vdevIndexes);
		mProviderLogger.fine("getVDEVInfoDetail returned");
		return ret;
	}

	@Override
	public Robj_interface_DISKgetVersionInfoEx getVersionInfoEx()
			throws RemoteException, SANRmiException {
		Robj_interface_DISKgetVersionInfoEx ret = null;
		mProviderLogger.fine("making RMI call to getVersionInfoEx");
		ret = smisGetUnderlyingRMIObject().getVersionInfoEx();
		mProviderLogger.fine("getVersionInfoEx returned");
		return ret;
	}

	/**
	 * Obtaining the remote object already runs two checks, the control object's getTime and the
	 * remote object's getServerTime, before this forwards the remote healthCheck.
	 */
	@Override
	public void healthCheck() throws RemoteException, GetRmiException {
		mProviderLogger.fine("making RMI call to healthCheck");
		smisGetUnderlyingRMIObject().healthCheck();
		mProviderLogger.fine("healthCheck returned");
	}

	/**
	 * Returns the domestic status of the current model object
	 * 
	 * @return boolean indicating domestic status
	 */
	public boolean isDomestic() {
		return mDomestic;
	}

	/**
	 * Returns the overseas status of the current model object
	 * 
	 * @return boolean indicated overseas status
	 */
	public boolean isOverSeas() {
		return mOverSeas;
	}

	/**
	 * Provides access to a RMI-specific connection object that can be used to
	 * connect to the device
	 * 
	 * @see com.elbelio.smi.cache.RMIObjectCache.HM800RMIConnection 
	 */
	private volatile HM800RMIConnection hm800Connection;

	/**
	 * For tests only: the array's management server object that a test hands in. While set, a new
	 * connection takes it where the licence check's answer would lead, as the vendor's array.
	 */
	static volatile RmiObj_09_00_00 handedOverForTests;

	/**
	 * Provides the RMI values necessary to communicate with the device between
	 * SMI-S and the device. 
	 * 
	 * @see com.elbelio.smi.cache.RMIObjectCache.HM800RMIConnection#createHM800RMIControlObj()
	 */
	protected final class HM800RMIConnection {

		/**
		 * The RMI registry which allows for communication
		 * using RMI to the device
		 * 
		 * @see com.elbelio.smi.cache.RMIObjectCache.HM800RMIConnection#initializeRegistry()
		 */
		Registry rmiRegistry = initializeRegistry();

		/**
		 * Must stay declared after rmiRegistry. Field initializers run in textual order before the
		 * constructor body, and initializeSanRemote looks up the server in rmiRegistry, which
		 * would still be null if the order were swapped.
		 */
		SanRemote sanRemote = initializeSanRemote();

		/**
		 * Holds the control object for the storage device
		 * 
		 * @see com.elbelio.smi.cache.RMIObjectCache.HM800RMIConnection#createHM800RMIControlObj()
		 */
		RmiControlObj hm800CtrlObj;

		/**
		 * The oldStyleRMIObj is an object used as the basis for communicating with
		 * the device using the RMI interfaces
		 * 
		 * @see com.elbelio.smi.cache.RMIObjectCache.HM800RMIConnection#getOldStyleRMIObj()
		 */
		volatile RmiObj_09_00_00 oldStyleRMIObj;

		/**
		 * Connects to the device through RMI, creating the RMI objects and
		 * RMI Registry necessary to access information on the device
		 * 
		 * @throws RemoteException Indicates network failure to either the CIM server
		 * 			or the device
		 * @throws SanDataException Indicates failure within the KeyValue API
		 * @throws NotBoundException
		 * @throws SANRmiException Indicates failure while getting the RMI objects
		 * @see com.elbelio.smi.cache.RMIObjectCache.HM800RMIConnection#initializeRegistry()
		 * @see com.elbelio.smi.cache.RMIObjectCache.HM800RMIConnection#initializeSanRemote()
		 * @see com.elbelio.smi.cache.RMIObjectCache.HM800RMIConnection#setRealOldStyleRMIObj()
		 * @see com.elbelio.smi.cache.RMIObjectCache.HM800RMIConnection#createHM800RMIControlObj()
		 */
		private HM800RMIConnection() throws RemoteException, SanDataException,
		NotBoundException, SanRmiException, SANRmiException, GetRmiException {
			// The control object is fetched first because getOldStyleRMIObj, through
			// setRealOldStyleRMIObj, runs the license check on it.
			hm800CtrlObj = createHM800RMIControlObj();
			// This also verifies the remote object with getServerTime, so a connection that
			// finishes construction has answered that call once.
			oldStyleRMIObj = getOldStyleRMIObj();
		}

		/**
		 * Checks whether the current control object of the HM800 is valid; throws if it is not.
		 * 
		 * @throws RemoteException Indicates network failure to either the CIM server
		 * 			or the device
		 * @throws SANRmiException Indicates that the control object call failed
		 * @see com.elbelio.smi.cache.RMIObjectCache#keyValueAPI_GetConnection()
		 */
		protected void checkUp() throws RemoteException, SANRmiException {
			// The returned time is ignored; only whether the call throws matters.
			// keyValueAPI_GetConnection treats a SANRmiException or RemoteException here as a dead
			// connection and rebuilds it.
			hm800CtrlObj.getTime();
		}

		/**
		 * Creates the control object which is used to access information related to the current
		 * device.
		 * 
		 * @return RmiControlObj The control object used to access information on the current device
		 * @throws SanDataException Indicates failure within the KeyValue API
		 * @throws RemoteException Indicates network failure to either the CIM Server or the 
		 * 			device
		 * @throws SanRmiException Indicates failure while invoking the KeyValue API
		 * @see com.elbelio.smi.cache.RMIObjectCache#getClientInfoParameter(SanRemote)
		 * @see com.elbelio.smi.cache.RMIObjectCache.HM800RMIConnection#getHM800RMIControlObj()
		 */
		private RmiControlObj createHM800RMIControlObj()
				throws NumberFormatException, SanDataException,
				RemoteException, SanRmiException, NotBoundException {
			mCacheLogger.log(Level.INFO, "Building 'GeneralParameter'");
			// Uses this connection's own sanRemote rather than keyValueAPI_GetSanRemote. While
			// this constructor runs, the outer field still holds null or the connection being
			// replaced, so going through that getter would start building yet another connection.
			SanData generalParameter = getClientInfoParameter(sanRemote);
			SanRequest sanrequest = sanRemote.newRequest(generalParameter,
					"SANreadStorageManagementServer");
			// The model value comes from the loaded model info once getSMIModelInfo has created
			// it, and otherwise from the deviceData model type.
			int modelID = 0;
			if (null == model)
				modelID = deviceData.getSjcModelType();
			else
				modelID = model.getModelID();
			sanrequest.putInt("Model", modelID);
			// Integer.parseInt throws NumberFormatException for a non-numeric serial. Because it
			// is unchecked, keyValueAPI_GetConnection does not rewrap it, and it reaches whichever
			// caller triggered the build.
			sanrequest.putInt("SerialNumber",
					Integer.parseInt(deviceData.getSerialNumber()));
			SanResponse sanresponse = null;
			try {
				// Goes through the semaphore in keyValueAPI_Invoke. It throws WBEMException on a
				// null response or a non-zero error code.
				sanresponse = keyValueAPI_InvokeKeyValueAPI(
						"SANreadStorageManagementServer", sanRemote,
						generalParameter, sanrequest);
			} catch (WBEMException e) {
				// The WBEMException is turned into a RemoteException so it fits this method's
				// throws list; keyValueAPI_GetConnection then handles it like any other
				// RemoteException.
				throw new RemoteException(e.getMessage(), e);
			}
			mCacheLogger.log(Level.INFO,
					"Got 'SANreadStorageManagementServer' object, getting bind name");
			// The device supplies the control object's registry binding in its response; the name
			// is not fixed in this code.
			String rmicontrol_bindname = sanresponse
					.getString("RmiControlObjBindName");
			mCacheLogger.log(Level.INFO,
					"Looking up RMI Control object with name {0}",
					rmicontrol_bindname);
			// Sets the field as well as returning it, and the constructor assigns the same value
			// again. A name missing from the registry raises NotBoundException.
			hm800CtrlObj = (RmiControlObj) rmiRegistry
					.lookup(rmicontrol_bindname);
			return hm800CtrlObj;
		}

		/**
		 * Returns the control object required to access information related to the 
		 * current object
		 * 
		 * @return RmiControlObj Object required to access information related to the
		 * 			current object
		 */
		protected RmiControlObj getHM800RMIControlObj() {
			// Returns the control object that checkUp probes and that the license check ran on. It
			// changes only when the whole connection is rebuilt.
			return hm800CtrlObj;
		}

		/**
		 * Retrieves the RMI Registry related to the device
		 * 
		 * @return Registry The RMI Registry object which can be used to 
		 * 			communicate with the device
		 * @throws RemoteException Indicates network failure
		 */
		private Registry getHM800RMIRegistry() throws RemoteException {
			// Returns the registry stub built at construction; no network call happens here
			// despite the throws clause.
			return rmiRegistry;
		}

		/**
		 * Retrieves the RMI interface (SanRemote) object used to communicate
		 * with the device
		 * 
		 * @return SanRemote The RMI interface object used to communicate
		 * 			with the device
		 */
		protected SanRemote getHM800RMISanRemote() {
			// Returns the SanRemote looked up at construction. The outer getters reach it only
			// after the probe in keyValueAPI_GetConnection.
			return sanRemote;
		}

		/**
		 * Returns the object used as the basis for communicating with the device,
		 * creating it on first use and verifying it with a server time call.
		 * 
		 * @return {@link lanvivan.serverux.data.RmiObj_09_00_00} object used as the basis
		 * 			for communicating to the device using RMI
		 * @throws RemoteException Indicates network failure to either the CIM server or the 
		 * 			device
		 * @throws SANRmiException Indicates a KeyValue API error occurred
		 * @throws GetRmiException Indicates a KeyValue API error occurred
		 * @throws NotBoundException Indicates a KeyValue API error occurred
		 * @see com.elbelio.smi.cache.RMIObjectCache.HM800RMIConnection#setRealOldStyleRMIObj()
		 */
		private RmiObj_09_00_00 getOldStyleRMIObj() throws RemoteException, SANRmiException, GetRmiException, NotBoundException {
			// Reads the volatile field once into a local, so the null test and the later use see
			// the same reference.
			RmiObj_09_00_00 ret = oldStyleRMIObj;
			// Locks this connection object, not the outer cache, so remote-object setup here does
			// not itself take the cache's monitor.
			if(null == ret)
				synchronized(this)
				{
					// Second read under the lock. A thread that waited here picks up the object
					// another thread just created instead of running the license check again.
					ret = oldStyleRMIObj;
					if(null == ret)
						ret = oldStyleRMIObj = setRealOldStyleRMIObj();
				}
			
			if(null != ret){
				try{
					// Verifies the cached object on every call, not only after creation. The time
					// value itself is discarded.
					ret.getServerTime();
					return ret; /* All is good */
				}catch(Throwable t){
					ret = null;
					// Clearing the field makes the next call repeat the license check and registry
					// lookup on this connection's control object. The original exception is
					// rethrown unchanged.
					oldStyleRMIObj = null;
					throw t;
				}
			}
			// Reached only when setRealOldStyleRMIObj returned null.
			throw new RemoteException("Failed to get old style RMI object");
		}

		/**
		 * Initializes the registry used for connecting
		 * 
		 * @return Registry RMI registry object
		 * @throws RemoteException Indicates network failure to the device from the
		 * 			CIM Server
		 * @see com.elbelio.smi.cache.RMIObjectCache.HM800RMIConnection#getHM800RMIRegistry()
		 */
		private Registry initializeRegistry() throws RemoteException {
			mCacheLogger.log(Level.FINE, "Getting RMI Registry object");
			// The registry stub talks through SanSSLClientSocketFactory rather than plain sockets.
			RMIClientSocketFactory csf = new SanSSLClientSocketFactory();
			// The host is the device host name from deviceData, and the port comes from provider
			// properties. Creating the stub makes no network contact; the first traffic is the
			// lookup in initializeSanRemote, so an unreachable host shows up there. The field is
			// assigned here as well as returned.
			rmiRegistry = LocateRegistry.getRegistry(getSMISDeviceName(),
					ProviderProperties.getRMIPortNumber(), csf);
			mCacheLogger.log(Level.FINE, "RMI Registry object retrieved");
			return rmiRegistry;
		}

		/**
		 * Initializes the SanRemote object used to communicate with
		 * the device
		 * 
		 * @return SanRemote The RMI interface object used to communicate with the device
		 * @throws AccessException A network-related exception occurred when accessing the device
		 * @throws RemoteException A network-related exception occurred when accessing the device
		 * @throws NotBoundException A network-related exception occurred when accessing the device
		 * @see com.elbelio.smi.cache.RMIObjectCache.HM800RMIConnection#getHM800RMISanRemote()
		 */
		private SanRemote initializeSanRemote() throws AccessException,
				RemoteException, NotBoundException {
			mCacheLogger.log(Level.INFO, "Getting RMI SanRemote");
			// Fixed bind name of the key-value server. NotBoundException is thrown if the registry
			// does not list it.
			sanRemote = (SanRemote) rmiRegistry.lookup("com.elbelio.lanvivan.rmi.supervisor.rmiserver");
			mCacheLogger.log(Level.INFO, "SanRemote retrieved");
			return sanRemote;
		}

		/**
		 * Calls the device itself to obtain the base object used to communicate using the RMI API.
		 * 
		 * @return RmiObj_09_00_00 object used as the basis for communicating using RMI
		 * @throws RemoteException Indicates a network-related problem communicating with the device
		 * @throws SANRmiException Indicates that a call did not succeed
		 * @throws GetRmiException An error occurred while checking the license
		 * @throws NotBoundException A network-related exception occurred when accessing the device
		 * @see lanvivan.serverux.data.RmiObj_09_00_00
		 * @see com.elbelio.smi.cache.RMIObjectCache.HM800RMIConnection#getOldStyleRMIObj()
		 */
		private RmiObj_09_00_00 setRealOldStyleRMIObj() throws RemoteException,
				SANRmiException, GetRmiException, NotBoundException {
			// When handedOverForTests is set, that object is used as is: no license check and no
			// registry lookup. Storage type and vendor are then set directly to the fixed product
			// string and the first vendor constant.
			RmiObj_09_00_00 ret = handedOverForTests;
			if (null != ret) {
				storageType = "HM800";
				mVendor = vendorType.HITACHI;
				return ret;
			}
			mCacheLogger.log(
					Level.INFO,
					"CheckingSX license for {0} in thread {1} ",
					new Object[] { getSMISDeviceName(),
							Long.valueOf(Thread.currentThread().getId()) });
			// The license check sends the device user and password, an embedded flag of 1 or 0
			// from provider properties, and the device host name. Any failure leaves this call as
			// one of the exceptions this method declares.
			RCobj_interface_CheckRet checkretobj = hm800CtrlObj.checkLicenseSx(
					getSMISDeviceUser(), getSMISDevicePwd(), (ProviderProperties
							.isEmbedded() ? 1 : 0), getSMISDeviceName(), "");
			mCacheLogger.log(Level.INFO, "HM800 Control Object for {0} is valid in thread {1} ",
					new Object[] { getSMISDeviceName(), Long.valueOf(Thread.currentThread().getId()) });
			// Storage type and vendor are set from the check result before the lookup, so they
			// stay set even if the lookup then fails.
			smisSetStorageType(checkretobj);
			smisSetVendor(checkretobj);
			// The bind name of the remote object is taken from the license-check result. A bound
			// object of another type fails the cast with ClassCastException.
			ret = (RmiObj_09_00_00) rmiRegistry.lookup(checkretobj.getStrRegBindName());
			mCacheLogger.log(Level.INFO, "Obtained old style RMI Control Object for {0} is valid in thread {1} ",
					new Object[] { getSMISDeviceName(), Long.valueOf(Thread.currentThread().getId()) });
			return ret;	
		}
	}

	/**
	 * Allows access to the current RMI-specific connection object that can be used to connect
	 * to the device. This method is synchronized.
	 * 
	 * @return HM800RMIConnection indicating the current RMI connection object
	 * @throws RemoteException Indicates a network-related problem in constructing the connection object
	 * @see com.elbelio.smi.cache.RMIObjectCache.HM800RMIConnection#HM800RMIConnection()
	 * @see com.elbelio.smi.cache.RMIObjectCache.HM800RMIConnection#checkUp()
	 * 
	 */
	private synchronized HM800RMIConnection keyValueAPI_GetConnection()
			throws RemoteException {
		// Checked before anything else, so once the manager service reports shutdown, no
		// connection is built or probed. The retry loop in smisGetUnderlyingRMIObject also stops
		// on the same flag.
		if(HitachiCacheMangerService.isShuttingDown()){
			String msg = "Shutting down, can not get RMI object";
			RemoteException re = new RemoteException("Shutting down, can not get RMI object");
			mCacheLogger.log(Level.FINE, msg, re);
			throw re;			
		}
		// On first use, from the constructor, a connection is built. On later calls the existing
		// one is probed instead.
		if (null == hm800Connection)
		{
			try {
				// The connection's field initializers contact the registry and key-value server,
				// then its constructor fetches the control object and the license-checked remote
				// object. A successful return therefore means the remote object has already
				// answered getServerTime.
				hm800Connection = new HM800RMIConnection();
			} catch (SANRmiException | GetRmiException | SanDataException | NotBoundException | SanRmiException e) {
				// Failures of the listed kinds mark the provider as warned with the
				// server-unavailable code. A RemoteException from the build is not caught here and
				// reaches the caller without that status change.
				ProviderStatusUtils.setProviderStatus(ProviderStatusUtils.ProviderStatus.Warning, ProviderStatusUtils.ProviderStatusDetailCode.RMI_SERVER_UNAVAILABLE);
				// Walks to the innermost cause so the new RemoteException carries the root failure
				// as both its text and its cause. For example, a NotBoundException with no cause
				// is used as is.
				Throwable t = e;
				while(null != t.getCause())
					t = t.getCause();
				throw new RemoteException(t.toString(),t);
			}
		}else{
			try{
				boolean valid = false;
				// Up to three probe rounds, ending as soon as a probe succeeds. Trace: if checkUp
				// fails at x=0, the connection is rebuilt at once; a failure at x=1 or x=2 waits
				// TIMEOUT (45 s) first. When all three rounds fail, the connection rebuilt in the
				// last round is returned without another checkUp, though building it already
				// verified the remote object.
				for(int x=0;x<3 && ! valid;x++){
					try{
						hm800Connection.checkUp();
						valid = true;
					}
					catch(SANRmiException | RemoteException e){
						StringBuilder msg = new StringBuilder("HM800 connection is invalid, trying to recreate");
						// The wait runs while holding this instance's monitor. Other threads
						// entering this method, or any synchronized block on this instance, wait
						// for it too.
						if (0 != x) {
							msg.append(" in ");
							msg.append(TIMEOUT / 1000);
							msg.append(" seconds");
							mCacheLogger.severe(msg.toString());
							try {
								Thread.sleep(TIMEOUT);
							} catch (InterruptedException e1) {
								mCacheLogger.log(Level.SEVERE,
										"Wait interupted.");
								// An interrupted wait is only logged, and the rebuild goes ahead
								// early. If shutdown is under way, the loop instead ends with a
								// RemoteException.
								if(HitachiCacheMangerService.isShuttingDown())
									throw new RemoteException("System shutting down");
							}
						} else
							mCacheLogger.severe(msg.toString());
						// Replaces the field before the next probe. If building throws, the old
						// connection stays in the field and the exception leaves through the
						// catches below.
						hm800Connection = new HM800RMIConnection();						
					}
				}			
			}catch(RemoteException re){
				// Covers RemoteExceptions from rebuilding or from the shutdown refusal above
				// (checkUp's own are handled inside the loop) and marks the provider as warned
				// with the server-unavailable code.
				ProviderStatusUtils.setProviderStatus(ProviderStatusUtils.ProviderStatus.Warning, ProviderStatusUtils.ProviderStatusDetailCode.RMI_SERVER_UNAVAILABLE);
				throw re;
			}catch(SANRmiException | GetRmiException | SanDataException | NotBoundException | SanRmiException e){
				// Other build failures are reduced to their innermost cause. Unlike the
				// first-build path, no provider status is set here and the message is generic.
				Throwable t = e;
				while(null != t.getCause())
					t = t.getCause();
				throw new RemoteException("Unable to aquire HM800 connection",t);				
			}
		}		
		return hm800Connection;
	}

	/**
	 * @return Registry of the current connection object
	 * @throws RemoteException
	 * @see com.elbelio.smi.cache.RMIObjectCache#keyValueAPI_GetConnection()
	 */
	public Registry keyValueAPI_GetRegistry() throws RemoteException {
		// Goes through keyValueAPI_GetConnection, so on an existing connection each call first
		// costs a checkUp round trip and may rebuild the connection before its registry is
		// returned.
		return keyValueAPI_GetConnection().getHM800RMIRegistry();
	}

	/**
	 * Retrieves the SanRemote object, which allows access to the device through RMI
	 * 
	 * @return SanRemote Object that allows access to the device using RMI
	 * @throws AccessException Indicates a network-related problem connecting to the device
	 * @throws RemoteException Indicates a network-related problem connecting to the device
	 * @throws NotBoundException
	 * @see com.elbelio.smi.cache.RMIObjectCache#keyValueAPI_GetConnection()
	 */
	public SanRemote keyValueAPI_GetSanRemote() throws AccessException,
			RemoteException, NotBoundException {
		// Same probe-or-rebuild step as the registry getter. keyValueAPI_InvokeKeyValueAPI,
		// keyValueAPI_Lock and keyValueAPI_Unlock each fetch the SanRemote again per request
		// rather than keeping one.
		return keyValueAPI_GetConnection().getHM800RMISanRemote();
	}

	/**
	 * Provides the parameters necessary to access information on the vendor
	 * side of the device
	 * 
	 * @param sanRemote The RMI interface object used to communicate with the device
	 * @param clientIP IP address for the client, or host, used to communicate with the device
	 * @return SanData Object accessing information about the device from the vendor
	 * @throws RemoteException Indicates a network-related problem communicating with
	 * 			the CIM server
	 * @throws SanDataException Indicates device data could not be retrieved
	 * @throws SanRmiException Indicates the interface object can't be retrieved
	 * @see lanvivan.serverux.data.RmiObj_09_00_00
	 */
	public SanData keyValueAPI_GetStorageInfoParam(SanRemote sanRemote,
			String clientIP) throws RemoteException, SanDataException, SanRmiException {
			
		// building GeneralParameter object.
		SanData generalParam = getClientInfoParameter(sanRemote, clientIP);

		// Uses the loaded model's ID once getSMIModelInfo has created it, and the deviceData model
		// type before that. createHM800RMIControlObj makes the same choice.
		int modelID = 0;
		if (null == model)
			modelID = deviceData.getSjcModelType();
		else
			modelID = model.getModelID();

		// StorageInfo sits next to ClientInfo in the same GeneralParameter object, so every
		// request built on it names both the client host and the target device.
		SanObject o = generalParam.newObj("StorageInfo");
		o.putInt("Model", modelID);

		String serial;
		try {
			// The mapping container's serial number is preferred. If reading it throws
			// WBEMException, a warning is logged and the deviceData serial is used instead.
			serial = this.getSMISMappingContainer().getSerialNumber();
		} catch (WBEMException e) {
			Logger log = Logger.getLogger("com.elbelio.smis.logger.cache");
			log.log(Level.WARNING, "Mapping.getSerialNumber failed, using DeviceData", e);
			serial = deviceData.getSerialNumber();
		}		
		
		// Integer.parseInt throws NumberFormatException for a serial that is not a decimal int,
		// for example one containing letters or above 2147483647. That unchecked exception is not
		// caught here.
		generalParam.getObj("StorageInfo").putInt("SerialNumber", Integer.parseInt(serial));
		return generalParam;
	}

	/**
	 * Invokes a local function on the device. Used for KeyValue API implementation
	 * 
	 * @param function The name of the local function to be called
	 * @param sanRemote The RMI interface object used to communicate with the device
	 * @param generalParameter The general parameters used to access the device
	 * @param request 
	 * 		SanObject containing the request data from the client
	 * @param throwWBEMExceptionOnError 
	 * 		Used to denote whether a WBEMException should be thrown or not
	 * @return SanResponse containing the general parameters of the response
	 * @throws SanRmiException Indicates that invoking the call failed
	 * @throws SanDataException Indicates that data within the response couldn't be obtained
	 * @throws RemoteException Indicates a network-related problem communicating with the device
	 * @throws WBEMException Exception indicating that invoking the call failed
	 * @see com.elbelio.smi.cache.RMIObjectCache#keyValueAPI_LogError(SanResponse, Level, String, boolean)
	 * @see java.util.concurrent.Semaphore#acquire()
	 * @see java.util.concurrent.Semaphore#release()
	 */
	public SanResponse keyValueAPI_Invoke(String function, SanRemote sanRemote,
			SanData generalParameter, SanRequest request,
			boolean throwWBEMExceptionOnError) throws RemoteException,
			SanRmiException, SanDataException, WBEMException {
		mCacheLogger.log(Level.FINE, "Invoking {0}", function);
		SanResponse responseData = null;
		try {
			// The level check skips the permit-count log entry when FINE is disabled.
			if (mCacheLogger.isLoggable(Level.FINE))
				mCacheLogger.log(Level.FINE, "Semaphore has {0} permits", concurrentAccess.availablePermits());
			// Blocks while all permits are in use. With N permits, the (N+1)th concurrent
			// invocation waits here until one of the first N reaches the finally block. An
			// interrupt while waiting goes to the InterruptedException catch below.
			concurrentAccess.acquire();
			mCacheLogger.log(Level.FINE, "Semaphore obtained");
			responseData = sanRemote.invoke(generalParameter, request);
			// A null response becomes a WBEMException. The catches below do not handle it, so it
			// reaches the caller after the finally block runs.
			if (null == responseData)
				throw new WBEMException("Invoke returned null response");

			// Returns quietly when the error code is zero. Otherwise it logs at SEVERE and, when
			// the flag is set, throws WBEMException, which also leaves through the finally block.
			keyValueAPI_LogError(responseData, Level.SEVERE, function,
					throwWBEMExceptionOnError);
		} catch (SanRmiException e) {
			// The code logged here is also what the test below uses to pick the one retried case.
			mCacheLogger.log(Level.INFO, "Key/Value threw exception with code: " + e.getCode(), e);
			// Code 2000 gets exactly one retry after 2.5 s. The retried response is checked only
			// for code 2000 and does not go through keyValueAPI_LogError. For any other code the
			// exception is logged and rethrown to the caller.
			if (2000 == e.getCode()) {
				mCacheLogger.log(Level.FINE, "Sleeping before retry");
				try {
					Thread.sleep(2500);
					mCacheLogger.log(Level.FINE, "Calling key/value again");
					responseData = sanRemote.invoke(generalParameter, request);
					mCacheLogger.log(Level.FINE, "second invoke returned",
							new Object[] { Integer.valueOf(responseData
									.errorCode()) });
					if (2000 == responseData
							.errorCode())
						throw new WBEMException(
								"Retrying invoke method failed");
				} catch (InterruptedException ie) {
					// An interrupted retry sleep is logged and not rethrown. Since the first
					// invoke threw before assigning responseData, the method then returns null.
					mCacheLogger.log(Level.SEVERE, "Unable to get retry "
							+ function, ie);
				}
			} else {
				throw e;
			}
					

		} catch (InterruptedException e) {
			// could be thrown by acquire
			mCacheLogger.log(Level.SEVERE, "Unable to get concurrentAccess lock.", e);
		} finally {
			concurrentAccess.release();
			mCacheLogger.log(Level.FINE, "{0} returned, Semaphore released", function);
		}
		// null here means that acquire or the retry sleep was interrupted. A caller that reads
		// fields from it, such as keyValueAPI_Lock, then hits a NullPointerException, which that
		// method wraps in a WBEMException.
		return responseData;
	}

	/**
	 * Invokes the KeyValue API on the backing device
	 * 
	 * @param function The name of the function being invoked
	 * @param includeAcctInfo Used to determine whether account info is required
	 * @return SanResponse The result of the call by the KeyValue API
	 * @throws RemoteException Indicates a network-related problem communicating with the device
	 * @throws SanRmiException Indicates the KeyValue API invocation failed
	 * @throws WBEMException Indicates the KeyValue API invocation failed
	 * @throws SanDataException Indicates the retrieval of KeyValue API data failed
	 * @throws NotBoundException
	 * @see #keyValueAPI_GetSanRemote()
	 * @see #keyValueAPI_GetStorageInfoParam(SanRemote, String)
	 * @see #keyValueAPI_Invoke(String, SanRemote, SanData, SanRequest, boolean)
	 * @see #addAccountInfo(SanData)
	 */
	public SanResponse keyValueAPI_InvokeKeyValueAPI(String function,
			boolean includeAcctInfo) throws RemoteException, SanRmiException,
			SanDataException, WBEMException, NotBoundException {
		// Fetches the SanRemote through the connection getter, which probes or rebuilds the
		// connection first. It then builds ClientInfo and StorageInfo around the fixed client
		// host.
		SanRemote sanRemote = keyValueAPI_GetSanRemote();
		// building GeneralParameter object.
		SanData generalParameter = keyValueAPI_GetStorageInfoParam(sanRemote, "127.0.0.1");

		// Account data is added before newRequest is called with this GeneralParameter, so the
		// request is built from a parameter that already holds it.
		if (includeAcctInfo)
			addAccountInfo(generalParameter);

		// The request is named only by function. This overload adds no request fields, so it
		// serves functions that need nothing beyond the general parameters.
		SanRequest request = sanRemote.newRequest(generalParameter, function);
		mCacheLogger.log(Level.FINE, "Invoking {0}", function);
		SanResponse responseData = null;
		// Delegates to the private overload, which always asks for a WBEMException on a non-zero
		// error code.
		responseData = keyValueAPI_InvokeKeyValueAPI(function, sanRemote, generalParameter, request);
		return responseData;
	}

	/**
	 * Invokes the KeyValue API on the backing device
	 * 
	 * @param function The name of the function being invoked
	 * @param sanRemote The RMI interface object used to communicate with the device
	 * @param generalParameter The general parameters used to access the device
	 * @param request 
	 * 		SanObject containing the request data from the client
	 * @return SanResponse The result of the call by the KeyValue API
	 * @throws RemoteException Indicates a network-related problem communicating with the device
	 * @throws SanRmiException Indicates the KeyValue API invocation failed
	 * @throws WBEMException Indicates the KeyValue API invocation failed
	 * @throws SanDataException Indicates the retrieval of KeyValue API data failed
	 * @see com.elbelio.smi.cache.RMIObjectCache#keyValueAPI_Invoke(String, SanRemote, SanData, SanRequest, boolean) 
	 */
	private SanResponse keyValueAPI_InvokeKeyValueAPI(String function,
			SanRemote sanRemote, SanData generalParameter, SanRequest request)
			throws RemoteException, SanRmiException, SanDataException,
			WBEMException {
		mCacheLogger.log(Level.FINE, "Invoking {0}", function);
		SanResponse responseData = null;
		try {
			// Passing true means a non-zero error code becomes a WBEMException for every caller of
			// this overload, including connection setup, keyValueAPI_Lock and keyValueAPI_Unlock.
			responseData = keyValueAPI_Invoke(function, sanRemote,
					generalParameter, request, true);
		} finally {
			mCacheLogger.log(Level.FINE, "{0} returned", function);
		}
		return responseData;
	}

	/**
	 * Locks a resource on the back end device
	 * 
	 * @return long the resource lock id of the lock that is obtained	
	 * @throws WBEMException generic wrapper to indicate failures to lock resources
	 * @see com.elbelio.smi.cache.RMIObjectCache#keyValueAPI_Unlock(long)
	 */
	public long keyValueAPI_Lock() throws WBEMException {
		try {
			// Same path as keyValueAPI_GetSanRemote: probe or rebuild the connection, then use its
			// SanRemote.
			SanRemote sanRemote = keyValueAPI_GetConnection().getHM800RMISanRemote();
			SanData generalParameter = keyValueAPI_GetStorageInfoParam(
					sanRemote, "127.0.0.1");

			SanRequest requestData = sanRemote.newRequest(generalParameter,
					"SANlockSystem");
			// The lock request carries the credentials as request fields rather than as an
			// AccountInfo sub-object in the general parameters.
			requestData.putString(RMI_KEY_USER_NAME, deviceData.getUser());
			requestData.putString(RMI_KEY_PASSWORD, deviceData.getDeviceUserPassword());

			// A non-zero error code from the device becomes a WBEMException here.
			SanResponse responseData = keyValueAPI_InvokeKeyValueAPI("SANlockSystem", sanRemote, generalParameter, requestData);

			// The returned id is the value keyValueAPI_Unlock expects. A missing ResourcelockId
			// field raises SanDataException, which the Throwable catch wraps.
			long ret = responseData.getLong("ResourcelockId");
			return ret;
		} catch (WBEMException we) {
			// WBEMException passes through unchanged. Everything else, including RemoteException
			// and a NullPointerException from a null response, becomes CIM_ERR_FAILED.
			throw we;
		} catch (Throwable t) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, t.toString(),null,t);
		}
		
	}

	/**
	 * Uses the response of a call to the KeyValue API to obtain whether or not an error
	 * occurred and logging it if one did
	 * 
	 * @param responseData SanObject containing the response data 	
	 * @param logLevel Indicates the level at which the log information is generated
	 * @param function The function being invoked
	 * @param throwWBEMException If true, an exception is thrown when an error occurred
	 * @throws WBEMException CIM exception indicating an error occurred
	 */
	public void keyValueAPI_LogError(SanResponse responseData, Level logLevel, String function, boolean throwWBEMException) throws WBEMException {
		try
		{
			// Zero means success, so nothing is logged or thrown.
			if (0 == responseData.errorCode())
				return;
			
			// A null level falls back to SEVERE.
			if(null == logLevel)
				logLevel = Level.SEVERE;
			SanObject errInf = responseData.getObj(RMI_KEY_VAL_ERROR_INFO);
			// ErrorInfo.MessageId must hold at least two entries. A shorter array throws
			// ArrayIndexOutOfBoundsException, which the SanDataException catch does not cover, so
			// it reaches the caller.
			int[] messageID = errInf.getIntArray(RMI_KEY_VAL_MESSAGE_ID);
			
			// Example: function SANlockSystem, error code 5 and message IDs {7, 9} give "Error
			// invoking SANlockSystem, Error Code: 5, message ID: 7 - 9".
			StringBuilder msg = new StringBuilder("Error invoking ");
			msg.append(function);
			msg.append(", ");
			msg.append("Error Code: ");
			msg.append(responseData.errorCode());
			msg.append(", message ID: ");
			msg.append(messageID[0]);
			msg.append(" - ");
			msg.append(messageID[1]);
			mCacheLogger.log(logLevel, msg.toString() );
			// With the flag set, the same text becomes the WBEMException message. With it cleared,
			// the error is only logged and the caller carries on with the response.
			if (throwWBEMException)
				throw new WBEMException(msg.toString() );
		}
		catch (SanDataException e)
		{
			// A response whose error details cannot be read is logged and swallowed, so no
			// WBEMException is thrown even when the flag asks for one.
			mCacheLogger.log(Level.SEVERE, "Exception getting error code from SanResponse", e);
		}
	}

	/**
	 * Unlocks a resource on the back end device
	 * 
	 * @param lockID The resource lock id returned when the lock was obtained 
	 * @throws WBEMException CIM exception indicating that unlocking failed
	 * @see com.elbelio.smi.cache.RMIObjectCache#keyValueAPI_Lock()
	 */
	public void keyValueAPI_Unlock(long lockID) throws WBEMException {
		try
		{
			// Probes or rebuilds the connection before using its SanRemote, as keyValueAPI_Lock
			// does.
			SanRemote sanRemote = keyValueAPI_GetConnection().getHM800RMISanRemote();
			SanData generalParameter = keyValueAPI_GetStorageInfoParam(sanRemote, "127.0.0.1");
			
			SanRequest requestData = sanRemote.newRequest(generalParameter,"SANunlockSystem");
			// The id should be one returned by keyValueAPI_Lock; this method does not check it.
			requestData.putLong("ResourcelockId",lockID);

			// A non-zero error code in the response becomes a WBEMException.
			SanResponse responseData = keyValueAPI_InvokeKeyValueAPI("SANunlockSystem", sanRemote, generalParameter, requestData);
			
			// A false LockStatus is only logged at SEVERE, and the method still returns normally.
			if(responseData.getBoolean("LockStatus"))
				mCacheLogger.log(Level.FINE,
						"Unlocked resource id {0}",
						lockID);
			else
				mCacheLogger.log(Level.SEVERE, "Failed to unlocked resource id {0}", lockID);
		} catch (WBEMException we)
		{
			// Same exception policy as keyValueAPI_Lock: WBEMException unchanged, anything else
			// wrapped as CIM_ERR_FAILED.
			throw we;
		} catch (Throwable t)
		{
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, t.toString(), null, t);
		}
	}

	@Override
	public int lock() throws RemoteException, GetRmiException {
		// 2 means busy; retry while another user holds the lock
		int ret = 2;
		
		// Loops while the result is still 2 and attempts remain, with x counting attempts from 1.
		// Trace with lockRetries 3: attempts 1 and 2 throw the busy exception and each sleeps
		// lockWaitTime seconds; attempt 3 throws again, and the exception is rethrown. If
		// lockRetries is 0 or less, no call is made and 2 is returned.
		for (int x=1;x<=lockRetries && ret==2;x++) {
			try{
				mProviderLogger.fine("making RMI call to lock");
				// A returned 2, as opposed to a thrown one, loops again at once without sleeping.
				ret = smisGetUnderlyingRMIObject().lock();
				mProviderLogger.fine("lock returned");
			}catch(GetRmiException gre){
				// Only a GetRmiException with error code 2 and error data 9000 is retried. Any
				// other code or data goes straight to the caller.
				if(2 != gre.getErrCode() ||
						9000 != gre.getErrData())
					throw gre;
				
				// On the last permitted attempt the busy exception is rethrown instead of sleeping
				// again.
				if(x >= lockRetries){
					mProviderLogger.log(Level.SEVERE, "Lock failed {0} times, failing request", lockRetries);
					throw gre;
				}

				mProviderLogger.log(Level.WARNING, "Another user has lock, retry in {0} seconds", lockWaitTime);
				try{
					// lockWaitTime is in seconds and is converted to milliseconds here. An
					// interrupted sleep is logged, and the next attempt starts early.
					Thread.sleep(lockWaitTime * 1000);
				}catch(InterruptedException ie){
					mProviderLogger.log(Level.INFO, "Sleep interrupted");
				}
			}
		}
		return ret;
	}

	@Override
	public void logOff() throws RemoteException {
		mProviderLogger.info("making RMI call to logOff");
		try {
			// Bypasses smisGetUnderlyingRMIObject, so there are no retries or 45-second waits. It
			// still goes through the connection probe and the getServerTime verification, either
			// of which may rebuild state first.
			RmiObj_09_00_00 rmiObj = keyValueAPI_GetConnection().getOldStyleRMIObj();
			if(null != rmiObj){
				rmiObj.logOff();
				mProviderLogger.info("logOff returned");				
			}else{
				mProviderLogger.info("Invalid RMI object, unable to logoff");
			}
		} catch (RemoteException | SANRmiException | GetRmiException
				| NotBoundException e) {
			// Checked failures on this path, including the remote logOff itself throwing
			// RemoteException, are logged and swallowed, so callers see a normal return for them.
			mCacheLogger.log(Level.SEVERE, "Exception getting old style RMI Object",e);
		}
		mProviderLogger.info("RMI logOff exiting");
	}

	/**
	 * The refresh variants take four, five or one int and return the remote int unchanged; no
	 * argument is checked here.
	 */
	@Override
	public int refreshEx(int first, int second, int third, int fourth) throws RemoteException, SANRmiException {
		mProviderLogger.fine("making RMI call to refreshEx");
		int ret = smisGetUnderlyingRMIObject().refreshEx(first, second, third, fourth);
		mProviderLogger.fine("refreshEx returned");
		return ret;
	}

	@Override
	public int refreshSx(int first, int second, int third, int fourth, int fifth) throws RemoteException, SANRmiException {
		mProviderLogger.fine("making RMI call to refreshSx");
		int ret = smisGetUnderlyingRMIObject().refreshSx(first, second, third, fourth, fifth);
		mProviderLogger.fine("refreshSx returned");
		return ret;
	}

	@Override
	public int refreshUx(int target) throws RemoteException, SANRmiException {
		mProviderLogger.fine("making RMI call to refreshUx");
		int ret = smisGetUnderlyingRMIObject().refreshUx(target);
		mProviderLogger.fine("refreshUx returned");
		return ret;
	}

	@Override
	public int remotePowerSwitchStatus() throws RemoteException, SANRmiException {
		int ret = 0;
		mProviderLogger.fine("making RMI call to remotePowerSwitchStatus()");
		ret = smisGetUnderlyingRMIObject().remotePowerSwitchStatus();
		mProviderLogger.fine("remotePowerSwitchStatus returned");
		return ret;
	}

	/**
	 * userName and bitSet are forwarded as given. Unlike lock(), neither resourceLock nor
	 * resourceUnlock retries on any exception.
	 */
	@Override
	public int resourceLock(String userName, BitSet bitSet) throws RemoteException, GetRmiException {
		mProviderLogger.fine("making RMI call to resourceLock");
		int ret = smisGetUnderlyingRMIObject().resourceLock(userName,bitSet);
		mProviderLogger.fine("resourceLock returned");
		return ret;
	}

	@Override
	public int resourceUnlock(String userName, BitSet bitSet) throws RemoteException, GetRmiException {
		mProviderLogger.fine("making RMI call to resourceUnlock");
		int ret = smisGetUnderlyingRMIObject().resourceUnlock(userName,bitSet);
		mProviderLogger.fine("resourceUnlock returned");
		return ret;
	}

	@Override
	public void setAllCansel() throws RemoteException, SetRmiException {
		mProviderLogger.fine("making RMI call to setAllCansel");
		smisGetUnderlyingRMIObject().setAllCansel();
		mProviderLogger.fine("setAllCansel returned");
	}

	/**
	 * methods is a raw List, so its element types are not checked at compile time. setMethods,
	 * setAllMethods and setAllMethodsEx all forward it as given.
	 */
	@Override
	public int setAllMethods(List methods) throws RemoteException, SetRmiException {
		mProviderLogger.fine("making RMI call to setAllMethods");
		int ret = smisGetUnderlyingRMIObject().setAllMethods(methods);
		mProviderLogger.fine("setAllMethods returned");
		return ret;
	}

	/**
	 * versionInf goes to the remote side unchanged, alongside the list.
	 */
	@Override
	public int setAllMethodsEx(List methods, int[] versionInf) throws RemoteException, SetRmiException {
		mProviderLogger.fine("making RMI call to setAllMethodsEx");
		int ret = smisGetUnderlyingRMIObject().setAllMethodsEx(methods, versionInf);
		mProviderLogger.fine("setAllMethodsEx returned");
		return ret;
	}

	@Override
	public void setCommit() throws RemoteException, SetRmiException {
		mProviderLogger.fine("making RMI call to setCommit");
		smisGetUnderlyingRMIObject().setCommit();
		mProviderLogger.fine("setCommit returned");
	}

	@Override
	public int setMethods(List methods) throws RemoteException, SetRmiException {
		mProviderLogger.fine("making RMI call to setMethods");
		int ret = smisGetUnderlyingRMIObject().setMethods(methods);
		mProviderLogger.fine("setMethods returned");
		return ret;
	}

	/**
	 * The transaction-related calls here are independent forwards. This class keeps no transaction
	 * state, so any ordering between them is left to the caller.
	 */
	@Override
	public void setTransactionStart() throws RemoteException, SetRmiException {
		mProviderLogger.fine("making RMI call to setTransactionStart");
		smisGetUnderlyingRMIObject().setTransactionStart();
		mProviderLogger.fine("setTransactionStart returned");
	}

	@Override
	public void setTransactionStartEx(long transactionId) throws RemoteException, SetRmiException {
		mProviderLogger.fine("making RMI call to setTransactionStartEx");
		smisGetUnderlyingRMIObject().setTransactionStartEx(transactionId);
		mProviderLogger.fine("setTransactionStartEx returned");
	}

	@Override
	public void setUserTimeoutValue(String userName, int timeout)
			throws RemoteException, SANRmiException {
		mProviderLogger.fine("making RMI call to setUserTimeoutValue");
		smisGetUnderlyingRMIObject().setUserTimeoutValue(userName, timeout);
		mProviderLogger.fine("setUserTimeoutValue returned");
	}

	/**
	 * Wraps the createObj call. Some object types are created once, cached
	 * on this instance and cloned for each call; the others are created anew.
	 * 
	 * @param type the kind of object to create
	 * @return an instance of the requested type, or null for an unknown type
	 * @throws RemoteException
	 * @throws SANRmiException
	 * @see lanvivan.serverux.data.RmiObj_09_00_00#createObj(int)
	 * @see #getCloneMaker()
	 */
	@SuppressWarnings("unchecked")
	public <E> E smisCreateHitachiRMIObj(creationObjects type)
			throws RemoteException, SANRmiException {
		E ret = null;
		// Logger.getLogger returns the same named logger as mProviderLogger, so these lines go to
		// the provider log.
		Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
		// type.toString() makes a null type fail here with NullPointerException, before the
		// switch.
		logger.fine("Calling createObj for " + type.toString() );
		switch (type) {
		// Cached-template cases (ADDCV to DELWWN, CVSAddCV, SETSSID, RJILDEVINDEX, RJICUINDEX,
		// RJIVDEVINDEX, RJIWWN, POOLINDEX, CHANGEHOSTGROUP) create the remote object only while
		// the field is null, inside this instance's monitor. They then return
		// getCloneMaker().createClone of it, and the template field keeps the original.
		case ADDCV:
			if (null == addCV)
			 	synchronized(this) {
					addCV = (Robj_interface_AddCV) smisGetUnderlyingRMIObject().createObj(100728912);
			 	}
			// getCloneMaker may itself fetch the clone maker from the remote object on first use.
			// The clone is cast unchecked to E, so a mismatched target type fails at the caller's
			// assignment with ClassCastException.
			ret = (E) getCloneMaker().createClone(addCV);
			break;
		case ADDHOSTGROUP:
			if (null == addHostGrp)
			 	synchronized(this) {
			 		addHostGrp = (Robj_interface_AddHostgroup) smisGetUnderlyingRMIObject().createObj(100728892);
			 	}
			ret = (E) getCloneMaker().createClone(addHostGrp);
			break;
		case ADDLUPATH:
			if(null == addLUPath)
			 	synchronized(this) {
			 		addLUPath = (Robj_interface_AddLUPath) smisGetUnderlyingRMIObject().createObj(100728880);
			 	}
			ret = (E) getCloneMaker().createClone(addLUPath);
			break;			
		case ADDWWN:			
				if(null == addWWN)
				 	synchronized(this) {
				 		addWWN = (Robj_interface_AddWWN) smisGetUnderlyingRMIObject().createObj(100728893);
				 	}
				ret = (E) getCloneMaker().createClone(addWWN);
				break;			
		case DELCV:
			if(null == delCV)
			 	synchronized(this) {
			 		delCV = (Robj_interface_DelCV) smisGetUnderlyingRMIObject().createObj(100728914);
			 	}
			ret = (E) getCloneMaker().createClone(delCV);
			break;			
		case DELHOSTGROUP:
			if(null == delHostGrp)
			 	synchronized(this) {
			 		delHostGrp = (Robj_interface_DelHostgroup) smisGetUnderlyingRMIObject().createObj(100728896);
			 	}
			ret = (E) getCloneMaker().createClone(delHostGrp);
			break;			
		case DELLUPATH:
			if(null == dellLUPath)
			 	synchronized(this) {
			 		dellLUPath =  (Robj_interface_DelLUPath) smisGetUnderlyingRMIObject().createObj(100728881);
			 	}
			ret = (E) getCloneMaker().createClone(dellLUPath);
			break;			
		case DELWWN:
			if(null == delWWN)
			 	synchronized(this) {
			 		delWWN = (Robj_interface_DelWWN) smisGetUnderlyingRMIObject().createObj(100728897);
			 	}
			ret = (E) getCloneMaker().createClone(delWWN);
			break;			
		// Cases without a template field, like this one, return a new object from createObj on
		// every call.
		case SetGettingParam:
			ret = (E) smisGetUnderlyingRMIObject().createObj(100728857);
			break;		
		case SetGettingLDEV:
			ret = (E) smisGetUnderlyingRMIObject().createObj(100728859);
			break;			
		case RJISIPAIRPARM:
			ret = (E) smisGetUnderlyingRMIObject().createObj(100729030);
			break;			
		case RJISIGETPAIRFILTER:
			ret = (E) smisGetUnderlyingRMIObject().createObj(100729031);
			break;			
		case CVSAddCV:
			if(null == cvsAddCV)
			 	synchronized(this) {
			 		cvsAddCV = (Robj_interface_CVSAddCV) smisGetUnderlyingRMIObject().createObj(100728913);
			 	}
			ret = (E) getCloneMaker().createClone(cvsAddCV);
			break;			
		case SETSSID:
			if(null == setSSID)
			 	synchronized(this) {
			 		setSSID =  (Robj_interface_SetSSID) smisGetUnderlyingRMIObject().createObj(100728919);
			 	}
			ret = (E) getCloneMaker().createClone(setSSID);
			break;			
		case RJILDKCINDEX:
			ret = (E) smisGetUnderlyingRMIObject().createObj(100728850);
			break;			
		case RJILDEVINDEX:
			if (null == rjiLDEVindex)
			 	synchronized(this) {
			 		rjiLDEVindex = (Robj_interface_RJiLDEVIndex) smisGetUnderlyingRMIObject().createObj(100728849);
			 	}
			ret = (E) getCloneMaker().createClone(rjiLDEVindex);
			break;
		case RJICUINDEX:
			if(null == cuIndex)
			 	synchronized(this) {
			 		cuIndex = (Robj_interface_RJiCUIndex) smisGetUnderlyingRMIObject().createObj(100728848);
			 	}
			ret = (E) getCloneMaker().createClone(cuIndex);
			break;
		case RJIVDEVINDEX:
			if(null == vdevIndex)
			 	synchronized(this) {
			 		vdevIndex = (Robj_interface_RJiVDEVIndex) smisGetUnderlyingRMIObject().createObj(100728855);
			 	}
			ret = (E) getCloneMaker().createClone(vdevIndex);
			break;			
		case POOLGETAOUVOLRELATIONSX_IN:
			ret = (E) smisGetUnderlyingRMIObject().createObj(134217752);
			break;			
		case RJIPGINDEX:
			ret = (E) smisGetUnderlyingRMIObject().createObj(100728852);
			break;			
		case RJIPORTINDEX:
			ret = (E) smisGetUnderlyingRMIObject().createObj(100728854);
			break;	
		case RELEASELUSE:
			ret = (E) smisGetUnderlyingRMIObject().createObj(100728883);
			break;			
		case MAKELUSE:
			ret = (E) smisGetUnderlyingRMIObject().createObj(100728882);
			break;	
		case RJIWWN:
			if(null == rjiWWN)
			 	synchronized(this) {
			 		rjiWWN =  (Robj_interface_RJiWWN) smisGetUnderlyingRMIObject().createObj(100728856);
			 	}
			ret = (E) getCloneMaker().createClone(rjiWWN);
			break;			
		case ODGDSETGUARDRETENTION_IN:
			ret = (E) smisGetUnderlyingRMIObject().createObj(100729009);
			break;			
		case ODGDSETGUARDRETENTION:
			ret = (E) smisGetUnderlyingRMIObject().createObj(100729008);
			break;				
		case SETQUICKFORMAT:
			ret = (E) smisGetUnderlyingRMIObject().createObj(100728918);
			break;		
		case POOLINDEX:
			if(null == poolIndex)
			 	synchronized(this) {
			 		poolIndex = (Robj_interface_POOLIndex) smisGetUnderlyingRMIObject().createObj(100728944);
			 	}
			ret = (E) getCloneMaker().createClone(poolIndex);
			break;			
		case POOLSETADDPOOL_IN:
			ret = (E) smisGetUnderlyingRMIObject().createObj(134217734);
			break;			
		case POOLGETPOOLINFOSX_IN:
			ret = (E) smisGetUnderlyingRMIObject().createObj(134217749);
			break;			
		case PGINFODETAIL_IN:
			ret = (E) smisGetUnderlyingRMIObject().createObj(117571584);
			break;			
		case VIRTUALLDEVS_IN:
			ret = (E) smisGetUnderlyingRMIObject().createObj(134283312);
			break;			
		case HUVMGETVDKCS_IN:
			ret = (E) smisGetUnderlyingRMIObject().createObj(134283310);
			break;				
		case ADDPOOLDATA:
			ret = (E) smisGetUnderlyingRMIObject().createObj(134217735);
			break;			
		case POOLSETDELETEPOOL_IN:
			ret = (E) smisGetUnderlyingRMIObject().createObj(100728967);
			break;			
		case POOLDATA:
			ret = (E) smisGetUnderlyingRMIObject().createObj(100728963);
			break;
		// POOLVOLDATA and RESOURCENAME keep a template too, but call its own clone() method
		// instead of using the clone maker.
		case POOLVOLDATA:
			if (null == poolVolDataSx)
			 	synchronized(this) {
			 		poolVolDataSx =  (Robj_interface_PoolVolDataSx) smisGetUnderlyingRMIObject().createObj(134217736);
			 	}
			ret = (E) poolVolDataSx.clone();
			break;
		case PORTSTATISTICINFO2_IN:
			ret = (E) smisGetUnderlyingRMIObject().createObj(151060736);
			break;			
		case SETAOUADDVVOL_IN:
			ret = (E) smisGetUnderlyingRMIObject().createObj(100728994);
			break;			
		case AOUADDVVOL:
			ret = (E) smisGetUnderlyingRMIObject().createObj(100728995);
			break;				
		case EXDSETAOURELEASEVVOL_IN:
			ret = (E) smisGetUnderlyingRMIObject().createObj(83951626);
			break;			
		case EXDPGOPERATION:
			ret = (E) smisGetUnderlyingRMIObject().createObj(83951625);
			break;			
		case AUDITLOG:
			ret = (E) smisGetUnderlyingRMIObject().createObj(100728833);
			break;			
		case SETRESOURCENAME_IN:
			ret = (E) smisGetUnderlyingRMIObject().createObj(100729041);
			break;			
		case RESOURCENAME:
			if (null == resourceName)
			 	synchronized(this) {
			 		resourceName = (Robj_interface_RJiResourceName) smisGetUnderlyingRMIObject().createObj(100729040);
			 	}
			ret = (E) resourceName.clone();
			break;	
		case GETDATABASEVALIDATOR_IN:
			ret = (E) smisGetUnderlyingRMIObject().createObj(117440513);
			break;			
		case RSGGETRSGS_IN:
			ret = (E) smisGetUnderlyingRMIObject().createObj(100794368);
			break;			
		case EXDGETEXTERNALMAPPEDVOLUME_IN:
			ret = (E) smisGetUnderlyingRMIObject().createObj(134217767);
			break;			
		case LUNMGETAUTHUSERINFOFCSP_IN:
			ret = (E) smisGetUnderlyingRMIObject().createObj(117440514);
			break;			
		case EXDGETSTATUS_IN:
			ret = (E) smisGetUnderlyingRMIObject().createObj(117440512);
			break;			
		case MRCFGETQSPAIRPARAM:
			ret = (E) smisGetUnderlyingRMIObject().createObj(117572866);
			break;			
		case MRCFGETQSPAIRINFO_IN:
			ret = (E) smisGetUnderlyingRMIObject().createObj(117572864);
			break;			
		case MRCFSETQSPAIRDETAIL:
			ret = (E) smisGetUnderlyingRMIObject().createObj(117572872);
			break;							
		case MRCFSETQSPAIRDETAIL2:
			ret = (E) smisGetUnderlyingRMIObject().createObj(117768195);
			break;			
		case MRCFSETQSPAIRMAIN:
			ret = (E) smisGetUnderlyingRMIObject().createObj(117768196);
			break;			
		case MRCFSETQSPAIRINFO_IN:
			ret = (E) smisGetUnderlyingRMIObject().createObj(117768194);
			break;
		case POOLgetAllPoolInfo5_IN:
			ret = (E) smisGetUnderlyingRMIObject().createObj(134217729);
			break;			
		case DKCLDEVINFODETAIL:
			ret = (E) smisGetUnderlyingRMIObject().createObj(100794631);
			break;			
		case CHANGEHOSTGROUP:
			if (null == changeHostGroup)
			 	synchronized(this) {
			 		changeHostGroup = (Robj_interface_ChangeHostgroup) smisGetUnderlyingRMIObject().createObj(100728894);
			 	}
			ret = (E) getCloneMaker().createClone(changeHostGroup);
			break;			
		// Reached only by a constant that has no case above. ret stays null, and null is returned
		// after the log.
		default:
			// Log some sort of error we should never get here
			mCacheLogger.log(Level.SEVERE, "createObj doesn't know type: "
					+ type);
		}
		logger.fine("CreateObj for " + type.toString() + " returned");
		return ret;
	}

	/**
	 * Connection to HitachiCacheInterface object
	 * 
	 * @return HitachiCacheInterface object used by the provider
	 * @throws WBEMException Exception indicating a general failure in the connection
	 * @see com.elbelio.smi.cache.HitachiCacheInterface
	 */
	public HitachiCacheInterface smisGetHitachiCacheIF() throws WBEMException {
		// Looks up the shared cache by the mapping container's serial number. That read throws
		// WBEMException if the serial cannot be obtained; there is no deviceData fallback here,
		// unlike keyValueAPI_GetStorageInfoParam.
		return HitachiCache.getHitachiCache(container.getSerialNumber());
	}

	/**
	 * Returns an array of all of the RJiLDEVInfoDetail3 objects on the given
	 * device that correspond to the given LinkedList of RJiLDEVIndex objects
	 * 
	 * @param addedLDEV RJiLDEVIndex object to search on to search for corresponding LDEVs
	 * @return array of RJiLDEVInfoDetail3 obejcts corresponding to given LinkedList of
	 * 			RJiLDEVIndexes
	 * @throws RemoteException Failure to communicate with backend
	 * @throws SANRmiException Failed invocation
	 * @see com.elbelio.smi.cache.RMIObjectCache#smisCreateHitachiRMIObj(creationObjects) 
	 * @see com.elbelio.smi.cache.RMIObjectCache#smisGetLDEVInfoDetail3(Robj_interface_RJiLDEVIndex[])
	 */	
	public Robj_interface_RJiLDEVInfoDetail3[] smisGetLDEVInfoDetail3(
			LinkedList<Robj_interface_RJiLDEVIndex> addedLDEV)
			throws RemoteException, SANRmiException {
		// toArray fills an array sized to the list, which is passed to the array overload. An
		// empty list sends an empty index array.
		return smisGetLDEVInfoDetail3(addedLDEV
				.toArray(new Robj_interface_RJiLDEVIndex[addedLDEV.size()]));
	}

	/**
	 * Returns an array of all of the RJiLDEVInfoDetail3 objects on the given
	 * device that correspond to indexes
	 * 
	 * @param indexes RJiLDEVIndex objects to search for corresponding LDEVs
	 * @return array of RJiLDEVInfoDetail3 obejcts corresponding to given indexes
	 * @throws RemoteException Failure to communicate with backend
	 * @throws SANRmiException Failed invocation
	 * @see com.elbelio.smi.cache.RMIObjectCache#smisCreateHitachiRMIObj(creationObjects)
	 */		
	public Robj_interface_RJiLDEVInfoDetail3[] smisGetLDEVInfoDetail3(
			Robj_interface_RJiLDEVIndex[] indexes) throws RemoteException,
			SANRmiException {
		Logger logger = Logger.getLogger("com.elbelio.smis.logger.cache");
		// This factory case keeps no template, so each call gets a new getting-parameter object
		// and setting its flag affects only this request.
		Robj_interface_RJSetGettingParamLDEV paramLDEV = smisCreateHitachiRMIObj(creationObjects.SetGettingLDEV);
		// setBAll(true) is set before the parameter is attached to the input object a few steps
		// below.
		paramLDEV.setBAll(true);
		// indexes.length is evaluated for the log, so a null array throws NullPointerException
		// before the detail request is built.
		logger.log(Level.INFO,
				"Calling RJiLDEVInfoDetails3 with {0} RJiLDEVIndexes on {1}",
				new Object[] { indexes.length, this.getSMISMappingContainer() });
		// A new input object per call; it carries the indexes and the parameter into getCmnData.
		Robj_interface_DKCgetLDEVInfoDetail_IN inObj =  (Robj_interface_DKCgetLDEVInfoDetail_IN) smisCreateHitachiRMIObj(creationObjects.DKCLDEVINFODETAIL);
		inObj.setRJiLDEVIndex(indexes);
		inObj.setGettingParamLDEV(paramLDEV);
		// getCmnData returns Object. The cast must match what the remote side answers for this
		// input type, or ClassCastException is thrown here.
		Robj_interface_DKCgetLDEVInfoDetail_OUT outObj =(Robj_interface_DKCgetLDEVInfoDetail_OUT) this.getCmnData(inObj);
		Robj_interface_RJiLDEVInfoDetail3[] infoDetails = outObj
				.getLDEVInfoDetail();
		// infoDetails.length in the log means a null detail array from the remote side throws
		// NullPointerException here rather than reaching the caller as null.
		logger.log(
				Level.INFO,
				"RJiLDEVInfoDetails3 returned from {0} with {1} elements",
				new Object[] { this.getSMISMappingContainer(),
						infoDetails.length });
		return infoDetails;
	}

	/**
	 * Fetches pool details through the getCmnData path. It takes a new input object from the
	 * POOLgetAllPoolInfo5_IN factory case, casts the output to the matching OUT type, then returns
	 * the pool array from its data object. Remote and SAN failures become CIM_ERR_FAILED
	 * WBEMExceptions, while unchecked ones such as ClassCastException are not wrapped.
	 */
	public Robj_interface_POOLInfoDetailSx[] smisGetPoolDetails() throws WBEMException {
		try{
			Robj_interface_POOLgetAllPoolInfoSx_IN inputIf = smisCreateHitachiRMIObj(creationObjects.POOLgetAllPoolInfo5_IN);
			Robj_interface_POOLgetAllPoolInfoSx_OUT retObj =(Robj_interface_POOLgetAllPoolInfoSx_OUT) this.getCmnData(inputIf);
			Robj_interface_POOLgetAllPoolInfoSx poolInfos = retObj.getDataObject();
			Robj_interface_POOLInfoDetailSx[] ret = poolInfos.getObjPoolInfo();
			return ret;
		}catch(RemoteException re){
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "RemoteException from backend" + re.getMessage(), null, re);
		}catch(SANRmiException se){
			// The SANRmiException's getErrMsgEn text goes into the message, while the
			// RemoteException branch uses getMessage.
			throw new WBEMException (WBEMException.CIM_ERR_FAILED, "SANRmiException from backend: " + se.getErrMsgEn(), null, se);
		}
	}


	/**
	 * Same getCmnData pattern for pool volumes. The POOLGETPOOLINFOSX_IN factory case yields a new
	 * input object, the pool indexes are attached, and the result's Sx data array is returned.
	 * Exceptions pass through unwrapped, unlike in smisGetPoolDetails.
	 */
	public Robj_interface_POOLgetPoolVolInfoSx[] smisGetPoolVolInfoSx(Robj_interface_POOLIndex[] objPoolInfos) throws RemoteException, SANRmiException {
		mProviderLogger.fine("making RMI call to getPoolVolInfoSx");
		Robj_interface_POOLgetPoolVolInfoSx_IN poolVolInfo = smisCreateHitachiRMIObj(creationObjects.POOLGETPOOLINFOSX_IN);
		poolVolInfo.setPoolInfo(objPoolInfos);
		Robj_interface_POOLgetPoolVolInfoSx_OUT result = (Robj_interface_POOLgetPoolVolInfoSx_OUT)this.getCmnData(poolVolInfo);
		Robj_interface_POOLgetPoolVolInfoSx[] ret = result.getDataObjectSx();
		mProviderLogger.fine("getPoolVolInfoSx returned");
		return ret;
	}


	/**
	 * Returns the type of storage used for the given object
	 * 
	 * @return String specifying the storage type corresponding to the object
	 */
	public String smisGetStorageType() {
		return storageType;
	}

	/**
	 * Provides access to an underlying RMI object used for making any necessary 
	 * calls.
	 * 
	 * @return RmiObj_09_00_00 object required for all necessary calls to the device
	 * @throws RemoteException Indicates a network-related exception occurred while
	 * 			attempting to access the RMI object
	 * @see com.elbelio.smi.cache.RMIObjectCache#smisCreateHitachiRMIObj(creationObjects)
	 */
	private RmiObj_09_00_00 smisGetUnderlyingRMIObject()
			throws RemoteException {
		RmiObj_09_00_00 ret = null;
		try {
			// At most NUMBER_RETRIES (3) attempts, ending early on success or once shutdown is
			// reported. If shutdown is already reported, the loop never runs and the
			// RemoteException below shows the flag as true.
			for (short x = 0; x < NUMBER_RETRIES && null == ret && ! HitachiCacheMangerService.isShuttingDown(); x++) {
				try {
					// Each attempt goes through keyValueAPI_GetConnection (probe or rebuild, with
					// its own waits) and then getOldStyleRMIObj (getServerTime check). On an
					// existing connection, every forwarded call therefore costs two extra round
					// trips, getTime and getServerTime.
					ret = keyValueAPI_GetConnection().getOldStyleRMIObj();
				} catch (SANRmiException se) {
					// Error code 1 maps to the CREDENTIALS status code, and any other
					// SANRmiException code maps to UNEXPECTED. Neither is rethrown, so the loop
					// tries again.
					if (se.getErrCode() == 1) {
						// The SVP must be in use
						mCacheLogger.log(Level.WARNING,
								"SVP object already in use: {0}",
								se.getErrMsgEn());
						ProviderStatusUtils
								.setProviderStatus(
										ProviderStatusUtils.ProviderStatus.Warning,
										ProviderStatusUtils.ProviderStatusDetailCode.CREDENTIALS);
					} else {
						mCacheLogger.log(Level.SEVERE,
								"Unexpected SVP error: " + se.getErrMsgEn(), se);
						ProviderStatusUtils
								.setProviderStatus(
										ProviderStatusUtils.ProviderStatus.Warning,
										ProviderStatusUtils.ProviderStatusDetailCode.UNEXPECTED);
					}

				} catch (GetRmiException se) {
					// GetRmiException, which the remote-object setup declares, maps to the
					// BADUSERPWD status code and is retried like the others.
					mCacheLogger.log(Level.SEVERE,
							"Unexpected SVP error: " + se.getErrMsgEn(), se);
					ProviderStatusUtils
							.setProviderStatus(
									ProviderStatusUtils.ProviderStatus.Warning,
									ProviderStatusUtils.ProviderStatusDetailCode.BADUSERPWD);
				} catch (ConnectException ce) {
					// ConnectException is caught before the generic Throwable branch because it is
					// a RemoteException subtype; it maps to the TIMEOUT status code.
					mCacheLogger.log(Level.SEVERE, "Unable to connect to: "
							+ getSMISDeviceName() + " error: " + ce.toString(),
							ce);
					ProviderStatusUtils
							.setProviderStatus(
									ProviderStatusUtils.ProviderStatus.Warning,
									ProviderStatusUtils.ProviderStatusDetailCode.TIMEOUT);
				} catch (Throwable e) {
					// Everything else, including the RemoteException that
					// keyValueAPI_GetConnection throws during shutdown or after its own rebuild
					// rounds, maps to UNEXPECTED and is retried.
					mCacheLogger.log(Level.SEVERE, "Unexpected exception connecting to "
							+ getSMISDeviceName() + " error: " + e.toString(), e);
					ProviderStatusUtils
							.setProviderStatus(
									ProviderStatusUtils.ProviderStatus.Warning,
									ProviderStatusUtils.ProviderStatusDetailCode.UNEXPECTED);
				}
				// Sleeps only between attempts, not after the last. Trace with all three failing:
				// attempt, 45 s, attempt, 45 s, attempt, then the RemoteException below. That is
				// about 90 s of waiting plus any waits inside keyValueAPI_GetConnection.
				if (null == ret && x + 1 < NUMBER_RETRIES) {
					try {
						mCacheLogger.log(Level.INFO,
								"Will try to connect to {0}  again in {1} seconds",
								new Object[] { getSMISDeviceName(),
										TIMEOUT / 1000 });
						// An interrupted sleep is logged and the next attempt starts at once; the
						// loop condition checks the shutdown flag again.
						Thread.sleep(TIMEOUT);
					} catch (InterruptedException e) {
						mCacheLogger.log(Level.INFO, getSMISDeviceName()
								+ " wait interupted: " + e.toString(), e);
					}
				}
			}
		} catch (Throwable e) {
			// Catches anything thrown outside the inner try, sets the UNEXPECTED status and
			// rethrows it as a RemoteException with EXCEPTION_STRING appended to its text.
			ProviderStatusUtils.setProviderStatus(
					ProviderStatusUtils.ProviderStatus.Warning,
					ProviderStatusUtils.ProviderStatusDetailCode.UNEXPECTED);
			RemoteException re = new RemoteException(e.toString() + EXCEPTION_STRING, e);
			throw re;
		}
		// Reached when every attempt failed or shutdown stopped the loop. The message ends with
		// the current shutdown flag, true or false.
		if (null == ret) {
			throw new RemoteException(
					"Failed to get RMI Object, shutting down: "
							+ HitachiCacheMangerService.isShuttingDown());
		}
		
		return ret;
	}

	/**
	 * Returns the vendor type corresponding to the specified object
	 * 
	 * @return vendorType indicating corresponding vendor type (Hitachi, HP, Unknown)
	 * @see com.elbelio.smi.cache.RMIObjectCache.vendorType
	 * @see com.elbelio.smi.cache.RMIObjectCache#smisSetStorageType(RCobj_interface_CheckRet)
	 * @see com.elbelio.smi.cache.RMIObjectCache#smisSetVendor(RCobj_interface_CheckRet)
	 */
	public vendorType smisGetVendor() {
		return mVendor;
	}

	/**
	 * Sets the type of storage corresponding to the method invocation result
	 * 
	 * @param checkretobj The result of the method invocation
	 * @throws RemoteException RMI exception indicating a failed operation
	 * @throws GetRmiException Indicates failed validation of checkretobj
	 */
	private void smisSetStorageType(RCobj_interface_CheckRet checkretobj)
			throws RemoteException, GetRmiException {
		// The vendor flag on the license-check result picks the fixed product string, and any
		// other result gives UNKNOWN. smisSetVendor reads the same flag, so both fields are set
		// from the same answer.
		if (checkretobj.isHitachiVender())
		{
			storageType = "HM800";
		} else {
			storageType = "UNKNOWN";
		}
	}

	/**
	 * Sets the vendor type corresponding to the specified object.
	 * 
	 * @param checkretobj The result of the method invocation. Used to determine vendor
	 * 			of type HITACHI or UNKNOWN
	 * @see com.elbelio.smi.cache.RMIObjectCache.vendorType
	 */	
	private void smisSetVendor(RCobj_interface_CheckRet checkretobj)
	{
		if (checkretobj.isHitachiVender())
		{
			mVendor = vendorType.HITACHI;
		} else {
			mVendor = vendorType.UNKNOWN;
		}
	}
	
	/**
	 * Determines whether the underlying object supports VOS3 or not
	 * 
	 * @return boolean indicating whether VOS3 is supported
	 */
	public boolean supportedVOS3()
	{
		return mSupportsVOS3;
	}

	/**
	 * No retry wrapper here, unlike lock(). svpLock, svpUnlock and unlock each forward a single
	 * call and return the remote int.
	 */
	@Override
	public int svpLock() throws RemoteException, GetRmiException {
		mProviderLogger.fine("making RMI call to svpLock");
		int ret = smisGetUnderlyingRMIObject().svpLock();
		mProviderLogger.fine("svpLock returned");
		return ret;
	}

	@Override
	public int svpUnlock() throws RemoteException, GetRmiException {
		mProviderLogger.fine("making RMI call to svpUnlock");
		int ret = smisGetUnderlyingRMIObject().svpUnlock();
		mProviderLogger.fine("svpUnlock returned");
		return ret;
	}

	@Override
	public int unlock() throws RemoteException, GetRmiException {
		mProviderLogger.fine("making RMI call to unlock");
		int ret = smisGetUnderlyingRMIObject().unlock();
		mProviderLogger.fine("unlock returned");
		return ret;
	}

	@Override
	public void updateAuditInfo(Robj_interface_AuditUserInfo auditInfo)
			throws RemoteException, SANRmiException {
		mProviderLogger.fine("making RMI call to updateAuditInfo");
		smisGetUnderlyingRMIObject().updateAuditInfo(auditInfo);
		mProviderLogger.fine("updateAuditInfo returned");
	}

	/**
	 * enable is forwarded unchanged. useMonitor returns the remote int, while useRMI below returns
	 * nothing.
	 */
	@Override
	public int useMonitor(boolean enable) throws SANRmiException, RemoteException {
		mProviderLogger.fine("making RMI call to useMonitor");
		int ret = smisGetUnderlyingRMIObject().useMonitor(enable);
		mProviderLogger.fine("useMonitor returned");
		return ret;
	}

	@Override
	public void useRMI(boolean enable) throws RemoteException, SANRmiException {
		mProviderLogger.fine("making RMI call to useRMI");
		smisGetUnderlyingRMIObject().useRMI(enable);
		mProviderLogger.fine("useRMI returned");
	}
}
