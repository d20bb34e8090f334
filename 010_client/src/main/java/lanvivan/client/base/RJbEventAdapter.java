/*
 * Turns item listener callbacks into a single abstract handler that takes the wider AWTEvent type,
 * so subclasses implement only eventAction.
 */
package lanvivan.client.base;

import java.awt.AWTEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Hands each item event to {@link #eventAction(AWTEvent)}.
 */
public abstract class RJbEventAdapter implements ItemListener {

	/**
	 * Hands the event on.
	 *
	 * @param e the event
	 */
	public void itemStateChanged(ItemEvent e) {
		eventAction(e);
	}

	/**
	 * Handles an event.
	 *
	 * @param e the event
	 */
	public abstract void eventAction(AWTEvent e);
}
