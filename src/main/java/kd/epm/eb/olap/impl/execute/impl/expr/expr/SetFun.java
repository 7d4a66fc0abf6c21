/*
 * Serves as the base for member-set function nodes, each bound to one dimension number. Subclasses
 * inherit a MemberSet return type, a toShrekString that throws KDBizException, and a
 * rule-enlargement check that either inspects the rule's left members or delegates to the first
 * child.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;

public abstract class SetFun extends AbstractFun {

	private String dimNumber;

	public String getDimNumber() {
		return dimNumber;
	}

	public void setDimNumber(String dimNumber) {
		this.dimNumber = dimNumber;
	}

	/**
	 * Returns a new set holding this dimension, or an empty set when no dimension is assigned.
	 */
	public Set<String> collectCoveredDimensions() {
		Set<String> dims = Sets.newHashSet();
		if (this.dimNumber != null) {
			dims.add(this.dimNumber);
		}
		return dims;
	}

	@Override
	public String toShrekString(Environment env) {
		throw new KDBizException("unsupported toShrek");
	}

	@Override
	public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
		List<IExpress> children = getChildren();
		// A leaf node needs enlargement unless the left side has exactly one member on this
		// dimension. For example, zero or two left members return {dimNumber}, while one returns
		// an empty set.
		if (children == null || children.isEmpty()) {
			// 1个成员时,则不存在扩展的需求
			RuleDto ruleDto = evaluator.getRuleDto();
			Map<String, Set<String>> leftMembers = ruleDto.getLeftMembers();
			Set<String> leftMember = leftMembers.get(dimNumber);
			if (CollectionUtils.isEmpty(leftMember) || leftMember.size() > 1) {
				return Sets.newHashSet(dimNumber);
			}
			return Sets.newLinkedHashSet();
		}
		// Only the first child is consulted, and a null first child means no enlargement.
		if (children.get(0) == null) {
			return Sets.newLinkedHashSet();
		}
		return children.get(0).checkRuleEnlarge(evaluator);
	}

	@Override
	public FunReturnType getReturnType() {
		return FunReturnType.MemberSet;
	}
}
