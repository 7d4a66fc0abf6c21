/*
 * Collects the switches of one write in a mutable holder; returnChangeData, increment and
 * ignoreZeroValue start false, while dataLockThrowErr and validPerm start true.
 */
package kd.epm.eb.common.olapdao;

/**
 * Flags of a write.
 */
public class OlapWriteOption {

    /** The caller wants the changed cells back (ShrekDB.queryTransData). */
    private boolean returnChangeData;
    /**
     * Starts true; setDataLockThrowErr is the only way to change it.
     */
    private boolean dataLockThrowErr = true;
    /** Read by the save template: filter the cells by write permission first. */
    private boolean validPerm = true;
    /** Numbers are added to the stored value instead of replacing it. */
    private boolean increment;
    /** A zero is written as an empty cell. */
    private boolean ignoreZeroValue;

    public boolean isReturnChangeData() {
        return returnChangeData;
    }

    public void setReturnChangeData(boolean returnChangeData) {
        this.returnChangeData = returnChangeData;
    }

    public void setDataLockThrowErr(boolean dataLockThrowErr) {
        this.dataLockThrowErr = dataLockThrowErr;
    }

    public boolean isValidPerm() {
        return validPerm;
    }

    public boolean isIncrement() {
        return increment;
    }

    public void setIncrement(boolean increment) {
        this.increment = increment;
    }

    /**
     * Independent of increment: both may be set on the same write, and nothing here orders or
     * rejects the pair.
     */
    public boolean isIgnoreZeroValue() {
        return ignoreZeroValue;
    }

    public void setIgnoreZeroValue(boolean ignoreZeroValue) {
        this.ignoreZeroValue = ignoreZeroValue;
    }
}
