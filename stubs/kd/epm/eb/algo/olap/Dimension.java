// Stand-in for a dimension of the MDX engine (kd.epm.eb.algo.olap.Dimension).
package kd.epm.eb.algo.olap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A dimension: name (the short number used in MDX), caption (the dimension number), its member
 * trees and a null member. Member names are unique within a dimension.
 */
public class Dimension {

    private final String name;
    private final String caption;
    private final int ordinal;
    private final Member nullMember;
    private final List<Member> roots = new ArrayList<>();
    private final Map<String, Member> members = new LinkedHashMap<>();
    private List<List<Member>> levels;
    private Member defaultMember;

    public Dimension(String name, String caption, int ordinal) {
        this.name = name;
        this.caption = caption;
        this.ordinal = ordinal;
        this.nullMember = new Member(this, null, "#null", "#null");
    }

    /**
     * Adds a member under the member named parentName (null for a root). Siblings keep the order
     * in which they are added; that order also gives Lag and ranges.
     */
    public Member addMember(String parentName, String name, String caption) throws OlapException {
        if (members.containsKey(name)) {
            throw new OlapException("Member '" + name + "' is already in dimension '" + this.name + "'");
        }
        Member parent = null;
        if (parentName != null) {
            parent = members.get(parentName);
            if (parent == null) {
                throw new OlapException("Parent member '" + parentName + "' not found in dimension '" + this.name + "'");
            }
        }
        Member m = new Member(this, parent, name, caption);
        (parent == null ? roots : parent.getChildren()).add(m);
        members.put(name, m);
        levels = null;
        return m;
    }

    public String getName() {
        return name;
    }

    public String getCaption() {
        return caption;
    }

    /** Position of the dimension in the cube, and in each cell's member context. */
    public int getOrdinal() {
        return ordinal;
    }

    /** The member of that name, or null. */
    public Member getMember(String name) {
        return members.get(name);
    }

    public List<Member> getRootMembers() {
        return roots;
    }

    /** The member a query that does not name this dimension reads at; null: the first root. */
    public Member getDefaultMember() {
        return defaultMember;
    }

    public void setDefaultMember(Member defaultMember) {
        this.defaultMember = defaultMember;
    }

    public Member getNullMember() {
        return nullMember;
    }

    /** The members at a depth (0 = roots), in tree pre-order. */
    public List<Member> getLevelMembers(int depth) {
        if (levels == null) {
            levels = new ArrayList<>();
            for (Member r : roots) {
                addLevels(r);
            }
        }
        return depth < levels.size() ? levels.get(depth) : new ArrayList<>();
    }

    private void addLevels(Member m) {
        while (levels.size() <= m.getDepth()) {
            levels.add(new ArrayList<>());
        }
        levels.get(m.getDepth()).add(m);
        for (Member c : m.getChildren()) {
            addLevels(c);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
