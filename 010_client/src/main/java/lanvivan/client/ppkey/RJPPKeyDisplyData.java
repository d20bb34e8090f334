/*
 * Builds display values from a key's basic and detail results. The constructor converts the
 * capacity sizes in Basic into terabyte strings with gtoTS1000 and stores the plugin version. It
 * also adds to m_PPInfoList one RJPPKeyInfoClass for each non-null product entry whose nPreInstall
 * is 0. It then calls the static traceAllProducts, which prints every product entry, pre-installed
 * ones included, as '#'-separated rows to standard output. Each dump is numbered by a counter
 * shared by all instances. Null product entries are reported to standard output and to the
 * application log through RJCom.putLog.
 */
package lanvivan.client.ppkey;

import java.math.BigDecimal;
import java.util.ArrayList;

import lanvivan.client.com.RJCom;
import lanvivan.client.com.RJComUty;
import lanvivan.client.data.RJDataControl;
import lanvivan.serverux.dataimpl.PPKLicenseCounter;
import lanvivan.serverux.dataimpl.PPKget1PPInfo;
import lanvivan.serverux.dataimpl.PPKget1PortableLicense;
import lanvivan.serverux.dataimpl.PPKgetKeyBasic;
import lanvivan.serverux.dataimpl.PPKgetKeyDetail;

public class RJPPKeyDisplyData implements RJPPKeyMacro{

RJComUty uty = new RJComUty();

    /**
     * These size strings come from gtoTS1000. The no-argument constructor sets only
     * m_strDeviceEquipped, to "-", and leaves the other strings null.
     */
    public String m_strDeviceEquipped;
    public String m_strMFVolume;
    public String m_strOpenVolume;
	
    public String m_strOpenVolume_SATA;
    public String m_strMFVolume_SATA;
    public String m_strOpenVolume_SSD;
    public String m_strMFVolume_SSD;

    public String m_strPlugin;
    /**
     * Holds one RJPPKeyInfoClass per product whose nPreInstall is 0, in the order of
     * Detail.ppkget1ppinfo.
     */
    public ArrayList m_PPInfoList = new ArrayList();

    RJDataControl m_DataControl;

    public RJPPKeyDisplyData() {
        m_strDeviceEquipped = new String("-");
    }

    /**
     * Detail.ppkget1ppinfo must not be null, because its length is read directly both in the trace
     * print and in the loop.
     */
    public RJPPKeyDisplyData(RJDataControl DataControl, PPKgetKeyBasic Basic, PPKgetKeyDetail Detail){

        m_DataControl = DataControl;

        // trace

        // Basic Information
        System.out.println("  --- Get Basic & Detail Info!! RJPPKeyDisplyData() ---" );
        System.out.println("[PPKey] Basic.strPluginVersion = " + Basic.strPluginVersion );
        System.out.println("[PPKey] Basic.lLdevSize = " + Basic.lLDEVSize );
        System.out.println("[PPKey] Basic.lMFSize = " + Basic.lMFSize );
        System.out.println("[PPKey] Basic.lOpenSize = " + Basic.lOpenSize );
        System.out.println("--------------------------------" );
        System.out.println("[PPKey] Detail.NumOf1PPInfo = " + Detail.nNumOf1PPInfo );
	System.out.println("[PPKey] Element number of PPKget1PPInfo = " + Detail.ppkget1ppinfo.length );



        // Each size is divided by 1024 and rounded up to two decimals. For example, 1536 gives
        // "1.50" and 1000 gives "0.98".
        m_strDeviceEquipped = gtoTS1000( Basic.lLDEVSize, 2, BigDecimal.ROUND_UP );
        m_strMFVolume = gtoTS1000( Basic.lMFSize, 2, BigDecimal.ROUND_UP );
        m_strOpenVolume = gtoTS1000( Basic.lOpenSize, 2, BigDecimal.ROUND_UP );

        m_strOpenVolume_SATA = gtoTS1000( Basic.lOpenSATASize, 2, BigDecimal.ROUND_UP );
        m_strMFVolume_SATA = gtoTS1000( Basic.lMFSATASize, 2, BigDecimal.ROUND_UP );
        m_strOpenVolume_SSD = gtoTS1000( Basic.lOpenSSDSize, 2, BigDecimal.ROUND_UP );
        m_strMFVolume_SSD = gtoTS1000( Basic.lMFSSDSize, 2, BigDecimal.ROUND_UP );





        // plugin version
        m_strPlugin = Basic.strPluginVersion;

        // Null slots are logged and skipped. Products with a non-zero nPreInstall are left out of
        // m_PPInfoList but still appear in the trace.
        for( int i=0; i < Detail.ppkget1ppinfo.length; i++ ){

            PPKget1PPInfo ppkget1ppinfo = Detail.ppkget1ppinfo[i];

            if( ppkget1ppinfo != null ) {

                // Add Regular installed Products
                if( ppkget1ppinfo.nPreInstall == 0  ) {
                    m_PPInfoList.add( new RJPPKeyInfoClass( ppkget1ppinfo ) );
                }

            } else {
               	System.out.println("[PPKey] RJPPKeyDisplyData(), ppk1ppinfo[" + i + "] is NULL!!");
                RJCom.putLog( m_DataControl, "[PPKey]", "RJPPKeyDisplyData()", "ppk1ppinfo[" + i + "]is NULL!!", 0 );
            }
        }
        // trace
        traceAllProducts( Detail.ppkget1ppinfo );
    }
    
    

    /**
     * Counts the calls with a non-null array across all instances, so successive dumps can be told
     * apart. Access to it is not synchronized.
     */
    private static int traceCounter = 0;
    /**
     * Field separator for the trace rows. List fields are wrapped in double quotes, and each of
     * their items ends with a comma.
     */
    private final static String SEP = "#";
    /**
     * Prints a header and one row per non-null entry. Nothing is printed, and the counter is not
     * advanced, when the array is null.
     */
    public static void traceAllProducts(PPKget1PPInfo[] allPprdctInfo  ){

        if( allPprdctInfo != null ){

            traceCounter ++;       
         
            // These names must stay in the same order as the fields of dataColumn below. Both the
            // header and each row end with a trailing separator.
            String header = "no"
                            + SEP
                            + "strPPName"
                            + SEP
                            + "strPPID"
                            + SEP
                            + "strLicenseType"
                            + SEP
                            + "strReserve"
                            + SEP
                            + "nInstall"
                            + SEP
                            + "nStatus"
                            + SEP
                            + "nKeyKind"
                            + SEP
                            + "nAccountType"
                            + SEP
                            + "nPermitVol"
                            + SEP
                            + "nUsedCapa"
                            + SEP
                            + "nExpireDays"
                            + SEP
                            + "nDeterDays"
                            + SEP
                            + "nPreInstall"
                            + SEP
                            + "nSN"
                            + SEP
                            + "nBaseCapa"
                            + SEP
                            + "nIncCapa"
                            + SEP
                            + "nRelPpCnt"
                            + SEP
                            + "strRelPpName"
                            + SEP
                            + "nUpdate"
                            + SEP
                            + "nErrCode"
                            + SEP
                            + "lInstTime"
                            + SEP
                            + "lCustomerID"
                            + SEP
                            + "lSeqNum"
                            + SEP
                            + "lTermDays"
                            + SEP
                            + "lPermDiffCapa"
                            + SEP
                            + "iBackKeyKind"
                            + SEP
                            + "licenseCount"
                            + SEP
                            + "portableLicenseList"
                            + SEP
                            + "";

            System.out.println("*** ppinfo [trace:" + traceCounter  + "] ***"  );
            System.out.println(header);
            for(int i=0;i< allPprdctInfo.length; i++){
                
                PPKget1PPInfo info = allPprdctInfo[i];

                // empty slots are reported by the caller
                if( info == null ) {
                    continue;
                }
                
                
                // related products
                StringBuffer sbRelProduct = new StringBuffer();
                sbRelProduct.append("\"");
                // Reads nRelPpCnt entries from strRelPpName, so the list must hold at least that
                // many. Each name is followed by a comma, so two names A and B give "A,B,".
                for(int j=0; j < info.nRelPpCnt; j++){
                    sbRelProduct.append( info.strRelPpName.get(j) );
                    sbRelProduct.append(",");
                }
                sbRelProduct.append("\"");
                String strRelPpName = sbRelProduct.toString();

                // LicenseCount
                StringBuffer sbLicenseCount = new StringBuffer();
                sbLicenseCount.append("\"");
                // Each counter prints as capacity kind, "TB", a colon and the modify count. For
                // example, kind 4 with 2 modifications gives 4TB:2, with a trailing comma.
                for(int j=0; j < info.licenseCounter.size(); j++){
                    PPKLicenseCounter licenseCount = (PPKLicenseCounter) info.licenseCounter.get(j);
                    int nCapaKind = licenseCount.nCapaKind;
                    int nModifyNum = licenseCount.nModifyNum;
                    sbLicenseCount.append( nCapaKind);
                    sbLicenseCount.append( "TB");
                    sbLicenseCount.append(":");
                    sbLicenseCount.append(nModifyNum);
                    sbLicenseCount.append(",");
                }
                sbLicenseCount.append("\"");
                String licenseCountList = sbLicenseCount.toString();
                
                
                // portable licenses
                StringBuffer sbLicensePortable = new StringBuffer();
                sbLicensePortable.append("\"");
                // Each portable license prints as kind, "TB", a colon, the key code, then the
                // install flag and error code. For example, kind 4 with install 1 and error 0
                // gives 4TB:<key code>(i=1:e=0),.
                for(int j=0; j < info.portableLicenseList.size(); j++){

                    PPKget1PortableLicense portableLicense = (PPKget1PortableLicense) info.portableLicenseList.get(j);
                    String strKeyCode = portableLicense.strKeyCode; 
                    
                    int nInstall  = portableLicense.nInstall;
                    int nCapaKind = portableLicense.nCapaKind;
                    int nErrCode  = portableLicense.nErrCode;
                    
                    sbLicensePortable.append( nCapaKind );
                    sbLicensePortable.append( "TB");
                    sbLicensePortable.append(":");
                    sbLicensePortable.append(strKeyCode);
                    sbLicensePortable.append("(i=" + nInstall + ":e=" + nErrCode + ")");
                    sbLicensePortable.append(",");
                }
                sbLicensePortable.append("\"");
                String licensePortableList = sbLicensePortable.toString();
                
                
                // Column 0 is the array index i, not a running count, so a skipped null entry
                // leaves a gap in the numbering.
                String dataColumn = ""
                        + String.valueOf(i)   
                        + SEP
                        + info.strPPName
                        + SEP
                        + info.strPPID
                        + SEP
                        + info.strLicenseType 
                        + SEP
                        + info.strReserve
                        + SEP
                        + info.nInstall
                        + SEP
                        + info.nStatus 
                        + SEP
                        + info.nKeyKind 
                        + SEP
                        + info.nAccountType 
                        + SEP
                        + info.nPermitVol 
                        + SEP
                        + info.lUsedCapa 
                        + SEP
                        + info.nExpireDays 
                        + SEP
                        + info.nDeterDays 
                        + SEP
                        + info.nPreInstall 
                        + SEP
                        + info.nSN 
                        + SEP
                        + info.nBaseCapa 
                        + SEP
                        + info.nIncCapa 
                        + SEP
                        + info.nRelPpCnt 
                        + SEP
                        + strRelPpName
                        + SEP
                        + info.nUpdate 
                        + SEP
                        + info.nErrCode 
                        + SEP
                        + info.lInstTime 
                        + SEP
                        + info.lCustomerID 
                        + SEP
                        + info.lSeqNum 
                        + SEP
                        + info.lTermDays 
                        + SEP
                        + info.lPermDiffCapa 
                        + SEP
                        + info.iBackKeyKind 
                        + SEP                 
                        + licenseCountList
                        + SEP                          
                        + licensePortableList
                        + SEP
                        + ""
                        ;
                System.out.println(dataColumn);
            }
        }
    }

    /**
     * Divides lsize by 1024 to scale decimal places using mode, and treats a negative scale as 0.
     * If the result equals zero, it divides again with ROUND_UP, so 5 at scale 2 with ROUND_DOWN
     * gives 0.01 instead of 0.00; a size of 0 still gives 0.00. An ArithmeticException or
     * IllegalArgumentException, such as from an invalid mode, leaves the result as an empty
     * string.
     */
    private String gtoTS1000( long lsize, int scale, int mode ){

        String strTBSize = "";

        if( scale < 0 ) scale = 0;
        try {

            // g to ts
            BigDecimal bigLSize = new BigDecimal( Long.toString(lsize, 10) );
            BigDecimal bigUnit  = new BigDecimal("1024");
            BigDecimal bigTSize = bigLSize.divide( bigUnit, scale, mode);

            if( bigTSize.compareTo(new BigDecimal(0)) == 0 ) {
                // g to ts
                bigTSize = bigLSize.divide(bigUnit, scale, java.math.BigDecimal.ROUND_UP);
            }

            // toString keeps trailing zeros at the chosen scale, so 2048 at scale 2 gives "2.00".
            strTBSize = bigTSize.toString();

        } catch( ArithmeticException e1 ) {

        } catch( IllegalArgumentException e2 ) {

        }
        return strTBSize;
    }
}
