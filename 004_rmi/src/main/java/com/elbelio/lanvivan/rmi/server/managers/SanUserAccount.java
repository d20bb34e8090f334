/*
 * Holds one user's authentication result: name, password, authority and resource-group bitmaps,
 * the all-groups flag and the auth time. Both bitmaps are cloned when stored and again on every
 * getter, so changes made by holders never reach the stored bits. copyProperties writes these
 * values into a new AccountInfo object in the given general parameter.
 */
package com.elbelio.lanvivan.rmi.server.managers;

import com.elbelio.lanvivan.data.SanData;
import com.elbelio.lanvivan.data.SanDataException;
import com.elbelio.lanvivan.data.SanObject;

import java.util.BitSet;

public class SanUserAccount {
	private String username;
	private String password;
	private BitSet authorityBitmap;
	private BitSet availableResourcegroups;
	private boolean allResourcegroup;
	private long authTime;

	SanUserAccount(String username,String password,BitSet authorityBitmap, BitSet availableResourcegroups,
			boolean allResourcegroup,long authTime) {

		this.username = username;
		this.password = password;
		// Both bitmaps must be non-null, because they are cloned here.
		this.authorityBitmap = (BitSet) authorityBitmap.clone();
		this.availableResourcegroups = (BitSet) availableResourcegroups.clone();
		this.allResourcegroup = allResourcegroup;
		this.authTime = authTime;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public BitSet getAuthorityBitmap() {
		return (BitSet) authorityBitmap.clone();
	}

	public BitSet getAvailableResourcegroups() {
		return (BitSet) availableResourcegroups.clone();
	}

	public boolean isAllResourcegroup() {
		return allResourcegroup;
	}

	public long getAuthTime() {
		return authTime;
	}

	/**
	 * Returns the same gp it was given, with AccountInfo filled in, not a copy of it.
	 */
	public SanData copyProperties(SanData gp) throws SanDataException {
		SanObject accountInfo = gp.newObj("AccountInfo");
		accountInfo.putString("UserName",this.username);
		accountInfo.putString("Password",this.password);
		accountInfo.putBitSet("AuthBitmap", this.authorityBitmap);
		accountInfo.putBitSet("ResourceGroupBitmap", this.availableResourcegroups);
		accountInfo.putBoolean("AllResourceGroup", this.allResourcegroup);
		return gp;
	}
}
