package lanvivan.serverux.standin;

import java.util.Date;

import lanvivan.common.RCobj_interface_CheckRet;
import lanvivan.serverux.data.RmiControlObj;
import lanvivan.serverux.data.SANRmiException;

/**
 * Stand-in for the array's management server: its control object. Its licence check always
 * refuses, so no caller reaches the server object through it.
 */
public class ControlObject implements RmiControlObj {

	@Override
	public Date getTime() {
		return new Date();
	}

	@Override
	public RCobj_interface_CheckRet checkLicenseSx(final String user, final String password,
			final int embedded, final String host, final String option) throws SANRmiException {
		throw new SANRmiException(2, 0, "The program product is not licensed.");
	}
}
