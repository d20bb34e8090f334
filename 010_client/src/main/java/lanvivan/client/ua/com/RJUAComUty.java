/*
 * Static helpers that turn an authentication switch value into its guide text or its icon; the
 * class implements RJUAMacro to use the switch constants directly.
 */
package lanvivan.client.ua.com;

import javax.swing.Icon;

import lanvivan.client.com.RJCom;
import lanvivan.client.com.RJcGuide;

/**
 * Helpers of the user authentication screens.
 */
public final class RJUAComUty implements RJUAMacro {

	private RJUAComUty() {
	}

	/**
	 * Returns the text of an authentication switch ("UA/Switch/n" of the guide).
	 *
	 * @param iUAswitch the switch
	 * @return the text
	 */
	public static String getsUAswitch(int iUAswitch) {
		String text = RJcGuide.text("UA/Switch/" + iUAswitch);
		// Falls back to the number itself: switch 1 with no guide entry gives "1".
		return text == null ? String.valueOf(iUAswitch) : text;
	}

	/**
	 * Returns the icon of an authentication switch.
	 *
	 * @param iUAswitch the switch
	 * @return the icon of an enabled or a disabled target
	 */
	public static Icon getiUAIcon(int iUAswitch) {
		// Only UA_SWITCH_ENABLE gets the enabled icon; every other value, including unknown ones,
		// gets the disabled icon.
		return RJCom.createImgIcon(iUAswitch == UA_SWITCH_ENABLE ? "UA_TargetEnable.gif" : "UA_TargetDisable.gif");
	}
}
