/*
 * Loads every text and color the device health screens use through RJCom.getWinInf, each under the
 * DevHealth section with a key and a default. The constructor writes the texts into static fields,
 * so each new instance overwrites them for all screens, and the shared texts are those of the last
 * instance built. The four colors are per-instance final fields. An instance must be built before
 * any screen reads the static texts, which stay null until then.
 */
package lanvivan.client.devicehealth;

import java.awt.Color;

import lanvivan.client.com.RJCom;
import lanvivan.client.data.RJDataControl;
import lanvivan.client.data.RJDataWndInf;

/**
 * The texts and colors of the device health screens, read from the guide's "DevHealth" section
 * (the texts shared by all its screens as class fields).
 */
public class RJDevHealthGetData {

	/**
	 * The single section that every entry is read from.
	 */
	private static final String SECTION = "DevHealth";

	/**
	 * Static and package-visible, so the screens read these texts directly without holding an
	 * instance.
	 */
	static RJDataWndInf slashGuidance;
	static RJDataWndInf caseDeviceGuidance;
	static RJDataWndInf caseTabGuidance;
	static RJDataWndInf getDeviceHealthGuidance;
	static RJDataWndInf getTheDataFromDataContorolGuidance;
	static RJDataWndInf btnOKGuidance;
	static RJDataWndInf completeRetGuidance;
	static RJDataWndInf REFCODE;
	static RJDataWndInf ERRLEVEL;
	static RJDataWndInf STATUS;
	static RJDataWndInf DATE;
	static RJDataWndInf menuDetailGuidance;
	/** Section of the guide that holds the REF codes' texts. */
	static RJDataWndInf simHistoryGuidance;
	static RJDataWndInf simSectionGuidance;
	static RJDataWndInf simDetailGuidance;
	static RJDataWndInf simLocationGuidance;
	static RJDataWndInf lblNoErrorSectionGuidance;
	static RJDataWndInf lblNoErrorDetailGuidance;
	static RJDataWndInf lblNoErrorLocationGuidance;
	/** Character that stands for any last character of a REF code key. */
	static RJDataWndInf maskXGuidance;
	static RJDataWndInf countTotalRowsGuidance;
	static RJDataWndInf dialogTitleGuidance;
	static RJDataWndInf lblSectionGuidance;
	static RJDataWndInf lblDetailGuidance;
	static RJDataWndInf lblLocationGuidance;

	/** Background of the selected rows. */
	final RJDataWndInf TBL_SEL_BG;
	/** Text color of the selected rows. */
	final RJDataWndInf TBL_SEL_FG;
	/** Background of the history panel. */
	final RJDataWndInf HISTPANEL2;
	/** Background of the base panel. */
	final RJDataWndInf BASEPANEL;

	/**
	 * Reads the texts and colors.
	 *
	 * @param dataControl the data control
	 * @param kind the kind of screen, 0 for the device health
	 */
	public RJDevHealthGetData(RJDataControl dataControl, int kind) {
		// Each text is read through get(), which passes black as the default color; the guide key,
		// not the field name, selects the entry, so simHistoryGuidance uses the key SimSection.
		slashGuidance = get(dataControl, "Slash", "/");
		caseDeviceGuidance = get(dataControl, "CaseDevice", "[DeviceHealth]");
		caseTabGuidance = get(dataControl, "CaseTab", "[showPanel]");
		getDeviceHealthGuidance = get(dataControl, "GetFailed", "reading the device health failed");
		getTheDataFromDataContorolGuidance = get(dataControl, "GetData", "reading the device health");
		btnOKGuidance = get(dataControl, "OK", "OK");
		completeRetGuidance = get(dataControl, "Complete", "done: ");
		REFCODE = get(dataControl, "RefCode", "REF CODE");
		ERRLEVEL = get(dataControl, "ErrLevel", "Error Level");
		STATUS = get(dataControl, "Status", "Status");
		DATE = get(dataControl, "Date", "Date");
		menuDetailGuidance = get(dataControl, "MenuDetail", "Detail");
		simHistoryGuidance = get(dataControl, "SimSection", "DevHealthSIM");
		simSectionGuidance = get(dataControl, "SimSectionKey", "Section");
		simDetailGuidance = get(dataControl, "SimDetailKey", "Detail");
		simLocationGuidance = get(dataControl, "SimLocationKey", "Location");
		lblNoErrorSectionGuidance = get(dataControl, "NoSection", "-");
		lblNoErrorDetailGuidance = get(dataControl, "NoDetail", "-");
		lblNoErrorLocationGuidance = get(dataControl, "NoLocation", "-");
		maskXGuidance = get(dataControl, "MaskX", "X");
		countTotalRowsGuidance = get(dataControl, "TotalRows", "Total");
		dialogTitleGuidance = get(dataControl, "DetailTitle", "Device Health Detail");
		lblSectionGuidance = get(dataControl, "LblSection", "Section");
		lblDetailGuidance = get(dataControl, "LblDetail", "Detail");
		lblLocationGuidance = get(dataControl, "LblLocation", "Location");
		// Colors are read with an empty default text; selected rows default to RGB(0, 0, 128) with
		// white text.
		TBL_SEL_BG = RJCom.getWinInf(dataControl, SECTION, "TblSelBg", "", new Color(0, 0, 128));
		TBL_SEL_FG = RJCom.getWinInf(dataControl, SECTION, "TblSelFg", "", Color.white);
		// Both panels default to the same RGB(212, 208, 200).
		HISTPANEL2 = RJCom.getWinInf(dataControl, SECTION, "HistPanel", "", new Color(212, 208, 200));
		BASEPANEL = RJCom.getWinInf(dataControl, SECTION, "BasePanel", "", new Color(212, 208, 200));
	}

	/**
	 * Fixes the section and the black default, so each text lookup names only its key and its
	 * default text.
	 */
	private static RJDataWndInf get(RJDataControl dataControl, String key, String text) {
		return RJCom.getWinInf(dataControl, SECTION, key, text, Color.black);
	}
}
