/*
 * Bundles the switches of one read into a mutable holder; every flag defaults to false except
 * dataOverLimitThrowErr, and the fetch limit starts at one million.
 */
package kd.epm.eb.common.olapdao;

/**
 * Flags of a read.
 */
public class OlapReadOption {

    /** The first relation row holds dimensions, not members. */
    private boolean hasDimHead;
    /** Non-leaf members are not summed from their leaves: only stored cells come back. */
    private boolean excludeDynamicCalcResult;
    /** Rows of member numbers only, for the member combinations that hold data. */
    private boolean floatMember;
    /** Row columns the caller blanks out. */
    private int[] excludes;
    /**
     * Limit on the data a read fetches, 1,000,000 unless set; it is held as a long, so values past
     * the int range fit.
     */
    private long fetchOlapDataLimit = 1000000L;
    private boolean dataOverLimitThrowErr = true;

    public boolean isHasDimHead() {
        return hasDimHead;
    }

    public void setHasDimHead(boolean hasDimHead) {
        this.hasDimHead = hasDimHead;
    }

    public boolean isExcludeDynamicCalcResult() {
        return excludeDynamicCalcResult;
    }

    public void setExcludeDynamicCalcResult(boolean excludeDynamicCalcResult) {
        this.excludeDynamicCalcResult = excludeDynamicCalcResult;
    }

    public boolean isFloatMember() {
        return floatMember;
    }

    public void setFloatMember(boolean floatMember) {
        this.floatMember = floatMember;
    }

    /**
     * Returns the stored array itself, null when never set, so a caller that changes it changes
     * this option too.
     */
    public int[] getExcludes() {
        return excludes;
    }

    public void setExcludes(int[] excludes) {
        this.excludes = excludes;
    }

    public long getFetchOlapDataLimit() {
        return fetchOlapDataLimit;
    }

    public void setFetchOlapDataLimit(long fetchOlapDataLimit) {
        this.fetchOlapDataLimit = fetchOlapDataLimit;
    }

    public boolean isDataOverLimitThrowErr() {
        return dataOverLimitThrowErr;
    }
}
