/*
 * Holds one tracked lock: its id, the owning account, whether it is a system lock, and, for
 * resource locks, the locked group bitmap. copyProperties first writes the account's AccountInfo.
 * It then adds the ResourcelockId and, for resource locks only, replaces ResourceGroupBitmap with
 * the locked groups.
 */
package com.elbelio.lanvivan.rmi.server.managers;

import com.elbelio.lanvivan.data.SanData;
import com.elbelio.lanvivan.data.SanDataException;
import com.elbelio.lanvivan.data.SanObject;

import java.util.BitSet;

public class SanResourcelockStatus {
	private Long resourcelockId;
	private SanUserAccount userAccount;
	private boolean IsSystemlock;
	private BitSet lockedResourcegroups;

	SanResourcelockStatus(Long resourcelockId, SanUserAccount userAccount, boolean systemLock,
			BitSet resourcegroups) {

		this.resourcelockId = resourcelockId;
		this.userAccount = userAccount;
		IsSystemlock = systemLock;
		// Only resource locks keep a bitmap, so resourcegroups must be non-null when systemLock is
		// false. A system lock leaves lockedResourcegroups null.
		if (!systemLock) {
			this.lockedResourcegroups = (BitSet) resourcegroups.clone();
		}
	}

	public Long getResourcelockId() {
		return resourcelockId;
	}

	public SanUserAccount getUserAccount() {
		return userAccount;
	}

	public boolean isSystemlock() {
		return IsSystemlock;
	}

	public BitSet getLockedResourcegroups() {
		return (BitSet) lockedResourcegroups.clone();
	}

	public SanData copyProperties(SanData gp) throws SanDataException {
		SanData newgp = userAccount.copyProperties(gp);
		SanObject accountInfo = newgp.getObj("AccountInfo");
		accountInfo.putLong("ResourcelockId", this.resourcelockId);
		// For a system lock, AccountInfo keeps the account's available groups from
		// userAccount.copyProperties.
		if (this.lockedResourcegroups != null) {
			accountInfo.putBitSet("ResourceGroupBitmap", this.lockedResourcegroups);
		}
		return newgp;
	}
}
