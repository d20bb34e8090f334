package lanvivan.sn2.model.data.volume;

import com.elbelio.lanvivan.data.SanDataException;
import com.elbelio.lanvivan.data.SanObject;

import lanvivan.sn2.model.SJmoException;
import lanvivan.sn2.model.SJmoUtility;
import lanvivan.sn2.model.data.inf.SJmoData_IF;

/**
 * [機能概要] </BR>.
 * <p>
 * Thin Provisioning Volumes Status </BR>
 * </p>
 */
public class SJmoThinProvisioningVolumesStatus extends SJmoLdevIndex implements SJmoData_IF {

    /**
     * Keep this value fixed, or instances serialized under it no longer deserialize.
     */
    static final long serialVersionUID = 8709742764345464681L;

    /**
     * データ格納状況.
     */
    private int iDataSavingStatus = -1;

    /**
     * 進捗率.
     */
    private int iDataSavingStatusProgress = -1;

    /**
     * 非同期削除状態.
     */
    private boolean bDataSavingAsyncDeletingStatus = false;

    /**
     * Get iDataSavingStatus.
     * 
     * @return the iDataSavingStatus
     */
    public int getIDataSavingStatus() {
        // Stays -1 when the no-argument constructor was used and nothing was set.
        return this.iDataSavingStatus;
    }

    /**
     * Set iDataSavingStatus.
     * 
     * @param value set iDataSavingStatus
     */
    public void setIDataSavingStatus(int value) {
        this.iDataSavingStatus = value;
    }

    /**
     * Get the iDataSavingStatusProgress.
     * 
     * @return the iDataSavingStatusProgress
     */
    public int getIDataSavingStatusProgress() {
        return this.iDataSavingStatusProgress;
    }

    /**
     * Set the iDataSavingStatusProgress.
     * 
     * @param value the value to set
     */
    public void setIDataSavingStatusProgress(int value) {
        this.iDataSavingStatusProgress = value;
    }

    /**
     * Get bDataSavingAsyncDeletingStatus.
     * 
     * @return the bDataSavingAsyncDeletingStatus
     */
    public boolean getBDataSavingAsyncDeletingStatus() {
        return this.bDataSavingAsyncDeletingStatus;
    }

    /**
     * Set bDataSavingAsyncDeletingStatus.
     * 
     * @param value set bDataSavingAsyncDeletingStatus
     */
    public void setBDataSavingAsyncDeletingStatus(boolean value) {
        this.bDataSavingAsyncDeletingStatus = value;
    }

    /**
     * デフォルトコストラクタ.
     */
    public SJmoThinProvisioningVolumesStatus() {

    }

    /**
     * 引数付きコンストラクタ.
     * 
     * @param sanObj SanObject
     * @throws SJmoException SJmoException
     * @throws SanDataException SanDataException
     */
    public SJmoThinProvisioningVolumesStatus(SanObject sanObj) throws SJmoException, SanDataException {
        super();
        if (null != sanObj) {

            // The array must have at least three elements or this throws. Each element is narrowed
            // to short, so a value above 32767 wraps; for example, 70000 becomes 4464.
            int[] iLdevId = sanObj.getIntArray("Id");
            // ID=iLdevId[0]:iLdevId[1]:iLdevId[2]

            this.setLdevIndex((short)iLdevId[0], (short)iLdevId[1], (short)iLdevId[2]);

            // These literal keys equal KEY_DATASAVINGSTATUS, KEY_DATASAVINGSTATUSPROGRESS and
            // KEY_DATASAVINGASYNCDELETINGSTATUS in SJmoKeyValueDefine_IF, so a change on one side
            // must be made on both.
            this.setIDataSavingStatus(sanObj.getInt("DataSavingStatus"));
            this.setIDataSavingStatusProgress(sanObj.getInt("DataSavingStatusProgress"));
            this.setBDataSavingAsyncDeletingStatus(sanObj.getBoolean("DataSavingAsyncDeletingStatus"));

        } else {
            // A null source throws here instead of leaving the -1 defaults. Only the no-argument
            // constructor yields an object with unset values.
            throw SJmoUtility.getException(
                201,
                23,
                107000,
                getClass().getName(),
                "SJmoThinProvisioningVolumesStatus"
            );
        }
    }
}
