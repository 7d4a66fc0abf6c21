/*
 * Stores the example model and reads it back through the cache that ModelCacheContext builds for
 * the model id. The first test checks the dataset's dimension order, parents, long numbers, leaf
 * flags, and how a view's tree differs from the base tree. The second test checks period offsets
 * across year boundaries.
 */
package kd.epm.eb.common.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.olap.example.Example;

class ModelCacheContextTest {

    @Test
    void loadsStoredModel() {
        Example.storeModel();
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(Example.MODEL_ID);
        assertEquals("Entity,Account,BudgetPeriod,Version,Currency,DataType,AuditTrail,ChangeType,Metric",
                String.join(",", cache.getDimensionNums(Example.DATASET_ID)));
        Member revenue = cache.getMember("Account", null, "Revenue");
        assertEquals("Profit", revenue.getParent().getNumber());
        // A long number joins the path from the dimension root with '!'.
        assertEquals("Account!Profit!Revenue", revenue.getLongNumber());
        assertTrue(revenue.isLeaf());
        assertFalse(revenue.getParent().isLeaf());
        assertEquals(Long.valueOf(Example.DATASET_ID), revenue.getDatasetId());
        assertFalse(cache.getMember("Metric", null, "Rate").hasAgg());

        Dimension entity = cache.getDimension("Entity");
        Long viewId = cache.getViewsByDataSet(Example.DATASET_ID).get("Entity");
        // In this view E2 sits under E3, while the base tree (view id null) places it under EG, so
        // the two lookups give different paths.
        assertEquals("Entity,E1,E3,E2,EX", entity.getAllMembers(viewId).stream().map(BaseCache::getNumber).collect(Collectors.joining(",")));
        assertEquals("Entity!E3!E2", entity.getMember(viewId, "E2").getLongNumber());
        assertEquals("Entity!EG!E2", entity.getMember(null, "E2").getLongNumber());
        assertEquals("EX", entity.getViewMember().get(0).getNumber());
    }

    @Test
    void periodOffsets() {
        Example.storeModel();
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(Example.MODEL_ID);
        // One quarter after Q4 is Q1 of the next year. One quarter before the first stored quarter
        // has no member, so the result is null.
        assertEquals("FY2025.Q1", cache.getMemberOffset("BudgetPeriod", "FY2024.Q4", 1).getNumber());
        assertNull(cache.getMemberOffset("BudgetPeriod", "FY2024.Q1", -1));
        assertEquals("FY2025.Q3", cache.getMemberOffsetByYearOffset("BudgetPeriod", null, "FY2024.Q3", 1, null).getNumber());
        // From a year member, a year offset of -1 with the period name Q1 picks Q1 of the year
        // before.
        assertEquals("FY2024.Q1", cache.getMemberOffsetByYearOffset("BudgetPeriod", null, "FY2025", -1, "Q1").getNumber());
        assertEquals("FY2024", cache.getBpMemberYearMap().get("FY2024.Q2"));
    }
}
