/*
 * Immutable holder for the formula text that one FormulaVisit.visit call produces.
 */
package kd.epm.eb.olap.impl.execute.impl.visit;

/**
 * The formula text of a visited expression.
 */
public class FormulaVisitResult {

    private final String formulaStr;

    public FormulaVisitResult(String formulaStr) {
        this.formulaStr = formulaStr;
    }

    public String getFormulaStr() {
        return formulaStr;
    }
}
