/*
 * Loads user-authentication settings for Fibre ports from the data control layer and builds the
 * port, target and host model a screen works on. getData must run first: it waits for pending
 * data-control work, fetches LPR controller data and port, attribute and CHA details, then FCSP
 * authentication info, builds a CHA map, filters ports into m_ModeList and fills each kept port
 * with its targets and hosts. getPortInf, getTargetInf and getPortList then read m_ModeList.
 * setApplyData collects edits in m_ApplyList, which getData resets, and ApplySetData passes them
 * to the data control.
 */
package lanvivan.client.ua;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import lanvivan.client.com.RJComUty;
import lanvivan.client.data.RJDataChange;
import lanvivan.client.data.RJDataControl;
import lanvivan.client.data.RJDataControlDoing;
import lanvivan.client.data.RJDataException;
import lanvivan.client.data.RJDataLPRControler;
import lanvivan.client.data.RJDataPortPart;
import lanvivan.client.ua.com.RJUAComUty;
import lanvivan.client.ua.com.RJUAMacro;
import lanvivan.client.ua.data.RJUAHostInf;
import lanvivan.client.ua.data.RJUAPortInf;
import lanvivan.client.ua.data.RJUATargetInf;
import lanvivan.common.Robj_interface_RJiCHAInfoDetail;
import lanvivan.common.Robj_interface_RJiPortAttributeInfoDetail;
import lanvivan.common.Robj_interface_RJiPortInfoDetail;
import lanvivan.serverux.dataimpl.LUNMTargetInfoFCSPClass;
import lanvivan.serverux.dataimpl.LUNMUserInfoFCSPClass;
import lanvivan.serverux.dataimpl.LUNMgetAuthUserInfoFCSP;
import lanvivan.serverux.dataimpl.LUNMgetAuthUserInfoFCSP_IN;
import lanvivan.serverux.dataimpl.LUNMgetAuthUserInfoFCSP_OUT;

/**
 * UA管理データクラス。
 *
 */
public class RJUAgData implements RJUAMacro {

  /** データ制御。 */
  RJDataControlDoing m_DataControlDoing;

  /** データ制御。 */
  RJDataChange m_DataChange;

  /** LPR制御 */
  RJDataLPRControler m_LPRCtl;

  /** DataPort */
  Robj_interface_RJiPortInfoDetail[]  m_dataPort;

  /** DataAttribute */
  Robj_interface_RJiPortAttributeInfoDetail[]  dataAttribute;

  /** DataCHA */
  Robj_interface_RJiCHAInfoDetail[]  chaInfoDetail;

  /** chaLocationInfoMap */
  Map chaLocationInfoMap;

  /** データ制御。 */
  RJDataControl m_dataCtl;

  /** 画面データ。 */
  ArrayList m_ModeList;

  /** 反映データ。 */
  ArrayList m_ApplyList;

  /** FCSP認証情報 */
  LUNMgetAuthUserInfoFCSP[]  m_FCSPInfo;


  /**
   *  UA管理データクラスコンストラクタ。
   *
   * @param argDC        データ制御クラス。
   */
  public RJUAgData(RJDataControl argDC) {
    // No data is fetched here; the constructor only keeps the doing-flag holder and change table
    // of the given control, and getData does the loading.
    m_DataControlDoing = argDC.getControlDoing();
    m_DataChange       = argDC.getChangeTbl();
    m_dataCtl          = argDC;
  }

  /**
   * データの取得。
   *
   * @return 取得エラー内容。
   */
  public int[] getData() {
    // Element 0 holds the error part and element 1 the error code; both stay 0 on success.
    int[] sRet = new int[2];
    int[] sFCSPRet;
    ArrayList lstRet;
    RJDataPortPart        dataPortPart;
    RJDataException       excep;
    sRet[0] = 0;
    sRet[1] = 0;

    // Recreating the list here discards any edits gathered since the previous load, and
    // setApplyData depends on this list existing.
    m_ApplyList = new ArrayList();

    // Blocks until the data control reports no running operation, so this request does not overlap
    // another one.
    waitCtl();

    m_dataCtl.getLPRControler();

    // After the request, waitDC and getEndStatus yield a list whose first element is 0 on success;
    // otherwise its first two elements are copied into the result.
    m_dataCtl.waitDC();
    lstRet = m_dataCtl.getEndStatus();
    if (((Integer)lstRet.get(0)).intValue() == 0){
      m_LPRCtl = m_dataCtl.getLPRControlerData();

      try{
        // These arrays feed setDefData, through the port details and attributes, and
        // initChaLocationInfoMap, through the CHA details. An RJDataException returns its part and
        // code instead.
        dataPortPart = m_dataCtl.getPortPart();
        m_dataPort = dataPortPart.getPortInfoDetail();
        dataAttribute = dataPortPart.getPortAttributeInfoDetail();
        chaInfoDetail = dataPortPart.getCHAInfoDetail();
      } catch (RJDataException ex) {
        excep = ex;
        sRet[0] = excep.getErrPart();
        sRet[1] = excep.getErrCode();
        return sRet;
      }
    } else {
      sRet[0] = ((Integer)lstRet.get(0)).intValue();
      sRet[1] = ((Integer)lstRet.get(1)).intValue();
      return sRet;
    }

    // A non-zero first element from the FCSP fetch is returned as the whole result, and the model
    // is left unbuilt.
    sFCSPRet = getAuthUserInfoFCSP();
    if (sFCSPRet[0] != 0) {
      return sFCSPRet;
    }

    // The order matters. The CHA map must exist before setDefData reaches chkPortKind. m_ModeList
    // must be filled before setDetailDataFCSP attaches FCSP data to its ports.
    initChaLocationInfoMap();
    setDefData();
    setDetailDataFCSP();
    return sRet;
  }

  /**
   * 既定データの設定。
   *
   */
  private void setDefData() {
    RJUAPortInf      subPort;

    m_ModeList = new ArrayList();

    // A port is kept only when both chkPortKind and chkAttribute accept it, and kept ports stay in
    // port-detail order.
    for (int i = 0, lpi = m_dataPort.length; lpi > i; i++) {
      if (chkPortKind(m_dataPort[i])) {
        if (chkAttribute(m_dataPort[i])) {
          subPort = new RJUAPortInf(m_dataPort[i]);
          m_ModeList.add(subPort);
        }
      }
    }
  }

  /**
   * ポート属性チェック。
   *
   * @param chkinf   Robj_interface_RJiPortInfoDetail
   * @return ポート属性チェック結果。
   */
  private boolean chkPortKind(Robj_interface_RJiPortInfoDetail chkinf) {
    boolean sRet = true;


    // The kind name is compared ignoring case, so "FIBRE" passes too; every other kind is
    // rejected.
    if (!chkinf.getStrPortKindName().equalsIgnoreCase("Fibre")) {
      sRet = false;
      return sRet;
    }

    // On HM only, the port's first CHA name from the change table must map to a CHA detail in
    // chaLocationInfoMap. An empty or null CHA array, or a name with no map entry, rejects the
    // port.
    if (m_dataCtl.isHM()) {

      String sCHA;
      Robj_interface_RJiCHAInfoDetail locInf;
      short chkPort;
      String[] sChkCha;

      chkPort = chkinf.getSPort();
      sChkCha = m_DataChange.getPortIDtoCHA(chkPort);

      if (sChkCha == null || sChkCha.length == 0) {
        sRet = false;
        return sRet;
      }

      sCHA = sChkCha[0];

      locInf = (Robj_interface_RJiCHAInfoDetail)chaLocationInfoMap.get(sCHA);

      if (locInf == null) {
        sRet = false;
        return sRet;
      }

      //CHAパッケージ種別 125は対象外
      if (125 == locInf.getByCHAPackageType()) {
        sRet = false;
        return sRet;
      }
    }


    return sRet;
  }

  /**
   * 認証情報設定可能かチェック。
   *
   * @param chkinf   Robj_interface_RJiPortInfoDetail
   * @return 認証情報設定可否。
   */
  private boolean chkAttribute(Robj_interface_RJiPortInfoDetail chkinf) {
    boolean sRet;
    int iAtb;

    sRet = false;

    // Kinds 3, 4 and 9 are accepted; any other value, including 0 for a port with no attribute
    // entry, is rejected.
    iAtb = AttributeCreat(chkinf.getSPort());

    if (iAtb == 3 || iAtb == 4) {
      sRet = true;
    }
    if (iAtb == 9) {
      sRet = true;
    }

    // Even an accepted kind is dropped for a non-administrator when the port's SLPR is 0. For
    // example, kind 3 with SLPR 0 is kept only if isAdministrator returns true.
    if (!m_LPRCtl.isAdministrator() && chkinf.getSSLPR() == 0) {
      sRet = false;
    }

    return sRet;
  }

  /**
   * ポート属性取得。
   *
   * @param chkPort  ポートID。
   * @return 属性種別
   */
  private int AttributeCreat(short chkPort) {

    byte iRet = 0;

    // The scan is linear and the first attribute entry with the same port ID wins.
    for (int i = 0, lpi = dataAttribute.length; lpi > i; i++) {
      if (chkPort == dataAttribute[i].getSPort()) {
        iRet = dataAttribute[i].getByPortKind();
        break;
      }
    }
    return iRet;
  }

  /**
   * 詳細データの設定(FCSP)。
   *
   */
  private void setDetailDataFCSP() {
    RJUAPortInf portInf;
    RJUATargetInf targetInf;
    RJUAHostInf hostInf;

    LUNMgetAuthUserInfoFCSP portData;
    LUNMTargetInfoFCSPClass[] targetFCSP;
    LUNMTargetInfoFCSPClass tmpFCSP;
    LUNMUserInfoFCSPClass[] hostFCSP;
    LUNMUserInfoFCSPClass tmpHost;

    // Each FCSP record is matched to model ports by port ID. Records for ports that setDefData
    // filtered out are silently dropped.
    for (int i = 0, lpi = m_FCSPInfo.length; lpi > i; i++) {
      portData = m_FCSPInfo[i];

      for (int j = 0, lpj = m_ModeList.size(); lpj > j; j++) {
        portInf =  (RJUAPortInf)m_ModeList.get(j);

        if (portData.nPortID == portInf.iPortID) {

          portInf.iTimeOut = portData.nAuthTOVTime;
          portInf.iIntVal = portData.nRejectTime;
          portInf.iFrequency = portData.nRejectCount;

          // User names come from byte arrays through btos, while secrets are copied as strings.
          portInf.sDefUserName = RJComUty.btos(portData.bUserName);
          portInf.sDefSecret   = portData.strSeceret;

          portInf.FCSInf.iUAswitch = portData.nFabricSwitch;
          // The raw switch and mode values are stored first and then passed to setSwitch and
          // setSwitchMode, so the derived state in FCSInf follows them.
          portInf.FCSInf.setSwitch(portInf.FCSInf.iUAswitch);

          portInf.FCSInf.iUAswitchMode = portData.nInteractive;
          portInf.FCSInf.setSwitchMode(portInf.FCSInf.iUAswitchMode);

          // A converted name equal to "0000000000000000" is stored as an empty string. The same
          // rule is applied to target and host user names below.
          if (RJComUty.btos(portData.bSwitchUserName).equals("0000000000000000")) {
            portInf.FCSInf.sUserName = "";
          } else {
            portInf.FCSInf.sUserName = RJComUty.btos(portData.bSwitchUserName);
          }
          portInf.FCSInf.sSecret   = portData.strSwitchSeceret;


          targetFCSP = portData.TargetInfo;
          for (int k = 0, lpk = targetFCSP.length; lpk > k; k++) {
            tmpFCSP = targetFCSP[k];

            // Each host group becomes a target of this port, identified by port ID and host group
            // ID. Its switch text and icon are derived from the group switch value.
            targetInf = new RJUATargetInf();
            targetInf.iPortID = portInf.iPortID;
            targetInf.iTargetID = tmpFCSP.nHostgroupID;
            targetInf.sTargetName = tmpFCSP.strHostgroupName;

            if (RJComUty.btos(tmpFCSP.bTargetUserName).equals("0000000000000000")) {
              targetInf.sUserName = "";
            } else {
              targetInf.sUserName = RJComUty.btos(tmpFCSP.bTargetUserName);
            }
            targetInf.sSecret = tmpFCSP.strTargetSecret;

            targetInf.iUAswitch = tmpFCSP.nGroupAuthSwitch;
            targetInf.sUAswitch = RJUAComUty.getsUAswitch(targetInf.iUAswitch);
            targetInf.ICON = RJUAComUty.getiUAIcon(targetInf.iUAswitch);

            portInf.TargetList.add(targetInf);

            hostFCSP = tmpFCSP.UserInfo;
            for (int m = 0, lpm = hostFCSP.length; lpm > m; m++) {
              tmpHost = hostFCSP[m];

                // Each user entry becomes a host under the current target and inherits its name.
                // sUserName_Old starts equal to sUserName, and the protocol is always "CHAP".
                hostInf = new RJUAHostInf();
                hostInf.sTargetName = targetInf.sTargetName;

                if (RJComUty.btos(tmpHost.bPortUserName).equals("0000000000000000")) {
                  hostInf.sUserName = "";
                  hostInf.sUserName_Old = "";
                } else {
                  hostInf.sUserName = RJComUty.btos(tmpHost.bPortUserName);
                  hostInf.sUserName_Old = RJComUty.btos(tmpHost.bPortUserName);
                }
                hostInf.sSecret = tmpHost.strPortSecret;
                hostInf.sProtocol = "CHAP";

                targetInf.HostList.add(hostInf);
            }
          }
        }
      }
    }
  }

  /**
   * ポート情報取得(名前検索)。
   *
   * @param chkPortName  ポート名。
   * @return ポート情報。
   */
  public RJUAPortInf getPortInf(String chkPortName) {
    RJUAPortInf rtnportinf = null;
    RJUAPortInf gtportinf;
    ArrayList    uad_ModeList;

    // Returns the first port whose name matches, or null if none does; getData must have built
    // m_ModeList beforehand.
    uad_ModeList = m_ModeList;
    for (int i = 0; i < uad_ModeList.size(); i++) {
      gtportinf = (RJUAPortInf)uad_ModeList.get(i);
      if (chkPortName.equals(gtportinf.sPortName)) {
        rtnportinf = gtportinf;
        break;
      }
    }
    return rtnportinf;
  }

  /**
   * ポート情報取得(ID検索)。
   *
   * @param chkPortID  ポートID。
   * @return ポート情報。
   */
  public RJUAPortInf getPortInf(int chkPortID) {
    RJUAPortInf rtnportinf = null;
    RJUAPortInf gtportinf;
    ArrayList    uad_ModeList;

    // This lookup works like the name lookup, matching iPortID instead; it returns the first hit
    // or null.
    uad_ModeList = m_ModeList;
    for (int i = 0; i < uad_ModeList.size(); i++) {
      gtportinf = (RJUAPortInf)uad_ModeList.get(i);
      if (chkPortID == gtportinf.iPortID) {
        rtnportinf = gtportinf;
        break;
      }
    }
    return rtnportinf;
  }

  /**
   * ターゲット情報取得。
   *
   * @param chkPortName     ポート名。
   * @param chkTargetName   ターゲット名。
   * @return ターゲット情報。
   */
  public RJUATargetInf getTargetInf(String chkPortName, String chkTargetName) {
    RJUATargetInf rtntargetinf = null;
    RJUAPortInf   gtportinf;
    ArrayList     uad_ModeList;
    RJUATargetInf gtatargetinf;

    uad_ModeList = m_ModeList;
    // Every port with the given name is searched, and the first target with a matching name is
    // returned; null means no port and target pair matched.
    for (int i = 0; i < uad_ModeList.size(); i++) {
      gtportinf = (RJUAPortInf)uad_ModeList.get(i);
      if (chkPortName.equals(gtportinf.sPortName)) {
        for (int j = 0; j < gtportinf.TargetList.size(); j++) {
          gtatargetinf = (RJUATargetInf)gtportinf.TargetList.get(j);
          if (chkTargetName.equals(gtatargetinf.sTargetName)) {
            rtntargetinf = gtatargetinf;
            return rtntargetinf;
          }
        }
      }
    }
    return rtntargetinf;
  }

  /**
   * ポートリスト取得。
   *
   * @param chkPkgType     パッケージ種別。
   * @return ポート情報リスト。
   */
  public ArrayList getPortList(String chkPkgType) {
    ArrayList rtnportlist;
    RJUAPortInf    gportinf;
    ArrayList      uad_ModeList;


    // A new list is returned each time, holding the model ports whose package type equals
    // chkPkgType; it is empty when none match.
    rtnportlist = new ArrayList();
    uad_ModeList = m_ModeList;

    for (int i = 0; i < uad_ModeList.size(); i++) {
      gportinf = (RJUAPortInf)uad_ModeList.get(i);
      if (chkPkgType.equals(gportinf.sPkgType)) {
        rtnportlist.add(gportinf);
      }
    }
    return rtnportlist;
  }

  /**
   * データ制御Doing待ち。
   *
   */
  private void waitCtl() {
    // Polls every 5 ms. Any exception from sleep, such as an interrupt, ends the wait early, so
    // the caller continues even if the flag is still set.
    while (m_DataControlDoing.getDoing()) {
      try{
        Thread.sleep(5L);
      } catch (Exception e) {
        break;
      }
    }
    return ;
  }

  /**
   * 反映データの設定。
   *
   * @param chkObj  UA反映データ。
   */
  public void setApplyData(Object chkObj) {
    // Items are appended without duplicate checks and passed on in insertion order by
    // ApplySetData.
    m_ApplyList.add(chkObj);
  }

  /**
   * 反映データの有無チェック。
   *
   * @return 反映データ有無。
   */
  public boolean chkApplyData() {
    boolean blnRet = false;

    if (m_ApplyList.size() > 0) {
      blnRet = true;
    }
    return blnRet;
  }

  /**
   * 反映データの設定。
   *
   */
  public void ApplySetData() {
    Object tmpObj;

    // The control's apply data is cleared first, so only this object's collected items are handed
    // over, one at a time through setObject.
    m_dataCtl.getApplyData().clear();

    System.out.println("m_ApplyList.size() = " + m_ApplyList.size());
    for (int i = 0; i < m_ApplyList.size(); i++) {
      tmpObj = m_ApplyList.get(i);

      m_dataCtl.setObject(tmpObj);
    }
    return;
  }

  /**
   * 認証情報取得(FCSP)。
   *
   * @return 取得情報リターンコード(FCSP)。
   */
  public int[] getAuthUserInfoFCSP() {
    int[] sRet = new int[2];
    ArrayList lstRet;
    LUNMgetAuthUserInfoFCSP_IN indata;
    LUNMgetAuthUserInfoFCSP_OUT outdata;
    sRet[0] = 0;
    sRet[1] = 0;

    // The request uses the same sequence as getData: waitCtl, the request itself, waitDC, then
    // getEndStatus.
    indata = new LUNMgetAuthUserInfoFCSP_IN();

    waitCtl();
    m_dataCtl.getDataInfEx(indata);

    m_dataCtl.waitDC();
    lstRet = m_dataCtl.getEndStatus();
    if (((Integer)lstRet.get(0)).intValue() == 0){
      outdata = (LUNMgetAuthUserInfoFCSP_OUT)m_dataCtl.getDataInfExData();
      // On success the returned object is cast to an FCSP array for setDetailDataFCSP. On failure
      // m_FCSPInfo keeps whatever value it held before.
      m_FCSPInfo =  (LUNMgetAuthUserInfoFCSP[])outdata.getDataObject();

    } else {
      sRet[0] = ((Integer)lstRet.get(0)).intValue();
      sRet[1] = ((Integer)lstRet.get(1)).intValue();
    }
    return sRet;
  }

  /**
   * CHA情報格納。
   *
   */
  private void initChaLocationInfoMap() {

    chaLocationInfoMap = new HashMap();
    Robj_interface_RJiCHAInfoDetail data;
    int cnt = chaInfoDetail.length;
    for (int i = 0; i < cnt; i++) {
      data = chaInfoDetail[i];
      // The map is keyed by CHA display name; if two details share a name, the later one replaces
      // the earlier.
      chaLocationInfoMap.put(data.getStrCHADisplayName(), data);
    }
  }
}
