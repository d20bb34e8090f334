/*
 * Declares the two yes-or-no checks for attribute and VTOC changes.
 */
package lanvivan.client.ldevguard.dctl;

public interface VrmLdevInterface {

	public boolean canChgAttribute();
	
	public boolean canChgVtoc();
	
}
