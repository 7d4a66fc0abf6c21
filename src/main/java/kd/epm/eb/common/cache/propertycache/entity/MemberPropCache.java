/*
 * Loads a model's custom properties, their values and the member-to-value links in its
 * constructor, then answers lookups against the shared model cache. Properties are read before
 * values because each value resolves its property by id, and the links are kept as value id to
 * member numbers. Member lookups turn value ids into numbers and then filter the dimension or view
 * tree, so results follow tree order.
 */
package kd.epm.eb.common.cache.propertycache.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;

/** Custom properties of one model, their values, and which members carry which value. */
public class MemberPropCache {
    private final IModelCacheHelper modelCache;
    private final Map<Long, CustomProperty> props = new HashMap<>();
    private final List<CustomPropertyValue> values = new ArrayList<>();
    private final Map<Long, List<String>> membersByValue = new HashMap<>();

    public MemberPropCache(Long modelId) {
        // Gets or loads the model cache first, so a missing model throws here, before any property
        // query.
        modelCache = ModelCacheContext.getOrCreate(modelId);
        QFilter[] byModel = new QFilter("model", "=", modelId).toArray();
        for (DynamicObject p : QueryServiceHelper.query("eb_customproperty", "id,dimension,number,name", byModel)) {
            props.put(p.getLong("id"), new CustomProperty(p.getLong("id"), p.getString("number"), p.getString("name"), p.getLong("dimension")));
        }
        for (DynamicObject v : QueryServiceHelper.query("eb_custompropertyvalue", "id,property,number,name,globalorder", byModel)) {
            values.add(new CustomPropertyValue(v.getLong("id"), v.getString("number"), v.getString("name"),
                    props.get(v.getLong("property")), v.getInt("globalorder")));
        }
        for (DynamicObject mv : QueryServiceHelper.query("eb_memberpropertyvalue", "member,propertyvalue", byModel)) {
            // Members are stored by number, not id, so the same number matches in the dimension
            // and in any view.
            membersByValue.computeIfAbsent(mv.getLong("propertyvalue"), k -> new ArrayList<>()).add(mv.getString("member"));
        }
    }

    public CustomProperty getProperty(String dimNumber, String propNumber) {
        // Properties are matched by dimension id and number together, so two dimensions may share
        // a property number.
        Long dimId = modelCache.getDimension(dimNumber).getId();
        return props.values().stream().filter(p -> p.getDimensionId().equals(dimId)
                && p.getNumber().equals(propNumber)).findFirst().orElse(null);
    }

    public CustomPropertyValue getPropertyValue(String dimNumber, String propNumber, String valueNumber) {
        Long dimId = modelCache.getDimension(dimNumber).getId();
        return values.stream().filter(v -> v.getProp().getDimensionId().equals(dimId) && v.getProp().getNumber().equals(propNumber)
                && v.getNumber().equals(valueNumber)).findFirst().orElse(null);
    }

    public List<CustomPropertyValue> getPropertyValuesByDim(Long dimId) {
        // All values of every property of the dimension, in load order.
        return values.stream().filter(v -> v.getProp().getDimensionId().equals(dimId)).collect(Collectors.toList());
    }

    /** The members of the dimension (in the view) that carry one of the values, in member order. */
    public List<Member> getMembersByPropValues(Long dimId, Long viewId, List<Long> valueIds) {
        Dimension dim = modelCache.getDimension(dimId);
        Set<String> numbers = new HashSet<>();
        // Union of the members of all given value ids; an unknown id adds none, and duplicates
        // collapse in the set.
        valueIds.forEach(id -> numbers.addAll(membersByValue.getOrDefault(id, Collections.emptyList())));
        // Example: value V1 on A and value V2 on B and C, in a tree ordered C, A, B, give C, A, B;
        // members outside the view's tree are dropped.
        return dim.getAllMembers(viewId).stream().filter(m -> numbers.contains(m.getNumber())).collect(Collectors.toList());
    }

    public List<Member> getMembersByPropValues(Long dimId, Long viewId, Long valueId) {
        return getMembersByPropValues(dimId, viewId, Collections.singletonList(valueId));
    }
}
