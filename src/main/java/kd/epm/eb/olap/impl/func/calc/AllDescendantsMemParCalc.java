/*
 * Evaluates a member expression and returns the members that the schema reader gives as that
 * member's children, or the shared empty list when the member is null or a leaf. Members of the
 * account dimension can have their children narrowed to those whose datasetid property equals a
 * dataset id. That id comes from the member itself or, when the member has none, from the dataset
 * string argument. Apart from the empty case, the result is a newly created member list.
 */
package kd.epm.eb.olap.impl.func.calc;

import java.util.Iterator;

import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.collection.IMemberList;
import kd.epm.eb.algo.olap.collection.ListFactoryFactory;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.Exp;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.MemberCalc;
import kd.epm.eb.algo.olap.mdx.calc.StringCalc;
import kd.epm.eb.algo.olap.mdx.calc.impl.AbstractMemberListCalc;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.lang3.StringUtils;

public class AllDescendantsMemParCalc extends AbstractMemberListCalc {
	MemberCalc memberCalc;
    StringCalc datasetCalc;
	public AllDescendantsMemParCalc(Exp exp,MemberCalc memberCalc,StringCalc datasetCalc) {
		super(exp, new Calc[]{memberCalc});
		this.memberCalc = memberCalc;
        this.datasetCalc = datasetCalc;
	}
	public IMemberList evaluateMemberList(Evaluator evaluator) throws OlapException {
		Member member = memberCalc.evaluateMember(evaluator);
		// Null and leaf members return before the schema reader is consulted, so the dataset
		// argument is never evaluated for them.
		if (member.isNull() || member.isLeaf()) {
			return IMemberList.EMPTY;
		}
		IMemberList children = evaluator.getSchemaReader().getMemberChildren(member);
		// account children are restricted to the member's dataset, falling back to the dataset argument
		if (SysDimensionEnum.Account.getShortNumber().equals(member.getDimension().getName())){
            Object memberDatasetId = member.getProperty("datasetid");
            // The dataset argument is evaluated only when the member carries no datasetid
            // property. A null or empty string leaves the id null, so every child is returned
            // unfiltered.
            if(memberDatasetId==null){
				String dataset = datasetCalc.evaluateString(evaluator);
                if(StringUtils.isNotEmpty(dataset)){
                    memberDatasetId = IDUtils.toLong(dataset);
                }
            }
            // Filtering applies only when the id is a non-empty Long. Example: a member datasetid
            // of 42L keeps only children whose datasetid is 42L. A child storing the value as a
            // String or Integer is dropped, because Long.equals needs a Long.
            if(memberDatasetId instanceof Long
                    && IDUtils.isNotEmptyLong((Long)memberDatasetId)){
                Long filterDatasetId = (Long)memberDatasetId;
                IMemberList filtered = ListFactoryFactory.getListFactory().createMemberList();
                for(Iterator it=children.iterator();it.hasNext();){
                    Member child = (Member) it.next();
                    Object childDatasetId = child.getProperty("datasetid");
                    if(filterDatasetId.equals(childDatasetId)){
                        filtered.add(child);
                    }
                }
                return filtered;
            }
        }
		// The unfiltered path also builds a new list and copies the children into it, so both
		// branches return a list created here.
		IMemberList result = ListFactoryFactory.getListFactory().createMemberList();
		result.addList(children);
		return result;
	}
}
