package lanvivan.sn2.sn2com.execapp;

/**
 * An application started by a launcher and watched by {@link SJappLiveNotifier}.
 */
public interface SJappStartApp_Interface {

	/**
	 * Ends the started application when the live URL tells the launcher to stop.
	 */
	void forceAppFinish();

}
