/*
 * Keeps a private copy of a PPKLicenseCounter, so edits to the modified count never touch the
 * caller's object. The copy exposes the capacity kind, the current count and the modified count.
 * Totals are capacity times count, and the counter counts as modified when the two counts differ.
 * compareTo orders by capacity and also accepts a bare Integer, which lets a sorted list of
 * wrappers be binary-searched by capacity.
 */
package lanvivan.client.ppkey;

import lanvivan.serverux.dataimpl.PPKLicenseCounter;

/**
 * PPKLicenseCounterの複製を保持し、ライセンス容量での比較と
 * ライセンス数の変更状態の確認を行うwrapperクラスです。
 */
public final class LicenseCounterWrapper implements Comparable {

	private PPKLicenseCounter wrapped;
	
	public LicenseCounterWrapper( PPKLicenseCounter counter ) {
		// A null counter yields a default PPKLicenseCounter through getCloneCounter.
		wrapped = getCloneCounter(counter);
	}

	/**
	 * The difference of capacities gives the order; any argument that is neither a wrapper nor an
	 * Integer compares as 1 (greater).
	 */
	public int compareTo( Object o ) {
		int result = 1;
		
		if (o instanceof LicenseCounterWrapper) {
			LicenseCounterWrapper other = (LicenseCounterWrapper)o;
			result = wrapped.nCapaKind - other.wrapped.nCapaKind;
		}
		else if (o instanceof Integer) {
			Integer other = (Integer)o;
			result = wrapped.nCapaKind - other.intValue();
		}
		
		return result;
	}
	
	public int getLicenseCapacity() {
		return wrapped.nCapaKind;
	}
	
	public int getCurrentLicenseCount() {
		return wrapped.nCurrentNum;
	}
	
	public int getModifiedLicenseCount() {
		return wrapped.nModifyNum;
	}
	
	public int getCurrentTotalCapacity() {
		// For example, capacity 10 with 3 licenses gives 30.
		return getLicenseCapacity() * getCurrentLicenseCount();
	}
	
	public int getModifiedTotalCapacity() {
		return getLicenseCapacity() * getModifiedLicenseCount();
	}
	
	public void changeLicenseCount( int newCount ) {
		// Only the copy changes; LicenseCounterWrapperList.setLicensesTo copies the value back
		// onto caller counters.
		wrapped.nModifyNum = newCount;
	}
	
	public boolean isSameCurrentLicenseCount( LicenseCounterWrapper other ) {
		boolean isSame = false;
		// A null other gives false, and capacities must match as well as counts.
		if (other != null) {
			isSame = (other.getLicenseCapacity() == wrapped.nCapaKind) &&
					 (other.getCurrentLicenseCount() == wrapped.nCurrentNum);
		}
		
		return isSame;
	}

	public boolean isSameModifiedLicenseCount( LicenseCounterWrapper other ) {
		boolean isSame = false;
		if (other != null) {
			isSame = (other.getLicenseCapacity() == wrapped.nCapaKind) &&
			         (other.getModifiedLicenseCount() == wrapped.nModifyNum);
		}

		return isSame;
	}
	
	public boolean isModifed() {
		return wrapped.nCurrentNum != wrapped.nModifyNum;
	}

	/**
	 * ライセンス数情報をコピーし新規生成する
	 * @param counter Clone対象のPPKLicenseCounter
	 * @return Clone後のPPKLicenseCounter
	 */
	public static PPKLicenseCounter getCloneCounter(PPKLicenseCounter counter) {
		// Copies the three fields one by one into a new instance.
		PPKLicenseCounter obj = new PPKLicenseCounter();
		if( counter != null){
			obj.nCapaKind    = counter.nCapaKind;
			obj.nCurrentNum  = counter.nCurrentNum;
			obj.nModifyNum   = counter.nModifyNum;
		}
		return obj;
	}

}
