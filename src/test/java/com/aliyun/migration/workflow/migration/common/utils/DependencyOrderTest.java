/*
 * Covers TopoSortUtil layering from an edge list and from child or parent links, the conversion of
 * WorkflowNode trees into BwmNode trees, head and tail detection in BwmDAGUtil, and NodeHelper
 * renaming of duplicate display names. Layer results are compared after the ids inside each layer
 * are sorted, so order between layers matters and order within a layer does not. NodeHelper keeps
 * state across calls, so that test clears it first.
 */
package com.aliyun.migration.workflow.migration.common.utils;

import com.aliyun.migration.teleport.common.element.meta.workflow.RelationPackage;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.workflow.migration.common.bean.BwmNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DependencyOrderTest {

    private static BwmNode node(String id) {
        BwmNode node = new BwmNode();
        node.setId(id);
        node.setDisplayName(id);
        return node;
    }

    /**
     * Sorting ids inside each layer makes the assertions ignore how the sort orders nodes within a
     * layer.
     */
    private static List<List<String>> ids(List<List<BwmNode>> layers) {
        return layers.stream().map(layer -> layer.stream().map(BwmNode::getId).sorted().collect(Collectors.toList()))
                .collect(Collectors.toList());
    }

    @Test
    void edgesGiveLayersInDependencyOrder() {
        List<BwmNode> nodes = List.of(node("c"), node("b"), node("a"), node("d"));
        // The edge from "x" names a node that is not in the list, yet "a" still lands in the first
        // layer, so an unknown source does not hold back its target. "d" has no edges and joins
        // the first layer. "c" needs both "a" and "b", so it comes after "b".
        List<Pair<String, String>> edges = List.of(Pair.of("a", "b"), Pair.of("a", "c"), Pair.of("b", "c"),
                Pair.of("x", "a"));
        assertEquals(List.of(List.of("a", "d"), List.of("b"), List.of("c")),
                ids(TopoSortUtil.topologicalSort(edges, nodes)));
    }

    @Test
    void childrenOrParentsBuildTheSameLayersAndACycleIsLeftOut() {
        BwmNode a = node("a"), b = node("b"), c = node("c"), d = node("d"), e = node("e");
        a.setChildren(List.of(b, c));
        b.setChildren(List.of(c));
        d.setChildren(List.of(e));
        e.setChildren(List.of(d));
        b.setParents(List.of(a));
        c.setParents(List.of(a, b));
        List<BwmNode> nodes = List.of(a, b, c, d, e);
        // With true the children links are followed. "d" and "e" point at each other, and neither
        // appears in the result. With false the parent links are used, and since "d" and "e" have
        // no parents set, both become roots in the first layer.
        assertEquals(List.of(List.of("a"), List.of("b"), List.of("c")), ids(TopoSortUtil.topologicalSort(nodes, true)));
        assertEquals(List.of(List.of("a", "d", "e"), List.of("b"), List.of("c")),
                ids(TopoSortUtil.topologicalSort(nodes, false)));
        // "a" alone is sorted even though its children are outside the input, and only "a" is
        // returned, so children are not added to the result.
        assertEquals(List.of(List.of("a")), ids(TopoSortUtil.topologicalSort(List.of(a), true)));
    }

    @Test
    void simpleNodesKeepTheChildTree() {
        WorkflowNode parent = new WorkflowNode();
        parent.setNodeId("1");
        parent.setNodeName("load");
        WorkflowNode child = new WorkflowNode();
        child.setNodeId("2");
        child.setNodeName("report");
        // A null child is skipped, so only one child is converted. The parent's node name becomes
        // the display name and the child's node id becomes its id.
        parent.setChildren(new ArrayList<>(Arrays.asList(child, null)));
        List<BwmNode> simple = TopoSortUtil.getSimpleNodes(List.of(parent));
        assertEquals("load", simple.get(0).getDisplayName());
        assertEquals("2", simple.get(0).getChildren().get(0).getId());
        assertEquals(1, simple.get(0).getChildren().size());
    }

    @Test
    void headsAndTailsCountOnlyNodeRelationsBetweenKnownNodes() {
        Workflow workflow = new Workflow();
        List<WorkflowNode> nodes = new ArrayList<>();
        for (String id : List.of("a", "b", "c", "lone")) {
            WorkflowNode node = new WorkflowNode();
            node.setNodeId(id);
            nodes.add(node);
        }
        workflow.setWorkflowNodes(nodes);
        // The c-to-a relation is WORKFLOW typed and the "outside" source is not a workflow node,
        // so neither counts. That leaves "a" with no incoming edge (a head), "c" with no outgoing
        // edge (a tail), and "lone" as both.
        workflow.setNodeRelations(List.of(relation("a", "b", RelationPackage.ReType.NODE),
                relation("b", "c", RelationPackage.ReType.NODE), relation("c", "a", RelationPackage.ReType.WORKFLOW),
                relation("outside", "a", RelationPackage.ReType.NODE)));
        assertEquals(List.of("a", "lone"), BwmDAGUtil.findHeadNodeIds(workflow).stream().sorted().toList());
        assertEquals(List.of("c", "lone"), BwmDAGUtil.findTailNodeIds(workflow).stream().sorted().toList());
    }

    private static RelationPackage relation(String from, String to, RelationPackage.ReType type) {
        return RelationPackage.builder().from(from).to(to).reType(type).build();
    }

    @Test
    void duplicateNamesGetASharedSuffixUntilCleared() {
        // Calling clear on a new instance resets the numbering for the next call, so the counter
        // is shared rather than held per instance. Without it, a suffix left by another test would
        // shift the expected names.
        new NodeHelper().clear();
        List<BwmNode> nodes = List.of(node("a"), node("a"), node("b"), node("b"));
        NodeHelper.supplyNodes(nodes);
        // The first use of a name is kept. Each later duplicate takes the next value of one
        // counter shared by all names, so the second "b" gets _1, not _0.
        assertEquals(List.of("a", "a_0", "b", "b_1"), nodes.stream().map(BwmNode::getDisplayName).toList());
        new NodeHelper().clear();
        List<BwmNode> again = List.of(node("a"), node("a"));
        NodeHelper.supplyNodes(again);
        // After clearing, the numbering restarts at 0.
        assertEquals(List.of("a", "a_0"), again.stream().map(BwmNode::getDisplayName).toList());
    }
}
