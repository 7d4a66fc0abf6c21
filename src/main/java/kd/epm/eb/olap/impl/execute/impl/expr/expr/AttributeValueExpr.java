/*
 * Holds a literal attribute value inside an Attribute function. It stores the attribute and value
 * text and resolves them through the model's MemberPropCache, emitting the value's global order as
 * MDX and its display name as a panel. It has no children, its check does nothing and its range
 * analysis returns null.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

/**
 * description: 成员属性值 <br>
 * 属性值
 *
 */
public class AttributeValueExpr extends SetFun {

    private String attribute;
    private String attributeValue;

    @Override
    public List<IExpress> getChildren() {
        // Returns null rather than an empty list, so code walking children must handle null.
        return null;
    }


    public AttributeValueExpr() {
    }

    public AttributeValueExpr(String attribute, String attributeValue) {
        this.attribute = attribute;
        this.attributeValue = attributeValue;
    }

    public String getAttribute() {
        // Removes one enclosing pair of matching quotes or backticks; unmatched or shorter strings
        // are returned as stored.
        if (attribute != null && attribute.length() >= 2) {
            char first = attribute.charAt(0);
            char last = attribute.charAt(attribute.length() - 1);
            if ((first == '\'' && last == '\'') || (first == '`' && last == '`'))
                return attribute.substring(1, attribute.length() - 1);
        }
        return attribute;
    }

    public void setAttribute(String attribute) {
        this.attribute = attribute;
    }

    public String getAttributeValue() {
        // Unquotes the value the same way, so `Red` becomes Red before the property cache lookup.
        if (attributeValue != null && attributeValue.length() >= 2) {
            char first = attributeValue.charAt(0);
            char last = attributeValue.charAt(attributeValue.length() - 1);
            if ((first == '\'' && last == '\'') || (first == '`' && last == '`'))
                return attributeValue.substring(1, attributeValue.length() - 1);
        }
        return attributeValue;
    }

    public void setAttributeValue(String attributeValue) {
        this.attributeValue = attributeValue;
    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.String;
    }

    @Override
    public String toMdx(Environment env) {
        StringBuilder sb = new StringBuilder();

        IModelCacheHelper modelCache = env.getModelCache();
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelCache.getModelobj().getId());
        // The lookup is keyed by this node's dimension number, which AttributeFun sets when it
        // attaches the value. The emitted MDX is the value's global order as text, which the
        // enclosing Filter compares against Properties(...).
        CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(getDimNumber(), getAttribute(), getAttributeValue());
        return sb.append(propertyValue.getGlobalOrder()).toString();
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> panels = Lists.newLinkedList();
        int seq = 0;
        ExprPanel panel1 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
        IModelCacheHelper modelCache = env.getModelCache();
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelCache.getModelobj().getId());
        CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(getDimNumber(), getAttribute(), getAttributeValue());
        // The editor shows the property value's name rather than the raw stored text.
        panel1.addShowStringAndValue(propertyValue.getName(), null);
        panel1.addBackStageKeyAndSeq(getFunKey(), seq);
        panels.add(panel1);

        return panels;
    }

    @Override
    public void doCheck(CheckEnvironment env) {

    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        // AttributeFun.analyzeRange treats this null as nothing to merge.
        return null;
    }
}
