/*
 * Adds nothing to MemberVoUtils and only passes a SaveMemberContext up, so Entity rows are
 * compared on name and roll-up sign.
 */
package kd.epm.eb.olap.service.view.bean.utils;

import kd.epm.eb.olap.service.view.context.SaveMemberContext;

/**
 * Member row comparison for the Entity dimension: the fields of MemberVoUtils.
 */
public class EntityMemberVoUtils extends MemberVoUtils {

    public EntityMemberVoUtils(SaveMemberContext context) {
        super(context);
    }
}
