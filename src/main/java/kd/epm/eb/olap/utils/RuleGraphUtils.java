/*
 * Builds a Guava directed graph of rule ids from a list of rules, with an edge from each rule to
 * every rule its successor lists name.
 */
package kd.epm.eb.olap.utils;

import com.google.common.graph.GraphBuilder;
import com.google.common.graph.Graphs;
import com.google.common.graph.MutableGraph;

import java.util.List;

import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

import org.apache.commons.lang3.StringUtils;

/**
 * The dependency graph of rules.
 */
public class RuleGraphUtils {

    /**
     * A new directed graph on the ids of the given rules, with an edge from each rule to each of
     * its successors and offset successors in the list. Ids outside the list are left out, and an
     * edge that would close a cycle is dropped, so the graph is acyclic.
     */
    public static MutableGraph<Long> buildDagGraph(List<RuleDto> rules) {
        MutableGraph<Long> graph = GraphBuilder.directed().allowsSelfLoops(false).build();
        // Every rule gets a node even when it has no edges, and a repeated id stays one node.
        rules.forEach(rule -> graph.addNode(rule.getId()));
        for (RuleDto rule : rules) {
            for (String ids : new String[]{rule.getSuccessors(), rule.getOffSuccessors()}) {
                // defaultString turns a null list into an empty one, and split drops empty tokens,
                // so "822,,823" yields two ids. A non-numeric id makes parseLong throw
                // NumberFormatException.
                for (String id : StringUtils.split(StringUtils.defaultString(ids), ",")) {
                    Long successor = Long.parseLong(id.trim());
                    // reachableNodes includes its start node, so a rule naming itself is skipped,
                    // which keeps putEdge from a self-loop this graph would reject. Which edge of
                    // a cycle survives depends on list order: if A names B and B names A, A→B is
                    // added first, and B→A is then dropped because A already reaches B.
                    if (graph.nodes().contains(successor) && !Graphs.reachableNodes(graph, successor).contains(rule.getId())) {
                        graph.putEdge(rule.getId(), successor);
                    }
                }
            }
        }
        return graph;
    }
}
