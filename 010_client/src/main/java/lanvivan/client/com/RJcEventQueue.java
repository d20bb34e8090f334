/*
 * pushEventQueue() must run once to install this queue, and addTopWindow() registers the windows
 * it guards. dispatchEvent() then drops input only to those windows while they show the wait
 * cursor. The window list allows registering from any thread while the event thread reads it.
 */
package lanvivan.client.com;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

/**
 * The console's event queue: while a top window shows the wait cursor
 * ({@link RJCom#waitCursor}), the mouse and key input to it is dropped.
 */
public class RJcEventQueue extends EventQueue {

	/** The top windows. */
	private static final List<Window> TOP_WINDOWS = new CopyOnWriteArrayList<Window>();

	/**
	 * Puts this queue in front of the system event queue.
	 */
	public static void pushEventQueue() {
		Toolkit.getDefaultToolkit().getSystemEventQueue().push(new RJcEventQueue());
	}

	/**
	 * Adds a top window.
	 *
	 * @param window the window
	 */
	public static void addTopWindow(Window window) {
		TOP_WINDOWS.add(window);
	}

	@Override
	protected void dispatchEvent(AWTEvent event) {
		if (event instanceof InputEvent && event.getSource() instanceof Component) {
			Window window = SwingUtilities.getWindowAncestor((Component) event.getSource());
			// getWindowAncestor looks only above the component, so for a window source it would
			// give the owner; the window itself is used instead.
			if (event.getSource() instanceof Window) {
				window = (Window) event.getSource();
			}
			// Input is dropped only when both tests hold; everything else, including events whose
			// source is not a component, reaches super.dispatchEvent().
			if (TOP_WINDOWS.contains(window) && window.getCursor().getType() == Cursor.WAIT_CURSOR) {
				return;
			}
		}
		super.dispatchEvent(event);
	}
}
