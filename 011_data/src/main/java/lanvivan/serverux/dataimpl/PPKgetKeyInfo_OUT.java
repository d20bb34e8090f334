/*
 * Holds the two halves of the licence read's answer: the basic capacities and the keys of each
 * program product. The class has only getters, so both fields stay null unless they are filled by
 * deserialization or reflection.
 */
package lanvivan.serverux.dataimpl;

import java.io.Serializable;

/**
 * Output of the read of the licence keys: the array's capacities and the keys of the program
 * products.
 */
public class PPKgetKeyInfo_OUT implements Serializable {

	private static final long serialVersionUID = 1L;

	/** KeyBasic. */
	private PPKgetKeyBasic keyBasic;

	/** KeyDetail. */
	private PPKgetKeyDetail keyDetail;

	/**
	 * Returns KeyBasic.
	 *
	 * @return the value
	 */
	public PPKgetKeyBasic getKeyBasic() {
		return keyBasic;
	}

	/**
	 * Returns KeyDetail.
	 *
	 * @return the value
	 */
	public PPKgetKeyDetail getKeyDetail() {
		return keyDetail;
	}
}
