/*
 * Wraps a cached Member and exposes only its number, name and roll-up sign, reading them from the
 * member on each call.
 */
package kd.epm.eb.olap.service.view.bean;

import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.AggOprtEnum;

/**
 * A stored member of a dimension or of one of its views, as an imported row is compared with it.
 */
public class DimensionViewMember {

    private final Member member;

    public DimensionViewMember(Member member) {
        this.member = member;
    }

    public String getNumber() {
        return member.getNumber();
    }

    public String getName() {
        return member.getName();
    }

    /** The roll-up sign; a member stored without one adds up. */
    public String getAggoprt() {
        // Defaulting here makes a stored null compare equal to an imported ADD sign rather than
        // counting as a change.
        return member.getAggType() == null ? AggOprtEnum.ADD.getSign() : member.getAggType();
    }
}
