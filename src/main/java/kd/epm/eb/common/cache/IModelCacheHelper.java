/*
 * Declares the lookups a caller makes against one model's metadata: dimensions, members, views,
 * datasets and business models. Only getters are declared, so callers read through it and never
 * change it. Most member lookups take a view id, and each business model maps every dimension to
 * the view it uses. Dataset methods keep the dataset's dimension order. Main takes one instance
 * from ModelCacheContext.getOrCreate and passes it to each job.
 */
package kd.epm.eb.common.cache;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;

/**
 * The metadata of one model: dimensions, members, views, datasets and business models. A view id
 * that is null, 0 or unknown means the dimension's own member tree.
 */
public interface IModelCacheHelper {

    /**
     * The model this cache describes. Main prints its number.
     */
    Model getModelobj();

    /**
     * The two overloads look up a dimension by number or by id. A bare null argument is ambiguous
     * between String and Long and does not compile.
     */
    Dimension getDimension(String number);

    Dimension getDimension(Long id);

    /** The dataset's dimensions in dataset order. */
    List<Dimension> getDimensionList(Long datasetId);

    /** Dimension number to dimension, in dataset order. */
    Map<String, Dimension> getDimensionMap(Long datasetId);

    /** The dataset's dimension numbers in dataset order. */
    String[] getDimensionNums(Long datasetId);

    /** The dimensions of the business model's datasets, each once, in dataset order. */
    List<Dimension> getDimensionListByBusModel(Long busModelId);

    /**
     * The dataset by id. Main prints its number for dataset 10.
     */
    Dataset getDataSet(Long datasetId);

    String getDataSetNumberByDataSet(Long datasetId);

    /**
     * The business model a dataset belongs to. Its views are the ones getViewsByDataSet reports.
     */
    Long getBusModelByDataSet(Long datasetId);

    /** Dimension number to the view id the business model uses for it. */
    Map<String, Long> getViewsByBusModel(Long busModelId);

    /** Dimension number to view id for the dataset's business model. */
    Map<String, Long> getViewsByDataSet(Long datasetId);

    /** The member, or null. */
    Member getMember(String dimNumber, Long viewId, String number);

    /**
     * The member looked up by id rather than number, in the same view or dimension tree.
     */
    Member getMember(String dimNumber, Long viewId, Long memberId);

    /** The members a range index of RangeEnum gives from the member; empty for an unknown member. */
    List<Member> getMember(String dimNumber, Long viewId, String number, int range);

    /** The members with these numbers that exist, in member order. */
    List<Member> getMembers(Dimension dimension, Long viewId, Set<String> numbers);

    /** The member in the view the business model uses, else in the dimension. */
    Member getMemberByAnyView(Long busModelId, String dimNumber, String number);

    /** The member in the dimension, else in any of its views. */
    Member getMemberByAnyView(String dimNumber, String number);

    /**
     * The top of the dimension's tree, or of the view's when one is given.
     */
    Member getRootMember(String dimNumber, Long viewId);

    /**
     * The parent depends on the view, since a view can arrange members differently from the
     * dimension.
     */
    Member getParent(Long viewId, Member member);

    /** Ancestors nearest first, the member itself first when includeSelf. */
    List<Member> getParents(Long viewId, Member member, boolean includeSelf);

    /** The other children of the member's parent, and itself when includeSelf. */
    List<Member> getBrother(Long viewId, Member member, boolean includeSelf);

    /** Numbers of the leaves under the member (itself for a leaf). */
    Collection<String> getLeafOfNumbers(Member member);

    /** The member offset steps away among the members of its level, in member order; or null. */
    Member getMemberOffset(String dimNumber, String number, int offset);

    /** The member of the given level offset steps away from the level's member above number; or null. */
    Member getMemberOffsetByLevel(String dimNumber, Long viewId, String number, int offset, int level);

    /**
     * For a period or year number: the year offset years away, then in it the period that ends with
     * definePeriod, or when that is blank the period at the same place as number; null when none.
     */
    Member getMemberOffsetByYearOffset(String dimNumber, Long viewId, String number, Integer offset, String definePeriod);

    /** Budget period number to its year number, for members below a year. */
    Map<String, String> getBpMemberYearMap();

    /** Year number to the numbers of its periods (the year's descendants). */
    Map<String, Set<String>> getBpMemberSetMap();
}
