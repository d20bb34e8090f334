package lanvivan.serverux.dataimpl;

import lanvivan.serversx.data.RJiLDEVIndex;

/**
 * Details of an LDEV, sorted as its index.
 */
public class RJiLDEVInfoDetail3 extends RJiLDEVIndex {

	private static final long serialVersionUID = 1L;

}
