/*
 * Combo box model over the items of a list; the superclass selects the first item when there is
 * one.
 */
package lanvivan.client.com;

import java.util.List;

import javax.swing.DefaultComboBoxModel;

/**
 * Model of a combo box over a list of items; the first item is selected.
 */
public class RJcComboBoxModel extends DefaultComboBoxModel<Object> {

	/**
	 * Creates the model.
	 *
	 * @param items the items
	 */
	public RJcComboBoxModel(List<?> items) {
		super(items.toArray());
	}
}
