/*
 * Each constant carries a code and a range flag; the one-argument constructor uses the constant's
 * own name as its code, the two-argument one an explicit code.
 */
package kd.epm.eb.common.rule.edit;

/**
 * Functions that change how the expressions inside them are checked.
 */
public enum ToolEnum {
    SumRange(true),
    AVGRange(true),
    AVGRangeS(true),
    MinRange(true),
    PeriodShift(false),
    GetName(false),
    GetNumber(false),
    Right(false),
    Concat(false),
    /**
     * Its code, RoundUP, differs in case from the constant name, so matching by getCode and by
     * name() give different results.
     */
    ROUNDUP("RoundUP", false);

    private final String code;
    /** A range (aggregating, mathematical) function: member-set functions may be used inside it. */
    private final boolean range;

    ToolEnum(boolean range) {
        this.code = name();
        this.range = range;
    }

    ToolEnum(String code, boolean range) {
        this.code = code;
        this.range = range;
    }

    public String getCode() {
        return code;
    }

    /**
     * True when the enclosing function accepts member-set functions; false for none.
     */
    public static boolean rangeFunctionBoolean(ToolEnum toolEnum) {
        // Null, meaning no enclosing function, gives false.
        return toolEnum != null && toolEnum.range;
    }

    /**
     * True when the enclosing function is a mathematical one, which XRange may be nested in.
     */
    public static boolean mathFunctionBoolean(ToolEnum toolEnum) {
        return toolEnum != null && toolEnum.range;
    }
}
