package kd.epm.eb.common.template;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The members a report template covers: page and view members outside the grid, the dimensions
 * of its variables, and per area the row/column members and row member relations.
 */
public class TemplateMemberModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<String, Set<String>> pageMember = new HashMap<>();
    private Map<String, Set<String>> viewMember = new HashMap<>();
    private Set<String> varDimSet = new HashSet<>();
    private List<AreaMemberRel> areaMemberRelList = new ArrayList<>();

    public Map<String, Set<String>> getPageMember() {
        return pageMember;
    }

    public void setPageMember(Map<String, Set<String>> pageMember) {
        this.pageMember = pageMember;
    }

    public Map<String, Set<String>> getViewMember() {
        return viewMember;
    }

    public void setViewMember(Map<String, Set<String>> viewMember) {
        this.viewMember = viewMember;
    }

    public Set<String> getVarDimSet() {
        return varDimSet;
    }

    public void setVarDimSet(Set<String> varDimSet) {
        this.varDimSet = varDimSet;
    }

    public List<AreaMemberRel> getAreaMemberRelList() {
        return areaMemberRelList;
    }

    public void setAreaMemberRelList(List<AreaMemberRel> areaMemberRelList) {
        this.areaMemberRelList = areaMemberRelList;
    }

    /**
     * One data area of the template.
     */
    public static class AreaMemberRel implements Serializable {

        private static final long serialVersionUID = 1L;

        private int areaIndex;
        /** -1 when the area does not float. */
        private int floatOnWhere = -1;
        private Map<String, Set<String>> rowColMember = new HashMap<>();
        /** Dimensions of the row relations, in the order of each row's members. */
        private List<String> rowMemberRelDims = new ArrayList<>();
        private List<String[]> rowMemberRelList = new ArrayList<>();

        public int getAreaIndex() {
            return areaIndex;
        }

        public void setAreaIndex(int areaIndex) {
            this.areaIndex = areaIndex;
        }

        public int getFloatOnWhere() {
            return floatOnWhere;
        }

        public void setFloatOnWhere(int floatOnWhere) {
            this.floatOnWhere = floatOnWhere;
        }

        public Map<String, Set<String>> getRowColMember() {
            return rowColMember;
        }

        public void setRowColMember(Map<String, Set<String>> rowColMember) {
            this.rowColMember = rowColMember;
        }

        public List<String> getRowMemberRelDims() {
            return rowMemberRelDims;
        }

        public void setRowMemberRelDims(List<String> rowMemberRelDims) {
            this.rowMemberRelDims = rowMemberRelDims;
        }

        public List<String[]> getRowMemberRelList() {
            return rowMemberRelList;
        }

        public void setRowMemberRelList(List<String[]> rowMemberRelList) {
            this.rowMemberRelList = rowMemberRelList;
        }
    }
}
