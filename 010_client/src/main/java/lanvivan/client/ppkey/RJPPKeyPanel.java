/*
 * The constructor does a blocking read of the key information on the calling thread (getDataInfEx,
 * then waitDC). On success it builds the display data from the key basic and key detail data, and
 * otherwise it builds empty display data. It then lays out the capacity graph on the west, the
 * product list in the centre and the licence count table on the south. getKeyList reads the list's
 * lines back from the list model.
 */
package lanvivan.client.ppkey;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import lanvivan.client.data.RJDataControl;
import lanvivan.serverux.dataimpl.PPKgetKeyInfo_IN;
import lanvivan.serverux.dataimpl.PPKgetKeyInfo_OUT;

/**
 * The licence key screen: the array's capacity graph, the list of the installed program
 * products' keys (or the text that none is installed) and the licence counts of the first
 * product, read from the management server through the data control.
 */
public class RJPPKeyPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final RJPPKeyGuidance guidance = new RJPPKeyGuidance();
	private final RJPPKeyDisplyData displayData;
	private final DefaultListModel<String> keyListModel = new DefaultListModel<String>();
	private final LicenseListTableModel licenseModel;

	/**
	 * Reads the keys and creates the screen.
	 *
	 * @param dataControl the data control
	 */
	public RJPPKeyPanel(RJDataControl dataControl) {
		super(new BorderLayout());
		dataControl.getDataInfEx(new PPKgetKeyInfo_IN());
		dataControl.waitDC();
		// Only the part of the end status is tested.
		if (dataControl.getEndStatus().get(0).intValue() == 0) {
			PPKgetKeyInfo_OUT out = (PPKgetKeyInfo_OUT) dataControl.getDataInfExData();
			displayData = new RJPPKeyDisplyData(dataControl, out.getKeyBasic(), out.getKeyDetail());
		} else {
			displayData = new RJPPKeyDisplyData();
		}
		RJDrawDKCGraph graph = new RJDrawDKCGraph();
		// The graph is given the equipped and mainframe capacity values of the display data.
		graph.setDKCCapa(displayData.m_strDeviceEquipped);
		graph.setMFCapa(displayData.m_strMFVolume);
		graph.setPreferredSize(new Dimension(260, 260));
		// Starts as an empty list, so the table is built from an empty list when no product was
		// read.
		List counters = new ArrayList();
		for (int i = 0; i < displayData.m_PPInfoList.size(); i++) {
			RJPPKeyInfoClass info = (RJPPKeyInfoClass) displayData.m_PPInfoList.get(i);
			keyListModel.addElement(info.m_strPPName);
			// Only the first product's counters go into the table.
			if (i == 0) {
				counters = info.m_licenseCounter;
			}
		}
		// The placeholder line means the list, and so getKeyList, is never empty.
		if (keyListModel.isEmpty()) {
			keyListModel.addElement(guidance.noKeyInstalled.getGuidance());
		}
		licenseModel = new LicenseListTableModel(guidance, new LicenseCounterWrapperList(counters));
		add(graph, BorderLayout.WEST);
		add(new JScrollPane(new JList<String>(keyListModel)), BorderLayout.CENTER);
		JScrollPane table = new JScrollPane(new JTable(licenseModel));
		// The table's scroll pane asks for 500 by 120 pixels, and the graph for 260 by 260.
		table.setPreferredSize(new Dimension(500, 120));
		add(table, BorderLayout.SOUTH);
	}

	/**
	 * Returns the lines of the key list.
	 *
	 * @return the installed products' names, or the text that none is installed
	 */
	public List<String> getKeyList() {
		List<String> ret = new ArrayList<String>();
		for (int i = 0; i < keyListModel.size(); i++) {
			ret.add(keyListModel.get(i));
		}
		return ret;
	}

	/**
	 * Returns the keys' data as read.
	 *
	 * @return the data
	 */
	public RJPPKeyDisplyData getDisplayData() {
		return displayData;
	}
}
