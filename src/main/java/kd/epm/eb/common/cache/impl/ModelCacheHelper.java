/*
 * Loads every metadata table of one model in its constructor and afterwards only answers lookups.
 * Dimensions and their member trees come first, then views, which reuse dimension members, then
 * datasets, which reference dimensions by number; this order is required because each step reads
 * what the previous one built. Lookups go from dimension number to Dimension, optionally through a
 * view id, and relative lookups (ranges, offsets, years) walk the member links MemberTree set up.
 * Datasets tie to business models, which pick one view per dimension.
 */
package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * The metadata of one model, read once from the entity store (entities and fields: see README,
 * "Entity store"). It is not changed after loading, so threads may share it.
 */
public class ModelCacheHelper implements IModelCacheHelper {
    private final Model model;
    private final Map<String, Dimension> dimensions = new LinkedHashMap<>();
    private final Map<Long, Dataset> datasets = new LinkedHashMap<>();
    /**
     * Dataset id to its dimensions, in the order the dataset's dimensions text lists them.
     */
    private final Map<Long, List<Dimension>> datasetDims = new HashMap<>();
    /**
     * Business model id to dimension number to view id; only views with a non-zero busmodel
     * appear.
     */
    private final Map<Long, Map<String, Long>> busModelViews = new HashMap<>();

    public ModelCacheHelper(Long modelId) {
        // Every query below is limited to this model.
        QFilter[] byModel = new QFilter("model", "=", modelId).toArray();
        DynamicObject row = QueryServiceHelper.queryOne("eb_model", "id,number,name", new QFilter("id", "=", modelId).toArray());
        // An unknown model id throws before anything is cached, so ModelCacheContext stores no
        // entry for it.
        if (row == null) {
            throw new KDBizException(ResManager.loadResFormat("模型不存在：%1", "ModelCacheHelper_0", "epm-eb-common", modelId));
        }
        model = new Model(modelId, row.getString("number"), row.getString("name"));
        Map<Long, Dimension> dimById = new HashMap<>();
        for (DynamicObject d : QueryServiceHelper.query("eb_dimension", "id,number,name,shortnumber,nonenumber,fieldmapped", byModel)) {
            Dimension dim = new Dimension(d.getLong("id"), d.getString("number"), d.getString("name"),
                    d.getString("shortnumber"), d.getString("nonenumber"), d.getString("fieldmapped"));
            dimensions.put(dim.getNumber(), dim);
            // Ids are needed because member and view rows point at their dimension by id.
            dimById.put(dim.getId(), dim);
        }
        Map<Long, List<DynamicObject>> memberRows = groupSorted(QueryServiceHelper.query("eb_member",
                "id,dimension,number,name,parent,dseq,aggoprt,datatype,decimalnum,dataset,source", byModel), "dimension");
        for (Dimension dim : dimById.values()) {
            // A dimension without member rows gets null here and builds an empty tree.
            buildTree(dim, memberRows.get(dim.getId()), null);
        }
        Map<Long, List<DynamicObject>> viewMemberRows = groupSorted(QueryServiceHelper.query("eb_viewmember",
                "id,view,number,name,parent,dseq", byModel), "view");
        for (DynamicObject v : QueryServiceHelper.query("eb_dimensionview", "id,dimension,number,name,busmodel", byModel)) {
            Dimension dim = dimById.get(v.getLong("dimension"));
            View view = new View(v.getLong("id"), v.getString("number"), v.getString("name"));
            // The dimension's own tree is already built, so view rows whose number the dimension
            // has become copies carrying the dimension's fields.
            buildTree(view, viewMemberRows.get(view.getId()), dim);
            dim.views.put(view.getId(), view);
            // A zero busmodel means the view belongs to no business model; a later view for the
            // same business model and dimension replaces an earlier one.
            if (v.getLong("busmodel") != 0L) {
                busModelViews.computeIfAbsent(v.getLong("busmodel"), k -> new HashMap<>()).put(dim.getNumber(), view.getId());
            }
        }
        for (DynamicObject ds : QueryServiceHelper.query("eb_dataset", "id,number,name,busmodel,dimensions", byModel)) {
            Dataset dataset = Dataset.of(ds);
            datasets.put(dataset.getId(), dataset);
            List<Dimension> dims = new ArrayList<>();
            // Numbers are comma separated and trimmed, so "Entity, Account" gives Entity, then
            // Account.
            for (String number : ds.getString("dimensions").split(",")) {
                dims.add(dimensions.get(number.trim()));
            }
            datasetDims.put(dataset.getId(), dims);
        }
    }

    private static Map<Long, List<DynamicObject>> groupSorted(List<DynamicObject> rows, String key) {
        // Sorts the query result in place by dseq; List.sort is stable, so equal dseq keeps query
        // order, and grouping into lists keeps that order inside each group.
        rows.sort(Comparator.comparingInt(r -> r.getInt("dseq")));
        return rows.stream().collect(Collectors.groupingBy(r -> r.getLong(key), LinkedHashMap::new, Collectors.toList()));
    }

    /** Members of a dimension, or of a view (then a member the dimension has keeps its fields). */
    private static void buildTree(MemberTree tree, List<DynamicObject> rows, Dimension dim) {
        List<Member> ordered = new ArrayList<>();
        Map<String, Member> byNumber = new HashMap<>();
        // A null row list, as for a tree without members, gives an empty tree, and the parent loop
        // below then does not run.
        for (DynamicObject r : rows == null ? new ArrayList<DynamicObject>() : rows) {
            Member own = dim == null ? null : dim.getMember(r.getString("number"));
            Member member = own != null ? own.copy() : new Member(r.getLong("id"), r.getString("number"), r.getString("name"), r.getValues());
            ordered.add(member);
            byNumber.put(member.getNumber(), member);
        }
        Map<Member, Member> parents = new HashMap<>();
        for (int i = 0; i < ordered.size(); i++) {
            // The parent column holds a number, resolved only within this tree; a number absent
            // here makes the member a root. Parents are resolved after all members exist, so a
            // child may come before its parent.
            Member parent = byNumber.get(rows.get(i).getString("parent"));
            if (parent != null) {
                parents.put(ordered.get(i), parent);
            }
        }
        tree.build(ordered, parents);
    }

    @Override
    public Model getModelobj() {
        return model;
    }

    @Override
    public Dimension getDimension(String number) {
        return number == null ? null : dimensions.get(number);
    }

    @Override
    public Dimension getDimension(Long id) {
        // Linear scan over dimensions, since the map is keyed by number.
        return dimensions.values().stream().filter(d -> d.getId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public List<Dimension> getDimensionList(Long datasetId) {
        // A copy, so callers may change the list; an unknown dataset gives an empty list.
        return new ArrayList<>(datasetDims.getOrDefault(datasetId, new ArrayList<>()));
    }

    @Override
    public Map<String, Dimension> getDimensionMap(Long datasetId) {
        Map<String, Dimension> map = new LinkedHashMap<>();
        getDimensionList(datasetId).forEach(d -> map.put(d.getNumber(), d));
        return map;
    }

    @Override
    public String[] getDimensionNums(Long datasetId) {
        return getDimensionList(datasetId).stream().map(BaseCache::getNumber).toArray(String[]::new);
    }

    @Override
    public List<Dimension> getDimensionListByBusModel(Long busModelId) {
        Set<Dimension> dims = new LinkedHashSet<>();
        for (Dataset ds : datasets.values()) {
            if (ds.getBusModelId().equals(busModelId)) {
                // A dimension shared by several datasets of the business model is listed once, at
                // its first appearance.
                dims.addAll(datasetDims.get(ds.getId()));
            }
        }
        return new ArrayList<>(dims);
    }

    @Override
    public Dataset getDataSet(Long datasetId) {
        return datasets.get(datasetId);
    }

    @Override
    public String getDataSetNumberByDataSet(Long datasetId) {
        Dataset ds = datasets.get(datasetId);
        return ds == null ? null : ds.getNumber();
    }

    @Override
    public Long getBusModelByDataSet(Long datasetId) {
        Dataset ds = datasets.get(datasetId);
        return ds == null ? null : ds.getBusModelId();
    }

    @Override
    public Map<String, Long> getViewsByBusModel(Long busModelId) {
        return new HashMap<>(busModelViews.getOrDefault(busModelId, new HashMap<>()));
    }

    @Override
    public Map<String, Long> getViewsByDataSet(Long datasetId) {
        // A dataset without a business model, or an unknown dataset, gives an empty map.
        return getViewsByBusModel(getBusModelByDataSet(datasetId));
    }

    @Override
    public Member getMember(String dimNumber, Long viewId, String number) {
        Dimension dim = getDimension(dimNumber);
        return dim == null ? null : dim.getMember(viewId, number);
    }

    @Override
    public Member getMember(String dimNumber, Long viewId, Long memberId) {
        Dimension dim = getDimension(dimNumber);
        // Scans the view's members, or the dimension's, for the id, since ids are not indexed.
        return dim == null ? null : dim.getAllMembers(viewId).stream().filter(m -> m.getId().equals(memberId)).findFirst().orElse(null);
    }

    @Override
    public List<Member> getMember(String dimNumber, Long viewId, String number, int range) {
        Member member = getMember(dimNumber, viewId, number);
        List<Member> list = new ArrayList<>();
        if (member == null) {
            return list;
        }
        // Worked: for member P with leaf children C1 and C2, ALL_DETAIL gives C1, C2; ALL gives P,
        // C1, C2; ALL_EXCLUDE and DIRECTSUB_EXCLUDE give C1, C2; DIRECTSUB gives P, C1, C2; any
        // other range gives P alone. A leaf P under ALL_DETAIL returns P itself.
        RangeEnum rangeEnum = RangeEnum.getRangeByVal(range);
        if (rangeEnum == RangeEnum.ALL_DETAIL) {
            member.getAllMembers().stream().filter(Member::isLeaf).forEach(list::add);
        } else if (rangeEnum == RangeEnum.ALL || rangeEnum == RangeEnum.ALL_EXCLUDE) {
            list.addAll(member.getAllMembers());
        } else {
            list.add(member);
            if (rangeEnum == RangeEnum.DIRECTSUB || rangeEnum == RangeEnum.DIRECTSUB_EXCLUDE) {
                list.addAll(member.getChildren());
            }
        }
        if (rangeEnum == RangeEnum.DIRECTSUB_EXCLUDE || rangeEnum == RangeEnum.ALL_EXCLUDE) {
            list.remove(member);
        }
        return list;
    }

    @Override
    public List<Member> getMembers(Dimension dimension, Long viewId, Set<String> numbers) {
        // The result follows tree order, not the order of numbers; numbers not in the tree are
        // skipped.
        return dimension.getAllMembers(viewId).stream().filter(m -> numbers.contains(m.getNumber())).collect(Collectors.toList());
    }

    @Override
    public Member getMemberByAnyView(Long busModelId, String dimNumber, String number) {
        // Uses the business model's view for the dimension, or null when it has none, which
        // searches the dimension itself; a miss then falls back to searching everything.
        Member member = getMember(dimNumber, getViewsByBusModel(busModelId).get(dimNumber), number);
        return member != null ? member : getMemberByAnyView(dimNumber, number);
    }

    @Override
    public Member getMemberByAnyView(String dimNumber, String number) {
        Dimension dim = getDimension(dimNumber);
        if (dim == null) {
            return null;
        }
        Member member = dim.getMember(number);
        for (View view : dim.views.values()) {
            // Keeps the first hit: the dimension first, then the views in load order.
            member = member != null ? member : view.getMember(number);
        }
        return member;
    }

    @Override
    public Member getRootMember(String dimNumber, Long viewId) {
        return getDimension(dimNumber).getTree(viewId).getRoot();
    }

    @Override
    public Member getParent(Long viewId, Member member) {
        // The view id is not needed, because a member's parent link already belongs to the tree it
        // was taken from.
        return member.getParent();
    }

    @Override
    public List<Member> getParents(Long viewId, Member member, boolean includeSelf) {
        List<Member> list = new ArrayList<>();
        if (includeSelf) {
            list.add(member);
        }
        for (Member p = member.getParent(); p != null; p = p.getParent()) {
            list.add(p);
        }
        return list;
    }

    @Override
    public List<Member> getBrother(Long viewId, Member member, boolean includeSelf) {
        // A root has no parent, so it has no brothers. With includeSelf the member goes to the
        // end, not to its place among its siblings.
        List<Member> list = new ArrayList<>(member.getParent() == null ? new ArrayList<>() : member.getParent().getChildren());
        list.remove(member);
        if (includeSelf) {
            list.add(member);
        }
        return list;
    }

    @Override
    public Collection<String> getLeafOfNumbers(Member member) {
        // Leaf numbers in pre-order, without duplicates.
        return member.getAllMembers().stream().filter(Member::isLeaf).map(BaseCache::getNumber).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @Override
    public Member getMemberOffset(String dimNumber, String number, int offset) {
        Member member = getMember(dimNumber, null, number);
        // Offsets among members at the member's own level in the dimension tree, ignoring views.
        return member == null ? null : getMemberOffsetByLevel(dimNumber, null, number, offset, member.getLevel());
    }

    @Override
    public Member getMemberOffsetByLevel(String dimNumber, Long viewId, String number, int offset, int level) {
        Dimension dim = getDimension(dimNumber);
        Member member = dim == null ? null : dim.getMember(viewId, number);
        // Climbs to the ancestor at the requested level; a member above that level never reaches
        // it and gives null.
        while (member != null && member.getLevel() > level) {
            member = member.getParent();
        }
        if (member == null || member.getLevel() != level) {
            return null;
        }
        // Same-level members in pre-order across the whole tree, so offsets cross parent
        // boundaries. Example: with level-2 members Y1, Y2, Y3, a level-3 member under Y1 asked at
        // level 2 with offset 2 climbs to Y1 at index 0 and returns Y3; an offset past either end
        // gives null.
        List<Member> sameLevel = dim.getAllMembers(viewId).stream().filter(m -> m.getLevel() == level).collect(Collectors.toList());
        int index = sameLevel.indexOf(member) + offset;
        return index < 0 || index >= sameLevel.size() ? null : sameLevel.get(index);
    }

    @Override
    public Member getMemberOffsetByYearOffset(String dimNumber, Long viewId, String number, Integer offset, String definePeriod) {
        // Level 2 is used as the year: the member's level-2 ancestor, then the one offset years
        // away.
        Member year = getMemberOffsetByLevel(dimNumber, viewId, number, 0, 2);
        Member newYear = year == null ? null : getMemberOffsetByLevel(dimNumber, viewId, year.getNumber(), offset == null ? 0 : offset, 2);
        if (newYear == null) {
            return null;
        }
        if (StringUtils.isBlank(definePeriod)) {
            // Without a defined period, swaps the year prefix: number Y1Q1 under year Y1 with
            // offset 1 becomes Y2Q1, which must exist in the same tree or null is returned. A
            // number not starting with the year's number is kept whole.
            String suffix = StringUtils.removeStart(number, year.getNumber());
            return getDimension(dimNumber).getMember(viewId, newYear.getNumber() + suffix);
        }
        // Otherwise returns the first member in pre-order under the new year, itself included,
        // whose number ends with definePeriod.
        return newYear.getAllMembers().stream().filter(m -> m.getNumber().endsWith(definePeriod)).findFirst().orElse(null);
    }

    @Override
    public Map<String, String> getBpMemberYearMap() {
        Map<String, String> map = new HashMap<>();
        for (Member m : getDimension(SysDimensionEnum.BudgetPeriod.getNumber()).getAllMembers()) {
            if (m.getLevel() >= 2) {
                // The second segment of the long number is the level-2 ancestor: Root!Y1!Y1Q1 maps
                // Y1Q1 to Y1, and Y1 maps to itself.
                map.put(m.getNumber(), m.getLongNumber().split("!")[1]);
            }
        }
        return map;
    }

    @Override
    public Map<String, Set<String>> getBpMemberSetMap() {
        Map<String, Set<String>> map = new HashMap<>();
        for (Member m : getDimension(SysDimensionEnum.BudgetPeriod.getNumber()).getAllMembers()) {
            if (m.getLevel() == 2) {
                // skip(1) drops the year itself, since getAllMembers starts with the member.
                map.put(m.getNumber(), m.getAllMembers().stream().skip(1).map(BaseCache::getNumber).collect(Collectors.toCollection(LinkedHashSet::new)));
            }
        }
        return map;
    }
}
