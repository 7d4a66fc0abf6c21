package kd.epm.eb.olap.service.view.bean.utils;

import kd.epm.eb.olap.service.view.context.SaveMemberContext;

/**
 * Member row comparison for the user-defined member tree dimension: the fields of MemberVoUtils.
 */
public class UserDefinedMemberVoUtils extends MemberVoUtils {

    public UserDefinedMemberVoUtils(SaveMemberContext context) {
        super(context);
    }
}
