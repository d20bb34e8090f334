/*
 * Reads the LDEVs' guard data through the console's data control and keeps it for the screens.
 * readData sends a get request, blocks in waitDC and, when part 0 of the end status is 0, stores
 * the returned array and loads it into the guard status, VTOC area and LDEV info managers.
 * applyData turns each LDEV that the guard status or VTOC manager reports as modified into one set
 * request, applies them, waits and then calls readData, so a successful apply reloads all three
 * managers.
 */
package lanvivan.client.ldevguard.dctl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import lanvivan.client.data.RJDataControl;
import lanvivan.serverux.dataimpl.ODGDLdevGuard;
import lanvivan.serverux.dataimpl.ODGDgetLdevGuard_IN;
import lanvivan.serverux.dataimpl.ODGDgetLdevGuard_OUT;
import lanvivan.serverux.dataimpl.ODGDsetLdevGuard;

/**
 * The LDEV guard screens' data control: reads the LDEVs' guard status and VTOC area from the
 * management server through the web console's data control, keeps the screen's changes and
 * applies them.
 */
public class RJDGDDataControl {

	/** Group of the data managers of the LDEVs' changeable data. */
	public static final int DATA_GROUP_LDEV = 4;

	/**
	 * Read and apply failures go here as warnings; the logger is found by name, so any code asking
	 * for this name shares it.
	 */
	private static final Logger LOGGER = Logger.getLogger("lanvivan.client.ldevguard");

	private final RJDataControl dataControl;
	private final ManageGuardStatus guardStatusManager = new ManageGuardStatus();
	private final ManageVtocArea vtocAreaManager = new ManageVtocArea();
	private final ManageLdevInfo ldevInfoManager = new ManageLdevInfo();
	private final OperationState operationState = new OperationState();
	/**
	 * Starts empty, so getLdevs and applyData can run before the first successful read: they give
	 * no handles and send no requests.
	 */
	private ODGDLdevGuard[] ldevs = new ODGDLdevGuard[0];

	/**
	 * Creates the data control.
	 *
	 * @param dataControl the web console's data control
	 */
	public RJDGDDataControl(RJDataControl dataControl) {
		this.dataControl = dataControl;
	}

	/**
	 * Reads the LDEVs; the changes not applied are dropped.
	 *
	 * @return the end status {part, code}, {0, 0} when read
	 */
	public int[] readData() {
		dataControl.getDataInfEx(new ODGDgetLdevGuard_IN());
		// Blocks until the request ends; the end status and the result are read only after it.
		dataControl.waitDC();
		int[] status = endStatus();
		// Only the part is tested; on a failure the array and the managers keep the previous read.
		if (status[0] == 0) {
			ldevs = ((ODGDgetLdevGuard_OUT) dataControl.getDataInfExData()).getDataObject();
			// All three managers load from the same array, so they hold the same LDEVs.
			guardStatusManager.load(ldevs);
			vtocAreaManager.load(ldevs);
			ldevInfoManager.load(ldevs);
		} else {
			LOGGER.log(Level.WARNING, "reading the LDEV guard failed: " + Arrays.toString(status));
		}
		return status;
	}

	/**
	 * Returns the LDEVs read.
	 *
	 * @return one handle an LDEV
	 */
	public RJDGDLdev[] getLdevs() {
		RJDGDLdev[] ret = new RJDGDLdev[ldevs.length];
		for (int i = 0; i < ret.length; i++) {
			// Each call makes new handles, one for each stored entry in the array's order, each
			// holding this control.
			ret[i] = new RJDGDLdev(this, ldevs[i].nLDKC, ldevs[i].nCU, ldevs[i].nLDEV);
		}
		return ret;
	}

	/**
	 * Sends the changed guard statuses and VTOC areas to the server, then reads the LDEVs again.
	 *
	 * @return the end status {part, code}, {0, 0} when applied
	 */
	public int[] applyData() {
		// Cleared first, so that only the requests built in this call are applied.
		dataControl.getApplyData().clear();
		for (RJDGDLdev ldev : getLdevs()) {
			ODGDsetLdevGuard change = new ODGDsetLdevGuard();
			change.nLDKC = ldev.getLdkc();
			change.nCU = ldev.getCu();
			change.nLDEV = ldev.getLdev();
			// The operation bits are ORed, so an LDEV changed in both its guard status and its
			// VTOC area gets one request carrying both bits.
			if (guardStatusManager.isModify(change.nLDKC, change.nCU, change.nLDEV)) {
				change.nOperation |= ODGDsetLdevGuard.GUARD_STATUS;
				change.byGuard = ldev.getGuard();
			}
			if (vtocAreaManager.isModify(change.nLDKC, change.nCU, change.nLDEV)) {
				change.nOperation |= ODGDsetLdevGuard.VTOC_AREA;
				change.nVtocEndCC = ldev.getEndCC();
				change.nVtocEndHH = ldev.getEndHH();
			}
			// An LDEV with no changed data adds no request; applyData below is still called when
			// none was added.
			if (change.nOperation != 0) {
				dataControl.setObject(change);
			}
		}
		dataControl.applyData();
		dataControl.waitDC();
		int[] status = endStatus();
		// On failure the managers are not reloaded, and the failed status is returned as it is.
		if (status[0] != 0) {
			LOGGER.log(Level.WARNING, "applying the LDEV guard failed: " + Arrays.toString(status));
			return status;
		}
		// After a successful apply the re-read's status is returned, so a failed re-read shows as
		// the result of the apply.
		return readData();
	}

	private int[] endStatus() {
		// Takes the first two entries of the list as {part, code}, so the list must hold at least
		// two.
		List<Integer> status = dataControl.getEndStatus();
		return new int[] {status.get(0).intValue(), status.get(1).intValue()};
	}

	/**
	 * Returns the manager of the guard statuses.
	 *
	 * @return the manager
	 */
	public ManageGuardStatus getGuardStatusManager() {
		return guardStatusManager;
	}

	/**
	 * Returns the manager of the VTOC areas.
	 *
	 * @return the manager
	 */
	public ManageVtocArea getVtocAreaManager() {
		return vtocAreaManager;
	}

	/**
	 * Returns the manager of the LDEVs' sizes and emulation types.
	 *
	 * @return the manager
	 */
	public ManageLdevInfo getLdevInfoManager() {
		return ldevInfoManager;
	}

	/**
	 * Returns the operation chosen on the screen.
	 *
	 * @return the operation
	 */
	public OperationState getOperationState() {
		return operationState;
	}

	/**
	 * Returns the data managers of a group.
	 *
	 * @param group the group, {@link #DATA_GROUP_LDEV}
	 * @return the managers, none for another group
	 */
	public List getDataManagerRW(int group) {
		List ret = new ArrayList();
		// Only the guard status and VTOC area managers are listed; the LDEV info manager is left
		// out.
		if (group == DATA_GROUP_LDEV) {
			ret.add(guardStatusManager);
			ret.add(vtocAreaManager);
		}
		return ret;
	}

	/**
	 * The operation chosen on the screen: which of the LDEVs' data it changes.
	 */
	public static class OperationState implements VrmOperation {

		private int operation = OPERATION_NOTHING;

		/** {@inheritDoc} */
		public int getOperation() {
			return operation;
		}

		/**
		 * Chooses the operation.
		 *
		 * @param operation bits of OPERATION_GUARD_STATUS and OPERATION_VTOC_AREA
		 */
		public void setOperation(int operation) {
			this.operation = operation;
		}

		/** {@inheritDoc} */
		public boolean canChgAttribute() {
			// A bit test: an operation holding both bits allows both kinds of change.
			return (operation & OPERATION_GUARD_STATUS) != 0;
		}

		/** {@inheritDoc} */
		public boolean canChgVtoc() {
			return (operation & OPERATION_VTOC_AREA) != 0;
		}
	}
}
