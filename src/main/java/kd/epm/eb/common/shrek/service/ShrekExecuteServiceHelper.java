package kd.epm.eb.common.shrek.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.olapdao.BgmdShrekDao;

/**
 * Range analysis in the cube store.
 */
public class ShrekExecuteServiceHelper {

    /**
     * The members of the range that hold data in the dataset's cube, non-leaf sums included; a
     * dimension of the dataset that the range leaves out is read whole. Dimensions in skipDims are
     * not narrowed: they come back with their whole range, when the range has them. Empty when no
     * cell of the range holds data.
     */
    public static Map<String, Set<String>> analyzeRange(Model model, Dataset dataset, Set<String> skipDims, Map<String, Set<String>> range) {
        List<String> dims = new ArrayList<>();
        for (String dim : ModelCacheContext.getOrCreate(model.getId()).getDimensionNums(dataset.getId())) {
            if (range.containsKey(dim) || skipDims == null || !skipDims.contains(dim)) {
                dims.add(dim);
            }
        }
        Map<String, Set<String>> result = new HashMap<>(dims.size());
        List<String[]> tuples = BgmdShrekDao.getInstance().distinctIncludeDynamic(model, dataset.getNumber(), dims, range);
        for (String[] tuple : tuples) {
            for (int i = 0; i < dims.size(); i++) {
                String dim = dims.get(i);
                boolean skip = skipDims != null && skipDims.contains(dim);
                result.computeIfAbsent(dim, k -> skip ? new HashSet<>(range.get(k)) : new HashSet<>()).add(tuple[i]);
            }
        }
        return result;
    }
}
