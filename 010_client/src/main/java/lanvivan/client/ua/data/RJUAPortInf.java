/*
 * Holds a port's authentication data in public fields. The constructor copies only the port id,
 * display name and kind from the port details, and callers fill in the rest. FabricInf and
 * TargetList start non-null and empty, so callers can fill them without creating them.
 */
package lanvivan.client.ua.data;

import java.util.ArrayList;

import lanvivan.client.com.RJcGuide;
import lanvivan.common.Robj_interface_RJiPortInfoDetail;

/**
 * A Fibre Channel port of the user authentication screens, with its targets and its fabric
 * settings.
 */
public class RJUAPortInf {

	/** The port id. */
	public int iPortID;

	/** The port's display name. */
	public String sPortName;

	/** The port's kind, e.g. "Fibre". */
	public String sPkgType;

	/** The authentication time-out. */
	public int iTimeOut;

	/** The interval after a rejection. */
	public int iIntVal;

	/** The number of rejections allowed. */
	public int iFrequency;

	/** The port's user name. */
	public String sDefUserName;

	/** The port's secret. */
	public String sDefSecret;

	/** The fabric's authentication settings. */
	public FabricInf FCSInf = new FabricInf();

	/** The targets, {@link RJUATargetInf}. */
	public ArrayList TargetList = new ArrayList();

	/**
	 * Creates the port from its details.
	 *
	 * @param port the details
	 */
	public RJUAPortInf(Robj_interface_RJiPortInfoDetail port) {
		// The numeric id, display name and kind name come from the details.
		iPortID = port.getSPort();
		sPortName = port.getStrPortDisplayName();
		sPkgType = port.getStrPortKindName();
	}

	/**
	 * The authentication settings of the fabric (switch) a port is connected to.
	 */
	public static class FabricInf {

		/** The fabric authentication switch. */
		public int iUAswitch;

		/** Its text. */
		public String sUAswitch;

		/** Whether the authentication is interactive (bidirectional). */
		public int iUAswitchMode;

		/** Its text. */
		public String sUAswitchMode;

		/** The fabric's user name. */
		public String sUserName;

		/** The fabric's secret. */
		public String sSecret;

		/**
		 * Sets the switch's text ("UA/Switch/n" of the guide).
		 *
		 * @param iSwitch the switch
		 */
		public void setSwitch(int iSwitch) {
			// Sets only the text and leaves iUAswitch unchanged; unlike RJUAComUty.getsUAswitch,
			// there is no fallback to the number, so a missing guide entry leaves whatever
			// RJcGuide.text returns.
			sUAswitch = RJcGuide.text("UA/Switch/" + iSwitch);
		}

		/**
		 * Sets the mode's text ("UA/Mode/n" of the guide).
		 *
		 * @param iMode the mode
		 */
		public void setSwitchMode(int iMode) {
			// Sets only the text and leaves iUAswitch as it is; as with setSwitch, a missing guide
			// entry gets no fallback.
			sUAswitchMode = RJcGuide.text("UA/Mode/" + iMode);
		}
	}
}
