/*
 * Resolves a period member relative to the current one by asking the model cache for the offset
 * member and mapping the answer back to an engine member. The current member is evaluated first,
 * and a null member is returned as is. The model cache is found from the model number and kept on
 * the instance. The two static helpers, the cache lookup and the mapping back, are shared with
 * PeriodYearOffsetCalc.
 */
package kd.epm.eb.olap.impl.func.calc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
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
import kd.epm.eb.common.cache.ModelCacheContext;

/**
 * The period offset periods away from the current one on its level, in the model's member order
 * (a positive offset is later, a negative one earlier); the null member when there is none. The
 * datum argument is accepted and not used.
 */
public class PeriodOffsetCalc extends AbstractMemberCalc {

    private final MemberCalc currMemberCalc;
    private final IntegerCalc offsetCalc;
    private final StringCalc modelNumCalc;
    /**
     * Filled on the first evaluation that sees a non-null current member; later evaluations reuse
     * it and never read the model number argument again.
     */
    private IModelCacheHelper modelCache;

    public PeriodOffsetCalc(Exp exp, MemberCalc currMemberCalc, IntegerCalc offsetCalc, StringCalc modelNumCalc, StringCalc datumCalc) {
        super(exp, new Calc[]{currMemberCalc, offsetCalc, modelNumCalc, datumCalc});
        this.currMemberCalc = currMemberCalc;
        this.offsetCalc = offsetCalc;
        this.modelNumCalc = modelNumCalc;
    }

    @Override
    public Member evaluateMember(Evaluator evaluator) throws OlapException {
        Member current = currMemberCalc.evaluateMember(evaluator);
        if (current.isNull()) {
            return current;
        }
        if (modelCache == null) {
            modelCache = getModelCache(modelNumCalc.evaluateString(evaluator));
        }
        // The cache is looked up by the engine dimension's caption and the current member's name;
        // the offset argument is evaluated on every call.
        kd.epm.eb.common.cache.impl.Member offsetMember = modelCache.getMemberOffset(current.getDimension().getCaption(),
                current.getName(), offsetCalc.evaluateInteger(evaluator));
        return toEngineMember(evaluator, current, offsetMember);
    }

    /** The model cache of the model with this number. */
    static IModelCacheHelper getModelCache(String modelNumber) {
        // Reads the model's id from eb_model by its number, then gets or creates the cache for
        // that id through ModelCacheContext.
        DynamicObject model = QueryServiceHelper.queryOne("eb_model", "id", new QFilter("number", "=", modelNumber).toArray());
        return ModelCacheContext.getOrCreate(model.getLong("id"));
    }

    /** The engine member of current's dimension with the cache member's number, or the null member. */
    static Member toEngineMember(Evaluator evaluator, Member current, kd.epm.eb.common.cache.impl.Member member) {
        if (member == null) {
            return current.getDimension().getNullMember();
        }
        // The cache member is matched back by its number, looked up as a member name in the
        // current member's dimension.
        return evaluator.getSchemaReader().getMemberByName(current.getDimension().getName(), member.getNumber());
    }
}
