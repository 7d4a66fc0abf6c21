// Stand-in for a dimension member of the MDX engine (kd.epm.eb.algo.olap.Member).
package kd.epm.eb.algo.olap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A member: name (the member number), caption (display name), parent, children and properties.
 * Each dimension also has one null member, which stands for "no member" (isNull()).
 */
public class Member {

    private final Dimension dimension;
    private final String name;
    private final String caption;
    private final Member parent;
    private final int depth;
    private final List<Member> children = new ArrayList<>();
    private final Map<String, Object> properties = new HashMap<>();

    Member(Dimension dimension, Member parent, String name, String caption) {
        this.dimension = dimension;
        this.parent = parent;
        this.name = name;
        this.caption = caption;
        this.depth = parent == null ? 0 : parent.depth + 1;
    }

    public Dimension getDimension() {
        return dimension;
    }

    public String getName() {
        return name;
    }

    public String getCaption() {
        return caption;
    }

    /** The parent, or null for a root member. */
    public Member getParent() {
        return parent;
    }

    public List<Member> getChildren() {
        return children;
    }

    public int getDepth() {
        return depth;
    }

    public boolean isNull() {
        return this == dimension.getNullMember();
    }

    public boolean isLeaf() {
        return children.isEmpty();
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    /** True if this member is a strict ancestor of m. */
    public boolean isAncestorOf(Member m) {
        for (Member p = m.parent; p != null; p = p.parent) {
            if (p == this) {
                return true;
            }
        }
        return false;
    }

    /** The member n places before this one on its level (after it for negative n), or the null member. */
    public Member lag(int n) {
        if (isNull()) {
            return this;
        }
        List<Member> level = dimension.getLevelMembers(depth);
        int i = level.indexOf(this) - n;
        return i >= 0 && i < level.size() ? level.get(i) : dimension.getNullMember();
    }

    @Override
    public String toString() {
        return name;
    }
}
