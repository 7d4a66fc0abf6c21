/*
 * Holds the context that supplies the model cache and the dimension number. getMember looks a
 * member up through it and wraps the result, and checkUpdate tells whether a row's name or roll-up
 * sign would change the stored member. The per-dimension subclasses add no behaviour.
 */
package kd.epm.eb.olap.service.view.bean.utils;

import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.olap.service.view.bean.DimensionViewMember;
import kd.epm.eb.olap.service.view.bean.vo.MemberExcelVO;
import kd.epm.eb.olap.service.view.context.MemberContext;

/**
 * Compares an imported member row with the stored member. A blank cell of the row leaves the field
 * as it is, so it is no change. A moved parent is judged by the caller (updateParent flags).
 */
public class MemberVoUtils {

    protected final MemberContext context;

    public MemberVoUtils(MemberContext context) {
        this.context = context;
    }

    /**
     * The stored member of the context's dimension with this number, in the view (the dimension itself
     * when viewId is null); null when there is none.
     */
    public DimensionViewMember getMember(Long viewId, String number) {
        // The cache is asked on every call; nothing is kept here.
        Member member = context.getModelCache().getMember(context.getDimNumber(), viewId, number);
        return member == null ? null : new DimensionViewMember(member);
    }

    public boolean checkUpdate(MemberExcelVO vo, DimensionViewMember current) {
        // current must not be null, so a row with no stored member has to be handled before this
        // call. The check stops at a changed name. For example, row name "Cash" with a blank sign
        // against stored "Cash" gives false, and against stored "Bank" gives true.
        return changed(vo.getName(), current.getName()) || changed(vo.getAggoprt(), current.getAggoprt());
    }

    /**
     * The same fields, compared with the member as the edited view holds it.
     */
    public boolean checkViewUpdate(MemberExcelVO vo, DimensionViewMember current) {
        return checkUpdate(vo, current);
    }

    protected static boolean changed(String text, String stored) {
        // Null and empty texts are never a change. A text of only spaces is not empty, so it is
        // compared. The comparison is case-sensitive, so "cash" against "Cash" counts as a change.
        return text != null && !text.isEmpty() && !text.equals(stored);
    }
}
