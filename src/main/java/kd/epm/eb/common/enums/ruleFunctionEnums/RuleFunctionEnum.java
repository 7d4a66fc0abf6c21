/*
 * Every rule function the formula language knows, each tagged with the kind of result it returns.
 * Lookup is by exact, case-sensitive name, so the spelling of each constant is part of the formula
 * syntax.
 */
package kd.epm.eb.common.enums.ruleFunctionEnums;

/**
 * The rule functions. The constant name is the function name written in a formula, as
 * {@code @Name(args)} or inside a function key {@code F`Name`n}.
 */
public enum RuleFunctionEnum {
    CurrMBR(RuleFunctionTypeEnum.Member),
    GetName(RuleFunctionTypeEnum.String),
    GetNumber(RuleFunctionTypeEnum.String),
    Parent(RuleFunctionTypeEnum.Member),
    Ancestor(RuleFunctionTypeEnum.Member),
    Sibling(RuleFunctionTypeEnum.MemberSet),
    Children(RuleFunctionTypeEnum.MemberSet),
    Relative(RuleFunctionTypeEnum.MemberSet),
    XRange(RuleFunctionTypeEnum.MemberSet),
    Attribute(RuleFunctionTypeEnum.MemberSet),
    GetAttribute(RuleFunctionTypeEnum.String),
    IsAttribute(RuleFunctionTypeEnum.Bool),
    Prior(RuleFunctionTypeEnum.Member),
    Member(RuleFunctionTypeEnum.Member),
    Right(RuleFunctionTypeEnum.String),
    Concat(RuleFunctionTypeEnum.String),
    SumRange(RuleFunctionTypeEnum.Numeric),
    /**
     * AVGRange and AVGRangeS are distinct functions; the trailing S is part of the name a formula
     * must use.
     */
    AVGRange(RuleFunctionTypeEnum.Numeric),
    AVGRangeS(RuleFunctionTypeEnum.Numeric),
    MinRange(RuleFunctionTypeEnum.Numeric),
    Min(RuleFunctionTypeEnum.Numeric),
    Max(RuleFunctionTypeEnum.Numeric),
    Year(RuleFunctionTypeEnum.Numeric),
    Month(RuleFunctionTypeEnum.Numeric),
    Date(RuleFunctionTypeEnum.Numeric),
    DateDif(RuleFunctionTypeEnum.Numeric),
    PeriodShift(RuleFunctionTypeEnum.Numeric),
    Round(RuleFunctionTypeEnum.Numeric),
    RoundUP(RuleFunctionTypeEnum.Numeric),
    RecognitionP(RuleFunctionTypeEnum.Numeric),
    RecognitionSP(RuleFunctionTypeEnum.Numeric),
    RecognitionPC(RuleFunctionTypeEnum.Numeric),
    Count(RuleFunctionTypeEnum.Numeric),
    IsChild(RuleFunctionTypeEnum.Bool);

    /**
     * The result kind, e.g. Children yields a MemberSet, GetName a String and IsChild a Bool.
     */
    private final RuleFunctionTypeEnum functionType;

    RuleFunctionEnum(RuleFunctionTypeEnum functionType) {
        this.functionType = functionType;
    }

    /**
     * Returns the constant name itself, so renaming a constant changes which formula text it
     * answers to.
     */
    public String getName() {
        return name();
    }

    public RuleFunctionTypeEnum getFunctionType() {
        return functionType;
    }

    /** The function of this name, or null when there is none. */
    public static RuleFunctionEnum getFunctionEnumByNameNoError(String name) {
        for (RuleFunctionEnum function : values()) {
            if (function.name().equals(name)) {
                return function;
            }
        }
        return null;
    }
}
