/*
 * Prints trace messages to standard output when the static level is at least the message's level;
 * the level starts at 0, so only Normal messages show until setLevel raises it.
 */
package lanvivan.client.applet;

/**
 *	WebConsole全体のトレースログを出力する
 */
public class RJTrace 
{
	static int Normal = 0;
	static int Detail = 1;
	static int SuperDetail = 2;
	private static int msgLevel = 0;
	
	static void msgTrace(String strMsg) {
		msgTrace(strMsg, Normal);
	}
	
	static void msgTrace(String strMsg, int EnableLevel) {
		if (msgLevel >= EnableLevel) {
			System.out.println(strMsg);
		}
	}
	
	static void setLevel(int msgLevel) {
		RJTrace.msgLevel = msgLevel;
	}
	
	static int getLevel() {
		return msgLevel;
	}
}
