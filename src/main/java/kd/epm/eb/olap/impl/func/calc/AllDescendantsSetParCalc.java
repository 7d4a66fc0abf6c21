/*
 * Evaluates a set expression and collects, in set order, the schema reader's children of every
 * non-leaf member of the set into one member list. Account-dimension members are handled
 * differently: a child is kept only when its datasetid equals the parent's dataset id, or the
 * dataset argument's id when the parent has none. Other members, and account members without a
 * usable id, contribute all their children.
 */
package kd.epm.eb.olap.impl.func.calc;

import java.util.Iterator;

import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.collection.IList;
import kd.epm.eb.algo.olap.collection.IMemberList;
import kd.epm.eb.algo.olap.collection.ListFactoryFactory;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.Exp;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.ListCalc;
import kd.epm.eb.algo.olap.mdx.calc.StringCalc;
import kd.epm.eb.algo.olap.mdx.calc.impl.AbstractListCalc;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.lang3.StringUtils;

public class AllDescendantsSetParCalc extends AbstractListCalc {
	ListCalc listCalc;
    StringCalc datasetCalc;
	public AllDescendantsSetParCalc(Exp exp,ListCalc listCalc,StringCalc datasetCalc) {
		super(exp, new Calc[]{listCalc});
		this.listCalc = listCalc;
        this.datasetCalc = datasetCalc;
	}
	
	public IList evaluateList(Evaluator evaluator) throws OlapException {
		IList memberList = listCalc.evaluateList(evaluator);
		// An empty input set returns the shared EMPTY constant. A set made only of leaves returns
		// a new empty list instead.
		if (memberList.isEmpty()) {
			return IMemberList.EMPTY;
		}
		IMemberList result = ListFactoryFactory.getListFactory().createMemberList();
		for (Iterator it = memberList.iterator();it.hasNext();) {
			Member member = (Member) it.next();
			// Leaves are skipped, so they add nothing to the result.
			if (member.isLeaf()) {
				continue;
			}
			IMemberList children =  evaluator.getSchemaReader().getMemberChildren(member);
            // account children are restricted to the member's dataset, falling back to the dataset argument
            if (SysDimensionEnum.Account.getShortNumber().equals(member.getDimension().getName())){
                Object memberDatasetId = member.getProperty("datasetid");
                // The dataset argument is evaluated again for each account member that lacks a
                // datasetid, not once per call.
                if(memberDatasetId==null){
                	String dataset = datasetCalc.evaluateString(evaluator);
                    if(StringUtils.isNotEmpty(dataset)){
                        memberDatasetId = IDUtils.toLong(dataset);
                    }
                }
                // Example: for the set {A, B}, where A is an account member with datasetid 7L and
                // B is a non-account member, A's children with datasetid 7L are appended, then all
                // of B's children. A parent listed twice has its children added twice, since
                // nothing removes duplicates.
                if(memberDatasetId instanceof Long
                        && IDUtils.isNotEmptyLong((Long)memberDatasetId)){
                    Long filterDatasetId = (Long)memberDatasetId;
                    for(Iterator childIt=children.iterator();childIt.hasNext();){
                        Member child = (Member) childIt.next();
                        Object childDatasetId = child.getProperty("datasetid");
                        if(filterDatasetId.equals(childDatasetId)){
                            result.add(child);
                        }
                    }
                    // Without this continue the full child list would be appended below as well,
                    // undoing the filter.
                    continue;
                }
            }
			result.addList(children);
		}
		return result;
	}

}
