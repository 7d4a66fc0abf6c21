/*
 * Holds one rule's MDX translation, the rule it came from, and two flags about its right side.
 * Everything is fixed at construction except hasVirMember, which defaults to false and is set
 * afterwards through setHasVirMember.
 */
package kd.epm.eb.olap.impl.bizrule.entity;

/**
 * A rule turned into MDX for the MDX engine: the left member expression and the right expression.
 */
public class RuleCalcContext {

    private final RuleDto ruleDto;
    /** Name of the rule's member scope; an expanded rule is named {@code <number>cvt<i>}. */
    private final String number;
    private final String mdxLeft;
    private final String mdxRight;
    /** The right side holds a number literal. */
    private final boolean rightHasNumber;
    /** The right side holds a function whose value is calculated. */
    private final boolean rightHasCalcFuncValue;
    private boolean hasVirMember;

    /**
     * The number passed here can differ from ruleDto.getNumber() for an expanded rule (such as
     * R01cvt1), so code naming the member scope must read getNumber of this context, not of the
     * rule.
     */
    public RuleCalcContext(RuleDto ruleDto, String number, String mdxLeft, String mdxRight, boolean rightHasNumber,
                           boolean rightHasCalcFuncValue) {
        this.ruleDto = ruleDto;
        this.number = number;
        this.mdxLeft = mdxLeft;
        this.mdxRight = mdxRight;
        this.rightHasNumber = rightHasNumber;
        this.rightHasCalcFuncValue = rightHasCalcFuncValue;
    }

    public RuleDto getRuleDto() {
        return ruleDto;
    }

    public String getNumber() {
        return number;
    }

    public String getMdxLeft() {
        return mdxLeft;
    }

    public String getMdxRight() {
        return mdxRight;
    }

    public boolean isRightHasNumber() {
        return rightHasNumber;
    }

    public boolean isRightHasCalcFuncValue() {
        return rightHasCalcFuncValue;
    }

    public boolean isHasVirMember() {
        // Reads false for any context whose setter was never called.
        return hasVirMember;
    }

    public void setHasVirMember(boolean hasVirMember) {
        this.hasVirMember = hasVirMember;
    }
}
