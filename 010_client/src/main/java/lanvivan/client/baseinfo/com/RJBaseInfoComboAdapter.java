/*
 * Adapts item events to itemStateSelected. Only selections pass through, and a flag blocks nested
 * selections while one is being handled, with the wait cursor shown on the event's source
 * throughout.
 */
package lanvivan.client.baseinfo.com;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import lanvivan.client.com.RJCom;

/**
 * Item listener of the basic information's combo boxes and radio buttons: it hands on the
 * selection of an item, with the wait cursor shown meanwhile; a selection made while it handles
 * one (when the handler refills its own combo box) is not handed on again.
 */
public abstract class RJBaseInfoComboAdapter implements ItemListener {

	/** The data supplier of the screen. */
	protected final RJBaseInfoDataSupplier supplier;

	/** Whether a selection is being handled. */
	private boolean handling;

	/**
	 * Creates the adapter.
	 *
	 * @param supplier the data supplier of the screen
	 */
	public RJBaseInfoComboAdapter(RJBaseInfoDataSupplier supplier) {
		this.supplier = supplier;
	}

	public void itemStateChanged(ItemEvent e) {
		if (e.getStateChange() != ItemEvent.SELECTED || handling) {
			return;
		}
		Component source = (Component) e.getSource();
		// The flag is set before the handler runs, and the finally block restores the default
		// cursor and clears the flag even when the handler throws, so later selections still get
		// through.
		handling = true;
		RJCom.waitCursor(source);
		try {
			itemStateSelected(e);
		} finally {
			RJCom.defCursor(source);
			handling = false;
		}
	}

	/**
	 * Handles the selection of an item.
	 *
	 * @param e the item event
	 */
	public abstract void itemStateSelected(ItemEvent e);
}
