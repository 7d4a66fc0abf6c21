/*
 * Supplies function objects that turn cells into BGCell or SimpleBgCell objects. The calc
 * functions take a tuple of the dimension order and fixed members, plus an OLAP cell, and build a
 * full member map from them. The save functions are handed over from BgmdShrekDaoUtils unchanged.
 */
package kd.epm.eb.olap.service;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.function.BiFunction;

import kd.epm.eb.algo.olap.Cell;
import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.common.cache.utils.ObjectCache;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.BgmdShrekDaoUtils;
import kd.epm.eb.common.olapdao.SimpleBgCell;
import kd.epm.eb.common.utils.Tuple;

/**
 * 转换工具类
 */
public class OlapManagerUtils {

    public static BiFunction<Tuple<String[], Map<String, String>>, Cell, BGCell> getCalcFunction() {
        return (tuple, cell) -> {
            String[] dims = tuple.key;
            Map<String, String> fixMembers = tuple.value;
            Map<String, String> memberMap = getMemberMap(cell, fixMembers, dims);
            return new BGCell(memberMap, cell.getValue());

        };
    }

    public static BiFunction<Tuple<String[], Map<String, String>>, Cell, SimpleBgCell> getCalcSimpleFunction() {
        return (tuple, cell) -> {
            String[] dims = tuple.key;
            Map<String, String> fixMembers = tuple.value;
            Map<String, String> memberMap = getMemberMap(cell, fixMembers, dims);
            // SimpleBgCell takes positional arrays, so member numbers follow the order of dims;
            // for example, dims [A,B] gives [member of A, member of B].
            String[] memberNumbers = new String[dims.length];
            int count = dims.length;
            for (int i = 0; i < count; i++) {
                memberNumbers[i] = memberMap.get(dims[i]);
            }
            return new SimpleBgCell(dims, memberNumbers, cell.getValue());
        };
    }

    private static Map<String, String> getMemberMap(Cell cell, Map<String, String> fixMembers, String[] dims) {
        Map<String, String> memberMap = Maps.newHashMapWithExpectedSize(dims.length);
        Member[] members = cell.getMemberContext();
        for (Member member : members) {
            // Members are keyed by dimension caption, so the names in dims must match the captions
            // for the lookups to succeed.
            memberMap.put(member.getDimension().getCaption(), member.getName());
        }
        for (String dim : dims) {
            if (!memberMap.containsKey(dim)) {
                memberMap.put(dim, fixMembers.get(dim));
            }
        }
        return memberMap;
    }

    public static BiFunction<Tuple<String[], Object[]>, ObjectCache, BGCell> getSaveFunction() {
        return BgmdShrekDaoUtils.getFunction();
    }

    public static BiFunction<Tuple<String[], Object[]>, ObjectCache, SimpleBgCell> getSaveSimpleFunction() {
        return BgmdShrekDaoUtils.getSimpleFunction();
    }

}
