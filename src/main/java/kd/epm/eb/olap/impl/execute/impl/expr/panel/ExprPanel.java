/*
 * Carries one display piece of a formula. Key, type and member flag are fixed at construction.
 * Show text and value, and back-stage key and seq, are set later by paired setters, and each call
 * replaces both fields of its pair. Until addBackStageKeyAndSeq runs, backStageKey is null and seq
 * is 0, so a piece with no function link reads as such.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.panel;

import java.io.Serializable;

/**
 * One display piece of a formula. A function's pieces carry the function key and their position
 * in it (back-stage key and seq), so the piece can be linked back to its function.
 */
public class ExprPanel implements Serializable {

    private final String key;
    private final ExprPanelType type;
    /**
     * Set true for item pieces built by MdxMemberExpr.
     */
    private final boolean member;
    private String showString;
    private String value;
    private String backStageKey;
    private int seq;

    public ExprPanel(String key, ExprPanelType type, boolean member) {
        this.key = key;
        this.type = type;
        this.member = member;
    }

    public void addShowStringAndValue(String showString, String value) {
        this.showString = showString;
        this.value = value;
    }

    public void addBackStageKeyAndSeq(String backStageKey, int seq) {
        this.backStageKey = backStageKey;
        this.seq = seq;
    }

    public String getKey() {
        return key;
    }

    public ExprPanelType getType() {
        return type;
    }

    public boolean isMember() {
        return member;
    }

    public String getShowString() {
        return showString;
    }

    public String getValue() {
        return value;
    }

    public String getBackStageKey() {
        return backStageKey;
    }

    public int getSeq() {
        return seq;
    }
}
