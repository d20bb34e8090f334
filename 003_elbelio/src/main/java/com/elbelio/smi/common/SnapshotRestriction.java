/*
 * Holds an inclusive range of device numbers or pool IDs and parses comma-separated lists of such
 * ranges from text. parseLDEVStr and parsePoolIDStr turn each entry, either a single value or two
 * values joined by "to", into one SnapshotRestriction. The static checks then accept a value if
 * any range in the list holds it, or if the list is null or empty.
 */
package com.elbelio.smi.common;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.wbem.WBEMException;

public class SnapshotRestriction {

	private final long minNum;
	private final long maxNum;

	private static final String MULTIPLE_SEPERATOR = "to";

	/**
	 * Expects exactly three colon-separated hex fields, DKC, CU and LDEV, each read as a short
	 * after adding "0x". So "00:01:0A" gives 0, 1 and 10 before BaseDeviceNumber.makeUniqueDN
	 * combines them. Whitespace is not trimmed, so "00:01:0A " fails to parse, and a field above
	 * 7FFF overflows a short and fails too.
	 */
	private static long getDevNumFromString(String txt) throws WBEMException {
		long ret = -1;

		StringTokenizer toker = new StringTokenizer(txt, ":");
		short dkc = -1;
		short cu = -1;
		short ldev = -1;

		if (3 == toker.countTokens()) {

			try {
				dkc = Short.decode("0x" + toker.nextToken());
				cu = Short.decode("0x" + toker.nextToken());
				ldev = Short.decode("0x" + toker.nextToken());
			} catch (NumberFormatException nfe) {
				throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Failed to parse LDEV: " + txt, null, nfe);
			}

			if (dkc < 0 || cu < 0 || ldev < 0) {
				throw new WBEMException("Failed to get DKC, CU or LDEV " + txt);
			}

			ret = BaseDeviceNumber.makeUniqueDN(dkc, cu, ldev);

		} else {
			throw new WBEMException("incorrect format for passed in string: " + txt);
		}

		return ret;
	}

	private static long getPoolIDFromString(String txt) throws WBEMException {
		long ret = -1;
		short id = -1;
		try {
			// Short.decode accepts decimal, "0x" or "#" hex and leading-zero octal, so "010" gives
			// pool 8.
			id = Short.decode(txt);
		} catch (NumberFormatException nfe) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Failed to parse Pool ID: " + txt, null, nfe);
		}

		if (id < 0) {
			throw new WBEMException("Failed to get Pool ID " + txt);
		} else {
			ret = id;
		}

		return ret;
	}

	public static List<SnapshotRestriction> parseLDEVStr(String txt2Parse) throws WBEMException {

		List<SnapshotRestriction> ret = new ArrayList<SnapshotRestriction>();

		// A null string gives an empty list, which the static checks treat as allowing everything;
		// an empty string instead becomes one empty entry and throws.
		if (null != txt2Parse) {
			String[] split = txt2Parse.split(",");

			for (String txt : split) {

				// The first "to" splits the entry, so "00:00:01to00:00:05" is one range; a range
				// whose minimum is above its maximum throws from the constructor.
				int index = txt.indexOf(MULTIPLE_SEPERATOR);
				SnapshotRestriction sr = null;

				if (-1 != index) {
					String minStr = txt.substring(0, index);
					String maxStr = txt.substring(index + MULTIPLE_SEPERATOR.length());

					long min = getDevNumFromString(minStr);
					long max = getDevNumFromString(maxStr);

					sr = new SnapshotRestriction(min, max);

				} else {
					long val = getDevNumFromString(txt);
					sr = new SnapshotRestriction(val, val);
				}

				ret.add(sr);
			}
		}

		return ret;
	}

	public static List<SnapshotRestriction> parsePoolIDStr(String txt2Parse) throws WBEMException {

		List<SnapshotRestriction> ret = new ArrayList<SnapshotRestriction>();

		if (null != txt2Parse) {
			String[] split = txt2Parse.split(",");

			for (String txt : split) {

				// Same split as parseLDEVStr, so "3to7" gives the range 3 to 7.
				int index = txt.indexOf(MULTIPLE_SEPERATOR);
				SnapshotRestriction sr = null;

				if (-1 != index) {
					String minStr = txt.substring(0, index);
					String maxStr = txt.substring(index + MULTIPLE_SEPERATOR.length());

					long min = getPoolIDFromString(minStr);
					long max = getPoolIDFromString(maxStr);

					sr = new SnapshotRestriction(min, max);

				} else {
					long val = getPoolIDFromString(txt);
					sr = new SnapshotRestriction(val, val);
				}

				ret.add(sr);
			}
		}

		return ret;
	}

	public static boolean valid2UseSnapshot(List<SnapshotRestriction> list, long devNum) {
		int size = null == list ? 0 : list.size();
		// No restrictions means every value is allowed; otherwise the loop stops at the first
		// range that holds the value.
		boolean ret = (0 == size);
		int x = 0;
		while (x < size && false == ret) {
			SnapshotRestriction sr = list.get(x);
			ret = sr.valid2UseSnapshot(devNum);
			x++;
		}
		return ret;
	}

	public static boolean valid2UseSnapshotPool(List<SnapshotRestriction> list, short poolID) {
		int size = null == list ? 0 : list.size();
		boolean ret = (0 == size);
		int x = 0;
		while (x < size && false == ret) {
			SnapshotRestriction sr = list.get(x);
			ret = sr.valid2UseSnapshotPool(poolID);
			x++;
		}
		return ret;
	}

	public SnapshotRestriction(long minLdevNum, long maxLdevNum) throws WBEMException {
		super();
		// Both bounds are inclusive, and equal bounds describe a single value.
		if (minLdevNum > maxLdevNum) {
			throw new WBEMException(minLdevNum + " is greater then " + maxLdevNum);
		}

		this.minNum = minLdevNum;
		this.maxNum = maxLdevNum;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		SnapshotRestriction other = (SnapshotRestriction) obj;
		if (maxNum != other.maxNum) {
			return false;
		}
		if (minNum != other.minNum) {
			return false;
		}
		return true;
	}

	public long getMaxNum() {
		return maxNum;
	}

	public long getMinNum() {
		return minNum;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (maxNum ^ (maxNum >>> 32));
		result = prime * result + (int) (minNum ^ (minNum >>> 32));
		return result;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("SnapshotRestriction [minNum=");
		builder.append(minNum);
		builder.append(", maxNum=");
		builder.append(maxNum);
		builder.append("]");
		return builder.toString();
	}

	public boolean valid2UseSnapshot(DeviceNumber dn) {
		return (null == dn) ? false : valid2UseSnapshot(dn.getDn());
	}

	public boolean valid2UseSnapshot(long devNum) {
		boolean ret = false;

		if (devNum >= minNum && devNum <= maxNum) {
			ret = true;
		}

		return ret;
	}

	public boolean valid2UseSnapshot(SnapshotInfo si) {
		// Although it takes a SnapshotInfo, this checks the pool ID against the range; a null
		// argument gives false.
		return (null == si) ? false : valid2UseSnapshotPool(si.getPoolID());
	}

	public boolean valid2UseSnapshotPool(short poolID) {
		boolean ret = false;

		if (poolID >= minNum && poolID <= maxNum) {
			ret = true;
		}

		return ret;
	}
}
