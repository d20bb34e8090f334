/*
 * Wraps a list of PPKLicenseCounter objects in copies sorted by ascending capacity, so they can be
 * reached by index or by capacity. Callers edit modified counts with changeLicenseCountAt, read
 * totals that sum capacity times count, and write the modified counts back onto a counter list
 * with setLicensesTo. clearChangedCount undoes the edits by resetting each modified count to the
 * current count. Static helpers clone a counter list or set every modified count to zero.
 */
package lanvivan.client.ppkey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import lanvivan.serverux.dataimpl.PPKLicenseCounter;

/**
 * LicenseCounterWrapperをライセンス容量の昇順で保持し、
 * ライセンス数の集計や変更状態の確認を行うリストです。
 */
public final class LicenseCounterWrapperList {

	/**
	 * Holds only LicenseCounterWrapper elements, sorted by capacity; getWrapperCapacityAt depends
	 * on this order for its binary search.
	 */
	private List wrapperList;
	
	public LicenseCounterWrapperList( List counterList ) {
		wrapperList = new ArrayList();
		
		if (counterList != null) {
			Iterator ite = counterList.iterator();
			while (ite.hasNext()) {
				// An element that is not a PPKLicenseCounter throws ClassCastException; a null
				// element becomes a default counter.
				PPKLicenseCounter counter = (PPKLicenseCounter)ite.next();
				LicenseCounterWrapper wrapper = new LicenseCounterWrapper(counter);
				wrapperList.add(wrapper);
			}
			
			// Sorting uses the wrappers' compareTo, so the order is ascending by nCapaKind.
			Collections.sort(wrapperList);
		}
	}
	
	public boolean isModified() {
		boolean isModified = false;
		
		int count = getWrapperCount();
		// Stops at the first modified wrapper; an empty list gives false.
		for (int i=0; i<count; i++) {
			if (isModifiedAt(i)) {
				isModified = true;
				break;
			}
		}
		
		return isModified;
	}

	/**
	 * Wrapperリストの内容数を返します。
	 * @return 内容数
	 */
	public int getWrapperCount() {
		return wrapperList.size();
	}
	
	public int getTotalCurrentCapacity() {
		int totalCapacity = 0;
		
		int count = getWrapperCount();
		// For example, wrappers (capacity 10, 3 licenses) and (50, 1) give 30 + 50 = 80.
		for (int i=0; i<count; i++) {
			totalCapacity += getCurrentCapacityAt(i);
		}
		
		return totalCapacity;
	}
	
	public int getTotalModifiedCapacity() {
		int totalCapacity = 0;
		
		int count = getWrapperCount();
		for (int i=0; i<count; i++) {
			totalCapacity += getModifiedCapacityAt(i);
		}
		
		return totalCapacity;
	}
	
	/**
	 * 指定インデックス番目のWrapperで管理されているLicenseの数が変更
	 * されているかを調べて返します。
	 * @param index
	 * @return Licenseの所持数が変更されている場合は{@code true}、変更されていな
	 *         い場合は{@code false}。
	 */
	public boolean isModifiedAt( int index ) {
		return getWrapper(index).isModifed();
	}
	
	public int getLicenseCapacityAt( int index ) {
		return getWrapper(index).getLicenseCapacity();
	}
	
	public int getCurrentLicenseCountAt( int index ) {
		return getWrapper(index).getCurrentLicenseCount();
	}
	
	public int getModifiedLicenseCountAt( int index ) {
		return getWrapper(index).getModifiedLicenseCount();
	}
	
	public int getCurrentCapacityAt( int index ) {
		return getWrapper(index).getCurrentTotalCapacity();
	}
	
 	public int getModifiedCapacityAt( int index ) {
 		return getWrapper(index).getModifiedTotalCapacity();
	}
	
	/**
	 * index refers to the sorted order, not to the order of the list given to the constructor.
	 */
	public void changeLicenseCountAt( int index, int newCount ) {
		getWrapper(index).changeLicenseCount(newCount);
	}
	
	public void clearChangedCount() {
		int count = getWrapperCount();
		for (int i=0; i<count; i++) {
			LicenseCounterWrapper wrapper = getWrapper(i);
			// Setting the modified count back to the current count makes isModified return false.
			changeLicenseCountAt(i, wrapper.getCurrentLicenseCount());
		}
	}
	
	public void setLicensesTo( List licenseList ) {
		if (licenseList != null) {
			Iterator ite = licenseList.iterator();
			while (ite.hasNext()) {
				PPKLicenseCounter counter = (PPKLicenseCounter)ite.next();
				// Counters are matched by capacity rather than position, so licenseList may be in
				// any order.
				counter.nModifyNum = getWrapperCapacityAt(counter.nCapaKind).getModifiedLicenseCount();
			}
		}
	}
	
	public LicenseCounterWrapper getWrapperCapacityAt( int caps ) {
		LicenseCounterWrapper wrapper = null;
		Integer key = new Integer(caps);
		// binarySearch compares each wrapper with the Integer key through compareTo's Integer
		// branch. A negative result means no capacity matched and null is returned; with duplicate
		// capacities any one of them may be found.
		int index = Collections.binarySearch(wrapperList, key);
		if (index >= 0)
			wrapper = getWrapper(index);
		
		return wrapper;
	}
	
	private LicenseCounterWrapper getWrapper( int index ) {
		return (LicenseCounterWrapper)wrapperList.get(index);
	}
	
	/**
	 * 指定のPPKLicenseCounterリストの現在の状態を複製し、
	 * 新規のPPKLicenseCounterリストを生成して返します。
	 * @param source 複製対象（パラメータ）
	 * @return 複製されたPPKLicenseCounterリスト
	 */
	public static List createCloneCounterList( List source ) {
		
		List clones = new ArrayList();
		if( source != null ){
			Iterator ite = source.iterator();
			while( ite.hasNext() ){
				PPKLicenseCounter obj = (PPKLicenseCounter)ite.next();
				// Each clone is a new object, so changes to it leave source untouched.
				clones.add(LicenseCounterWrapper.getCloneCounter(obj));
			}
		}
		return clones;
	}
	
	public static void setUninstallAllLicenses( List licenseList ) {
		if (licenseList != null) {
			Iterator ite = licenseList.iterator();
			while (ite.hasNext()) {
				PPKLicenseCounter counter = (PPKLicenseCounter)ite.next();
				// Only the modified count is zeroed; nCurrentNum keeps its value.
				counter.nModifyNum = 0;
			}
		}
	}

}
