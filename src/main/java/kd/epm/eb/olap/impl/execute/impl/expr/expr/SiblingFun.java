/*
 * Models a set function that returns the sibling members of a single member within one dimension.
 * The child member expression inherits this node's dimension when it is attached. toMdx renders
 * SiblingsExcludeSelf around the child's MDX. toPanel wraps the child's panels in
 * "@Sibling(<dimension name>," and ")". doCheck enforces a range context and a matching parent
 * dimension. analyzeRange resolves sibling numbers through the model cache's getBrother, once for
 * each member the child yields.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;
import kd.epm.eb.olap.impl.execute.impl.expr.ParseUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

/**
 * 取同级的成员(不包括自身)
 */
public class SiblingFun extends SetFun {

	/**
	 * Single member whose siblings are taken. It is the only child returned by getChildren.
	 */
	private SingleMemberExpr memberExpr;

	@Override
	public List<IExpress> getChildren() {
		return Lists.newArrayList(memberExpr);
	}

	public void setMemberExpr(SingleMemberExpr memberExpr) {
		// Copies the dimension at attach time, so setDimNumber must run before setMemberExpr. A
		// later dimension change is not pushed to the child.
		memberExpr.setDimNumber(this.getDimNumber());
		this.memberExpr = memberExpr;
	}

	public SingleMemberExpr getMemberExpr() {
		return memberExpr;
	}

	@Override
	public String toMdx(Environment env) {
		return "SiblingsExcludeSelf(" + memberExpr.toMdx(env) + ")";
	}

	@Override
	public List<ExprPanel> toPanel(PanelEnvironment env) {
		List<ExprPanel> panels = Lists.newLinkedList();

		int seq = 0;
		// The opening and closing panels share funKey with seq 0 and 1, so either panel maps back
		// to this function.
		ExprPanel panel = new ExprPanel(this.getFunKey() + seq, ExprPanelType.String, false);

		Dimension dimension = env.getModelCache().getDimension(this.getDimNumber());

		panel.addShowStringAndValue("@Sibling(" + dimension.getName() + ",", null);
		// 设置panel穿透函数表达式的对应的funKey 和位置信息
		panel.addBackStageKeyAndSeq(this.getFunKey(), seq++);
		panels.add(panel);

		panels.addAll(this.memberExpr.toPanel(env));

		panel = new ExprPanel(this.getFunKey() + seq, ExprPanelType.String, false);
		panel.addShowStringAndValue(")", null);

		panel.addBackStageKeyAndSeq(this.getFunKey(), seq);

		panels.add(panel);

		return panels;
	}

	@Override
	public void doCheck(CheckEnvironment env) {

		// Rejected with a range exception unless the enclosing tool is a range function.
		if (!ToolEnum.rangeFunctionBoolean(env.getParentToolEnum())) {//范围表达式
			ParseExceptionCatcher.throwRangeException();
		}

		String currentFunDimNumber = getDimNumber();
		env.addFunRefDimension(this.getFunKey(), currentFunDimNumber);

		IExpress parentExpress = env.getParentExpress();
		// A parent on another dimension triggers a nested-dimension mismatch that reports both
		// dimension numbers.
		if (parentExpress != null && !ParseUtils.isChildDimMatchParent(currentFunDimNumber, parentExpress, env.getFunctionRefDimension())) {
			String parentDimNumber = ParseUtils.getExpressDimNumber(parentExpress, env.getFunctionRefDimension());
			ParseExceptionCatcher.throwNestedDimMismatchException(parentDimNumber, this.getDimNumber());
		}

		// This node is the parent only while the member is checked, and afterwards the parent is
		// reset to null.
		env.setParentExpress(this);
		memberExpr.doCheck(env);
		env.setParentExpress(null);
	}

	@Override
	public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
		// The child is evaluated on a narrowed copy of the left range, and its members on this
		// dimension are replaced by their siblings.
		Map<String, Set<String>> newLeftRange = getNewLeftRange(leftRange);
		String dimNumber = getDimNumber();
		Map<String, Set<String>> childMap = memberExpr.analyzeRange(newLeftRange, evaluator);
		Set<String> childMembers = childMap.get(dimNumber);

		IModelCacheHelper modelCache = evaluator.getModelCache();
		// A dimension with no view entry in the rule uses view id 0.
		Long viewId = evaluator.getRuleDto().getViewMap().getOrDefault(dimNumber, 0L);

		Set<String> members = Sets.newLinkedHashSet();
		for (String childMember : childMembers) {
			Member member = modelCache.getMember(dimNumber, viewId, childMember);
			// getBrother is called with false for each child member. Each member's numbers are
			// collected into an unordered set first, so the linked set keeps order only across
			// child members, and duplicates shared by two members appear once.
			List<Member> brother = modelCache.getBrother(viewId, member, false);
			Set<String> memNumbers = brother.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
			members.addAll(memNumbers);
		}
		// Other dimensions from the child's result are returned unchanged.
		childMap.put(dimNumber, members);
		return childMap;
	}
}
