/*
 * Serializable holder for a single string, the execution scope; it does no parsing, so the text
 * must be set already unpacked.
 */
package kd.epm.eb.olap.impl.bizrule.entity;

import java.io.Serializable;

/**
 * The unpacked execute log of a rule instance detail.
 */
public class RuleInstanceDetailBigText implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Execution scope. */
    private String exescope;

    public String getExescope() {
        return exescope;
    }

    public void setExescope(String exescope) {
        this.exescope = exescope;
    }
}
