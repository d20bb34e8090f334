/*
 * Builds one combined RMI class ID table by creating an instance of each numbered SanRmiClassID
 * subclass in the constructor and copying its contents into this object through putAll. Nothing
 * else is added, so an instance is complete once constructed, and each construction rebuilds every
 * table.
 */
package lanvivan.serverux.data;

/**
 * 全RMIクラスID.
 *
 */
@SuppressWarnings("serial")
public class SanRmiClassID_ALL extends SanRmiClassID{
	
	/**
	 * コンストラクタ.
	 * 
	 */
	public SanRmiClassID_ALL(){
		
		// Each step creates a fresh table and merges it at once, in the order written, so where a
		// later table shares a key with an earlier one, putAll's rule for existing keys decides
		// the result.
		this.putAll(new SanRmiClassID_05_01_00());
		this.putAll(new SanRmiClassID_05_02_01());
		this.putAll(new SanRmiClassID_05_03_00());
		this.putAll(new SanRmiClassID_05_04_00());
		this.putAll(new SanRmiClassID_05_08_00());
		this.putAll(new SanRmiClassID_06_01_00());
		this.putAll(new SanRmiClassID_06_01_01());
		this.putAll(new SanRmiClassID_06_02_00());
		this.putAll(new SanRmiClassID_06_02_01());
		this.putAll(new SanRmiClassID_07_00_00());
		this.putAll(new SanRmiClassID_07_01_01());
		this.putAll(new SanRmiClassID_07_01_03());
		this.putAll(new SanRmiClassID_07_02_01());
		this.putAll(new SanRmiClassID_07_02_02());
		this.putAll(new SanRmiClassID_07_02_03());
		this.putAll(new SanRmiClassID_07_02_04());
		this.putAll(new SanRmiClassID_07_02_05());
		this.putAll(new SanRmiClassID_07_03_00());
		this.putAll(new SanRmiClassID_07_03_01());
		this.putAll(new SanRmiClassID_07_04_01());
		this.putAll(new SanRmiClassID_07_04_04());
		this.putAll(new SanRmiClassID_07_05_00());
		this.putAll(new SanRmiClassID_07_05_01());
		this.putAll(new SanRmiClassID_07_05_02());
		this.putAll(new SanRmiClassID_07_05_05());
	    this.putAll(new SanRmiClassID_07_06_00());
		this.putAll(new SanRmiClassID_07_07_00());
		this.putAll(new SanRmiClassID_07_08_00());
		this.putAll(new SanRmiClassID_07_08_01());
		this.putAll(new SanRmiClassID_08_00_00());
		this.putAll(new SanRmiClassID_08_01_00());
		this.putAll(new SanRmiClassID_08_01_01());
		this.putAll(new SanRmiClassID_08_01_02());
		this.putAll(new SanRmiClassID_08_01_03());
		this.putAll(new SanRmiClassID_08_02_00());
		this.putAll(new SanRmiClassID_08_02_01());
		this.putAll(new SanRmiClassID_08_02_03());
		this.putAll(new SanRmiClassID_08_02_06());
		this.putAll(new SanRmiClassID_08_02_11());
		this.putAll(new SanRmiClassID_08_03_01());
		this.putAll(new SanRmiClassID_08_03_03());
		this.putAll(new SanRmiClassID_08_04_01());
		this.putAll(new SanRmiClassID_08_05_02());
		this.putAll(new SanRmiClassID_08_06_01());
		this.putAll(new SanRmiClassID_08_06_02());
		this.putAll(new SanRmiClassID_08_07_00());
		this.putAll(new SanRmiClassID_08_07_01());
		this.putAll(new SanRmiClassID_09_00_01());
		this.putAll(new SanRmiClassID_09_01_01());
		this.putAll(new SanRmiClassID_09_01_02());
		// These three tables come after the 09_01 ones rather than with the other 08_07 tables, so
		// they are merged later than their names suggest.
		this.putAll(new SanRmiClassID_08_07_02());
		this.putAll(new SanRmiClassID_08_07_06());
		// This is the last table merged; a new table needs its own putAll line here to appear in
		// the combined set.
		this.putAll(new SanRmiClassID_09_02_02());
		
	}
	

}
