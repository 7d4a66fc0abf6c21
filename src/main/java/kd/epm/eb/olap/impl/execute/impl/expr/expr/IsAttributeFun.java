/*
 * Boolean function node that tests whether the current member of a dimension has a given value for
 * a given attribute. It has no child expressions; the dimension number, attribute and attribute
 * value are plain strings, and the attribute getters strip one pair of enclosing quotes or
 * backticks. toMdx resolves the value to its global order through the model's member property
 * cache and writes a comparison against the current member's property. toPanel shows the
 * dimension, property and value names, and toShrekString always throws ParseException.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

public class IsAttributeFun extends AbstractFun {

    /**
     * Held on this node; toMdx and toPanel use it to find the dimension, the property and the
     * value.
     */
    private String dimNumber;

    private String attribute;

    /**
     * Raw value text as parsed; it is read through getAttributeValue so that enclosing quotes are
     * dropped.
     */
    private String attributeValue;



    @Override
    public List<IExpress> getChildren() {
        // Returns null rather than an empty list, because there are no child expressions.
        return null;
    }


    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    /**
     * Uses the same stripping rule as getAttribute: "`Red`" becomes "Red", while mismatched,
     * one-character or null values pass through unchanged.
     */
    public String getAttributeValue() {

        if (attributeValue!=null && attributeValue.length()>=2){
            char first = attributeValue.charAt(0);
            char last = attributeValue.charAt(attributeValue.length() - 1);
            if ((first == '\'' && last == '\'') || (first == '`' && last == '`')) {

                return attributeValue.substring(1,attributeValue.length()-1);
            }
        }
        return attributeValue;
    }

    public void setAttributeValue(String attributeValue) {
        this.attributeValue = attributeValue;
    }

    public void setAttribute(String attribute) {
        this.attribute = attribute;
    }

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
    public FunReturnType getReturnType() {

        return FunReturnType.Boolean;
    }


    @Override
    public String toMdx(Environment env) {


        StringBuilder sb = new StringBuilder();

        IModelCacheHelper modelCache = env.getModelCache();
        Dimension dimension = modelCache.getDimension(this.getDimNumber());

        String attribute = this.getAttribute();

        // 需要查询到 成员 的attribute 对应的 序号

        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelCache.getModelobj().getId());

        // The lookup uses the dimension number and the stripped attribute and value. The resulting
        // global order is what the MDX compares against.
        CustomPropertyValue propertyValue =
                memberPropCache.getPropertyValue(this.getDimNumber(), this.getAttribute(), this.getAttributeValue());

        sb.append("IsAttribute(");
        // Example: short number "D", attribute "Color" and global order 3 produce
        // "IsAttribute(`D`.CurrentMember.Properties('Color') = 3)".
        sb.append('`').append(dimension.getShortNumber()).append('`')
                .append(".CurrentMember.Properties('").append(attribute).append("')")
                .append(" = ").append(propertyValue.getGlobalOrder()).append(')');

        // Registers the dimension and stripped attribute with the environment on every call.
        env.addDimAttribute(this.getDimNumber(),attribute);

        return sb.toString();
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {


        // The mock value is computed once, registered under the fun key and shown on the opening
        // panel.
        String funcValue = ObjUtils.getString(getFuncMockCalcValue(env));
        handleFuncValueMap(env, getFunKey(), funcValue,"@IsAttribute(");
        List<ExprPanel> panels = Lists.newLinkedList();
        int seq = 0;
        // Five segments use seq 0 to 4, each with the fun key plus seq as its id. In order they
        // are the opening text carrying the value, the dimension name, the property name, the
        // value name and the closing ")".
        ExprPanel panel = new ExprPanel(this.getFunKey()+seq, ExprPanelType.String, false);
        Dimension dimension = env.getModelCache().getDimension(this.getDimNumber());
        panel.addShowStringAndValue("@IsAttribute(",funcValue);
        panel.addBackStageKeyAndSeq(this.getFunKey(),seq++);
        panels.add(panel);

        ExprPanel panel1 = new ExprPanel(this.getFunKey()+seq, ExprPanelType.String, false);
        panel1.addShowStringAndValue(dimension.getName()+",",null);
        panel1.addBackStageKeyAndSeq(this.getFunKey(),seq++);
        panels.add(panel1);


        MemberPropCache memberPropCache = env.getMemberPropCache();
        CustomProperty property = memberPropCache.getProperty(dimension.getNumber(), this.getAttribute());
        ExprPanel panel2 = new ExprPanel(this.getFunKey()+seq, ExprPanelType.String, false);
        panel2.addShowStringAndValue(property.getName()+",",null);
        panel2.addBackStageKeyAndSeq(this.getFunKey(),seq++);
        panels.add(panel2);



        // The value name comes from the same three-key lookup that toMdx uses for the global
        // order.
        CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(this.getDimNumber(), this.getAttribute(),this.getAttributeValue());
        ExprPanel panel3 = new ExprPanel(this.getFunKey()+seq, ExprPanelType.String, false);
        panel3.addShowStringAndValue(propertyValue.getName(),null);
        panel3.addBackStageKeyAndSeq(this.getFunKey(),seq++);
        panels.add(panel3);


        ExprPanel panel4 = new ExprPanel(this.getFunKey()+seq, ExprPanelType.String, false);
        panel4.addShowStringAndValue(")",null);
        panel4.addBackStageKeyAndSeq(this.getFunKey(),seq);
        panels.add(panel4);

        return panels;
    }

    @Override
    public String toShrekString(Environment env) {
        // Any attempt to render this node in this form stops with a localized ParseException.
        throw new ParseException(ResManager.loadKDString("多维计算不支持@IsAttribute函数。",
                "IsAttributeFun_0", "epm-eb-olap", new Object[0]));
    }

    /**
     * Performs no validation, so the node is accepted wherever it appears.
     */
    @Override
    public void doCheck(CheckEnvironment env) {

        // 无需校验
    }

    /**
     * With no child to delegate to, the derived range itself is the result.
     */
    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        // 左侧范围不变，发给右侧
        return getNewLeftRange(leftRange);
    }
    /**
     * Always reports true for this node.
     */
    @Override
    public boolean checkRightHasCalcFuncValue() {
        return true;
    }

}
