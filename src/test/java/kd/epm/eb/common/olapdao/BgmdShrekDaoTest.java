/*
 * Writes budget cells through BgmdShrekDao, reads them back, and runs a calculation rule, all at
 * one period and version of the example model's DS1 dataset. write opens a writer inside a fresh
 * transaction and closes it before asking for that transaction's data, so it returns only the
 * cells the write actually changed. read keys each row by entity and account, the two dimensions
 * it asks for, which follow the value in each row. Values come back as BigDecimal, whatever type
 * was written.
 */
package kd.epm.eb.common.olapdao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.shrek.controller.ShrekTransactionInfo;
import kd.epm.eb.olap.example.Example;

class BgmdShrekDaoTest {

    /** Entity and account members (comma-separated) at FY2025.Q2, V2, CNY, Budget, EntityInput, CurrentPeriod, Money. */
    private static Map<String, Set<String>> scope(String entities, String accounts) {
        return Example.scope(members(entities, accounts));
    }

    private static Map<String, String> members(String entities, String accounts) {
        Map<String, String> members = Example.cellMembers(entities, accounts);
        members.put("BudgetPeriod", "FY2025.Q2");
        members.put("Version", "V2");
        return members;
    }

    private static BGCell cell(String entity, String account, Object value) {
        return new BGCell(members(entity, account), value);
    }

    private static List<BGCell> write(IModelCacheHelper modelCache, BGCell... cells) {
        return write(modelCache, new OlapWriteOption(), cells);
    }

    private static List<BGCell> write(IModelCacheHelper modelCache, OlapWriteOption option, BGCell... cells) {
        ShrekTransactionInfo txn = new ShrekTransactionInfo();
        // try-with-resources closes the writer before queryTransData runs below, and the
        // changed-cell counts depend on that order.
        try (BgmdOlapWriter writer = BgmdShrekDao.getInstance().save(modelCache, "DS1", Arrays.asList(modelCache.getDimensionNums(Example.DATASET_ID)),
                null, option, txn)) {
            for (BGCell cell : cells) {
                writer.addValue(cell, Example.BUS_MODEL_ID);
            }
        }
        return BgmdShrekDao.ShrekDB.queryTransData(modelCache.getModelobj(), null, modelCache, txn, BgmdShrekDaoUtils.getFunction());
    }

    /** "entity account" to value, read over the scope. */
    private static Map<String, Object> read(IModelCacheHelper modelCache, Map<String, Set<String>> scope, boolean excludeDynamic) {
        OlapReadOption option = new OlapReadOption();
        option.setExcludeDynamicCalcResult(excludeDynamic);
        Map<String, Object> values = new HashMap<>();
        try (BgmdOlapReader reader = BgmdShrekDao.getInstance().read(modelCache.getModelobj(), "DS1", scope,
                Arrays.asList("Entity", "Account"), option)) {
            while (reader.hasNext()) {
                Object[] row = reader.next();
                // row[0] is the value; row[1] and row[2] are the entity and account, in the order
                // listed in the read call.
                values.put(row[1] + " " + row[2], row[0]);
            }
        }
        return values;
    }

    @Test
    void writeReadChangesAndCalcRule() {
        Example.storeModel();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(Example.MODEL_ID);
        // All three cells are new, so all three count as changed. The string "100" is stored as
        // the number 100, as the later read shows.
        assertEquals(3, write(modelCache, cell("E1", "Revenue", "100"), cell("E1", "Cost", 30), cell("E2", "Revenue", 50)).size());
        // E1 Revenue equals the stored 100, so only E2's change from 50 to 60 comes back.
        List<BGCell> changed = write(modelCache, cell("E1", "Revenue", 100), cell("E2", "Revenue", 60));
        assertEquals(1, changed.size());
        assertEquals("E2", changed.get(0).getMemberMap().get("Entity"));
        assertEquals(new BigDecimal("60"), changed.get(0).getValue());

        Map<String, Object> values = read(modelCache, scope("E1,EG", "Revenue,Profit"), false);
        assertEquals(new BigDecimal("100"), values.get("E1 Revenue"));
        // Profit = Revenue − Cost = 100 − 30 = 70. EG sums E1 and E2: Revenue 100 + 60 = 160, and
        // Profit 70 + 60 = 130 because E2 has no Cost.
        assertEquals(new BigDecimal("70"), values.get("E1 Profit"));
        assertEquals(new BigDecimal("160"), values.get("EG Revenue"));
        assertEquals(new BigDecimal("130"), values.get("EG Profit"));
        // Excluding dynamic results leaves only the one cell stored in this scope, since E1 Profit
        // and the EG figures are computed.
        assertEquals(Collections.singleton("E1 Revenue"), read(modelCache, scope("E1,EG", "Revenue,Profit"), true).keySet());

        OlapExecuteOption option = new OlapExecuteOption();
        option.setReturnChangeData(true);
        // For E1, Revenue 100 > 80, so ROUND(100 / 3, 2) = 33.33. For E2, Revenue 60 fails the
        // test, and 0 − Cost with no Cost stored gives 0.
        List<SimpleBgCell> computed = BgmdShrekDao.getInstance().calcRule(null, modelCache.getModelobj(), "DS1", "Entity",
                scope("E1,E2", "Headcount"), Collections.singletonList(Pair.onePair("[Account:Headcount]",
                        "IF(([Account:Revenue] > 80),ROUND(([Account:Revenue] / 3),2),(0 - [Account:Cost]))")),
                null, null, false, option);
        // With setReturnChangeData, calcRule returns the cells it changed, one per entity here.
        assertEquals(2, computed.size());
        values = read(modelCache, scope("E1,E2", "Headcount"), false);
        assertEquals(new BigDecimal("33.33"), values.get("E1 Headcount"));
        assertEquals(BigDecimal.ZERO, values.get("E2 Headcount"));
    }

    @Test
    void rollUpSignsWriteOptionsAndReadLimit() {
        Example.storeModel();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(Example.MODEL_ID);
        write(modelCache, cell("E3", "Revenue", 100), cell("E3", "Cost", 30), cell("E3", "Headcount", 5));
        // Cost ('-') subtracts through Profit into Account; Headcount ('~') stays out
        assertEquals(new BigDecimal("70"), read(modelCache, scope("E3", "Account"), false).get("E3 Account"));
        OlapWriteOption option = new OlapWriteOption();
        option.setIncrement(true);
        option.setIgnoreZeroValue(true);
        // numbers add to the stored ones, a zero sum is cleared, and so is a blank of a numeric metric
        write(modelCache, option, cell("E3", "Cost", 10), cell("E3", "Revenue", -100), cell("E3", "Headcount", " "));
        // Cost 30 + 10 = 40. Revenue 100 − 100 = 0 and is cleared, and the blank Headcount is
        // cleared too, so only Cost is left.
        assertEquals(Collections.singletonMap("E3 Cost", new BigDecimal("40")), read(modelCache, scope("E3", "Revenue,Cost,Headcount"), true));
        // an empty result clears the cell only in full compute mode
        for (boolean full : new boolean[]{false, true}) {
            OlapExecuteOption exec = new OlapExecuteOption();
            exec.setFullComputeMode(full);
            BgmdShrekDao.getInstance().calcRule(null, modelCache.getModelobj(), "DS1", "Entity", scope("E3", "Cost"),
                    Collections.singletonList(Pair.onePair("[Account:Cost]", "[Account:Revenue]")), null, null, false, exec);
            assertEquals(full ? null : new BigDecimal("40"), read(modelCache, scope("E3", "Cost"), true).get("E3 Cost"));
        }
        OlapReadOption limit = new OlapReadOption();
        limit.setFetchOlapDataLimit(1);
        // These cells are written without the increment option, so they replace the stored values,
        // and the read scope now holds two stored cells.
        write(modelCache, cell("E3", "Revenue", 1), cell("E3", "Cost", 2));
        try (BgmdOlapReader reader = BgmdShrekDao.getInstance().read(modelCache.getModelobj(), "DS1", scope("E3", "Revenue,Cost"),
                Arrays.asList("Entity", "Account"), limit)) {
            reader.next();
            // With a fetch limit of 1, asking for a second row throws KDBizException instead of
            // returning it.
            assertThrows(KDBizException.class, reader::next);
        }
    }
}
