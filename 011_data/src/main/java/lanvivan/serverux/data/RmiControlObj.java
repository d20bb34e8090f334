package lanvivan.serverux.data;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Date;

import lanvivan.common.RCobj_interface_CheckRet;

/**
 * The control object of the array's management server: the first object a client looks up. It
 * checks the caller's licence and tells the bind name of the {@link RmiObj_09_00_00} to use.
 */
public interface RmiControlObj extends Remote {

	/**
	 * Returns the server's time; a client calls it to see that the server is alive.
	 *
	 * @return the server's time
	 * @throws RemoteException on a communication failure
	 * @throws SANRmiException on a server failure
	 */
	Date getTime() throws RemoteException, SANRmiException;

	/**
	 * Checks the licence of the calling program for the given user.
	 *
	 * @param user user name
	 * @param password password
	 * @param embedded 1 when the caller runs on the SVP, else 0
	 * @param host the host the caller reached the server as
	 * @param option option string
	 * @return the result, with the bind name of the server object
	 * @throws RemoteException on a communication failure
	 * @throws SANRmiException when the check refuses
	 * @throws GetRmiException when the user cannot be checked
	 */
	RCobj_interface_CheckRet checkLicenseSx(String user, String password, int embedded,
			String host, String option) throws RemoteException, SANRmiException, GetRmiException;
}
