/*
 * Copies one LDEV's answer from the detail read into a local serializable object. LDKC, CU and
 * LDEV go into the fields inherited from RJiLDEVIndex, and everything else goes into private
 * fields here. The copy is made once, in the constructor, and the class adds no setters. Because
 * it implements the RJiVDEVIndex getters, it can be passed wherever a VDEV index is expected.
 */
package lanvivan.serverux.dataimpl;

import lanvivan.common.Robj_interface_RJiLDEVInfoDetail3;
import lanvivan.common.Robj_interface_RJiVDEVIndex;
import lanvivan.serversx.data.RJiLDEVIndex;

/**
 * Details of an LDEV, sorted as its index: its VDEV (parity group and VDEV number), emulation
 * type, size, volume flag and type, and its pool.
 */
public class RJiLDEVInfoDetail3 extends RJiLDEVIndex implements Robj_interface_RJiVDEVIndex {

	private static final long serialVersionUID = 1L;

	/**
	 * These fields are filled only by the copying constructor; the no-argument constructor leaves
	 * them at zero and false.
	 */
	private int iFB4;
	private int iPG;
	private int iVDEV;
	private int iEmulationType;
	private long lLDEVSize;
	private byte byVolumeFlag;
	private byte byVolumeType;
	private short sPoolID;
	private boolean bPoolVol;

	/**
	 * Creates details with no values.
	 */
	public RJiLDEVInfoDetail3() {
	}

	/**
	 * Creates the details of an LDEV as the management server's detail read answers them.
	 *
	 * @param detail the read's details
	 */
	public RJiLDEVInfoDetail3(Robj_interface_RJiLDEVInfoDetail3 detail) {
		// The first call on detail happens before any field is set, so a null detail throws
		// NullPointerException and leaves nothing half-copied.
		setSLDKC(detail.getSLDKC());
		setSCU(detail.getSCU());
		setSLDEV(detail.getSLDEV());
		iFB4 = detail.getIFB4();
		iPG = detail.getIPG();
		iVDEV = detail.getIVDEV();
		iEmulationType = detail.getIEmulationType();
		lLDEVSize = detail.getLLDEVSize();
		byVolumeFlag = detail.getByVolumeFlag();
		byVolumeType = detail.getByVolumeType();
		sPoolID = detail.getSPoolID();
		bPoolVol = detail.isBPoolVol();
	}

	/**
	 * This getter and the next two implement RJiVDEVIndex and return the values copied from the
	 * read.
	 */
	@Override
	public int getIFB4() {
		return iFB4;
	}

	@Override
	public int getIPG() {
		return iPG;
	}

	@Override
	public int getIVDEV() {
		return iVDEV;
	}

	/**
	 * Returns IEmulationType.
	 *
	 * @return the value
	 */
	public int getIEmulationType() {
		return iEmulationType;
	}

	/**
	 * Returns LLDEVSize, in KB (in cylinders for a mainframe volume).
	 *
	 * @return the value
	 */
	public long getLLDEVSize() {
		return lLDEVSize;
	}

	/**
	 * Returns ByVolumeFlag.
	 *
	 * @return the value
	 */
	public byte getByVolumeFlag() {
		return byVolumeFlag;
	}

	/**
	 * Returns ByVolumeType: 3 for a volume of a dynamic provisioning (AOU) pool.
	 *
	 * @return the value
	 */
	public byte getByVolumeType() {
		return byVolumeType;
	}

	/**
	 * Returns SPoolID.
	 *
	 * @return the value
	 */
	public short getSPoolID() {
		return sPoolID;
	}

	/**
	 * Returns BPoolVol, whether the LDEV is a volume of its pool.
	 *
	 * @return the value
	 */
	public boolean isBPoolVol() {
		return bPoolVol;
	}
}
