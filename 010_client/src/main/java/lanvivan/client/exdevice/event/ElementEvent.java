/*
 * An event an element sends about creating its children; its id tells the start from the end.
 */
package lanvivan.client.exdevice.event;

import java.util.EventObject;

/**
 * A change of an element of the external device screens.
 */
public class ElementEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	/** The element starts creating its children. */
	public static final int CREATE_CHILDELEMENT_STARTED = 1;

	/** The element has created its children. */
	public static final int CREATE_CHILDELEMENT_ENDED = 2;

	private final int id;

	/**
	 * Creates the event.
	 *
	 * @param source the element
	 * @param id what changed
	 */
	public ElementEvent(Object source, int id) {
		super(source);
		// The id is stored without a check; PathTreePanel.elementStateChanged treats any id other
		// than CREATE_CHILDELEMENT_STARTED as the end.
		this.id = id;
	}

	/**
	 * Returns what changed.
	 *
	 * @return the id
	 */
	public int getID() {
		return id;
	}
}
