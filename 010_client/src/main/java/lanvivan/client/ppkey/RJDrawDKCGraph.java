/*
 * Draws a cylinder-shaped capacity graphic on a Swing panel. paint calls drawGraph at a fixed
 * position and size, which paints the side and top in the two configurable colours and outlines
 * them in black. It then centres a localized title and the capacity text given to setDKCCapa
 * inside the cylinder.
 */
package lanvivan.client.ppkey;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JPanel;

import lanvivan.client.com.RJcGuide;

class RJDrawDKCGraph extends JPanel{

	private int m_DKCCapa = 0;
	private String m_strDKC = "";
	private String m_strMF = "";
	private Color m_TopClr = new Color(252, 233, 173);
	private Color m_SideClr = new Color(250, 215, 107);

	RJDrawDKCGraph(){
		m_DKCCapa = 0;
	}

	RJDrawDKCGraph( int iCapa ){
		m_DKCCapa = iCapa;
	}

	public void setDKCCapa(String strCapa){
		m_strDKC = strCapa;
	}

	public void setMFCapa(String strCapa){
		m_strMF = strCapa;
	}

	public void setColor(Color TopC, Color SideC){
		m_TopClr = TopC;
		m_SideClr = SideC;
	}

	// draw DKC Graph
	public void drawGraph(Graphics g, int iX, int iY, int iWid, int iHei) {

		int iUpY;
		int iLowY;

		// draw side
		g.setColor(m_SideClr);
		// iWid sets the vertical extent and iHei the horizontal one. With paint's values of 220
		// and 120, the bottom ellipse is 120 wide, 55 tall and starts at y 130.
		g.fillOval( iX, iY + iWid / 2, iHei, iWid / 4 );

		g.setColor(Color.black);
		g.drawOval( iX, iY + iWid / 2, iHei, iWid / 4 );

		// The side rectangle runs from the middle of the top ellipse (20 + 11 = 31) to the middle
		// of the bottom one (20 + 110 + 27 = 157).
		iUpY = iY + iWid / 10 / 2;
		iLowY = iY + iWid / 2 + iWid / 4 / 2;

		g.setColor(m_SideClr);
		g.fillRect(iX, iUpY, iHei, iLowY - iUpY);

		// draw top
		g.setColor(m_TopClr);
		g.fillOval(iX, iY, iHei, iWid / 10);

		g.setColor(Color.black);
		g.drawOval(iX, iY, iHei, iWid / 10);

		g.drawLine(iX, iUpY, iX, iLowY);
		g.drawLine(iX + iHei, iUpY, iX + iHei, iLowY);

		//draw text
		g.setColor(Color.black);
		String strGuidance = "";
		String strGuidance2 = "";
		String strTmp = RJcGuide.text("PPKey/DeviceEqTitle");

		if(!m_strDKC.equals(""))
			strGuidance = strGuidance + m_strDKC + " TB";

		if(!m_strMF.equals(""))
			strGuidance2 = "(MF " + m_strMF + " TB)";

		// 45 is used only when the title text is empty; otherwise the title is centred across the
		// cylinder width.
		int iXPos = 45;
		if(strTmp.length() > 0)
			iXPos = iX + (iHei - g.getFontMetrics().stringWidth(strTmp)) / 2;

		int iX2 = iX + (iHei - g.getFontMetrics().stringWidth(strGuidance)) / 2;

		// The title sits 30 pixels and the capacity text 15 pixels above iY + iWid / 2, which is y
		// 100 and y 115 with paint's values.
		g.drawString( RJcGuide.text("PPKey/DeviceEqTitle"), iXPos, iY + iWid / 2 - 30 );
		g.drawString( strGuidance, iX2, iY + iWid / 2 - 15 );

		return;
	}

	// Paint method
	public void paint(Graphics g){
		super.paint(g);

		drawGraph(g, 20, 20, 220, 120);

		return;

	}

}
