package lanvivan.serverux.data;

/**
 * Class ids brought in by interface version 06-01-00.
 */
@SuppressWarnings("serial")
public class SanRmiClassID_06_01_00 extends SanRmiClassID {

	/**
	 * Fills the table.
	 */
	public SanRmiClassID_06_01_00() {
		put(0x06010010, "lanvivan.common.Robj_interface_RJiCUIndex");
		put(0x06010011, "lanvivan.serversx.data.RJiLDEVIndex");
		put(0x06010012, "lanvivan.common.Robj_interface_RJiLDKCIndex");
		put(0x06010014, "lanvivan.serversx.data.RJiPGIndex");
		put(0x06010016, "lanvivan.common.Robj_interface_RJiPortIndex");
		put(0x06010017, "lanvivan.common.Robj_interface_RJiVDEVIndex");
		put(0x06010018, "lanvivan.common.Robj_interface_RJiWWN");
		put(0x06010019, "lanvivan.common.Robj_interface_RJSetGettingParamDevice");
		put(0x0601001B, "lanvivan.common.Robj_interface_RJSetGettingParamLDEV");
		put(0x06010030, "lanvivan.common.Robj_interface_AddLUPath");
		put(0x06010031, "lanvivan.common.Robj_interface_DelLUPath");
		put(0x06010039, "lanvivan.common.Robj_interface_SetHostMode");
		put(0x0601003C, "lanvivan.common.Robj_interface_AddHostgroup");
		put(0x0601003D, "lanvivan.common.Robj_interface_AddWWN");
		put(0x0601003E, "lanvivan.common.Robj_interface_ChangeHostgroup");
		put(0x06010040, "lanvivan.common.Robj_interface_DelHostgroup");
		put(0x06010041, "lanvivan.common.Robj_interface_DelWWN");
		put(0x06010043, "lanvivan.common.Robj_interface_SetSecuritySwitchInfo");
		put(0x06010050, "lanvivan.common.Robj_interface_AddCV");
		put(0x06010051, "lanvivan.common.Robj_interface_CVSAddCV");
		put(0x06010052, "lanvivan.common.Robj_interface_DelCV");
		put(0x06010056, "lanvivan.common.Robj_interface_SetQuickFormat");
		put(0x06010057, "lanvivan.common.Robj_interface_SetSSID");
		put(0x06010070, "lanvivan.common.Robj_interface_POOLIndex");
		put(0x06010083, "lanvivan.common.Robj_interface_PoolData");
		put(0x06010087, "lanvivan.common.Robj_interface_POOLsetDeletePool_IN");
		put(0x060100A2, "lanvivan.common.Robj_interface_AOUsetAddVvol_IN");
		put(0x060100A3, "lanvivan.common.Robj_interface_AOUAddVvol");
		put(0x060100B2, "lanvivan.common.Robj_interface_RJiInputHurPairParam");
		put(0x060100C6, "lanvivan.common.Robj_interface_RJiSIPairParm");
		put(0x060100D0, "lanvivan.common.Robj_interface_RJiResourceName");
		put(0x060100D1, "lanvivan.common.Robj_interface_RJiSetResourceName_IN");
	}
}
