package lanvivan.sn2.model.inf;

/**
 * API の Key/Value を宣言する Interface.
 * <P>
 * 
 */
public interface SJmoKeyValueDefine_IF {

    /**
     * Errorメッセージの配列長.
     */
    public static final int ERROR_MSG_ARRAY_LENGTH = 2;

    /**
     * Error Codeの配列で機能 Moduleを格納する Index.
     */
    public static final int ERROR_MSG_INDEX_FUNC_MODULE = 0;

    /**
     * Error Codeの配列で Error Codeを格納する Index.
     */
    public static final int ERROR_MSG_INDEX_ERROR_CODE = 1;

    /**
     * API を実行時に指定する機能 IDの定義 – iSCSI機能情報読出し (All iSCSI Ports).
     */
    public static final String FUNC_ID_ISCSI_RD_ALLPORT = "iSCSIreadAllPortInfo";

    /**
     * API を実行時に指定する機能 IDの定義 – iSCSI Ping発行.
     */
    public static final String FUNC_ID_ISCSI_EXE_PING = "iSCSIexecPing";

    /**
     * API を実行時に指定する機能 IDの定義 – iSCSIポートのネットワーク状態読出し.
     */
    public static final String FUNC_ID_ISCSI_RD_PORT_NET_CON = "iSCSIreadPortNetworkConditions";

    /**
     * API を実行時に指定する機能 IDの定義 – LUNM iSCSI機能情報読出し (All iSCSI Ports).
     */
    public static final String FUNC_ID_LUNM_RD_ALLPORT_ISCSI = "LUNMreadAllPortiScsiInfo";

    /**
     * API を実行時に指定する機能 IDの定義 – LUNM iSCSIポート詳細情報読出し (All iSCSI Ports).
     */
    public static final String FUNC_ID_LUNM_RD_ALLPORT_ISCSI_EX = "LUNMreadAllPortiScsiInfoEx";

    /**
     * API を実行時に指定する機能 IDの定義 – LUNM iSCSI認証情報読出し (All iSCSI Ports).
     */
    public static final String FUNC_ID_LUNM_RD_ALLPORT_ISCSI_AUTH = "LUNMreadAllPortiScsiAuthInfo";

    /**
     * API を実行時に指定する機能 IDの定義 – iSCSI initiator情報読出し.
     */
    public static final String FUNC_ID_ISCSI_RD_ALLISCSI_INITIATOR = "iSCSIreadAlliScsiInitiators";

    /**
     * API を実行時に指定する機能 IDの定義 – 接続先 iSCSIターゲット一覧読出し.
     */
    public static final String FUNC_ID_ISCSI_RD_ALLREMOTE_ISCSI = "iSCSIreadAllRemoteiScsiTargets";

    /**
     * API を実行時に指定する機能 IDの定義 – ポート接続テスト実行.
     */
    public static final String FUNC_ID_ISCSI_EXE_CONNECT_TEST = "iSCSIexecConnectionTest";

    /**
     * API を実行時に指定する機能 IDの定義 – 環境情報監視（RACK情報）.
     */
    public static final String FUNC_ID_ALL_DKU_INFO = "MNTreadEnvironmentalMonitoringInfo";

    /**
     * API を実行時に指定する機能 IDの定義 – VVOL – 仮想 VOL用プール情報読出し.
     */
    public static final String FUNC_ID_VVOL_RD_POOL_USEDCAPA = "VVOLreadUsedCapacityOfPools";

    /**
     * API を実行時に指定する機能 IDの定義 – VVOL – DP-VOLのデータ格納状況情報読出し.
     */
    public static final String FUNC_ID_VVOL_RD_THINPRO_VOLSTATUS = "VVOLreadDataSavingStatusOfThinProvisioningVolumes";

    /**
     * API を実行時に指定する機能 IDの定義 – MRCF スナップショットルートボリューム情報取得.
     */
    public static final String FUNC_ID_SNAPSHOT_ROOT_LDEV = "MRCFreadSnapshotRootLdevInfo";

    /**
     * API を実行時に指定する機能 IDの定義 – MRCF スナップショット世代ペア情報読出し.
     */
    public static final String FUNC_ID_SNAPSHOT_TREE_PAIRS = "MRCFreadSnapshotTreePairs";

    /**
     * API を実行時に指定する機能 IDの定義 – MRCF TIセカンダリボリューム情報読出し.
     */
    public static final String FUNC_ID_TI_PAIR_OF_SVOL = "MRCFreadTiPairOfSecondaryVolumes";

    /**
     * ResponseKey ErrorInfo. iSCSI更新 iSNS更新 Request Key “ErrorInfo”.
     */
    public static final String KEY_ERRORINFO = "ErrorInfo";

    /**
     * ResponseKey ErrorCode. iSCSI更新 iSNS更新 Request Key “ErrorCode”.
     */
    public static final String KEY_ERRORCODE = "ErrorCode";

    /**
     * ResponseKey MessageID. iSCSI更新 iSNS更新 Request Key “MessageId”.
     */
    public static final String KEY_MESSAGEID = "MessageId";

    /**
     * API を実行時に指定する機能 IDの定義 – iSCSIポート情報更新.
     */
    public static final String FUNC_ID_ISCSI_UP_PORT = "iSCSIupdatePortInfo";

    /**
     * ResponseKey IScsiPorts. iSCSI機能情報読出し (All iSCSI Ports) Response Key “iScsiPorts”.
     */
    public static final String KEY_ISCSIPORTS = "iScsiPorts";

    /**
     * ResponseKey Id. iSCSI機能情報読出し (All iSCSI Ports) Response Key “Id”.
     */
    public static final String KEY_ID = "Id";

    /**
     * ResponseKey Ipv4. iSCSI機能情報読出し (All iSCSI Ports) Response Key “Ipv4”.
     */
    public static final String KEY_IPV4 = "Ipv4";

    /**
     * ResponseKey IpAddress. iSCSI機能情報読出し (All iSCSI Ports) Response Key “IpAddress”.
     */
    public static final String KEY_IPADDRESS = "IpAddress";

    /**
     * ResponseKey SubNetMask. iSCSI機能情報読出し (All iSCSI Ports) Response Key “SubNetMask”.
     */
    public static final String KEY_SUBNETMASK = "SubNetMask";

    /**
     * ResponseKey DefaultGateway. iSCSI機能情報読出し (All iSCSI Ports) Response Key “DefaultGateway”.
     */
    public static final String KEY_DEFAULTGATEWAY = "DefaultGateway";

    /**
     * ResponseKey Ipv6. iSCSI機能情報読出し (All iSCSI Ports) Response Key “Ipv6”.
     */
    public static final String KEY_IPV6 = "Ipv6";

    /**
     * ResponseKey Available. iSCSI機能情報読出し (All iSCSI Ports) Response Key “Available”.
     */
    public static final String KEY_AVAILABLE = "Available";

    /**
     * ResponseKey LinkLocalAddress. iSCSI機能情報読出し (All iSCSI Ports) Response Key “LinkLocalAddress”.
     */
    public static final String KEY_LINKLOCALADDRESS = "LinkLocalAddress";

    /**
     * ResponseKey AutoMode. iSCSI機能情報読出し (All iSCSI Ports) Response Key “AutoMode”.
     */
    public static final String KEY_AUTOMODE = "AutoMode";

    /**
     * ResponseKey ManualAddress. iSCSI機能情報読出し (All iSCSI Ports) Response Key “ManualAddress”.
     */
    public static final String KEY_MANUALADDRESS = "ManualAddress";

    /**
     * ResponseKey GlobalAddress. iSCSI機能情報読出し (All iSCSI Ports) Response Key “GlobalAddress”.
     */
    public static final String KEY_GLOBALADDRESS = "GlobalAddress";

    /**
     * ResponseKey GlobalAddress2. iSCSI機能情報読出し (All iSCSI Ports) Response Key “GlobalAddress2”.
     */
    public static final String KEY_GLOBALADDRESS2 = "GlobalAddress2";

    /**
     * ResponseKey AssignedAddress. iSCSI機能情報読出し (All iSCSI Ports) Response Key “AssignedAddress”.
     */
    public static final String KEY_ASSIGNEDADDRESS = "AssignedAddress";

    /**
     * ResponseKey TcpPortNumber. iSCSI機能情報読出し (All iSCSI Ports) Response Key “TcpPortNumber”.
     */
    public static final String KEY_TCPPORTNUMBER = "TcpPortNumber";

    /**
     * ResponseKey AvailableSelectiveAck. iSCSI機能情報読出し (All iSCSI Ports) Response Key “AvailableSelectiveAck”.
     */
    public static final String KEY_AVAILABLESELECTIVEACK = "AvailableSelectiveAck";

    /**
     * ResponseKey AvailableDelayedAck. iSCSI機能情報読出し (All iSCSI Ports) Response Key “AvailableDelayedAck”.
     */
    public static final String KEY_AVAILABLEDELAYEDACK = "AvailableDelayedAck";

    /**
     * ResponseKey TcpWindowSize. iSCSI機能情報読出し (All iSCSI Ports) Response Key “TcpWindowSize”.
     */
    public static final String KEY_TCPWINDOWSIZE = "TcpWindowSize";

    /**
     * ResponseKey EthernetMtuSize. iSCSI機能情報読出し (All iSCSI Ports) Response Key “EthernetMtuSize”.
     */
    public static final String KEY_ETHERNETMTUSIZE = "EthernetMtuSize";

    /**
     * ResponseKey Mtu. iSCSI機能情報読出し (All iSCSI Ports) Response Key “Mtu”.
     */
    public static final String KEY_MTU = "Mtu";

    /**
     * ResponseKey MacAddress. iSCSI機能情報読出し (All iSCSI Ports) Response Key “MacAddress”.
     */
    public static final String KEY_MACADDRESS = "MacAddress";

    /**
     * ResponseKey Vlan. iSCSI機能情報読出し (All iSCSI Ports) Response Key “Vlan”.
     */
    public static final String KEY_VLAN = "Vlan";

    /**
     * ResponseKey AvailableTagging. iSCSI機能情報読出し (All iSCSI Ports) Response Key “AvailableTagging”.
     */
    public static final String KEY_AVAILABLETAGGING = "AvailableTagging";

    /**
     * ResponseKey RemovalId. iSCSI機能情報読出し (All iSCSI Ports) Response Key “RemovalId”.
     */
    public static final String KEY_REMOVALID = "RemovalId";

    /**
     * ResponseKey AdditionId. iSCSI機能情報読出し (All iSCSI Ports) Response Key “AdditionId”.
     */
    public static final String KEY_ADDITIONID = "AdditionId";

    /**
     * ResponseKey KeepAliveTimer. iSCSI機能情報読出し (All iSCSI Ports) Response Key “KeepAliveTimer”.
     */
    public static final String KEY_KEEPALIVETIMER = "KeepAliveTimer";

    /**
     * ResponseKey ResponseKey iSnsServer. iSCSI機能情報読出し (All iSCSI iSns エントリ).
     */
    public static final String KEY_ISNSSERVER = "iSnsServer";

    /**
     * ResponseKey ResponseKey Enabled. iSCSI機能情報読出し (All iSCSI iSns エントリ).
     */
    public static final String KEY_ENABLED = "Enabled";

    /**
     * ResponseKey ResponseKey IpType. iSCSI機能情報読出し (All iSCSI iSns エントリ).
     */
    public static final String KEY_IPTYPE = "IpType";

    /**
     * ResponseKey Ipv4Address. iSCSI機能情報読出し (All iSCSI iSns エントリ).
     */
    public static final String KEY_IPV4ADDRESS = "Ipv4Address";

    /**
     * ResponseKey Ipv6Address. iSCSI機能情報読出し (All iSCSI iSns エントリ).
     */
    public static final String KEY_IPV6ADDRESS = "Ipv6Address";

    /**
     * ResponseKey AutoAddress. iSCSI機能情報読出し (All iSCSI iSns エントリ).
     */
    public static final String KEY_AUTOADDRESS = "AutoAddress";

    /**
     * ResponseKey StatusCode. iSCSI機能情報読出し (All iSCSI iSns エントリ).
     */
    public static final String KEY_STATUSCODE = "StatusCode";

    /**
     * ISCSI Ping用キー  PortID.
     */
    public static final String KEY_ISCSIPORT = "iScsiPort";

    /**
     * ISCSI Ping用キー  Destination.
     */
    public static final String KEY_DESTINATION = "Destination";

    /**
     * ISCSI Ping用キー  PingResults.
     */
    public static final String KEY_PINGRESULTS = "PingResults";

    /**
     * ISCSI Ping用キー  PingResult.
     */
    public static final String KEY_PINGRESULT = "PingResult";

    /**
     * ISCSI ポートネットワーク状態読出し Key CurrentAddress.
     */
    public static final String KEY_CURRENTADDRESS = "CurrentAddress";

    /**
     * ISCSI ポートネットワーク状態読出し Key SubnetPrefixSize.
     */
    public static final String KEY_SUBNETPREFIXSIZE = "SubnetPrefixSize";

    /**
     * ISCSI ポートネットワーク状態読出し Key LinkedMtu.
     */
    public static final String KEY_LINKEDMTU = "LinkedMtu";

    /**
     * ISCSI 接続先 iSCSIターゲット一覧読出し Key LocationName.
     */
    public static final String KEY_LOCATIONNAME = "LocationName";

    /**
     * iSNS 更新 API ID.
     */
    public static final String FUNC_ID_ISCSI_UP_ISNS = "iSCSIupdateiSns";

    /**
     * API function ID for creating an iSCSI target. Renaming the constant is harmless, but
     * changing the string changes which API is called.
     */
    public static final String FUNC_ID_ISCSI_CRT_ISCSI_TG = "LUNMcreateiScsiTarget";

    /**
     * API function ID for deleting an iSCSI target, the counterpart of FUNC_ID_ISCSI_CRT_ISCSI_TG.
     */
    public static final String FUNC_ID_ISCSI_DEL_ISCSI_TG = "LUNMdeleteiScsiTarget";

    /**
     * LUNM ターゲット更新 API ID.
     */
    public static final String FUNC_ID_LUNM_UP_ISCSI_TG = "LUNMupdateiScsiTarget";

    /**
     * API function ID for creating an iSCSI name. The next two constants cover delete and update.
     */
    public static final String FUNC_ID_LUNM_CRT_ISCSI_NAME = "LUNMcreateiScsiName";

    public static final String FUNC_ID_LUNM_DEL_ISCSI_NAME = "LUNMdeleteiScsiName";

    public static final String FUNC_ID_LUNM_UP_ISCSI_NAME = "LUNMupdateiScsiName";

    /**
     * API function ID for deleting the login iSCSI name history.
     */
    public static final String FUNC_ID_LUNM_DEL_LOGIN_ISCSI_NAME_HIST = "LUNMdeleteLoginiScsiNamesHistory";

    /**
     * API function ID for updating the iSCSI authentication switch.
     */
    public static final String FUNC_ID_LUNM_UP_ISCSI_AUTH_SW = "LUNMupdateiScsiAuthSwitch";

    /**
     * API function ID for updating target users. The next constant deletes them.
     */
    public static final String FUNC_ID_LUNM_UP_ISCSI_TG_USER = "LUNMupdateiScsiTargetUsers";

    public static final String FUNC_ID_LUNM_DEL_ISCSI_TG_USER = "LUNMdeleteiScsiTargetUsers";

    /**
     * API function ID for creating remote users. Delete and update follow in that order.
     */
    public static final String FUNC_ID_LUNM_CRT_ISCSI_RM_USER = "LUNMcreateiScsiRemoteUsers";

    public static final String FUNC_ID_LUNM_DEL_ISCSI_RM_USER = "LUNMdeleteiScsiRemoteUsers";

    public static final String FUNC_ID_LUNM_UP_ISCSI_RM_USER = "LUNMupdateiScsiRemoteUsers";

    // -----------------------------------------------------------------------
    // iSCSI パス / イニシエータ関連 API
    public static final String FUNC_ID_LUNM_UPDATE_ISCSI_PATHS = "iSCSIupdateRemoteTargetUsers";

    /**
     * The value starts with "iSCSI" although the constant name says LUNM. The value, not the
     * constant name, decides which API runs.
     */
    public static final String FUNC_ID_LUNM_DEL_ISCSI_PATHS = "iSCSIdeleteiScsiPaths";

    public static final String FUNC_ID_ISCSI_DEL_ISCSI_INITIATOR_USERS = "iSCSIdeleteiScsiInitiatorUsers";

    /**
     * API function ID for discovering remote iSCSI targets.
     */
    public static final String FUNC_ID_LUNM_DISCOVERY_TARGETS = "iSCSIdiscoverRemoteiScsiTargets";

    /**
     * API function ID for creating iSCSI paths, alongside FUNC_ID_LUNM_DEL_ISCSI_PATHS above.
     */
    public static final String FUNC_ID_ISCSI_CREATE_ISCSI_PATHS = "iSCSIcreateiScsiPaths";

    /**
     * API function ID for updating iSCSI initiator users, paired with
     * FUNC_ID_ISCSI_DEL_ISCSI_INITIATOR_USERS.
     */
    public static final String FUNC_ID_ISCSI_UPDATE_ISCSI_INITIATOR_USER = "iSCSIupdateiScsiInitiatorUsers";

    // ------------------
    // Target Name

    /**
     * 　Key Name.
     */
    public static final String KEY_NAME = "Name";

    /**
     * 　Key Alias.
     */
    public static final String KEY_ALIAS = "Alias";

    /**
     * 　Key HostModeId.
     */
    public static final String KEY_HOSTMODEID = "HostModeId";

    /**
     * 　Key HostModeOption.
     */
    public static final String KEY_HOSTMODEOPTION = "HostModeOption";

    /**
     * 　Key RemoteiScsiNames.
     */
    public static final String KEY_REMOTEISCSINAMES = "RemoteiScsiNames";

    /**
     * 　Key NickName.
     */
    public static final String KEY_NICKNAME = "NickName";

    /**
     * 　Key LoginiScsiNamesHistory.
     */
    public static final String KEY_LOGINISCSINAMESHISTORY = "LoginiScsiNamesHistory";

    /**
     * 　Key LoginStatus.
     */
    public static final String KEY_LOGINSTATUS = "LoginStatus";

    // -------------------
    // Autharisation

    /**
     * 　Key UserAuthSwitch.
     */
    public static final String KEY_USERAUTHSWITCH = "UserAuthSwitch";

    /**
     * 　Key AuthMode.
     */
    public static final String KEY_AUTHMODE = "AuthMode";

    /**
     * 　Key UserId.
     */
    public static final String KEY_USERID = "UserId";

    /**
     * 　Key RemoteiScsiUsers.
     */
    public static final String KEY_REMOTEISCSIUSERS = "RemoteiScsiUsers";

    /**
     * 　Key ChangeName.
     */
    public static final String KEY_CHANGENAME = "ChangeName";

    /**
     * 　Key Secret.
     */
    public static final String KEY_SECRET = "Secret";

    /**
     * 　Key CreateStatus.
     */
    public static final String KEY_CREATESTATUS = "CreateStatus";

    /**
     * 　Key OriginaliScsiPortId.
     */
    public static final String KEY_ORIGINALISCSIPORTID = "OriginaliScsiPortId";

    /**
     * 　Key AuthentKind.
     */
    public static final String KEY_AUTHENTKIND = "AuthentKind";

    /**
     * 　Key ChangeUserId.
     */
    public static final String KEY_CHANGEUSERID = "ChangeUserId";

    /**
     * 　Key iScsiPaths.
     */
    public static final String KEY_ISCSI_PATHS = "iScsiPaths";

    /**
     * 　Key Function.
     */
    public static final String KEY_FUNCTION = "Function";

    /**
     * 　Key Local.
     */
    public static final String KEY_LOCAL = "Local";

    /**
     * 　Key PortId.
     */
    public static final String KEY_PORT_ID = "PortId";

    /**
     * 　Key Remote.
     */
    public static final String KEY_REMOTE = "Remote";

    /**
     * key iSCSIName.
     */
    public static final String KEY_ISCSI_NAME = "iScsiName";

    /**
     * key iSCSI User.
     */
    public static final String KEY_ISCSI_USER = "iScsiUser";

    /**
     * key iSCSI Port.
     */
    public static final String KEY_ISCSI_PORT = "iScsiPort";

    /**
     * key Remote iSCSI Port.
     */
    public static final String KEY_REMOTE_ISCSI_PORT = "RemoteiScsiPort";

    /**
     * key Remote iSCSIターゲット.
     */
    public static final String KEY_REMOTE_ISCSI_TGT = "RemoteiScsiTarget";

    /**
     * key Remote iSCSIターゲット(複数).
     */
    public static final String KEY_REMOTE_ISCSI_TGTS = "RemoteiScsiTargets";

    /**
     * key 認証Switch.
     */
    public static final String KEY_AUTHSWITCH = "AuthSwitch";

    /**
     * key iSCSI Initiator.
     */
    public static final String KEY_ISCSI_INITIATOR = "iScsiInitiator";

    /**
     * key Index.
     */
    public static final String KEY_INDEX = "Index";

    /**
     * 物理ポートロケーション番号.
     */
    public static final String KEY_PORTLOCATIONNUMBER = "PortLocationNumber";

    // ポート接続テスト
    public static final String KEY_CONNECTTEST = "ConnectionTest";

    // -------------------------------------------
    // VVOL – 仮想 VOL用プール情報読出し API プール情報
    // プール一覧 : リソースリスト
    public static final String KEY_POOLS = "Pools";

    // ------------------------------------------------------
    // VVOL – DP-VOLのデータ格納状況情報読出し API LDEV 情報
    // DP-VOL 一覧 : リソースリスト
    public static final String KEY_DPVOL = "ThinProvisioningVolumes";

    // 仮装 VOL使用容量（Block）
    public static final String KEY_VVOLUSEDTOTALCAPACITY = "VvolUsedTotalCapacity";

    /**
     * Capacity keys come in pre/post pairs: FmcPre and FmcPost here, then FmcExPre and FmcExPost,
     * then DkcPre and DkcPost. Each value must match the response key exactly, including case.
     */
    public static final String KEY_FMCPRESAVINGCAPACITY = "FmcPreSavingCapacity";

    public static final String KEY_FMCPOSTSAVINGCAPACITY = "FmcPostSavingCapacity";

    public static final String KEY_FMCEXPRESAVINGCAPACITY = "FmcExPreSavingCapacity";

    public static final String KEY_FMCEXPOSTSAVINGCAPACITY = "FmcExPostSavingCapacity";

    public static final String KEY_DKCPRESAVINGCAPACITY = "DkcPreSavingCapacity";

    public static final String KEY_DKCPOSTSAVINGCAPACITY = "DkcPostSavingCapacity";

    // Dedup (Deleting Duplicate) 削減容量
    public static final String KEY_DEDUPSAVINGCAPACITY = "DedupSavingCapacity";

    /**
     * Response key DkcCompSavingCapacity. Like the other capacity keys, it must match the response
     * exactly.
     */
    public static final String KEY_DKCCOMPSAVINGCAPACITY = "DkcCompSavingCapacity";

    /**
     * Response key DkcCompZeroDataCapacity.
     */
    public static final String KEY_DKCCOMPZERODATACAPACITY = "DkcCompZeroDataCapacity";

    /**
     * Response key DkcNonSavingCapacity.
     */
    public static final String KEY_DKCNONSAVINGCAPACITY = "DkcNonSavingCapacity";

    // Data Saving Status / Progress Rate
    public static final String KEY_DATASAVINGSTATUS = "DataSavingStatus";

    /**
     * SJmoThinProvisioningVolumesStatus spells this key as a literal instead of using this
     * constant, so a change here does not reach it.
     */
    public static final String KEY_DATASAVINGSTATUSPROGRESS = "DataSavingStatusProgress";

    // 仮装 VOL使用容量（Block）（重複排除後）
    public static final String KEY_VVOLUSEDTOTALCAPACITYAFTERDKCSAVING = "VvolUsedTotalCapacityAfterDkcSaving";

    /**
     * SJmoThinProvisioningVolumesStatus also spells this key as a literal and reads it with
     * getBoolean, so both places must change together.
     */
    public static final String KEY_DATASAVINGASYNCDELETINGSTATUS = "DataSavingAsyncDeletingStatus";
    
    
    
    // snapshot
    public static final String KEY_ROOT_LDEVS = "RootLdevs";

    /**
     * Singular form of KEY_ROOT_LDEVS ("RootLdevs"). The two values differ only by the trailing s.
     */
    public static final String KEY_ROOT_LDEV = "RootLdev";

    /**
     * Response key RootLdevInfo.
     */
    public static final String KEY_ROOT_LDEV_INFO = "RootLdevInfo";

    /**
     * "TiPairs" is the plural key. KEY_TI_PAIR below is "TiPair".
     */
    public static final String KEY_TI_PAIRS = "TiPairs";

    public static final String KEY_TI_PAIR = "TiPair";

    /**
     * Primary and secondary volume keys. KEY_S_VOLS adds an s for the plural.
     */
    public static final String KEY_P_VOL = "PrimaryVolume";

    public static final String KEY_S_VOL = "SecondaryVolume";

    public static final String KEY_S_VOLS = "SecondaryVolumes";

    /**
     * Singular "Ldev". KEY_LDEVS at the end of this interface is "Ldevs".
     */
    public static final String KEY_LDEV = "Ldev";

    public static final String KEY_MU = "MirrorUnit";

    /**
     * The constant name is spelled STAUS and other code refers to it by that spelling. The value
     * is "Status".
     */
    public static final String KEY_STAUS = "Status";

    /**
     * Response key WriteHistory.
     */
    public static final String KEY_WRITE_HIS = "WriteHistory";

    /**
     * Response key Ctg.
     */
    public static final String KEY_CTG = "Ctg";

    /**
     * Response key SnapshotDate.
     */
    public static final String KEY_SNAPSHOT_DATE = "SnapshotDate";

    /**
     * The constant name is spelled SYNCRONOUS, while the value is "SynchronousRate". The value is
     * what is matched in a response.
     */
    public static final String KEY_SYNCRONOUS_RATE = "SynchronousRate";

    /**
     * Response key Cascade.
     */
    public static final String KEY_CASCADE = "Cascade";

    /**
     * Response key Clone.
     */
    public static final String KEY_CLONE = "Clone";

    /**
     * Response key CopyPace.
     */
    public static final String KEY_COPY_PACE = "CopyPace";

    /**
     * Response key HighLdev.
     */
    public static final String KEY_HIGH_LDEV = "HighLdev";

    /**
     * Response key PairNum.
     */
    public static final String KEY_PAIRNUM = "PairNum";

    /**
     * Response key SnapshotGroup.
     */
    public static final String KEY_SNAPSHOT_GROUP = "SnapshotGroup";

    /**
     * Response key SuspendErrorPairNum.
     */
    public static final String KEY_SUSPEND_ERROR_PAIR_NUM = "SuspendErrorPairNum";

    /**
     * Singular "Pool". KEY_POOLS is "Pools".
     */
    public static final String KEY_POOL = "Pool";

    /**
     * The constant is named KEY_USE_CAPACITY, but the value is "UsedCapacity".
     */
    public static final String KEY_USE_CAPACITY = "UsedCapacity";
    
    // verify info
    public static final String FUNC_ID_MNT_GET_PIN_INFO_OF_LDEVS = "MNTgetPinInfoOfLdevs";
    /**
     * API function ID for verify progress, next to FUNC_ID_MNT_GET_PIN_INFO_OF_LDEVS.
     */
    public static final String FUNC_ID_MNT_GET_VERIFY_PROGRESS_INFO = "MNTgetVerifyProgressInfo";
    
    /**
     * Response key VerifyStatus. It is distinct from the snapshot key "Status".
     */
    public static final String KEY_VERIFYSTATUS = "VerifyStatus";
    /**
     * The value is the bare key "Progress", not "VerifyProgress".
     */
    public static final String KEY_VERIFYPROGRESS = "Progress";
    /**
     * Response key TotalParityGroupCount.
     */
    public static final String KEY_TOTALPGCOUNT = "TotalParityGroupCount";
    /**
     * Response key CurrentParityGroupNumber.
     */
    public static final String KEY_CURRENTPGNUMBER = "CurrentParityGroupNumber";
    /**
     * Response key VerifyProgressInfo.
     */
    public static final String KEY_VERIFYPROGRESSINFO = "VerifyProgressInfo";
    
    /**
     * Plural "Ldevs". KEY_LDEV is the singular "Ldev".
     */
    public static final String KEY_LDEVS = "Ldevs";
    
}
