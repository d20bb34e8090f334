/*
 * Holds fixed key and name strings as public static constants. Some names begin with PN_, some
 * with FN_, and a few have no prefix. The private constructor keeps the class from being
 * instantiated, so its members are reached only statically.
 */
package com.elbelio.smi.cache;

public class KeyValuePairConstants {
    /**
     * Constant for SANreadStorageInfo string value.
     */
    public static final String SAN_READ_STORAGE_INFO = "SANreadStorageInfo";

    /**
     * Constant for LDEVs string value.
     */
    public static final String LDEVS = "Ldevs";

    /**
     * Each value keeps its own capitalisation, such as "UserId" here or "iScsiInitiator" below,
     * which does not always match the upper-case constant name.
     */
    public static final String PN_USER_ID = "UserId";

    /**
     * Holds the key name "Secret", not any credential value.
     */
    public static final String PN_SECRET = "Secret";

    public static final String PN_ISCSI_INITIATOR = "iScsiInitiator";

    public static final String PN_STATUS_CODE = "StatusCode";

    public static final String PN_IP_ADDRESS = "IpAddress";

    /**
     * "Ipv4" and "Ipv6" are separate keys from "Ipv4Address" and "Ipv6Address" further down.
     */
    public static final String PN_IPV4 = "Ipv4";

    public static final String PN_IPV6 = "Ipv6";

    public static final String PN_SUB_NET_MASK = "SubNetMask";

    public static final String PN_ENABLED = "Enabled";

    public static final String PN_AVAILABLE = "Available";

    public static final String PN_AUTO_MODE = "AutoMode";

    public static final String PN_MANUAL_ADDRESS = "ManualAddress";

    public static final String PN_ASSIGNED_ADDRESS = "AssignedAddress";

    public static final String PN_VLAN = "Vlan";

    public static final String PN_AVAILABLE_TAGGING = "AvailableTagging";

    public static final String PN_I_SNS_SERVER = "iSnsServer";

    public static final String PN_IP_TYPE = "IpType";

    public static final String PN_IPV4_ADDRESS = "Ipv4Address";

    public static final String PN_IPV6_ADDRESS = "Ipv6Address";

    public static final String PN_TCP_PORT_NUMBER = "TcpPortNumber";

    public static final String PN_MAC_ADDRESS = "MacAddress";

    public static final String PN_ETHERNET_MTU_SIZE = "EthernetMtuSize";

    public static final String PN_LINK_LOCAL_ADDRESS = "LinkLocalAddress";

    public static final String PN_AUTO_ADDRESS = "AutoAddress";

    public static final String PN_STATUS = "Status";

    public static final String PN_DEFAULT_GATEWAY = "DefaultGateway";

    public static final String PN_CURRENT_ADDRESS = "CurrentAddress";

    public static final String PN_GLOBAL_ADDRESS = "GlobalAddress";

    /**
     * "Name" is a generic key, distinct from "NickName", "Alias" and "LocationName".
     */
    public static final String PN_NAME = "Name";

    public static final String PN_ALIAS = "Alias";

    public static final String PN_HOST_MODE_ID = "HostModeId";

    public static final String PN_HOST_MODE_OPTION = "HostModeOption";

    public static final String PN_NICK_NAME = "NickName";

    public static final String PN_ERROR_INFO = "ErrorInfo";

    public static final String PN_MESSAGE_ID = "MessageId";

    /**
     * Key string value for ID attribute.
     */
    public static final String PN_ID = "Id";

    /**
     * Key string value for LocationName attribute.
     */
    public static final String PN_LOCATION_NAME = "LocationName";

    /**
     * Plural keys such as this one and "iScsiPorts" are separate strings from the singular
     * "iScsiInitiator" key.
     */
    public static final String PN_I_SCSI_TARGETS = "iScsiTargets";

    public static final String PN_REMOTEI_SCSI_NAMES = "RemoteiScsiNames";

    public static final String PN_I_SCSI_PORTS = "iScsiPorts";

    /**
     * The word splits in these four constant names differ from their values; for example, the
     * value "iSCSIreadPortNetworkConditions" sits under FN_I_SCS_IREAD_PORT_NETWORK_CONDITIONS, so
     * search by value when tracing use.
     */
    public static final String FN_I_SCSI_READ_ALL_ISCSI_INITIATORS = "iSCSIreadAlliScsiInitiators";

    public static final String FN_I_SCSI_READ_All_PORTINFO = "iSCSIreadAllPortInfo";

    public static final String FN_I_SCS_IREAD_PORT_NETWORK_CONDITIONS = "iSCSIreadPortNetworkConditions";

    public static final String FN_LUN_MREAD_ALL_PORTI_SCSI_INFO = "LUNMreadAllPortiScsiInfo";

    /**
     * Private, so the class cannot be instantiated; super() only runs Object's constructor.
     */
    private KeyValuePairConstants() {
        super();
    }
}
