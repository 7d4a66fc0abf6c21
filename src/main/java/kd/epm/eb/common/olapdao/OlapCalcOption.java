/*
 * Holds a single mutable flag that defaults to false, so unless a caller sets it every computed
 * cell comes back.
 */
package kd.epm.eb.common.olapdao;

/**
 * Flags of a rule calculation: return only the changed cells, or every computed cell.
 */
public class OlapCalcOption {

    private boolean returnChangeData;

    public boolean isReturnChangeData() {
        return returnChangeData;
    }

    public void setReturnChangeData(boolean returnChangeData) {
        this.returnChangeData = returnChangeData;
    }
}
