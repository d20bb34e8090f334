/*
 * Represents one logical device, addressed by its ldkc, CU and LDEV numbers, as a thin view over
 * data held by RJDGDDataControl. Each getter and setter forwards these three numbers to one of
 * three managers taken from the data control, so the object keeps no device state of its own. The
 * permission checks combine the data control's operation state with a check on this device by a
 * manager. isModify asks each read-write data manager in a list whether this device changed.
 */
package lanvivan.client.ldevguard.dctl;

import java.util.Iterator;
import java.util.List;

import lanvivan.client.openldevguard.dctl.com.ManageReadWriteDataInterface;

public class RJDGDLdev implements VrmLdevInterface {

	private final int ldkcNumber;
	private final int cuNumber;
	private final int ldevNumber;
	
	private final RJDGDDataControl dataControl;
	private final ManageGuardStatus guardStatusManager;
	private final ManageVtocArea vtocAreaManager;
	private final ManageLdevInfo ldevInfoManager;
	
	/**
	 * The managers are fetched once here, so this object keeps using the instances the data
	 * control returned at construction. dataControl must not be null, or this constructor throws
	 * NullPointerException.
	 */
	public RJDGDLdev(RJDGDDataControl dataControl, int ldkcNumber, int cuNumber, int ldevNumber) {
		this.dataControl = dataControl;
		this.ldkcNumber = ldkcNumber;
		this.cuNumber = cuNumber;
		this.ldevNumber = ldevNumber;
		
		this.guardStatusManager = this.dataControl.getGuardStatusManager();
		this.vtocAreaManager = this.dataControl.getVtocAreaManager();
		this.ldevInfoManager = this.dataControl.getLdevInfoManager();
	}
	
	public boolean canChgAttribute() {
		boolean can = false;
		
		// Both conditions must hold, and because of && the guard-status manager is only asked when
		// the operation state allows attribute changes.
		if ((dataControl.getOperationState().canChgAttribute()) 
			&& (this.guardStatusManager.canChgGuardStatus(ldkcNumber, cuNumber, ldevNumber))) {
			can = true;
		}
		
		return can;
	}	
	
	public boolean canChgVtoc() {
		boolean can = false;
		
		if ((dataControl.getOperationState().canChgVtoc()) 
			&& (this.vtocAreaManager.canChgVtocArea(ldkcNumber, cuNumber, ldevNumber))) {
			can = true;
		}
		
		return can;
	}
	
	public String toString() {
		return ldevInfoManager.getLdevString(ldkcNumber, cuNumber, ldevNumber);
	}
	
	public int getLdkc() {
		return this.ldkcNumber;
	}
	
	public int getCu() {
		return this.cuNumber;
	}
	
	public int getLdev() {
		return this.ldevNumber;
	}
	
	public byte getGuard() {
		return this.guardStatusManager.getGuardStatus(ldkcNumber, cuNumber, ldevNumber);
	}

	public byte getOriginalGuard() {
		return this.guardStatusManager.getOriginalGuardStatus(ldkcNumber, cuNumber, ldevNumber);
	}
			
	public void setGuard(byte guard) {
		this.guardStatusManager.setGuardStatus(ldkcNumber, cuNumber, ldevNumber, guard);
	}
	
	public int getStartCC() {
		return this.vtocAreaManager.getStartCC(ldkcNumber, cuNumber, ldevNumber);
	}
	
	public int getStartHH() {
		return this.vtocAreaManager.getStartHH(ldkcNumber, cuNumber, ldevNumber);
	}
	
	public int getEndCC() {
		return this.vtocAreaManager.getEndCC(ldkcNumber, cuNumber, ldevNumber);
	}

	public int getEndHH() {
		return this.vtocAreaManager.getEndHH(ldkcNumber, cuNumber, ldevNumber);
	}
	
	public int getTrackSize() {
		return this.vtocAreaManager.getTrackSize(ldkcNumber, cuNumber, ldevNumber);
	}
	
	/**
	 * Only the end of the area is passed on: the start CC/HH can be read through the manager but
	 * are not set here.
	 */
	public void setVtocArea(int endCC, int endHH) {
		this.vtocAreaManager.setEnd(ldkcNumber, cuNumber, ldevNumber, endCC, endHH);
	}
	
	public long getCapacity() {
		return this.ldevInfoManager.getCapacity(this.ldkcNumber, this.cuNumber, this.ldevNumber);
	}
	
	public String getEmulation() {
		return this.ldevInfoManager.getEmulationType(this.ldkcNumber, this.cuNumber, this.ldevNumber);
	}
	
	public boolean isExternal() {
		return this.ldevInfoManager.isExternal(this.ldkcNumber, this.cuNumber, this.ldevNumber);
	}
	
	public boolean isModify() {
		boolean modify = false;
		
		// Returns true at the first manager that reports a change for this device, and false when
		// the list is empty or no manager does.
		List dataManagerRW = dataControl.getDataManagerRW(4);
		Iterator it = dataManagerRW.iterator();
		while (it.hasNext()) {
			ManageReadWriteDataInterface mrwdi = (ManageReadWriteDataInterface) it.next();
			if (mrwdi.isModify(ldkcNumber, cuNumber, ldevNumber)) {
				modify = true;
				break;
			}
		}
		
		return modify;
	}
}
