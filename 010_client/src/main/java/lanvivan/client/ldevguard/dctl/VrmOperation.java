/*
 * Joins Operation with the two change checks and adds bit flags.
 */
package lanvivan.client.ldevguard.dctl;

import lanvivan.client.openldevguard.dctl.com.Operation;

public interface VrmOperation extends Operation, VrmLdevInterface {

	public static final int OPERATION_NOTHING = 0x0;
	public static final int OPERATION_GUARD_STATUS = 0x01;
	/**
	 * Equals 2, so it can be OR-ed with OPERATION_GUARD_STATUS into one mask, and both together
	 * give 3.
	 */
	public static final int OPERATION_VTOC_AREA = 0x01 << 1;
	
}
