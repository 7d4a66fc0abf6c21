/*
 * Holds the members of one dimension or view as a tree plus a number index. build links each
 * member to its parent in stored order, then place walks each root depth-first to set level and
 * long number and to index members, so the index order is pre-order. Lookups and getAllMembers
 * read that index, so build must run before them.
 */
package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Members in a parent/child tree: the members of a dimension or of one of its views. */
public abstract class MemberTree extends BaseCache {
    /**
     * Number to member in pre-order; a repeated number keeps the later member but at the first
     * one's position.
     */
    private final Map<String, Member> members = new LinkedHashMap<>();
    private final List<Member> roots = new ArrayList<>();

    protected MemberTree(Long id, String number, String name) {
        super(id, number, name);
    }

    /**
     * Builds the tree. The members come in their stored order; parents maps a member to its parent
     * (absent for a root). Long numbers and levels follow from the parents.
     */
    void build(List<Member> ordered, Map<Member, Member> parents) {
        for (Member member : ordered) {
            Member parent = parents.get(member);
            member.parent = parent;
            if (parent == null) {
                // Children are attached in the order the members arrive, which fixes sibling
                // order.
                roots.add(member);
            } else {
                parent.children.add(member);
            }
        }
        for (Member root : roots) {
            place(root, null);
        }
    }

    private void place(Member member, Member parent) {
        member.level = parent == null ? 1 : parent.level + 1;
        // Example: root A with child B gives levels 1 and 2 and long numbers A and A!B.
        member.longNumber = parent == null ? member.getNumber() : parent.longNumber + "!" + member.getNumber();
        members.put(member.getNumber(), member);
        for (Member child : member.children) {
            place(child, member);
        }
    }

    /** The member with this number, or null. */
    public Member getMember(String number) {
        return number == null ? null : members.get(number);
    }

    public Member getRoot() {
        // First root in stored order; a tree with several roots returns only that one.
        return roots.isEmpty() ? null : roots.get(0);
    }

    /** All members, parents before children, siblings in their stored order. */
    public List<Member> getAllMembers() {
        return new ArrayList<>(members.values());
    }

    /** All members in tree order, which for periods is time order. */
    public List<Member> getAllMemberSort() {
        return getAllMembers();
    }

    /** The ancestors of the member, nearest first; empty for an unknown member. */
    public List<Member> getParents(String number) {
        List<Member> parents = new ArrayList<>();
        Member member = getMember(number);
        for (Member p = member == null ? null : member.parent; p != null; p = p.parent) {
            parents.add(p);
        }
        return parents;
    }
}
