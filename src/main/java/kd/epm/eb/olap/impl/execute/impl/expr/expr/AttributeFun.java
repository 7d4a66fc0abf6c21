/*
 * Evaluates an Attribute rule function, which narrows a member set to members whose custom
 * property has a given value. toMdx builds one of two MDX shapes: an Intersect with
 * MemberPropertiesFilter when the value is a dynamic GetAttributeFun, or an explicit intersection
 * or Filter when it is a fixed AttributeValueExpr. Property data is read from MemberPropCache, and
 * the dimension-attribute pair is recorded in the environment. doCheck validates placement and
 * nesting and checks both children, temporarily switching the range dataset id for the Account
 * dimension. analyzeRange merges the value child's range into the set child's.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;
import kd.epm.eb.olap.impl.execute.impl.expr.ParseUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

import org.apache.commons.collections4.CollectionUtils;

/**
 * description: 成员属性设置项 <br>
 * Attribute($维度,$成员集合,$属性,属性值)
 *
 */
public class AttributeFun extends SetFun {

    /**
     * The member set being filtered.
     */
    private SetFun setFun;
    /**
     * The property identifier as written, possibly quoted; read it through getAttribute to get the
     * unquoted form.
     */
    private String attribute;
    /**
     * The value to match, either a dynamic GetAttributeFun or a literal AttributeValueExpr; it
     * receives this node's dimension number when attached.
     */
    private SetFun attributeValue;

    @Override
    public List<IExpress> getChildren() {
        return Lists.newArrayList(setFun, attributeValue);
    }

    public void setSetExpr(SetFun setFun) {
        this.setFun = setFun;
    }

    public SetFun getSetExpr() {
        return setFun;
    }

    public void setAttribute(String attribute) {
        this.attribute = attribute;
    }

    public String getAttribute() {
        // Strips exactly one enclosing pair of matching quotes or backticks, so 'Color' becomes
        // Color. A mismatched pair such as 'Color` and strings shorter than two characters are
        // returned unchanged.
        if (attribute != null && attribute.length() >= 2) {
            char first = attribute.charAt(0);
            char last = attribute.charAt(attribute.length() - 1);
            if ((first == '\'' && last == '\'') || (first == '`' && last == '`'))
                return attribute.substring(1, attribute.length() - 1);
        }
        return attribute;
    }

    public void setAttributeValue(SetFun attributeValue) {
        attributeValue.setDimNumber(getDimNumber());
        this.attributeValue = attributeValue;
    }

    public SetFun getAttributeValue() {
        return attributeValue;
    }

    @Override
    public String toMdx(Environment env) {

        //filter(setFun,Properties('attribute') = attributeValue.toMdx(env))
        StringBuilder sb = new StringBuilder();
        // This local holds the unquoted attribute and shadows the field for the rest of the
        // method.
        String attribute = getAttribute();

        IModelCacheHelper modelCache = env.getModelCache();
        Long modelId = modelCache.getModelobj().getId();
        String dimNumber = getDimNumber();
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
        Dimension dimension = env.getModelCache().getDimension(dimNumber);
        Long dimensionId = dimension.getId();
        Map<String, Long> viewMap = env.getRuleDto().getViewMap();
        // viewId stays null if the rule has no view for this dimension.
        Long viewId = viewMap.get(dimNumber);
        // 动态属性值
        if (this.attributeValue instanceof GetAttributeFun) {
            sb.append("Intersect(");
            String str = setFun.toMdx(env);
            // A single member is wrapped in braces so that Intersect receives a set.
            if (setFun instanceof SingleMemberExpr) {
                str = "{" + str + "}";
            }
            sb.append(str).append(',');
            CustomProperty property = memberPropCache.getProperty(dimNumber, attribute);
            List<CustomPropertyValue> propertyValuesByDim = memberPropCache.getPropertyValuesByDim(dimensionId);
            List<Member> membersByPropValues = new ArrayList<>(16);
            // 属性值为空不赋值
            if (CollectionUtils.isNotEmpty(propertyValuesByDim)) {
                // Keeps only the value ids that belong to the named property, so the property
                // lookup above is expected to succeed.
                List<Long> propertyValues =
                        propertyValuesByDim.stream().filter(e -> e.getProp().getNumber().equals(property.getNumber())).map(CustomPropertyValue::getId).collect(Collectors.toList());
                //模型+维度属性下所有的影响成员
                membersByPropValues = memberPropCache.getMembersByPropValues(dimensionId, viewId, propertyValues);
                membersByPropValues = membersByPropValues.stream().distinct().collect(Collectors.toList());
            }
            String shortNumber = dimension.getShortNumber();
            String memberSetMdx =
                    membersByPropValues.stream().map(e -> ParseUtils.genLongNumberMdx(dimension.getShortNumber(), e.getLongNumber())).collect(Collectors.joining(",", "{", "}"));
            sb.append("MemberPropertiesFilter(").append(memberSetMdx);
            //filter正常判断
            sb.append(',');
            // The condition compares the current member's property with the dynamic value's MDX.
            // The first closing parenthesis ends MemberPropertiesFilter and the one appended after
            // it ends Intersect.
            sb.append('`').append(shortNumber).append('`').append(".CurrentMember.Properties('")
                    .append(attribute).append("') = ").append(this.attributeValue.toMdx(env)).append(')');
            sb.append(')');

        } else if (this.attributeValue instanceof AttributeValueExpr) {
            AttributeValueExpr attributeValueExpr = (AttributeValueExpr) this.attributeValue;
            String attributeValue = attributeValueExpr.getAttributeValue();
            // The fixed value is resolved by dimension, unquoted attribute and unquoted value
            // text, and its id selects the members that carry it.
            CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(dimNumber, attribute, attributeValue);
            List<Member> membersByPropValues = memberPropCache.getMembersByPropValues(dimensionId, viewId, propertyValue.getId());
            // 范围成员集合：取属性成员与范围成员的交集
            if (setFun instanceof RangeMemberSetFun) {
                Set<String> rangeMembers = this.getRangeMembers(env, getDimNumber(), this.getFunKey());
                if (CollectionUtils.isEmpty(membersByPropValues) || CollectionUtils.isEmpty(rangeMembers)) {
                    sb.append("{}");
                } else {
                    Set<String> proValMemberSet = membersByPropValues.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                    // Sets.intersection is a view over both sets; the member numbers common to the
                    // range and the property members are then mapped back to members for their
                    // long numbers.
                    Sets.SetView<String> intersection = Sets.intersection(rangeMembers, proValMemberSet);
                    if (CollectionUtils.isEmpty(intersection)) {
                        sb.append("{}");
                    } else {
                        List<Member> interMembers = modelCache.getMembers(dimension, viewId, intersection);
                        String interMemberMdx = interMembers.stream()
                                .map(item -> ParseUtils.genLongNumberMdx(dimension.getShortNumber(), item.getLongNumber()))
                                .collect(Collectors.joining(",", "{", "}"));
                        sb.append(interMemberMdx);
                    }
                }
            } else {
                // 常规处理
                sb.append("Filter(");
                String str = setFun.toMdx(env);
                if (setFun instanceof SingleMemberExpr) {
                    str = "{" + str + "}";
                }
                sb.append(str);
                sb.append(',');
                sb.append('`').append(dimension.getShortNumber()).append('`').append(".CurrentMember.Properties('")
                        .append(attribute).append("') = ")
                        .append(propertyValue.getGlobalOrder());
                sb.append(')');
            }
        }
        // This runs after either branch. If the value is of neither type, an empty string is
        // returned, but the attribute is still registered.
        env.addDimAttribute(getDimNumber(), attribute);
        return sb.toString();
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        // Panels read "@Attribute(dimName,", then the set's panels, then ",propertyName,", then
        // the value's panels, then ")". Only the three literal panels take seq 0 to 2.
        List<ExprPanel> panels = Lists.newLinkedList();

        int seq = 0;
        ExprPanel panel1 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
        Dimension dimension = env.getModelCache().getDimension(getDimNumber());
        panel1.addShowStringAndValue("@Attribute(" + dimension.getName() + ",", null);
        panel1.addBackStageKeyAndSeq(getFunKey(), seq++);
        panels.add(panel1);

        panels.addAll(setFun.toPanel(env));

        MemberPropCache memberPropCache = env.getMemberPropCache();
        CustomProperty property = memberPropCache.getProperty(dimension.getNumber(), getAttribute());
        ExprPanel panel2 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
        panel2.addShowStringAndValue("," + property.getName() + ",", null);
        panel2.addBackStageKeyAndSeq(getFunKey(), seq++);
        panels.add(panel2);

        panels.addAll(attributeValue.toPanel(env));

        ExprPanel panel3 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
        panel3.addShowStringAndValue(")", null);
        panel3.addBackStageKeyAndSeq(getFunKey(), seq);
        panels.add(panel3);
        return panels;
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        // Allowed only under a parent tool type that accepts range functions.
        if (!ToolEnum.rangeFunctionBoolean(env.getParentToolEnum())) {
            ParseExceptionCatcher.throwRangeException();
        }
        //校验函数引用的维度是否和当前维度一致
        String currentFunDimNumber = this.getDimNumber();
        env.addFunRefDimension(getFunKey(),currentFunDimNumber);
        IExpress parentExpress = env.getParentExpress();
        // A nested Attribute must share the dimension of its enclosing expression, as resolved
        // through the function-to-dimension map registered just above.
        if(parentExpress != null && !ParseUtils.isChildDimMatchParent(currentFunDimNumber,parentExpress,env.getFunctionRefDimension())){
            String parentDimNumber = ParseUtils.getExpressDimNumber(parentExpress,env.getFunctionRefDimension());
            ParseExceptionCatcher.throwNestedDimMismatchException(parentDimNumber,getDimNumber());
        }

        if (setFun != null) {
            env.setParentExpress(this);
            setFun.doCheck(env);
            env.setParentExpress(null);
        }
        if (attributeValue != null) {
            // 获取函数引用的datasetid（科目维度特殊处理，记录下datasetid）
            Long savedRangeDataSetId = env.getRangeDataSetId();
            // Only for the Account dimension: a CurrentMember set takes the environment's dataset
            // id. Another set with a function key takes the dataset resolved from its registered
            // function, and an empty resolved id leaves the range dataset unchanged.
            if (SysDimensionEnum.Account.getNumber().equals(currentFunDimNumber)) {
                if (setFun instanceof CurrentMemberFun) {
                    env.setRangeDataSetId(env.getDataSetId());
                } else if (setFun != null && setFun.getFunKey() != null) {
                    IRuleFunction setFunFunction = env.getFunctionMap().get(setFun.getFunKey());
                    if (setFunFunction != null) {
                        Long setFunDatasetId = RuleFunctionUtils.resolveDatasetIdFromRelationFunction(env.getModelCache(), (RuleFunction) setFunFunction);
                        if (IDUtils.isNotEmptyLong(setFunDatasetId)) {
                            env.setRangeDataSetId(setFunDatasetId);
                        }
                    }
                }
            }

            env.setParentExpress(this);
            attributeValue.doCheck(env);
            // The parent is reset to null after the value check, and the saved dataset id is then
            // restored.
            env.setParentExpress(null);

            // 恢复datasetid
            env.setRangeDataSetId(savedRangeDataSetId);
        }


    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        Map<String, Set<String>> newLeftRange = getNewLeftRange(leftRange);

        Map<String, Set<String>> setResultMap = setFun.analyzeRange(newLeftRange, evaluator);
        // A literal AttributeValueExpr returns null here, so nothing is merged for it.
        Map<String, Set<String>> valueResultMap = attributeValue.analyzeRange(newLeftRange, evaluator);

        if (setResultMap != null && valueResultMap != null && !valueResultMap.isEmpty()) {
            for (Map.Entry<String, Set<String>> entry : valueResultMap.entrySet()) {
                // Value entries are merged into the set child's map in place, creating a set for
                // any dimension the set child did not return.
                Set<String> members = setResultMap.computeIfAbsent(entry.getKey(), k -> new HashSet<>(16));
                members.addAll(entry.getValue());
            }
        }
        return setResultMap;
    }
}
