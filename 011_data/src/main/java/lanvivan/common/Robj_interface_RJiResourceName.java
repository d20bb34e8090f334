package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: RJiResourceName.
 */
public interface Robj_interface_RJiResourceName extends Serializable {

	/**
	 * Returns a copy of this object.
	 *
	 * @return the copy
	 */
	Object clone();

	/**
	 * Returns Name.
	 *
	 * @return the value
	 */
	String getName();

	/**
	 * Returns Number.
	 *
	 * @return the value
	 */
	short getNumber();

	/**
	 * Sets IResourceType.
	 *
	 * @param value the value
	 */
	void setIResourceType(int value);

	/**
	 * Sets Number.
	 *
	 * @param value the value
	 */
	void setNumber(short value);

	/**
	 * Sets Name.
	 *
	 * @param value the value
	 */
	void setName(String value);
}
