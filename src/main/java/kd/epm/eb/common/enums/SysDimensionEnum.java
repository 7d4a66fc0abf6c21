/*
 * Fixed system dimensions, each pairing its full number with a short number; a static lookup names
 * the member entity.
 */
package kd.epm.eb.common.enums;

/**
 * System dimensions of a model: the dimension number (as the cache and the store know it), the short
 * number (the MDX head of the dimension) and the entity that holds its members.
 */
public enum SysDimensionEnum {
    Entity("Entity", "Entity"),
    Account("Account", "Account"),
    /**
     * The only constant whose short number differs from its number: "BP" against "BudgetPeriod".
     */
    BudgetPeriod("BudgetPeriod", "BP"),
    Metric("Metric", "Metric");

    /** Entity holding the members of every dimension. */
    public static final String MEMBER_ENTITY = "eb_member";

    private final String number;
    private final String shortNumber;

    SysDimensionEnum(String number, String shortNumber) {
        this.number = number;
        this.shortNumber = shortNumber;
    }

    public String getNumber() {
        return number;
    }

    public String getShortNumber() {
        return shortNumber;
    }

    /** The entity (tree model) that holds the members of the dimension. */
    public static String getMemberTreemodelByNumber(String dimNumber) {
        return MEMBER_ENTITY;
    }
}
