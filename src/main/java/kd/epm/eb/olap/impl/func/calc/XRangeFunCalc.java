/*
 * Evaluates two set expressions and keeps one member from each, then returns the join of the two
 * one-element lists. When a set has several members, the one kept is the member whose name comes
 * earliest in the ordered member numbers of the matching dimension. That order is read from the
 * model cache, from a view when a view id resolves, and in sorted order for period dimensions.
 * Otherwise the set's first member is kept. The order lists and the cache helper are loaded on
 * first need and then held in fields. Later evaluations reuse them even if the model, view or
 * dimension expressions would now give other values.
 */
package kd.epm.eb.olap.impl.func.calc;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.collection.IList;
import kd.epm.eb.algo.olap.collection.ListFactoryFactory;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.Exp;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.ListCalc;
import kd.epm.eb.algo.olap.mdx.calc.StringCalc;
import kd.epm.eb.algo.olap.mdx.calc.impl.AbstractListCalc;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.dimension.DimensionUtils;
import kd.epm.eb.common.utils.IDUtils;

public class XRangeFunCalc extends AbstractListCalc {

    private static final Log log = LogFactory.getLog(XRangeFunCalc.class);

    ListCalc listCalc1;
    ListCalc listCalc2;

    StringCalc modelIdCalc;
    StringCalc viewId1Calc;
    StringCalc viewId2Calc;
    StringCalc dimNumber1Calc;
    StringCalc dimNumber2Calc;

    /**
     * Both lists stay null until first needed. A load that yields null leaves the field null, so
     * the load is tried again on the next call with several members.
     */
    private List<String> dim1AllMemberNumbers;
    private List<String> dim2AllMemberNumbers;
    /**
     * The helper is created from the first non-empty model id and reused for both dimensions
     * afterwards, even if a later model id differs.
     */
    private IModelCacheHelper modelCache;

    public XRangeFunCalc(Exp exp,
                         ListCalc listCalc1,
                         ListCalc listCalc2,
                         StringCalc modelIdCalc,
                         StringCalc viewId1Calc,
                         StringCalc viewId2Calc,
                         StringCalc dimNumber1Calc,
                         StringCalc dimNumber2Calc) {
        super(exp, new Calc[]{listCalc1});
        this.listCalc1 = listCalc1;
        this.listCalc2 = listCalc2;
        this.modelIdCalc = modelIdCalc;
        this.viewId1Calc = viewId1Calc;
        this.viewId2Calc = viewId2Calc;
        this.dimNumber1Calc = dimNumber1Calc;
        this.dimNumber2Calc = dimNumber2Calc;
    }

    @Override
    public IList evaluateList(Evaluator evaluator) throws OlapException {

        IList list1 = listCalc1.evaluateList(evaluator.push());
        // An empty first set returns before the second set expression is evaluated.
        if (list1.isEmpty()) {
            return IList.EMPTY;
        }
        IList result1 = ListFactoryFactory.getListFactory().createArrayList();

        // Order lists are loaded only for sets with more than one member, so single-member sets
        // never touch the model cache.
        if(list1.size()>1){
            Member first1 = resolveFirstByViewOrder(list1, getDim1AllMemberNumbers(evaluator));
            result1.add(first1);
        }else{
            result1.add(list1.getFirst());
        }

        IList list2 = listCalc2.evaluateList(evaluator.push());
        if (list2.isEmpty()) {
            return IList.EMPTY;
        }
        IList result2 = ListFactoryFactory.getListFactory().createArrayList();
        if(list2.size()>1){
            Member first2 = resolveFirstByViewOrder(list2, getDim2AllMemberNumbers(evaluator));
            result2.add(first2);
        } else {
            result2.add(list2.getFirst());
        }

        log.info("XRange_mem_" + result1.getFirst() + "_" + result2.getFirst());

        return ListFactoryFactory.getListFactory().createJoinList(result1, result2);
    }

    // picks the member that comes first in the dimension/view order, else the list's first member
    private Member resolveFirstByViewOrder(IList memberList,
                                           List<String> allMemberNumbers) {

        // With no order list, the set's first member is used.
        if(allMemberNumbers == null || allMemberNumbers.isEmpty()){

            return (Member) memberList.getFirst();
        }

        // The outer loop walks the dimension order, so the earliest-ordered match wins whatever
        // its position in the set. Example: the order [P1, P2, P3] and the set {P3, P2} give P2.
        // The OLAP member's name is compared with the cache member's number, at a cost of order
        // size times set size.
        for(String memberNumber : allMemberNumbers){
            for(int i=0; i<memberList.size(); i++){
                Member m = (Member)memberList.get(i);
                if(memberNumber.equals(m.getName())){
                    return m;
                }
            }
        }

        // When no member of the set appears in the order list, the first member is kept.
        return (Member) memberList.getFirst();
    }

    private List<String> getDim1AllMemberNumbers(Evaluator evaluator) throws OlapException {
        if(dim1AllMemberNumbers == null){
            // All three strings are evaluated only on the first load. A non-null result means they
            // are never read again.
            String modelIdStr = modelIdCalc.evaluateString(evaluator);
            String viewId1Str = viewId1Calc.evaluateString(evaluator);
            String dimNumber1 = dimNumber1Calc.evaluateString(evaluator);

            dim1AllMemberNumbers = loadAllMemberNumbers(modelIdStr, viewId1Str, dimNumber1);
        }
        return dim1AllMemberNumbers;
    }

    private List<String> getDim2AllMemberNumbers(Evaluator evaluator) throws OlapException {
        if(dim2AllMemberNumbers == null){
            String modelIdStr = modelIdCalc.evaluateString(evaluator);
            String viewId2Str = viewId2Calc.evaluateString(evaluator);
            String dimNumber2 = dimNumber2Calc.evaluateString(evaluator);

            dim2AllMemberNumbers = loadAllMemberNumbers(modelIdStr, viewId2Str, dimNumber2);
        }
        return dim2AllMemberNumbers;
    }

    private List<String> loadAllMemberNumbers(String modelIdStr, String viewIdStr, String dimNumber) {
        // The model id must be non-empty or nothing is loaded. An empty view id only means the
        // whole dimension is used.
        Long modelId = IDUtils.toLong(modelIdStr);
        Long viewId = IDUtils.toLong(viewIdStr);

        if(IDUtils.isEmptyLong(modelId)) {
            return null;
        }

        if(modelCache == null){
            modelCache = ModelCacheContext.getOrCreate(modelId);
        }
        // An unknown dimension number gives null, so the caller falls back to the set's first
        // member.
        Dimension dimension = modelCache.getDimension(dimNumber);
        if(dimension == null){
            return null;
        }
        View view = null;
        if(IDUtils.isNotEmptyLong(viewId)){
            view = dimension.getView(viewId);
        }
        // Period dimensions use getAllMemberSort and others use getAllMembers. The list comes from
        // the view when one was found; a missing or unmatched view id falls back to the whole
        // dimension.
        boolean isPeriod = DimensionUtils.isPeriodNumber(dimNumber);
        List<kd.epm.eb.common.cache.impl.Member> allMembers;

        if (view != null) {
            allMembers = isPeriod ? view.getAllMemberSort() : view.getAllMembers();
        } else {
            allMembers = isPeriod ? dimension.getAllMemberSort() : dimension.getAllMembers();
        }

        if(allMembers == null || allMembers.isEmpty()){
            return null;
        }

        // Only numbers are kept, in the source order, which is the order resolveFirstByViewOrder
        // searches.
        List<String> memberNumbers = new ArrayList<>(allMembers.size());
        for (kd.epm.eb.common.cache.impl.Member m : allMembers) {
            memberNumbers.add(m.getNumber());
        }
        return memberNumbers;
    }
}
