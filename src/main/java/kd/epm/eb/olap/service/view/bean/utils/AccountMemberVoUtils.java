/*
 * Adds nothing to MemberVoUtils and only passes a SaveMemberContext up, so Account rows are
 * compared on name and roll-up sign.
 */
package kd.epm.eb.olap.service.view.bean.utils;

import kd.epm.eb.olap.service.view.context.SaveMemberContext;

/**
 * Member row comparison for the Account dimension: the fields of MemberVoUtils.
 */
public class AccountMemberVoUtils extends MemberVoUtils {

    public AccountMemberVoUtils(SaveMemberContext context) {
        super(context);
    }
}
