/*
 * Describes one change to the paths of the target port named by bExtWWN. nOperation holds one of
 * DISCONNECT, CHECK or PARAMETER, which are the plain values 1 to 3 rather than bit flags as in
 * ODGDsetLdevGuard.
 */
package lanvivan.serverux.dataimpl;

import java.io.Serializable;

/**
 * A change of the paths to an external target port: disconnect them, check them, or set the
 * target port's settings.
 */
public class EXDsetExternalPath implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Operation: disconnect the paths. */
	public static final int DISCONNECT = 1;

	/** Operation: check the paths. */
	public static final int CHECK = 2;

	/** Operation: set the settings. */
	public static final int PARAMETER = 3;

	/** nOperation. */
	public int nOperation;

	/** bExtWWN: WWN of the external target port. */
	public byte[] bExtWWN;

	/** nQDepth. */
	public int nQDepth;

	/** nIoTov. */
	public int nIoTov;

	/** nPathWatch. */
	public int nPathWatch;
}
