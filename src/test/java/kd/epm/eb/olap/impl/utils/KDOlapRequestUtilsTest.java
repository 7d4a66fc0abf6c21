/*
 * Drives KDOlapRequestUtils.of with SelectCommandInfo filters on the example model and checks the
 * IKDOlapRequest it builds. Members resolve to long numbers in the view that applies, the
 * leaf-only flag drops parents, the report id becomes a property, and an unknown member or
 * dimension raises a KDBizException. The second test shows that a leaf-only range left with no
 * member fails, and that an entry keyed for the Entity view in the view map changes where E2
 * resolves.
 */
package kd.epm.eb.olap.impl.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.example.Example;

class KDOlapRequestUtilsTest {

    @Test
    void queryRequestBuiltFromModelMembersAndUnknownOnesRejected() {
        Example.storeModel();
        SelectCommandInfo command = new SelectCommandInfo();
        command.getFilter().add(new DimensionFilterItem("Entity", Arrays.asList("E2")));
        command.getFilter().add(new DimensionFilterItem("Account", Arrays.asList("Profit", "Revenue")));
        // 7L becomes the REPORT_ID property; true removes Profit, a parent, from the Account
        // range.
        IKDOlapRequest request = KDOlapRequestUtils.of(Example.MODEL_ID, Example.DATASET_ID, 7L, command, true);

        // Dimensions come back in filter order: Entity first, then Account.
        Dimension entity = request.getOlapQuery().getQueries().get(0).getDimensions().get(0);
        Dimension account = request.getOlapQuery().getQueries().get(0).getDimensions().get(1);
        // E2 is taken from the business model's Entity view, where it sits under E3.
        assertEquals("Entity!E3!E2", entity.getMembers().iterator().next().getLongNumber());
        assertEquals("Revenue", account.getMembers().stream().map(m -> m.getNumber()).collect(Collectors.joining(",")));
        assertEquals("7", request.getProperties().getPropertyValue("REPORT_ID").toString());

        // A second Account filter with an unknown number; the message names the pair Account-Nope.
        command.getFilter().add(new DimensionFilterItem("Account", Arrays.asList("Nope")));
        assertEquals("指定编码（Account-Nope）的维度成员不存在，请检查。",
                assertThrows(KDBizException.class, () -> KDOlapRequestUtils.of(Example.MODEL_ID, Example.DATASET_ID, command)).getMessage());
        // Region is put first, so the missing dimension is reported instead of the missing member.
        command.getFilter().add(0, new DimensionFilterItem("Region", Arrays.asList("R1")));
        assertEquals("指定编码“Region”的维度不存在，请检查。",
                assertThrows(KDBizException.class, () -> KDOlapRequestUtils.of(Example.MODEL_ID, Example.DATASET_ID, command)).getMessage());
    }

    @Test
    void leafOnlyRangeMustKeepAMemberAndKeyedViewsWin() {
        Example.storeModel();
        SelectCommandInfo parents = new SelectCommandInfo();
        parents.getFilter().add(new DimensionFilterItem("Account", Arrays.asList("Profit")));
        // With only the parent Profit and leaf-only on, the range is empty, and the failure is a
        // NullPointerException carrying a message, not a KDBizException.
        assertEquals("查询请求中“Account”的成员范围为空。", assertThrows(NullPointerException.class,
                () -> KDOlapRequestUtils.of(Example.MODEL_ID, Example.DATASET_ID, parents, true)).getMessage());
        SelectCommandInfo e2 = new SelectCommandInfo();
        e2.getFilter().add(new DimensionFilterItem("Entity", Arrays.asList("E2")));
        Map<String, Long> views = new HashMap<>();
        // An Account entry alone leaves Entity in the default tree, where E2 sits under EG.
        views.put("Account", 0L);
        assertEquals("Entity!EG!E2", entityLongNumber(KDOlapRequestUtils.of(null, Example.MODEL_ID, Example.BUS_MODEL_ID, Example.DATASET_ID, null,
                new OlapCommandInfo[]{OlapCommandInfo.of("q_V", e2)}, views, false)));
        // Once the map holds Entity_V with the view id, E2 resolves as in that view, under E3.
        views.put("Entity_V", Example.ENTITY_VIEW_ID);
        assertEquals("Entity!E3!E2", entityLongNumber(KDOlapRequestUtils.of(null, Example.MODEL_ID, Example.BUS_MODEL_ID, Example.DATASET_ID, null,
                new OlapCommandInfo[]{OlapCommandInfo.of("q_V", e2)}, views, false)));
    }

    /**
     * The long number of the first member of the first dimension of the first query.
     */
    private static String entityLongNumber(IKDOlapRequest request) {
        return request.getOlapQuery().getQueries().get(0).getDimensions().get(0).getMembers().iterator().next().getLongNumber();
    }
}
