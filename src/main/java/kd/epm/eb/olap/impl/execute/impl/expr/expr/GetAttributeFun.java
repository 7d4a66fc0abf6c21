/*
 * Function node that reads one attribute value of a single member, valid only directly inside an
 * AttributeFun on the same dimension and attribute. It holds the wrapped member expression and the
 * attribute number. toMdx appends a Properties access to the member's MDX and records the
 * dimension/attribute pair in the environment. toPanel builds display segments around the member's
 * own panels, doCheck enforces the nesting rules before checking the member, and analyzeRange
 * forwards a derived range to the member.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.ParseUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

/*
    获取属性值 函数节点
    需要判断 是否在 attributeFun节点中
 */
public class GetAttributeFun extends SetFun {

    /**
     * This is the only child. It receives this node's dimension number when set.
     */
    private SingleMemberExpr memberExpr;

    /**
     * Raw attribute text as parsed, possibly wrapped in quotes or backticks; callers read it
     * through getAttribute.
     */
    private String attribute;

    @Override
    public List<IExpress> getChildren() {
        return Lists.newArrayList(memberExpr);
    }


    public SingleMemberExpr getMemberExpr() {
        return memberExpr;
    }

    /**
     * Copies the dimension number onto the member at call time, so this node's dimension must be
     * set first. A later change to it is not pushed down to the member.
     */
    public void setMemberExpr(SingleMemberExpr memberExpr) {
        memberExpr.setDimNumber(getDimNumber());
        this.memberExpr = memberExpr;
    }

    public void setAttribute(String attribute) {
        this.attribute = attribute;
    }

    /**
     * Strips one matching pair of single quotes or backticks, so "'Color'" becomes "Color". A
     * mismatched pair such as "'Color`", a one-character value or null is returned unchanged.
     */
    public String getAttribute() {

        if (attribute!=null && attribute.length()>=2){
            char first = attribute.charAt(0);
            char last = attribute.charAt(attribute.length() - 1);
            if ((first == '\'' && last == '\'') || (first == '`' && last == '`')) {

                return attribute.substring(1,attribute.length()-1);
            }
        }

        return attribute;
    }


    @Override
    public String toMdx(Environment env) {
        StringBuilder sb = new StringBuilder();

        sb.append(memberExpr.toMdx(env));

        String attribute = this.getAttribute();

        // Example: member MDX "M" with attribute "'Color'" produces "M.Properties('Color')".
        sb.append(".Properties('").append(attribute).append("')");

        // Every toMdx call registers the dimension number and stripped attribute with the
        // environment as a side effect.
        env.addDimAttribute(this.getDimNumber(),attribute);
        return sb.toString();
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> panels = Lists.newLinkedList();

        int seq = 0;
        // Panel ids are the fun key plus the sequence. For key "F1", the opening text is "F10" and
        // the closing text is "F11", with the member's own panels placed between them.
        ExprPanel panel1 = new ExprPanel(this.getFunKey()+seq, ExprPanelType.String, false);
        Dimension dimension = env.getModelCache().getDimension(this.getDimNumber());


        panel1.addShowStringAndValue("@GetAttribute("+dimension.getName()+",",null);
        panel1.addBackStageKeyAndSeq(this.getFunKey(),seq++);
        panels.add(panel1);

        panels.addAll(this.memberExpr.toPanel(env));

        MemberPropCache memberPropCache = env.getMemberPropCache();
        // The property is found by the stripped attribute number so that its display name, not its
        // number, is shown. The closing text is then ",Name)".
        CustomProperty property = memberPropCache.getProperty(dimension.getNumber(), getAttribute());
        ExprPanel panel2 = new ExprPanel(this.getFunKey()+seq, ExprPanelType.String, false);
        panel2.addShowStringAndValue(","+property.getName()+")",null);
        panel2.addBackStageKeyAndSeq(this.getFunKey(),seq);
        panels.add(panel2);
        return panels;
    }

    @Override
    public void doCheck(CheckEnvironment env) {

        // 规则函数  判定
        if(!ToolEnum.rangeFunctionBoolean(env.getParentToolEnum())){
            // Fails at once unless the enclosing tool context allows range functions.
            ParseExceptionCatcher.throwRangeException();
        }

        String currentFunDimNumber = this.getDimNumber();
        env.addFunRefDimension(this.getFunKey(),currentFunDimNumber);

        IExpress parentExpress = env.getParentExpress();
        if(parentExpress != null){

            // Three rules apply in order. The parent must be an AttributeFun; its dimension,
            // resolved through the function-ref dimensions recorded so far, must match this one;
            // and its attribute number must equal this node's stripped attribute. A missing parent
            // also fails.
            boolean parentIsAttribute = parentExpress instanceof AttributeFun;
            if(!parentIsAttribute){
                ParseExceptionCatcher.throwGetAttributeNotInAttributeException();
            }
            // 不匹配
            if(!ParseUtils.isChildDimMatchParent(currentFunDimNumber,parentExpress,env.getFunctionRefDimension())){
                String parentDimNumber = ParseUtils.getExpressDimNumber(parentExpress,env.getFunctionRefDimension());
                ParseExceptionCatcher.throwNestedDimMismatchException(parentDimNumber,this.getDimNumber());
            }

            // 必须是相同的属性
            String parentAttributeNumber = ParseUtils.getExpressAttributeNumber(parentExpress);
            String currentAttributeNumber = this.getAttribute();

            if(!currentAttributeNumber.equals(parentAttributeNumber)){
                ParseExceptionCatcher.throwGetAttributeNotEqualsAttributeException(parentAttributeNumber,currentAttributeNumber);
            }
        }else{
            ParseExceptionCatcher.throwGetAttributeNotInAttributeException();
        }


        if (memberExpr != null) {
            // The member is checked with this node as its parent. Afterwards the parent is reset
            // to null rather than to its previous value.
            env.setParentExpress(this);
            memberExpr.doCheck(env);
            env.setParentExpress(null);
        }

    }

    /**
     * Derives the range once through getNewLeftRange and returns whatever the member computes from
     * it.
     */
    @Override
    public Map<String, Set<String>> analyzeRange(final Map<String, Set<String>> leftRange, Evaluator evaluator) {

        // 获取  新维度范围
        Map<String, Set<String>>  newLeftRange = getNewLeftRange(leftRange);
        // 左侧范围不变，发给右侧
        return memberExpr.analyzeRange(newLeftRange, evaluator);
    }

    /**
     * Returns String no matter what the check environment holds.
     */
    @Override
    public FunReturnType getReturnType(CheckEnvironment env) {
        return FunReturnType.String;
    }
}
