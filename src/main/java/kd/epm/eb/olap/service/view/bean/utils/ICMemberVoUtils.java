/*
 * Adds nothing to MemberVoUtils and only passes a SaveMemberContext up, so InternalCompany rows
 * are compared on name and roll-up sign.
 */
package kd.epm.eb.olap.service.view.bean.utils;

import kd.epm.eb.olap.service.view.context.SaveMemberContext;

/**
 * Member row comparison for the InternalCompany dimension: the fields of MemberVoUtils.
 */
public class ICMemberVoUtils extends MemberVoUtils {

    public ICMemberVoUtils(SaveMemberContext context) {
        super(context);
    }
}
