/*
 * Map keys for the values stored on a rule function; several constants document how their value is
 * encoded, such as Base64 or JSON.
 */
package kd.epm.eb.common.enums.ruleFunctionEnums;

/**
 * Keys of the values stored on a rule function ({@code RuleFunction.getAllVals()}).
 */
public enum FunctionItemEnum {
    /** Dimension number the function works on. */
    DIMENSIONLIST("dimensionlist"),
    /** Comma-separated member numbers. */
    DIMEMBER("dimmember"),
    /** Base64 of a {@code List<MemberCondition>}. */
    DIMEMBERRANGE("dimmemberrange"),
    /** JSON of a {@code FormulaMemberPojo}: the member tuple whose value is read. */
    DIMGROUP("dimgroup"),
    DIMGROUP2("dimgroup2"),
    /** JSON of a nested rule function. */
    STRINGFUN("stringfun"),
    /** Dataset number. */
    DATASET("dataset"),
    ACCOUNT("account"),
    TAXRATE("taxrate"),
    CONFIRMPERIOD("confirmperiod"),
    RETURNPERIOD("returnperiod"),
    RETURNPERIODNUM("returnperiodnum"),
    RETURNENTITY("returnentity"),
    RETURNCYCLE("returncycle"),
    RETURNSCALE("returnscale");

    /**
     * The text to use as the map key; it is always the constant name in lower case, e.g.
     * "returnperiodnum".
     */
    private final String key;

    FunctionItemEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
