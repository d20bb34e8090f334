package lanvivan.client.ua.data;

import java.util.ArrayList;

import javax.swing.Icon;

/**
 * A target (host group) of a port of the user authentication screens, with its hosts.
 */
public class RJUATargetInf {

	/** The port id. */
	public int iPortID;

	/** The target's (host group's) id. */
	public int iTargetID;

	/** The target's name. */
	public String sTargetName;

	/** The target's user name. */
	public String sUserName;

	/** The target's secret. */
	public String sSecret;

	/** The authentication switch. */
	public int iUAswitch;

	/** The authentication switch's text. */
	public String sUAswitch;

	/** The authentication switch's icon. */
	public Icon ICON;

	/** The hosts, {@link RJUAHostInf}. */
	public ArrayList HostList = new ArrayList();
}
