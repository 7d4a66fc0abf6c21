/*
 * Carries two independent flags for a store-side rule run; both default to false, are read and
 * written through plain accessors, and nothing here checks one against the other.
 */
package kd.epm.eb.common.olapdao;

/**
 * Flags of a rule run inside the store.
 */
public class OlapExecuteOption {

    /** Every scope cell is computed: an empty result clears the cell instead of leaving it. */
    private boolean fullComputeMode;
    /** calcRule returns the cells it changed. */
    private boolean returnChangeData;

    public boolean isFullComputeMode() {
        return fullComputeMode;
    }

    public void setFullComputeMode(boolean fullComputeMode) {
        this.fullComputeMode = fullComputeMode;
    }

    public boolean isReturnChangeData() {
        return returnChangeData;
    }

    public void setReturnChangeData(boolean returnChangeData) {
        this.returnChangeData = returnChangeData;
    }
}
