/*
 * Base of the row elements in the basic information tables: it extends RJcElement and keeps the
 * data supplier that subclasses read their details through.
 */
package lanvivan.client.baseinfo.com;

import lanvivan.client.com.RJcElement;

/**
 * An element shown in a row of a table of the basic information.
 */
public abstract class RJBaseInfoElement extends RJcElement {

	/** The data supplier. */
	protected final RJBaseInfoDataSupplier supplier;

	/**
	 * Creates the element.
	 *
	 * @param supplier the data supplier
	 */
	protected RJBaseInfoElement(RJBaseInfoDataSupplier supplier) {
		this.supplier = supplier;
	}
}
