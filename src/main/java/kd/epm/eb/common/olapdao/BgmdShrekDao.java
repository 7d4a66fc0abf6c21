/*
 * Singleton entry point for reading, saving and rule calculation on a model's cube, choosing the
 * analysis sandbox from the thread's context. Every read funnels into query, which builds one
 * roll-up function per cube dimension from the filter and lets cube.read add stored leaf cells
 * into requested ancestors when dynamic sums are on. distinct drops the value column, and both the
 * float-member read and calcRule narrow their tuples by relation rows through relKeys and project.
 * calcRule evaluates rules cell by cell with single-cell reads through valueAt, and ShrekDB turns
 * a transaction's changes back into rows.
 */
package kd.epm.eb.common.olapdao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

import com.google.common.collect.Lists;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.store.Cube;
import kd.bos.olap.store.CubeStore;
import kd.bos.olap.store.ShrekExpression;
import kd.bos.olap.store.Transaction;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.cache.utils.ObjectCache;
import kd.epm.eb.common.enums.AggOprtEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.shrek.controller.ShrekTransactionInfo;
import kd.epm.eb.common.utils.Tuple;

/**
 * Data access to the cube store. A cube is addressed by model and cube number; rows are
 * [value, member of each selected dimension...]. The store keeps cells by member tuple; this class
 * resolves the member hierarchy from the model cache, so a non-leaf member reads as the sum of its
 * leaves (signed by their roll-up signs) unless the read excludes dynamic results.
 */
public class BgmdShrekDao {

    private static final Log log = LogFactory.getLog(BgmdShrekDao.class);

    private static final BgmdShrekDao INSTANCE = new BgmdShrekDao();

    public static BgmdShrekDao getInstance() {
        return INSTANCE;
    }

    /**
     * Sandboxes are addressed by model id, cube number and sandbox name; cube() only finds those
     * named analysis_ plus an analysis cube id.
     */
    public void createSandbox(Model model, String cubeNumber, String sandbox) {
        CubeStore.createSandbox(model.getId(), cubeNumber, sandbox);
    }

    public void dropSandbox(Model model, String cubeNumber, String sandbox) {
        CubeStore.dropSandbox(model.getId(), cubeNumber, sandbox);
    }

    public boolean existSandbox(Model model, String cubeNumber, String sandbox) {
        return CubeStore.existSandbox(model.getId(), cubeNumber, sandbox);
    }

    /**
     * The cube to read, save or calculate: the sandbox analysis_<id> of the analysis cube named by the
     * thread's analysis context when the cube has it, else the main cube.
     */
    private Cube cube(Model model, String cubeNumber) {
        AnalysisContext context = OlapContext.getAnalysisContext();
        // No context, or no such sandbox, falls back to the main cube; a context with cube id 7
        // looks for analysis_7.
        Cube sandbox = context == null ? null : CubeStore.getSandbox(model.getId(), cubeNumber, "analysis_" + context.getAnalysisCubeId());
        return sandbox == null ? CubeStore.get(model.getId(), cubeNumber) : sandbox;
    }

    public BgmdOlapReader read(Model model, String cubeNumber, Map<String, Set<String>> memberInfo, List<String> selectDims,
                               OlapReadOption option) {
        OlapReadOption opt = option == null ? new OlapReadOption() : option;
        // All rows are queried before the reader exists, so the reader's limit only governs
        // iteration, not how much is read.
        return new BgmdOlapReader(query(model, cubeNumber, memberInfo, selectDims, !opt.isExcludeDynamicCalcResult()), opt);
    }

    /**
     * Float-member read: the member combinations of selectDims that hold data, restricted to the
     * column relation rows.
     */
    public BgmdOlapReader read(Model model, String cubeNumber, Map<String, Set<String>> memberInfo, List<String> selectDims,
                               List<String> colRelDims, List<String[]> colRelRows, OlapReadOption option) {
        OlapReadOption opt = option == null ? new OlapReadOption() : option;
        List<Object[]> rows = new ArrayList<>();
        // Tuples hold members only, in selectDims order, which is why project can index them with
        // selectDims; every colRelDims entry must be among selectDims.
        List<String[]> tuples = distinct(model, cubeNumber, selectDims, memberInfo, !opt.isExcludeDynamicCalcResult());
        Set<List<String>> relKeys = relKeys(colRelDims, colRelRows);
        for (String[] tuple : tuples) {
            // E.g. selectDims [Entity, Account] and colRelDims [Account]: tuple [E1, A1] projects
            // to [A1] and is kept only when some relation row is exactly [A1].
            if (relKeys == null || relKeys.contains(project(tuple, selectDims, colRelDims))) {
                rows.add(tuple);
            }
        }
        return new BgmdOlapReader(rows, opt);
    }

    public BgmdOlapWriter save(IModelCacheHelper modelCache, String cubeNumber, List<String> writeDims, List<FixMember> fixMembers,
                               OlapWriteOption option, ShrekTransactionInfo transaction) {
        // A null option means defaults, and a null transaction hands null to the writer.
        return new BgmdOlapWriter(modelCache, cube(modelCache.getModelobj(), cubeNumber), writeDims, fixMembers,
                option == null ? new OlapWriteOption() : option, transaction == null ? null : transaction.getTransaction());
    }

    public BgmdOlapWriter save(IModelCacheHelper modelCache, String cubeNumber, List<String> writeDims, List<FixMember> fixMembers) {
        return save(modelCache, cubeNumber, writeDims, fixMembers, null, null);
    }

    /** The distinct tuples of dims that hold stored data within the filter. */
    public List<String[]> distinct(Model model, String cubeNumber, List<String> dims, Map<String, Set<String>> filter) {
        return distinct(model, cubeNumber, dims, filter, false);
    }

    /** As distinct, counting the sums of non-leaf members too. */
    public List<String[]> distinctIncludeDynamic(Model model, String cubeNumber, List<String> dims, Map<String, Set<String>> filter) {
        return distinct(model, cubeNumber, dims, filter, true);
    }

    /**
     * Runs rules inside the cube: for every cell of the scope (the cross product of calcInfos,
     * narrowed to the row relation when given), each rule's right expression is evaluated with the
     * cell's members and written to the cell the left expression names. All cells of a rule are
     * computed before any is written. An empty result is skipped, or clears the cell in full compute
     * mode. Returns the changed cells when the option asks for them.
     */
    public List<SimpleBgCell> calcRule(ShrekTransactionInfo transaction, Model model, String cubeNumber, String mainDimNumber,
                                       Map<String, Set<String>> calcInfos, List<Pair<String, String>> rules,
                                       List<String> rowRelDims, List<String[]> rowRelRows, boolean addLog, OlapExecuteOption option) {
        Cube cube = cube(model, cubeNumber);
        // The calculation dimensions in the cube's order; scope tuples, targets and references all
        // use this order.
        List<String> dims = cube.initDims(new ArrayList<>(calcInfos.keySet()));
        // Without a caller transaction a fresh one collects the writes, and queryTransData later
        // reads its changes back.
        ShrekTransactionInfo txn = transaction == null ? new ShrekTransactionInfo() : transaction;
        List<List<String>> scope = new ArrayList<>();
        Set<List<String>> relKeys = relKeys(rowRelDims, rowRelRows);
        // E.g. Entity {E1, E2} and Account {A1} give [E1, A1] and [E2, A1]; a dimension with no
        // members makes the whole scope empty.
        for (List<String> tuple : Lists.cartesianProduct(scopeMembers(dims, calcInfos))) {
            // Every rowRelDims entry must be among dims, since project looks each one up by index.
            if (relKeys == null || relKeys.contains(project(tuple.toArray(new String[0]), dims, rowRelDims))) {
                scope.add(tuple);
            }
        }
        for (Pair<String, String> rule : rules) {
            if (addLog) {
                log.info("calcRule {} on {}: {} = {}, scope {}", OlapTraceServiceHelper.getTraceOpInfo(), cubeNumber,
                        rule.getKey(), rule.getValue(), scope.size());
            }
            // Only the members named on the left are used: the target is the scope cell with those
            // members swapped in.
            Map<String, String> left = ShrekExpression.parse(rule.getKey()).members();
            ShrekExpression right = ShrekExpression.parse(rule.getValue());
            // Keyed by target, so two scope cells that map to the same target leave only the later
            // value; each target is written once.
            Map<List<String>, Object> results = new LinkedHashMap<>();
            for (List<String> cell : scope) {
                List<String> target = place(cell, left, dims);
                // References are placed onto the target, not the scope cell, so the left side's
                // members carry into each reference unless the reference names that dimension
                // itself; each reference is a single-cell query with dynamic sums on, so a
                // non-leaf member reads as its signed leaf total.
                Object value = right.eval(ref -> valueAt(model, cubeNumber, dims, place(target, ref, dims)));
                if (value != null || option.isFullComputeMode()) {
                    results.put(target, value);
                }
            }
            // Rules run in list order, and each rule's writes are made before the next rule
            // evaluates anything.
            results.forEach((target, value) -> cube.write(target, value, txn.getTransaction()));
        }
        if (!option.isReturnChangeData()) {
            return new ArrayList<>();
        }
        // Returns every change in the transaction, including any that a caller-supplied
        // transaction held before this call.
        return ShrekDB.queryTransData(model, null, null, txn, BgmdShrekDaoUtils.getSimpleFunction());
    }

    private List<List<String>> scopeMembers(List<String> dims, Map<String, Set<String>> calcInfos) {
        List<List<String>> members = new ArrayList<>(dims.size());
        for (String dim : dims) {
            // A dimension absent from calcInfos contributes an empty list.
            Set<String> set = calcInfos.get(dim);
            members.add(set == null ? Collections.emptyList() : new ArrayList<>(set));
        }
        return members;
    }

    /** The tuple with the referenced members in place. */
    private List<String> place(List<String> tuple, Map<String, String> members, List<String> dims) {
        List<String> placed = new ArrayList<>(tuple);
        // dims.indexOf gives -1 for a dimension outside dims, and set(-1) throws
        // IndexOutOfBoundsException, so every referenced dimension must be a calculation
        // dimension.
        members.forEach((dim, member) -> placed.set(dims.indexOf(dim), member));
        return placed;
    }

    private Object valueAt(Model model, String cubeNumber, List<String> dims, List<String> tuple) {
        Map<String, Set<String>> filter = new HashMap<>(dims.size());
        for (int i = 0; i < dims.size(); i++) {
            filter.put(dims.get(i), Collections.singleton(tuple.get(i)));
        }
        List<Object[]> rows = query(model, cubeNumber, filter, dims, true);
        // The first row's value, or null when nothing is stored or summed for the tuple.
        return rows.isEmpty() ? null : rows.get(0)[0];
    }

    private List<String[]> distinct(Model model, String cubeNumber, List<String> dims, Map<String, Set<String>> filter, boolean dynamic) {
        List<String[]> tuples = new ArrayList<>();
        for (Object[] row : query(model, cubeNumber, filter, dims, dynamic)) {
            // Index 0 is the value, so the tuple is the rest: [5, E1, A1] becomes [E1, A1].
            String[] tuple = new String[row.length - 1];
            System.arraycopy(row, 1, tuple, 0, tuple.length);
            tuples.add(tuple);
        }
        return tuples;
    }

    private List<Object[]> query(Model model, String cubeNumber, Map<String, Set<String>> filter, List<String> selectDims, boolean dynamic) {
        Cube cube = cube(model, cubeNumber);
        List<String> dims = cube.getDims();
        // A cube with no dimension list yields no rows.
        if (dims == null) {
            return new ArrayList<>();
        }
        // The model cache supplies the member hierarchy for roll-up and for rollsUp.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(model.getId());
        List<Function<String, Map<String, Integer>>> rollUp = new ArrayList<>(dims.size());
        for (String dim : dims) {
            rollUp.add(rollUp(modelCache, dim, filter.get(dim), dynamic));
        }
        // The predicate lets a stored cell add into ancestors only when dynamic sums are on and
        // rollsUp accepts it; selectDims become positions in the cube's dimension order.
        return cube.read(rollUp, tuple -> dynamic && rollsUp(modelCache, dims, tuple),
                selectDims.stream().mapToInt(dims::indexOf).toArray());
    }

    /**
     * For a stored member: the requested members it is read as, with the sign it adds into each:
     * itself, and with dynamic results its requested ancestors, signed by the roll-up signs on the
     * way up; a member that is skipped stops there. No filter on the dimension keeps every member.
     */
    private Function<String, Map<String, Integer>> rollUp(IModelCacheHelper modelCache, String dim, Set<String> members, boolean dynamic) {
        Map<String, Map<String, Integer>> known = new HashMap<>();
        // Memoized per member for the life of the returned function, that is, for one query.
        return number -> known.computeIfAbsent(number, k -> {
            Map<String, Integer> targets = new LinkedHashMap<>();
            // With no filter on the dimension, every member reads as itself with sign 1, and no
            // ancestors are looked up.
            if (members == null || members.contains(k)) {
                targets.put(k, 1);
            }
            Member member = dynamic && members != null ? modelCache.getMember(dim, null, k) : null;
            int sign = 1;
            for (Member parent : member == null ? Collections.<Member>emptyList() : modelCache.getParents(null, member, false)) {
                // The check is on the child of each step, so a child without aggregation stops the
                // climb before its parent receives anything.
                if (!member.hasAgg()) {
                    break;
                }
                // E.g. leaf L with "-" under P with "+" under G, filter {L, G}: L maps to L:1, the
                // step to P makes the sign -1, the step to G keeps -1, so L adds as -1 into G.
                sign *= AggOprtEnum.SUBSTRACT.getSign().equals(member.getAggType()) ? -1 : 1;
                if (members.contains(parent.getNumber())) {
                    targets.put(parent.getNumber(), sign);
                }
                member = parent;
            }
            return targets;
        });
    }

    /** A cell adds into its members' ancestors when all its members are leaves and its metric rolls up. */
    private boolean rollsUp(IModelCacheHelper modelCache, List<String> dims, List<String> tuple) {
        for (int i = 0; i < dims.size(); i++) {
            Member member = modelCache.getMember(dims.get(i), null, tuple.get(i));
            // A member missing from the cache does not block the roll-up; any non-leaf member, or
            // a Metric member without aggregation, does.
            if (member != null && (!member.isLeaf() || SysDimensionEnum.Metric.getNumber().equals(dims.get(i)) && !member.hasAgg())) {
                return false;
            }
        }
        return true;
    }

    /**
     * The relation rows as keys, or null when there is no relation. A header row, when the caller
     * left it in, names dimensions and so matches no cell.
     */
    private Set<List<String>> relKeys(List<String> relDims, List<String[]> relRows) {
        // Any null or empty input means no restriction.
        if (relDims == null || relDims.isEmpty() || relRows == null || relRows.isEmpty()) {
            return null;
        }
        Set<List<String>> keys = new HashSet<>();
        for (String[] row : relRows) {
            // Lists compare by content, so a projected key [A1] matches the row [A1].
            keys.add(Lists.newArrayList(row));
        }
        return keys;
    }

    private List<String> project(String[] tuple, List<String> dims, List<String> relDims) {
        List<String> key = new ArrayList<>(relDims.size());
        for (String dim : relDims) {
            // The key follows relDims order to match the relation row columns; each dimension is
            // located in dims, which must contain it.
            key.add(tuple[dims.indexOf(dim)]);
        }
        return key;
    }

    public static class ShrekDB {

        /** The cells the transaction changed, each converted from (dimension numbers, [value, members...]). */
        public static <T> List<T> queryTransData(Model model, Dataset dataset, IModelCacheHelper modelCache,
                                                 ShrekTransactionInfo transaction,
                                                 BiFunction<Tuple<String[], Object[]>, ObjectCache, T> function) {
            Transaction txn = transaction.getTransaction();
            List<T> cells = new ArrayList<>();
            // No dimension list means there are no changes to report.
            if (txn.getDims() == null) {
                return cells;
            }
            String[] dims = txn.getDims().toArray(new String[0]);
            ObjectCache cache = ObjectCache.get();
            // Each change becomes [value, members...], the layout query rows use, e.g. tuple [E1,
            // A1] with 5 gives [5, E1, A1].
            txn.getChanges().forEach((tuple, value) -> {
                Object[] row = new Object[tuple.size() + 1];
                row[0] = value;
                for (int i = 0; i < tuple.size(); i++) {
                    row[i + 1] = tuple.get(i);
                }
                cells.add(function.apply(new Tuple<>(dims, row), cache));
            });
            return cells;
        }
    }
}
