/*
 * Immutable value holding the start and end CC/HH of a VTOC area plus a track size, each read back
 * through a plain getter.
 */
package lanvivan.client.ldevguard.dctl;

public class RJDGDVtocArea {

	private final int startCC;
	private final int startHH;
	private final int endCC;
	private final int endHH;
	private final int trackSize;

	public RJDGDVtocArea(int startCC, int startHH, int endCC, int endHH, int trackSize) {
		this.startCC = startCC;
		this.startHH = startHH;
		this.endCC = endCC;
		this.endHH = endHH;
		this.trackSize = trackSize;		
	}

	/**
	 * Sets the track size to 0 for callers that only know the bounds of the area.
	 */
	public RJDGDVtocArea(int startCC, int startHH, int endCC, int endHH) {
		this(startCC, startHH, endCC, endHH, 0);
	}

	public int getStartCC() {
		return this.startCC;
	}

	public int getStartHH() {
		return this.startHH;
	}

	public int getEndCC() {
		return this.endCC;
	}

	public int getEndHH() {
		return this.endHH;
	}

	public int getTrackSize() {
		return this.trackSize;
	}

}
