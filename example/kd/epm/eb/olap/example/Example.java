package kd.epm.eb.olap.example;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;

/**
 * The host's part: fills the entity store with a small model, then calls the module's jobs and
 * prints what comes back.
 */
public class Example {
    public static final long MODEL_ID = 1L;
    public static final long DATASET_ID = 10L;
    public static final long BUS_MODEL_ID = 100L;
    public static final long ENTITY_VIEW_ID = 3001L;

    public static void main(String[] args) {
        storeModel();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(MODEL_ID);
        System.out.println("model " + modelCache.getModelobj().getNumber() + ", dataset "
                + modelCache.getDataSet(DATASET_ID).getNumber() + ": " + String.join(",", modelCache.getDimensionNums(DATASET_ID)));
        System.out.println("FY2024.Q4 + 1 = " + modelCache.getMemberOffset("BudgetPeriod", "FY2024.Q4", 1).getLongNumber());
    }

    /**
     * Model 1 ("M1") with dataset 10 ("DS1") of business model 100, nine dimensions, a view 3001 of
     * Entity used by business model 100, and parameter BG094 (round rule results) on. Members are
     * "number,parent[,aggoprt,datatype,decimalnum,dataset]"; ids are fixed, so storing again
     * changes nothing.
     */
    public static void storeModel() {
        List<DynamicObject> rows = new ArrayList<>();
        rows.add(row("eb_model", "id", MODEL_ID, "number", "M1", "name", "Model 1"));
        dim(rows, 1, "Entity", null, "Entity,", "EG,Entity", "E1,EG", "E2,EG", "E3,Entity");
        dim(rows, 2, "Account", null, "Account,,,,,10", "Profit,Account,,,,10", "Revenue,Profit,,,,10",
                "Cost,Profit,-,,,10", "Headcount,Account,~,,,10");
        dim(rows, 3, "BudgetPeriod", null, "BudgetPeriod,", "FY2024,BudgetPeriod", "FY2024.Q1,FY2024", "FY2024.Q2,FY2024",
                "FY2024.Q3,FY2024", "FY2024.Q4,FY2024", "FY2025,BudgetPeriod", "FY2025.Q1,FY2025", "FY2025.Q2,FY2025",
                "FY2025.Q3,FY2025", "FY2025.Q4,FY2025");
        dim(rows, 4, "Version", "V1", "Version,", "V1,Version", "V2,Version");
        dim(rows, 5, "Currency", "DC", "Currency,", "DC,Currency", "CNY,Currency", "USD,Currency");
        dim(rows, 6, "DataType", "Budget", "DataType,", "Budget,DataType", "Actual,DataType");
        dim(rows, 7, "AuditTrail", "EntityInput", "AuditTrail,", "EntityInput,AuditTrail", "Adjust,AuditTrail");
        dim(rows, 8, "ChangeType", "CurrentPeriod", "ChangeType,", "CurrentPeriod,ChangeType", "Opening,ChangeType");
        dim(rows, 9, "Metric", null, "Metric,", "Money,Metric,,1,2", "Rate,Metric,~,3,4");
        rows.add(row("eb_dimensionview", "id", ENTITY_VIEW_ID, "model", MODEL_ID, "dimension", 1001L, "number", "EV1",
                "name", "Entity view", "busmodel", BUS_MODEL_ID));
        String[] viewMembers = {"Entity,", "E1,Entity", "E3,Entity", "E2,E3", "EX,Entity"};
        for (int i = 0; i < viewMembers.length; i++) {
            String[] f = viewMembers[i].split(",", -1);
            rows.add(row("eb_viewmember", "id", ENTITY_VIEW_ID * 10 + i, "model", MODEL_ID, "view", ENTITY_VIEW_ID,
                    "number", f[0], "name", f[0], "parent", f[1], "dseq", i));
        }
        rows.add(row("eb_dataset", "id", DATASET_ID, "model", MODEL_ID, "number", "DS1", "name", "Dataset 1", "busmodel", BUS_MODEL_ID,
                "dimensions", "Entity,Account,BudgetPeriod,Version,Currency,DataType,AuditTrail,ChangeType,Metric"));
        rows.add(row("eb_global_param", "id", 1L, "model", MODEL_ID, "number", "BG094", "value", "true"));
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    /** Dimension 1000+seq and its members 10000+100*seq+i, in the given order. */
    private static void dim(List<DynamicObject> rows, int seq, String number, String noneNumber, String... members) {
        long dimId = 1000L + seq;
        rows.add(row("eb_dimension", "id", dimId, "model", MODEL_ID, "number", number, "name", number,
                "shortnumber", number, "nonenumber", noneNumber));
        String[] keys = {"number", "parent", "aggoprt", "datatype", "decimalnum", "dataset"};
        for (int i = 0; i < members.length; i++) {
            DynamicObject member = row("eb_member", "id", 10000L + 100L * seq + i, "model", MODEL_ID, "dimension", dimId, "dseq", i);
            String[] f = members[i].split(",", -1);
            for (int k = 0; k < f.length; k++) {
                member.set(keys[k], f[k].isEmpty() ? null : f[k]);
            }
            member.set("name", f[0]);
            rows.add(member);
        }
    }

    private static DynamicObject row(String entity, Object... fieldsAndValues) {
        DynamicObject row = new DynamicObject(entity);
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            row.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        return row;
    }
}
