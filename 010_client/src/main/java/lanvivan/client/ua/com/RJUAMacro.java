package lanvivan.client.ua.com;

/**
 * Values of the user authentication screens.
 */
public interface RJUAMacro {

	/** Authentication switch: disabled. */
	int UA_SWITCH_DISABLE = 0;

	/** Authentication switch: enabled. */
	int UA_SWITCH_ENABLE = 1;
}
