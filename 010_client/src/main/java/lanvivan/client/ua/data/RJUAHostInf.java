package lanvivan.client.ua.data;

/**
 * A host (user) of a target of the user authentication screens.
 */
public class RJUAHostInf {

	/** The target's name. */
	public String sTargetName;

	/** The host's user name. */
	public String sUserName;

	/** The user name as read from the array. */
	public String sUserName_Old;

	/** The host's secret. */
	public String sSecret;

	/** The authentication protocol. */
	public String sProtocol;
}
