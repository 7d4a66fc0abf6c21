/*
 * Dimension member tree plus its views, keyed by view id in load order. The view-aware methods
 * route through getTree, which falls back to the dimension's own members when the view id is null
 * or unknown, so a caller can always pass a view id. ModelCacheHelper fills the views after the
 * dimension's own tree is built.
 */
package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.enums.AggOprtEnum;

/** A dimension of the model: its member tree and its views. */
public class Dimension extends MemberTree {
    private final String shortNumber;
    private final String noneNumber;
    private final String fieldMapped;
    /**
     * Filled by ModelCacheHelper while loading; package-private so the loader can add to it.
     */
    final Map<Long, View> views = new LinkedHashMap<>();

    public Dimension(Long id, String number, String name, String shortNumber, String noneNumber, String fieldMapped) {
        super(id, number, name);
        this.shortNumber = shortNumber;
        this.noneNumber = noneNumber;
        this.fieldMapped = fieldMapped;
    }

    /** The dimension's name in MDX. */
    public String getShortNumber() {
        return shortNumber;
    }

    /** The dimension's "none" (default) member. */
    public String getNoneNumber() {
        return noneNumber;
    }

    /** The store field the dimension maps to. */
    public String getFieldMapped() {
        return fieldMapped;
    }

    /** The view with this id, or null (also for a null or 0 id). */
    public View getView(Long viewId) {
        return viewId == null ? null : views.get(viewId);
    }

    /** The members of the view, or of the dimension when the view is not found. */
    MemberTree getTree(Long viewId) {
        View view = getView(viewId);
        // Because of this fallback, a wrong view id yields dimension members rather than null.
        return view != null ? view : this;
    }

    /** The member of the view, or of the dimension when the view is not found. */
    public Member getMember(Long viewId, String number) {
        return getTree(viewId).getMember(number);
    }

    public List<Member> getAllMembers(Long viewId) {
        return getTree(viewId).getAllMembers();
    }

    /** Members that exist only in views, not in the dimension itself. */
    public List<Member> getViewMember() {
        List<Member> list = new ArrayList<>();
        for (View view : views.values()) {
            for (Member member : view.getAllMembers()) {
                // Checks the dimension's own tree, not the view's, since getMember with one
                // argument is the MemberTree lookup; a number found in two views is listed twice.
                if (getMember(member.getNumber()) == null) {
                    list.add(member);
                }
            }
        }
        return list;
    }

    /** Whether some member rolls up with another sign than ADD. */
    public boolean hasWeight() {
        // A null sign counts as no weight.
        return getAllMembers().stream().anyMatch(m -> m.getAggType() != null && !AggOprtEnum.ADD.getSign().equals(m.getAggType()));
    }

    /** The root and its descendants, parents first. */
    public List<Member> sortMembersPreOrder(Member root) {
        return root == null ? new ArrayList<>() : root.getAllMembers();
    }
}
