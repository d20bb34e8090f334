package lanvivan.serverux.data;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Date;
import java.util.List;

import lanvivan.common.Robj_interface_ArgMonitoringInfoLDKC;
import lanvivan.common.Robj_interface_AuditUserInfo;
import lanvivan.common.Robj_interface_BASEgetSetStatusSx;
import lanvivan.common.Robj_interface_CREnvInfo;
import lanvivan.common.Robj_interface_CRgetURLInfo;
import lanvivan.common.Robj_interface_CVAEInfo;
import lanvivan.common.Robj_interface_CVSgetLDEVFormatProgInfo;
import lanvivan.common.Robj_interface_CVSgetLDEVIDInfo;
import lanvivan.common.Robj_interface_CVSgetPGEncryptionInfo;
import lanvivan.common.Robj_interface_CVSgetPGEncryptionInfoEx;
import lanvivan.common.Robj_interface_CVSgetPreQuickFormatProgInfo;
import lanvivan.common.Robj_interface_CVSgetQuickFormatProgInfo;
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
import lanvivan.common.Robj_interface_DKCgetPDEVInfo;
import lanvivan.common.Robj_interface_DKCgetPDEVInfo2;
import lanvivan.common.Robj_interface_DKCgetShreddingStatus;
import lanvivan.common.Robj_interface_DKCgetSystemOption;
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
import lanvivan.common.Robj_interface_POOLgetAOUVolRelation;
import lanvivan.common.Robj_interface_POOLgetAOUVolRelation2;
import lanvivan.common.Robj_interface_POOLgetAOUVolRelationSx;
import lanvivan.common.Robj_interface_POOLgetAOUVolUsedPage;
import lanvivan.common.Robj_interface_POOLgetAllPoolInfo;
import lanvivan.common.Robj_interface_POOLgetAllPoolInfo2;
import lanvivan.common.Robj_interface_POOLgetAllPoolInfo3;
import lanvivan.common.Robj_interface_POOLgetAllPoolInfo4;
import lanvivan.common.Robj_interface_POOLgetPbTSMFrequencyDistributionInfo;
import lanvivan.common.Robj_interface_POOLgetPbTSMMonitorOperationInfo;
import lanvivan.common.Robj_interface_POOLgetPoolVolInfo;
import lanvivan.common.Robj_interface_PPKgetKeyLicense;
import lanvivan.common.Robj_interface_PPKgetKeyLicensePartial;
import lanvivan.common.Robj_interface_PPKgetKeyLicenseStatus;
import lanvivan.common.Robj_interface_PPKgetKeyLicenseUx;
import lanvivan.common.Robj_interface_PPKgetPPKey;
import lanvivan.common.Robj_interface_PPKgetPPKeyPartial;
import lanvivan.common.Robj_interface_PbTSMFrequencyDistributionPool;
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
import lanvivan.common.Robj_interface_RJiLDEVInfoDetail2;
import lanvivan.common.Robj_interface_RJiLDEVInfoDetailSUx;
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

/**
 * The array's management server object of interface version 09-00-00: reads the array's
 * configuration and makes changes to it. Its bind name comes from
 * {@link RmiControlObj#checkLicenseSx}.
 */
public interface RmiObj_09_00_00 extends Remote {

	/**
	 * Clears the audit information of this session.
	 *
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	void clearAuditInfo() throws RemoteException, SANRmiException;

	/**
	 * Makes an object of a class id (see {@link SanRmiClassID_ALL}), to fill and send back.
	 *
	 * @param objectType the value
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Object createObj(int objectType) throws RemoteException, SANRmiException;

	/**
	 * Reads AOUVolRelation.
	 *
	 * @param ldevIndexes the value
	 * @return the result
	 * @throws SANRmiException on failure
	 * @throws RemoteException on failure
	 */
	Robj_interface_POOLgetAOUVolRelation[] getAOUVolRelation( Robj_interface_RJiLDEVIndex[] ldevIndexes) throws SANRmiException, RemoteException;

	/**
	 * Reads AOUVolRelation2.
	 *
	 * @param ldevIndexes the value
	 * @return the result
	 * @throws SANRmiException on failure
	 * @throws RemoteException on failure
	 */
	Robj_interface_POOLgetAOUVolRelation2[] getAOUVolRelation2( Robj_interface_RJiLDEVIndex[] ldevIndexes) throws SANRmiException, RemoteException;

	/**
	 * Reads AOUVolRelationSx.
	 *
	 * @param ldevIndexes the value
	 * @return the result
	 * @throws SANRmiException on failure
	 * @throws RemoteException on failure
	 */
	Robj_interface_POOLgetAOUVolRelationSx[] getAOUVolRelationSx( Robj_interface_RJiLDEVIndex[] ldevIndexes) throws SANRmiException, RemoteException;

	/**
	 * Reads AOUVolUsedPage.
	 *
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_POOLgetAOUVolUsedPage[] getAOUVolUsedPage() throws RemoteException, SANRmiException;

	/**
	 * Reads AliasLDEV.
	 *
	 * @param cuIndexes the value
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_RJiHPAVgetAliasLDEV[] getAliasLDEV(Robj_interface_RJiCUIndex[] cuIndexes) throws RemoteException, SANRmiException;

	/**
	 * Reads AllDCRInfo.
	 *
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_DCRgetAllDCRInfo[] getAllDCRInfo() throws RemoteException, SANRmiException;

	/**
	 * Reads AllPGNumber.
	 *
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_DKCgetAllPGNumber[] getAllPGNumber() throws RemoteException, SANRmiException;

	/**
	 * Reads AllPoolInfo.
	 *
	 * @return the result
	 * @throws SANRmiException on failure
	 * @throws RemoteException on failure
	 */
	Robj_interface_POOLgetAllPoolInfo getAllPoolInfo() throws SANRmiException, RemoteException;

	/**
	 * Reads AllPoolInfo2.
	 *
	 * @return the result
	 * @throws SANRmiException on failure
	 * @throws RemoteException on failure
	 */
	Robj_interface_POOLgetAllPoolInfo2 getAllPoolInfo2() throws SANRmiException, RemoteException;

	/**
	 * Reads AllPoolInfo3.
	 *
	 * @return the result
	 * @throws SANRmiException on failure
	 * @throws RemoteException on failure
	 */
	Robj_interface_POOLgetAllPoolInfo3 getAllPoolInfo3() throws SANRmiException, RemoteException;

	/**
	 * Reads AllPoolInfo4.
	 *
	 * @return the result
	 * @throws SANRmiException on failure
	 * @throws RemoteException on failure
	 */
	Robj_interface_POOLgetAllPoolInfo4 getAllPoolInfo4() throws SANRmiException, RemoteException;

	/**
	 * Reads AllWWNList.
	 *
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_LUNSgetWWNList[] getAllWWNList() throws RemoteException, SANRmiException;

	/**
	 * Reads CHAInfoDetail.
	 *
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_RJiCHAInfoDetail[] getCHAInfoDetail() throws RemoteException, SANRmiException;

	/**
	 * Reads CHALocation.
	 *
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_RJiChaInfo[] getCHALocation() throws RemoteException, SANRmiException;

	/**
	 * Reads CUIndex.
	 *
	 * @param ldkcIndex the value
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_RJiCUIndex[] getCUIndex(Robj_interface_RJiLDKCIndex ldkcIndex) throws RemoteException, SANRmiException;

	/**
	 * Reads CUIndex.
	 *
	 * @param ldkcIndexes the value
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_RJiCUIndex[] getCUIndex(Robj_interface_RJiLDKCIndex[] ldkcIndexes) throws RemoteException, SANRmiException;

	/**
	 * Reads CUIndex.
	 *
	 * @param ldkcIndexes the value
	 * @param settingParam the value
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_RJiCUIndex[] getCUIndex(Robj_interface_RJiLDKCIndex[] ldkcIndexes, Robj_interface_RJSetGettingParamVol settingParam) throws RemoteException, SANRmiException;

	/**
	 * Reads CVAEInfo.
	 *
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_CVAEInfo[] getCVAEInfo() throws RemoteException, SANRmiException;

	/**
	 * Reads CVDEVCountInfo.
	 *
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_RJiCVDEVCountInfo getCVDEVCountInfo() throws RemoteException, SANRmiException;

	/**
	 * Reads CacheInfo.
	 *
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws GetRmiException on failure
	 */
	Robj_interface_RJiCacheInfo getCacheInfo() throws RemoteException, GetRmiException;

	/**
	 * Reads ChangeReportEnv.
	 *
	 * @return the result
	 * @throws SANRmiException on failure
	 * @throws RemoteException on failure
	 */
	Robj_interface_CREnvInfo getChangeReportEnv() throws SANRmiException, RemoteException;

	/**
	 * Reads ChangeReportURLInfo.
	 *
	 * @return the result
	 * @throws SANRmiException on failure
	 * @throws RemoteException on failure
	 */
	Robj_interface_CRgetURLInfo[] getChangeReportURLInfo() throws SANRmiException, RemoteException;

	/**
	 * Reads the clone maker, which copies data objects on the caller's side.
	 *
	 * @return the result
	 * @throws SANRmiException on failure
	 * @throws RemoteException on failure
	 */
	Robj_interface_CloneMaker getCloneMaker() throws SANRmiException, RemoteException;

	/**
	 * Reads the data that an input object (a *_IN type) asks for.
	 *
	 * @param input the value
	 * @return the result
	 * @throws SANRmiException on failure
	 * @throws RemoteException on failure
	 */
	Object getCmnData(Object input) throws SANRmiException, RemoteException;

	/**
	 * Reads the configuration versions of the given areas in detail.
	 *
	 * @param ids the value
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_ConfVerDetailList getConfVerDetail(int[] ids) throws RemoteException, SANRmiException;

	/**
	 * Reads the configuration versions of all areas.
	 *
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_ConfVerSummary getConfVerSummary() throws RemoteException, SANRmiException;

	/**
	 * Reads CopyStatus.
	 *
	 * @param groupId the value
	 * @param copyIndex the value
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws GetRmiException on failure
	 */
	Robj_interface_RJiPairStatus getCopyStatus(int groupId, short copyIndex) throws RemoteException, GetRmiException;

	/**
	 * Reads DCRCacheInfoPartial.
	 *
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_DCRgetDCRCacheInfoPartial getDCRCacheInfoPartial() throws RemoteException, SANRmiException;

	/**
	 * Reads DKALocation.
	 *
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_RJiDkaInfo[] getDKALocation() throws RemoteException, SANRmiException;

	/**
	 * Reads DKCStatusInfo.
	 *
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws GetRmiException on failure
	 */
	Robj_interface_DISKgetDKCStatusInfo getDKCStatusInfo() throws RemoteException, GetRmiException;

	/**
	 * Reads DKUStatusInfo.
	 *
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws GetRmiException on failure
	 */
	Robj_interface_DISKgetDKUStatusInfo getDKUStatusInfo() throws RemoteException, GetRmiException;

	/**
	 * Reads DataChangeTable.
	 *
	 * @param requests the value
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws GetRmiException on failure
	 */
	ArrayList<?> getDataChangeTable(ArrayList requests) throws RemoteException, GetRmiException;

	/**
	 * Reads ErrorLogInfo.
	 *
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws GetRmiException on failure
	 */
	Robj_interface_DISKgetErrorLogInfo[] getErrorLogInfo() throws RemoteException, GetRmiException;

	/**
	 * Reads ErrorStatus.
	 *
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws GetRmiException on failure
	 */
	String getErrorStatus() throws RemoteException, GetRmiException;

	/**
	 * Reads ExternalVolumeInfo.
	 *
	 * @param pgIndexes the value
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_EXDExternalVolume[] getExternalVolumeInfo(Robj_interface_RJiPGIndex[] pgIndexes) throws RemoteException, SANRmiException;

	/**
	 * Reads ExternalVolumeInfoEx.
	 *
	 * @param pgIndexes the value
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_EXDExternalVolumeEx[] getExternalVolumeInfoEx(Robj_interface_RJiPGIndex[] pgIndexes) throws RemoteException, SANRmiException;

	/**
	 * Reads FcoePortInfo.
	 *
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_RJiFcoePortInfo[] getFcoePortInfo() throws RemoteException, SANRmiException;

	/**
	 * Reads GuardRetention.
	 *
	 * @param guardType the value
	 * @param ids the value
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_ODGDgetGuardRetention[] getGuardRetention(byte guardType, int[] ids) throws RemoteException, SANRmiException;

	/**
	 * Reads HDDInfo.
	 *
	 * @return the result
	 * @throws SANRmiException on failure
	 * @throws RemoteException on failure
	 */
	Robj_interface_DKCgetHDDInfo[] getHDDInfo() throws SANRmiException, RemoteException;

	/**
	 * Reads HostGroupInfoDetail.
	 *
	 * @param portIndexes the value
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_RJiHostGroupInfoDetail[] getHostGroupInfoDetail(Robj_interface_RJiPortIndex[] portIndexes) throws RemoteException, SANRmiException;

	/**
	 * Reads HurAllJNLGrpsEx.
	 *
	 * @param firstParam the value
	 * @param secondParam the value
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_RJiHURgetAllJNLGrps getHurAllJNLGrpsEx(int firstParam, int secondParam) throws RemoteException, SANRmiException;

	/**
	 * Reads HurAllJNLGrpsSx.
	 *
	 * @param firstParam the value
	 * @param secondParam the value
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_RJiHURgetAllJNLGrps getHurAllJNLGrpsSx(int firstParam, int secondParam) throws RemoteException, SANRmiException;

	/**
	 * Reads HurJNLGrps.
	 *
	 * @param firstParam the value
	 * @param secondParam the value
	 * @param thirdParam the value
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_RJiHURgetJNLGrps getHurJNLGrps(int firstParam, int secondParam, int thirdParam) throws RemoteException, SANRmiException;

	/**
	 * Reads HurPairsInfo.
	 *
	 * @param pairParam the value
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_RJiHURgetPairsInfo getHurPairsInfo(Robj_interface_RJiInputHurPairParam pairParam) throws RemoteException, SANRmiException;

	/**
	 * Reads HurSystemOption.
	 *
	 * @param systemId the value
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_RJiHURgetSystemOptionEx getHurSystemOption(int systemId) throws RemoteException, SANRmiException;

	/**
	 * Reads KeyLicense.
	 *
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_PPKgetKeyLicense getKeyLicense() throws RemoteException, SANRmiException;

	/**
	 * Reads KeyLicensePartial.
	 *
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_PPKgetKeyLicensePartial[] getKeyLicensePartial() throws RemoteException, SANRmiException;

	/**
	 * Reads KeyLicenseStatus.
	 *
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_PPKgetKeyLicenseStatus[] getKeyLicenseStatus() throws RemoteException, SANRmiException;

	/**
	 * Reads KeyLicenseUx.
	 *
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_PPKgetKeyLicenseUx getKeyLicenseUx() throws RemoteException, SANRmiException;

	/**
	 * Reads LDEVCapacity.
	 *
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_DISKgetLDEVCapacity getLDEVCapacity() throws RemoteException, SANRmiException;

	/**
	 * Reads LDEVCapacity2.
	 *
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_DISKgetLDEVCapacity2 getLDEVCapacity2() throws RemoteException, SANRmiException;

	/**
	 * Reads LDEVFormatProgInfo.
	 *
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_CVSgetLDEVFormatProgInfo getLDEVFormatProgInfo() throws RemoteException, SANRmiException;

	/**
	 * Reads LDEVIDInfo.
	 *
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_CVSgetLDEVIDInfo[] getLDEVIDInfo() throws RemoteException, SANRmiException;

	/**
	 * Reads LDEVIndex.
	 *
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_RJiLDEVIndex[] getLDEVIndex() throws RemoteException, SANRmiException;

	/**
	 * Reads LDEVIndex.
	 *
	 * @param cuIndex the value
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_RJiLDEVIndex[] getLDEVIndex(Robj_interface_RJiCUIndex cuIndex) throws RemoteException, SANRmiException;

	/**
	 * Reads LDEVIndex.
	 *
	 * @param cuIndexes the value
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_RJiLDEVIndex[] getLDEVIndex(Robj_interface_RJiCUIndex[] cuIndexes) throws RemoteException, SANRmiException;

	/**
	 * Reads LDEVIndex.
	 *
	 * @param ldkcIndex the value
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_RJiLDEVIndex[] getLDEVIndex(Robj_interface_RJiLDKCIndex ldkcIndex) throws RemoteException, SANRmiException;

	/**
	 * Reads LDEVIndex.
	 *
	 * @param ldkcIndexes the value
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_RJiLDEVIndex[] getLDEVIndex(Robj_interface_RJiLDKCIndex[] ldkcIndexes) throws RemoteException, SANRmiException;

	/**
	 * Reads LDEVIndex.
	 *
	 * @param ldkcIndexes the value
	 * @param settingParam the value
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_RJiLDEVIndex[] getLDEVIndex(Robj_interface_RJiLDKCIndex[] ldkcIndexes, Robj_interface_RJSetGettingParamVol settingParam) throws RemoteException, SANRmiException;

	/**
	 * Reads LDEVIndex.
	 *
	 * @param pgIndexes the value
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_RJiLDEVIndex[] getLDEVIndex(Robj_interface_RJiPGIndex[] pgIndexes) throws RemoteException, SANRmiException;

	/**
	 * Reads LDEVIndex.
	 *
	 * @param vdevIndexes the value
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_RJiLDEVIndex[] getLDEVIndex(Robj_interface_RJiVDEVIndex[] vdevIndexes) throws RemoteException, SANRmiException;

	/**
	 * Reads LDEVInfoDetail2.
	 *
	 * @param ldevIndexes the value
	 * @param settingParam the value
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_RJiLDEVInfoDetail2[] getLDEVInfoDetail2( Robj_interface_RJiLDEVIndex[] ldevIndexes, Robj_interface_RJSetGettingParamLDEV settingParam) throws RemoteException, SANRmiException;

	/**
	 * Reads LDEVInfoDetailSUx.
	 *
	 * @param ldevIndexes the value
	 * @param settingParam the value
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_RJiLDEVInfoDetailSUx[] getLDEVInfoDetailSUx( Robj_interface_RJiLDEVIndex[] ldevIndexes, Robj_interface_RJSetGettingParamLDEV settingParam) throws RemoteException, SANRmiException;

	/**
	 * Reads LDEVStatisticInfo.
	 *
	 * @param ldevIndexes the value
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_LDEVStatisticInfo[] getLDEVStatisticInfo( Robj_interface_RJiLDEVIndex[] ldevIndexes) throws RemoteException, SANRmiException;

	/**
	 * Reads LDEVStatus.
	 *
	 * @param ldevIndexes the value
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_LUNMgetLDEVStatus[] getLDEVStatus(Robj_interface_RJiLDEVIndex[] ldevIndexes) throws RemoteException, SANRmiException;

	/**
	 * Reads LDKCIndex.
	 *
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_RJiLDKCIndex[] getLDKCIndex() throws RemoteException, SANRmiException;

	/**
	 * Reads LUPathIndex.
	 *
	 * @param ldevIndexes the value
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_RJiLUPathIndex[] getLUPathIndex(Robj_interface_RJiLDEVIndex[] ldevIndexes) throws RemoteException, SANRmiException;

	/**
	 * Reads LUPathIndex.
	 *
	 * @param portIndex the value
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_RJiLUPathIndex[] getLUPathIndex(Robj_interface_RJiPortIndex portIndex) throws RemoteException, SANRmiException;

	/**
	 * Reads LUPathIndex.
	 *
	 * @param portIndexes the value
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_RJiLUPathIndex[] getLUPathIndex(Robj_interface_RJiPortIndex[] portIndexes) throws RemoteException, SANRmiException;

	/**
	 * Reads LUSEInfoDetail.
	 *
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_RJiLUSEInfoDetail[] getLUSEInfoDetail() throws RemoteException, SANRmiException;

	/**
	 * Reads LUSEInfoDetail.
	 *
	 * @param ldevIndexes the value
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_RJiLUSEInfoDetail[] getLUSEInfoDetail(Robj_interface_RJiLDEVIndex[] ldevIndexes) throws RemoteException, SANRmiException;

	/**
	 * Reads LogonUserList.
	 *
	 * @return the result
	 * @throws SANRmiException on failure
	 * @throws RemoteException on failure
	 */
	Robj_interface_LogonUserInfo[] getLogonUserList() throws SANRmiException, RemoteException;

	/**
	 * Reads LogonUserList.
	 *
	 * @param userType the value
	 * @return the result
	 * @throws SANRmiException on failure
	 * @throws RemoteException on failure
	 */
	Robj_interface_LogonUserInfo[] getLogonUserList(int userType) throws SANRmiException, RemoteException;

	/**
	 * Reads MPBladeLocation.
	 *
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_RJiMpbladeInfo[] getMPBladeLocation() throws RemoteException, SANRmiException;

	/**
	 * Reads MonitorInfo.
	 *
	 * @param argInfo the value
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_MonMonitoringInfoLDKC getMonitorInfo( Robj_interface_ArgMonitoringInfoLDKC argInfo) throws RemoteException, SANRmiException;

	/**
	 * Reads MonitorInfo.
	 *
	 * @param argInfo the value
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_HIHsmCHACHPCompositionInfo getMonitorInfo(Robj_interface_HIHsmCHACHPCompositionInfoArgInfo argInfo) throws RemoteException, SANRmiException;

	/**
	 * Reads MonitorInfo.
	 *
	 * @param argInfo the value
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_HIHsmCHASMCompositionInfo getMonitorInfo(Robj_interface_HIHsmCHASMCompositionInfoArgInfo argInfo) throws RemoteException, SANRmiException;

	/**
	 * Reads MonitorInfo.
	 *
	 * @param argInfo the value
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_HIHsmDKADKPCompositionInfo getMonitorInfo(Robj_interface_HIHsmDKADKPCompositionInfoArgInfo argInfo) throws RemoteException, SANRmiException;

	/**
	 * Reads MonitorInfo.
	 *
	 * @param argInfo the value
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_HIHsmLdevInfo getMonitorInfo(Robj_interface_HIHsmLdevArgInfo argInfo) throws RemoteException, SANRmiException;

	/**
	 * Reads MonitorInfo.
	 *
	 * @param argInfo the value
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_HIHsmManualPlanProgressEx getMonitorInfo(Robj_interface_HIHsmManualPlanProgressArgInfoEx argInfo) throws RemoteException, SANRmiException;

	/**
	 * Reads MonitorInfo.
	 *
	 * @param argInfo the value
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_HIHsmMPPCBMPCompositionInfo getMonitorInfo(Robj_interface_HIHsmMPPCBMPCompositionInfoArgInfo argInfo) throws RemoteException, SANRmiException;

	/**
	 * Reads PDEVInfo.
	 *
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_DKCgetPDEVInfo getPDEVInfo() throws RemoteException, SANRmiException;

	/**
	 * Reads PDEVInfo2.
	 *
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_DKCgetPDEVInfo2 getPDEVInfo2() throws RemoteException, SANRmiException;

	/**
	 * Reads PGEncryptionInfo.
	 *
	 * @param settingParam the value
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_CVSgetPGEncryptionInfo[] getPGEncryptionInfo(Robj_interface_RJSetGettingParamDeviceEx settingParam) throws RemoteException, SANRmiException;

	/**
	 * Reads PGEncryptionInfoEx.
	 *
	 * @param settingParam the value
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_CVSgetPGEncryptionInfoEx[] getPGEncryptionInfoEx( Robj_interface_RJSetGettingParamDeviceEx settingParam) throws RemoteException, SANRmiException;

	/**
	 * Reads PGIndex.
	 *
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_RJiPGIndex[] getPGIndex() throws RemoteException, SANRmiException;

	/**
	 * Reads PGIndex.
	 *
	 * @param settingParam the value
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_RJiPGIndex[] getPGIndex(Robj_interface_RJSetGettingParamDevice settingParam) throws RemoteException, SANRmiException;

	/**
	 * Reads PGIndex.
	 *
	 * @param settingParam the value
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_RJiPGIndex[] getPGIndex(Robj_interface_RJSetGettingParamDeviceEx settingParam) throws RemoteException, SANRmiException;

	/**
	 * Reads PGInfoDetail.
	 *
	 * @param pgIndexes the value
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_RJiPGInfoDetail[] getPGInfoDetail(Robj_interface_RJiPGIndex[] pgIndexes) throws RemoteException, SANRmiException;

	/**
	 * Reads PGInfoDetail2.
	 *
	 * @param pgIndexes the value
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_RJiPGInfoDetail2[] getPGInfoDetail2( Robj_interface_RJiPGIndex[] pgIndexes) throws RemoteException, SANRmiException;

	/**
	 * Reads PGInfoDetailEx.
	 *
	 * @param pgIndexes the value
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_RJiPGInfoDetailEx[] getPGInfoDetailEx( Robj_interface_RJiPGIndex[] pgIndexes) throws RemoteException, SANRmiException;

	/**
	 * Reads PGLDEVIndex.
	 *
	 * @param pgIndexes the value
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_RJiPGLDEVIndex[] getPGLDEVIndex(Robj_interface_RJiPGIndex[] pgIndexes) throws RemoteException, SANRmiException;

	/**
	 * Reads PPKey.
	 *
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_PPKgetPPKey[] getPPKey() throws RemoteException, SANRmiException;

	/**
	 * Reads PPKeyPartial.
	 *
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_PPKgetPPKeyPartial[] getPPKeyPartial() throws RemoteException, SANRmiException;

	/**
	 * Reads PRMClass.
	 *
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_RJiPRMClass getPRMClass() throws RemoteException, SANRmiException;

	/**
	 * Reads PRMName.
	 *
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_RJiPRMName getPRMName() throws RemoteException, SANRmiException;

	/**
	 * Reads PRMUsableID.
	 *
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_RJiPRMUsableID[] getPRMUsableID() throws RemoteException, SANRmiException;

	/**
	 * Reads PbTSMFrequencyDistribution.
	 *
	 * @param pools the value
	 * @return the result
	 * @throws SANRmiException on failure
	 * @throws RemoteException on failure
	 */
	Robj_interface_POOLgetPbTSMFrequencyDistributionInfo[] getPbTSMFrequencyDistribution(Robj_interface_PbTSMFrequencyDistributionPool[] pools) throws SANRmiException, RemoteException;

	/**
	 * Reads PbTSMMonitorOperationInfo.
	 *
	 * @param poolIndexes the value
	 * @return the result
	 * @throws SANRmiException on failure
	 * @throws RemoteException on failure
	 */
	Robj_interface_POOLgetPbTSMMonitorOperationInfo[] getPbTSMMonitorOperationInfo(Robj_interface_POOLIndex[] poolIndexes) throws SANRmiException, RemoteException;

	/**
	 * Reads PoolVolInfo.
	 *
	 * @param poolIndexes the value
	 * @return the result
	 * @throws SANRmiException on failure
	 * @throws RemoteException on failure
	 */
	Robj_interface_POOLgetPoolVolInfo[] getPoolVolInfo(Robj_interface_POOLIndex[] poolIndexes) throws SANRmiException, RemoteException;

	/**
	 * Reads PoolVolInfo2.
	 *
	 * @param poolIndexes the value
	 * @return the result
	 * @throws SANRmiException on failure
	 * @throws RemoteException on failure
	 */
	Robj_interface_POOLgetPoolVolInfo[] getPoolVolInfo2( Robj_interface_POOLIndex[] poolIndexes) throws SANRmiException, RemoteException;

	/**
	 * Reads PortAttributeInfoDetail.
	 *
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_RJiPortAttributeInfoDetail[] getPortAttributeInfoDetail() throws RemoteException, SANRmiException;

	/**
	 * Reads PortIndex.
	 *
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_RJiPortIndex[] getPortIndex() throws RemoteException, SANRmiException;

	/**
	 * Reads PortInfoDetail.
	 *
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_RJiPortInfoDetail[] getPortInfoDetail() throws RemoteException, SANRmiException;

	/**
	 * Reads PortStatisticInfo.
	 *
	 * @param portIndexes the value
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_PortStatisticInfo[] getPortStatisticInfo(Robj_interface_RJiPortIndex[] portIndexes) throws RemoteException, SANRmiException;

	/**
	 * Reads PreQuickFormatProgInfo.
	 *
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_CVSgetPreQuickFormatProgInfo getPreQuickFormatProgInfo() throws RemoteException, SANRmiException;

	/**
	 * Reads ProgInfo.
	 *
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	int getProgInfo() throws RemoteException, SANRmiException;

	/**
	 * Reads QuickFormatProgInfo.
	 *
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_CVSgetQuickFormatProgInfo getQuickFormatProgInfo() throws RemoteException, SANRmiException;

	/**
	 * Reads ResourceName.
	 *
	 * @param resourceType the value
	 * @param resourceIds the value
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_RJiResourceName[] getResourceName(int resourceType, int[] resourceIds) throws RemoteException, SANRmiException;

	/**
	 * Reads Rmcp1CTGDetail.
	 *
	 * @param ctgNumber the value
	 * @param detailIndex the value
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws GetRmiException on failure
	 */
	Robj_interface_RJiRMCPget1CTGDetail getRmcp1CTGDetail(short ctgNumber, int detailIndex) throws RemoteException, GetRmiException;

	/**
	 * Reads RmcpCTG.
	 *
	 * @param ctgNumber the value
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws GetRmiException on failure
	 */
	Robj_interface_RJiRMCPgetCTG getRmcpCTG(short ctgNumber) throws RemoteException, GetRmiException;

	/**
	 * Reads RmcpCUOption.
	 *
	 * @param ctgNumber the value
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_RJiRMCPCUOption getRmcpCUOption(short ctgNumber) throws RemoteException, SANRmiException;

	/**
	 * Reads RmcpMRCU.
	 *
	 * @param ctgNumber the value
	 * @param mrcuIndex the value
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws GetRmiException on failure
	 */
	Robj_interface_RJiRMCPgetMRCU getRmcpMRCU(short ctgNumber, int mrcuIndex) throws RemoteException, GetRmiException;

	/**
	 * Reads RmcpPair.
	 *
	 * @param groupNumber the value
	 * @param ldevIndexes the value
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws GetRmiException on failure
	 */
	Robj_interface_RJiRMCPgetPair getRmcpPair(int groupNumber, Robj_interface_RJiLDEVIndex[] ldevIndexes) throws RemoteException, GetRmiException;

	/**
	 * Reads RmiTimeoutValue.
	 *
	 * @return the result
	 * @throws SANRmiException on failure
	 * @throws RemoteException on failure
	 */
	RmiTimeoutValue[] getRmiTimeoutValue() throws SANRmiException, RemoteException;

	/**
	 * Reads RmiTimeoutValue.
	 *
	 * @param name the value
	 * @return the result
	 * @throws SANRmiException on failure
	 * @throws RemoteException on failure
	 */
	RmiTimeoutValue getRmiTimeoutValue(String name) throws SANRmiException, RemoteException;

	/**
	 * Reads SIPairVolInf.
	 *
	 * @param pairParam the value
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_RJiSIgetPairStatus getSIPairVolInf(Robj_interface_RJiSIPairParm pairParam) throws RemoteException, SANRmiException;

	/**
	 * Reads SSIDInfoDetail.
	 *
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_RJiSSIDInfoDetail getSSIDInfoDetail() throws RemoteException, SANRmiException;

	/**
	 * Reads the server's time.
	 *
	 * @return the result
	 * @throws SANRmiException on failure
	 * @throws RemoteException on failure
	 */
	Date getServerTime() throws SANRmiException, RemoteException;

	/**
	 * Reads SetStatus.
	 *
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws GetRmiException on failure
	 */
	int getSetStatus() throws RemoteException, GetRmiException;

	/**
	 * Reads SetStatusEx.
	 *
	 * @return the result
	 * @throws SANRmiException on failure
	 * @throws RemoteException on failure
	 */
	String getSetStatusEx() throws SANRmiException, RemoteException;

	/**
	 * Reads SetStatusSx.
	 *
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_BASEgetSetStatusSx getSetStatusSx() throws RemoteException, SANRmiException;

	/**
	 * Reads ShreddingStatus.
	 *
	 * @param deviceId the value
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_DKCgetShreddingStatus[] getShreddingStatus(int deviceId) throws RemoteException, SANRmiException;

	/**
	 * Reads StatusInfo.
	 *
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws GetRmiException on failure
	 */
	int getStatusInfo() throws RemoteException, GetRmiException;

	/**
	 * Reads StatusInfoEx.
	 *
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Object getStatusInfoEx() throws RemoteException, SANRmiException;

	/**
	 * Reads SubsystemInfo.
	 *
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws GetRmiException on failure
	 */
	Robj_interface_DISKgetSubsystemInfo getSubsystemInfo() throws RemoteException, GetRmiException;

	/**
	 * Reads SubsystemInfoEx.
	 *
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws GetRmiException on failure
	 */
	Robj_interface_DISKgetSubsystemInfoEx getSubsystemInfoEx() throws RemoteException, GetRmiException;

	/**
	 * Reads SystemOption.
	 *
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_DKCgetSystemOption[] getSystemOption() throws RemoteException, SANRmiException;

	/**
	 * Reads VDEVIndex.
	 *
	 * @param settingParam the value
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_RJiVDEVIndex[] getVDEVIndex(Robj_interface_RJSetGettingParamDevice settingParam) throws RemoteException, SANRmiException;

	/**
	 * Reads VDEVIndex.
	 *
	 * @param settingParam the value
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_RJiVDEVIndex[] getVDEVIndex(Robj_interface_RJSetGettingParamDeviceEx settingParam) throws RemoteException, SANRmiException;

	/**
	 * Reads VDEVInfoDetail.
	 *
	 * @param vdevIndexes the value
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_RJiVDEVInfoDetail[] getVDEVInfoDetail(Robj_interface_RJiVDEVIndex[] vdevIndexes) throws RemoteException, SANRmiException;

	/**
	 * Reads VersionInfoEx.
	 *
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	Robj_interface_DISKgetVersionInfoEx getVersionInfoEx() throws RemoteException, SANRmiException;

	/**
	 * Checks that the server is alive.
	 *
	 * @throws RemoteException on failure
	 * @throws GetRmiException on failure
	 */
	void healthCheck() throws RemoteException, GetRmiException;

	/**
	 * Locks the array's configuration for this user; 2 means another user holds it.
	 *
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws GetRmiException on failure
	 */
	int lock() throws RemoteException, GetRmiException;

	/**
	 * Ends this user's session.
	 *
	 * @throws RemoteException on failure
	 */
	void logOff() throws RemoteException;

	/**
	 * RefreshEx.
	 *
	 * @param first the value
	 * @param second the value
	 * @param third the value
	 * @param fourth the value
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	int refreshEx(int first, int second, int third, int fourth) throws RemoteException, SANRmiException;

	/**
	 * RefreshSx.
	 *
	 * @param first the value
	 * @param second the value
	 * @param third the value
	 * @param fourth the value
	 * @param fifth the value
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	int refreshSx(int first, int second, int third, int fourth, int fifth) throws RemoteException, SANRmiException;

	/**
	 * RefreshUx.
	 *
	 * @param target the value
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	int refreshUx(int target) throws RemoteException, SANRmiException;

	/**
	 * RemotePowerSwitchStatus.
	 *
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	int remotePowerSwitchStatus() throws RemoteException, SANRmiException;

	/**
	 * ResourceLock.
	 *
	 * @param userName the value
	 * @param bitSet the value
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws GetRmiException on failure
	 */
	int resourceLock(String userName, BitSet bitSet) throws RemoteException, GetRmiException;

	/**
	 * ResourceUnlock.
	 *
	 * @param userName the value
	 * @param bitSet the value
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws GetRmiException on failure
	 */
	int resourceUnlock(String userName, BitSet bitSet) throws RemoteException, GetRmiException;

	/**
	 * Drops the changes sent in the open transaction.
	 *
	 * @throws RemoteException on failure
	 * @throws SetRmiException on failure
	 */
	void setAllCansel() throws RemoteException, SetRmiException;

	/**
	 * Sends changes (method objects made by createObj) to the open transaction.
	 *
	 * @param methods the value
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SetRmiException on failure
	 */
	int setAllMethods(List methods) throws RemoteException, SetRmiException;

	/**
	 * Sends changes to the open transaction, with the configuration versions they were made on.
	 *
	 * @param methods the value
	 * @param versionInf the value
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SetRmiException on failure
	 */
	int setAllMethodsEx(List methods, int[] versionInf) throws RemoteException, SetRmiException;

	/**
	 * Applies the changes sent in the open transaction.
	 *
	 * @throws RemoteException on failure
	 * @throws SetRmiException on failure
	 */
	void setCommit() throws RemoteException, SetRmiException;

	/**
	 * Sends changes (method objects made by createObj) to the open transaction.
	 *
	 * @param methods the value
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws SetRmiException on failure
	 */
	int setMethods(List methods) throws RemoteException, SetRmiException;

	/**
	 * Opens a transaction for the changes sent next.
	 *
	 * @throws RemoteException on failure
	 * @throws SetRmiException on failure
	 */
	void setTransactionStart() throws RemoteException, SetRmiException;

	/**
	 * Opens a transaction, with its id, for the changes sent next.
	 *
	 * @param transactionId the value
	 * @throws RemoteException on failure
	 * @throws SetRmiException on failure
	 */
	void setTransactionStartEx(long transactionId) throws RemoteException, SetRmiException;

	/**
	 * Sets UserTimeoutValue.
	 *
	 * @param userName the value
	 * @param timeout the value
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	void setUserTimeoutValue(String userName, int timeout) throws RemoteException, SANRmiException;

	/**
	 * Locks the SVP for this user.
	 *
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws GetRmiException on failure
	 */
	int svpLock() throws RemoteException, GetRmiException;

	/**
	 * Unlocks the SVP.
	 *
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws GetRmiException on failure
	 */
	int svpUnlock() throws RemoteException, GetRmiException;

	/**
	 * Unlocks the array's configuration.
	 *
	 * @return the result
	 * @throws RemoteException on failure
	 * @throws GetRmiException on failure
	 */
	int unlock() throws RemoteException, GetRmiException;

	/**
	 * UpdateAuditInfo.
	 *
	 * @param auditInfo the value
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	void updateAuditInfo(Robj_interface_AuditUserInfo auditInfo) throws RemoteException, SANRmiException;

	/**
	 * UseMonitor.
	 *
	 * @param enable the value
	 * @return the result
	 * @throws SANRmiException on failure
	 * @throws RemoteException on failure
	 */
	int useMonitor(boolean enable) throws SANRmiException, RemoteException;

	/**
	 * UseRMI.
	 *
	 * @param enable the value
	 * @throws RemoteException on failure
	 * @throws SANRmiException on failure
	 */
	void useRMI(boolean enable) throws RemoteException, SANRmiException;
}
