/*
 * Serializable holder of a list of per-dimension members, with a lookup that scans the list for
 * the first entry whose dimension number matches.
 */
package kd.epm.eb.common.dao.formula;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A member tuple referenced by a formula or a rule function: one member per referenced dimension.
 * Stored as JSON in function values, or as Base64 after FunctionServiceHelper fills it in.
 */
public class FormulaMemberPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts empty, so a new instance answers null for every dimension until members are set.
     */
    private List<DimMemberPojo> refDimMembers = new ArrayList<>();

    public List<DimMemberPojo> getRefDimMembers() {
        return refDimMembers;
    }

    public void setRefDimMembers(List<DimMemberPojo> refDimMembers) {
        this.refDimMembers = refDimMembers;
    }

    /** The referenced member of this dimension, or null. */
    public DimMemberPojo getRefDimMemberByDimNum(String dimNumber) {
        // dimNumber must not be null, since equals is called on it; when two entries share a
        // dimension, the earliest one wins.
        for (DimMemberPojo member : refDimMembers) {
            if (dimNumber.equals(member.getDimNumber())) {
                return member;
            }
        }
        return null;
    }
}
