/*
 * Resolves a period some years away from the current one through the model cache, in the same
 * steps as PeriodOffsetCalc. A null current member returns as is. The model cache is loaded once
 * through PeriodOffsetCalc.getModelCache. The cache member is mapped back with
 * PeriodOffsetCalc.toEngineMember.
 */
package kd.epm.eb.olap.impl.func.calc;

import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.Exp;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.IntegerCalc;
import kd.epm.eb.algo.olap.mdx.calc.MemberCalc;
import kd.epm.eb.algo.olap.mdx.calc.StringCalc;
import kd.epm.eb.algo.olap.mdx.calc.impl.AbstractMemberCalc;
import kd.epm.eb.common.cache.IModelCacheHelper;

/**
 * The period offset years away from the current one: in that year the period ending with the
 * define period, or when that is blank the period at the same place; the null member when none.
 */
public class PeriodYearOffsetCalc extends AbstractMemberCalc {

    private final MemberCalc currMemberCalc;
    private final IntegerCalc offsetCalc;
    private final StringCalc definePeriodCalc;
    private final StringCalc modelNumCalc;
    /**
     * Set on the first evaluation with a non-null current member and reused after that, so the
     * model number argument is read only then.
     */
    private IModelCacheHelper modelCache;

    public PeriodYearOffsetCalc(Exp exp, MemberCalc currMemberCalc, IntegerCalc offsetCalc, StringCalc definePeriodCalc, StringCalc modelNumCalc) {
        super(exp, new Calc[]{currMemberCalc, offsetCalc, definePeriodCalc, modelNumCalc});
        this.currMemberCalc = currMemberCalc;
        this.offsetCalc = offsetCalc;
        this.definePeriodCalc = definePeriodCalc;
        this.modelNumCalc = modelNumCalc;
    }

    @Override
    public Member evaluateMember(Evaluator evaluator) throws OlapException {
        Member current = currMemberCalc.evaluateMember(evaluator);
        if (current.isNull()) {
            return current;
        }
        if (modelCache == null) {
            modelCache = PeriodOffsetCalc.getModelCache(modelNumCalc.evaluateString(evaluator));
        }
        // Offset and define period are evaluated on every call; the second argument to the cache
        // lookup is always null here.
        kd.epm.eb.common.cache.impl.Member offsetMember = modelCache.getMemberOffsetByYearOffset(current.getDimension().getCaption(), null,
                current.getName(), offsetCalc.evaluateInteger(evaluator), definePeriodCalc.evaluateString(evaluator));
        return PeriodOffsetCalc.toEngineMember(evaluator, current, offsetMember);
    }
}
