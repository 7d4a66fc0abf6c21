/*
 * Tree of members for one dimension view, filled by ModelCacheHelper; it adds nothing to
 * MemberTree except the NoViewDimNums set of dimension numbers.
 */
package kd.epm.eb.common.cache.impl;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.epm.eb.common.enums.SysDimensionEnum;

/** A view of a dimension: its own tree of members. */
public class View extends MemberTree {
    /** Dimensions that have no views. */
    public static final Set<String> NoViewDimNums = new HashSet<>(Arrays.asList(SysDimensionEnum.BudgetPeriod.getNumber(),
            SysDimensionEnum.Metric.getNumber(), "Version", "DataType", "AuditTrail", "ChangeType", "Currency"));

    public View(Long id, String number, String name) {
        super(id, number, name);
    }
}
