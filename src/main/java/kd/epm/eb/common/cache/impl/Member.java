/*
 * Cached member whose stored fields sit in a props map from the member row, while parent,
 * children, long number and level are set by MemberTree.build for the one tree that holds the
 * member. Accessors read props on each call, and the child links give getAllMembers its pre-order
 * walk.
 */
package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.enums.AggOprtEnum;

/**
 * A member of a dimension or of a view. Its place in the tree (parent, children, long number) belongs
 * to the dimension or view that holds it; the other fields are the stored member fields.
 */
public class Member extends BaseCache {
    /**
     * Shared with copies made by copy(), so a view member and its dimension original read the same
     * fields.
     */
    private final Map<String, Object> props;
    Member parent;
    final List<Member> children = new ArrayList<>();
    String longNumber;
    int level;

    public Member(Long id, String number, String name, Map<String, Object> props) {
        super(id, number, name);
        this.props = props;
    }

    /** A stored member field, as text. */
    public String getPropertyValue(String key) {
        Object value = props.get(key);
        return value == null ? null : value.toString();
    }

    public Member getParent() {
        return parent;
    }

    public List<Member> getChildren() {
        return children;
    }

    /** Numbers from the root down to this member, joined by "!". */
    public String getLongNumber() {
        return longNumber;
    }

    /** 1 for the root. */
    public int getLevel() {
        return level;
    }

    public boolean isLeaf() {
        return children.isEmpty();
    }

    /** This member and all its descendants, in tree order. */
    public List<Member> getAllMembers() {
        List<Member> list = new ArrayList<>();
        list.add(this);
        for (Member child : children) {
            list.addAll(child.getAllMembers());
        }
        return list;
    }

    /** The roll-up sign, see AggOprtEnum. */
    public String getAggType() {
        return getPropertyValue("aggoprt");
    }

    /** Whether the member rolls up (its roll-up sign is not SKIP). */
    public boolean hasAgg() {
        return !AggOprtEnum.SKIP.getSign().equals(getAggType());
    }

    /** Metric data type, see MetricDataTypeEnum. */
    public String getDatatype() {
        return getPropertyValue("datatype");
    }

    public int getDecimalnum() {
        Object value = props.get("decimalnum");
        // An absent value gives 0; a value that is not integer text makes parseInt throw
        // NumberFormatException.
        return value == null ? 0 : Integer.parseInt(value.toString());
    }

    /** The dataset an account belongs to; null when none is set. */
    public Long getDatasetId() {
        Object value = props.get("dataset");
        // Both a missing value and a stored 0 mean no dataset, so callers get null for either.
        return value == null || "0".equals(value.toString()) ? null : Long.valueOf(value.toString());
    }

    /** See MemberSourceEnum. */
    public String getSource() {
        return getPropertyValue("source");
    }

    /**
     * New object with fresh, empty tree links but the same props, so placing it in a view tree
     * leaves the dimension's parent, children and long number untouched.
     */
    Member copy() {
        return new Member(getId(), getNumber(), getName(), props);
    }
}
