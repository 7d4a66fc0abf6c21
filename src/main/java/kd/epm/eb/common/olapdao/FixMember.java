/*
 * Pairs one dimension number with the member number it is fixed to; both are set once in the
 * constructor and never change, and the pair is serializable for transport.
 */
package kd.epm.eb.common.olapdao;

import java.io.Serializable;

/**
 * A dimension held at one member for a whole read, write or calculation.
 */
public class FixMember implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String dimNumber;
    private final String memberNumber;

    public FixMember(String dimNumber, String memberNumber) {
        this.dimNumber = dimNumber;
        this.memberNumber = memberNumber;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public String getMemberNumber() {
        return memberNumber;
    }
}
