/*
 * Splits BwmNode lists into layers with Kahn's algorithm, so each inner list holds nodes whose
 * predecessors all sit in earlier layers. One overload reads an adjacency matrix built from each
 * node's children or parents, and the other reads explicit id pairs. Both queue every node with
 * zero indegree, then drain one layer per queue round, decrementing the indegree of each target.
 * Nodes on a cycle never reach zero and are left out of the result. getSimpleNodes copies a
 * WorkflowNode tree into BwmNodes linked by children, the shape buildGraphFromChildren reads.
 */
package com.aliyun.migration.workflow.migration.common.utils;

import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.workflow.migration.common.bean.BwmNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * 拓扑排序，后序遍历
 */
public class TopoSortUtil {
    private static final Logger log = LoggerFactory.getLogger(TopoSortUtil.class);


    /**
     * 根据 集合A 构建 A => B 的图邻接矩阵
     *     构建从节点A出发到B为单向图
     */
    static public <T extends BwmNode> int[][] buildGraphFromChildren(List<T> nodes) {
        int size = nodes.size();

        // Maps id to list position; if an id repeats, its last position wins.
        Map<String, Integer> nodeIndexMap = new HashMap<>();
        for(int i = 0; i < size; i++) {
            nodeIndexMap.put(nodes.get(i).getId(), i);
        }

        // Row is the source and column the target, so graph[i][j] == 1 marks an edge from
        // nodes.get(i) to nodes.get(j).
        int[][] graph = new int[size][size];

        for (int i = 0; i < size; i++) {
            BwmNode node = nodes.get(i);
            List<BwmNode> children = node.getChildren();
            if (!CollectionUtils.isEmpty(children)) {
                for (BwmNode child : children) {
                    // Each child must also be in nodes; an unknown id gives a null index, and
                    // unboxing it on the next line throws NullPointerException.
                    Integer index = nodeIndexMap.get(child.getId());
                    // A child listed twice still sets the cell to 1 once, so duplicates do not
                    // raise indegree.
                    graph[i][index] = 1;
                }
            }
        }
        return graph;
    }

    /**
     * 根据 集合A 构建 A <= B 的图邻接矩阵
     *   从节点B出发到A为单向图
     */
    static public <T extends BwmNode> int[][] buildGraphFromParents(List<T> nodes) {
        int size = nodes.size();

        Map<String, Integer> nodeIndexMap = new HashMap<>();
        for(int i = 0; i < size; i++) {
            nodeIndexMap.put(nodes.get(i).getId(), i);
        }

        int[][] graph = new int[size][size];

        for (int i = 0; i < size; i++) {
            BwmNode node = nodes.get(i);
            List<BwmNode> parents = node.getParents();
            if (!CollectionUtils.isEmpty(parents)) {
                for (BwmNode parent : parents) {
                    Integer index = nodeIndexMap.get(parent.getId());
                    // Written as parent row and child column, so parent links give the same
                    // orientation as the children builder.
                    graph[index][i] = 1;
                }
            }
        }
        return graph;
    }

    /**
     *
     * @param nodes 图节点
     * @param isFromChildren 为 true 时按 children 构建图，否则按 parents 构建
     */
    static public <T extends BwmNode> List<List<T>> topologicalSort(List<T> nodes, boolean isFromChildren) {

        int size = nodes.size();

        // A single node comes back as one layer holding the whole list; an empty list falls
        // through and yields an empty result.
        if (size == 1) {
            return new ArrayList(Arrays.asList(nodes));
        }

        int[][] graph = buildGraphFromChildren(nodes);
        if (!isFromChildren) {
            graph = buildGraphFromParents(nodes);
        }
        // num[j] is the indegree of node j, the sum of column j.
        int[] num = new int[size];
        for(int i = 0; i < size; i++) {
            for(int j = 0;j < graph[i].length; j++) {
                num[j] += graph[i][j];
            }
        }

        Queue<Integer> queue = new LinkedList<>();
        for(int i = 0; i < size; i++) {
            if(num[i] == 0) {
                queue.add(i);
            }
        }

        // used counts placed nodes and falls short of size only when some node never reaches
        // indegree zero.
        int used = 0;
        List<List<T>> ans = new ArrayList<>(size);
        while(!queue.isEmpty()) {
            // Fixing curSize before polling makes one pass drain exactly the current layer, so
            // nodes freed by it form the next list; edges 0->1, 0->2, 1->2 give [[0],[1],[2]].
            int curSize = queue.size();
            List<T> floors = new ArrayList<>(curSize);
            for(int index = 0; index < curSize; index++) {
                used++;
                Integer i = queue.poll();
                floors.add(nodes.get(i));
                for(int j = 0; j < graph[i].length; j++) {
                    if(graph[i][j] == 1 && --num[j] == 0) {
                        queue.offer(j);
                    }
                }
            }
            ans.add(floors);
        }

        // Only a warning is logged; the partial layers are still returned.
        if(used != size) {
            log.warn("存在孤立节点");
        }
        return ans;
    }


    public static  <T extends BwmNode>  List<List<T>> topologicalSort(List<Pair<String, String>> edges, List<T>  nodes) {

        List<List<T>> sortResList = new ArrayList<>();

        // indegrees is keyed by edge target. adjacency maps a target to its sources, and
        // outAdjacency maps a source to its targets. A duplicate edge is counted twice and also
        // decremented twice.
        Map<String, Integer> indegrees = new HashMap<>();
        Map<String, List<String>> adjacency = new HashMap<>();
        Map<String, List<String>> outAdjacency = new HashMap<>();

        // Two nodes with the same id make toMap throw IllegalStateException.
        Map<String, T> nodeMap = nodes.stream().collect(Collectors.toMap(BwmNode::getId, it -> it));

        for (Pair<String, String> pair : edges) {
            //A -> B : (A, B)
            // in -> out : (in, out)
            String outNodeId = pair.getValue();
            String inNodeId = pair.getKey();

            // Edges that touch an id outside nodes are dropped, so every queued id resolves to a
            // node.
            if (null == nodeMap.get(inNodeId) || null == nodeMap.get(outNodeId)) {
                continue;
            }

            // B 顶点的入度值 自增 1
            Integer value = indegrees.getOrDefault(outNodeId, 0);
            indegrees.put(outNodeId, ++value);

            adjacency.putIfAbsent(outNodeId, new ArrayList<>());
            adjacency.get(outNodeId).add(inNodeId);

            outAdjacency.putIfAbsent(inNodeId, new ArrayList<>());
            outAdjacency.get(inNodeId).add(outNodeId);
        }

        Queue<String> queue = new LinkedList<>();

        // Ids absent from indegrees have no incoming edge. Order within a layer follows HashMap
        // iteration, not input order.
        for (String nodeId : nodeMap.keySet()) {
            Integer value = indegrees.get(nodeId);
            if (null == value || value == 0) {
                queue.offer(nodeId);
            }
        }

        while (!queue.isEmpty()) {
            // Same layer sizing as the matrix overload: one pass of the while loop yields one
            // list.
            int size = queue.size();
            List<T> curfloors = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                String curNodeId = queue.poll();

                T t = nodeMap.get(curNodeId);

                if (Objects.nonNull(t)) {
                    curfloors.add(t);
                } else {
                    log.warn("relation not match node id {}", curNodeId);
                }

                List<String> outAdjacencyList = outAdjacency.get(curNodeId);
                if (CollectionUtils.isEmpty(outAdjacencyList)) {
                    continue;
                }

                outAdjacencyList.forEach(x -> {
                    // Drops one occurrence of curNodeId from the source list of x; ordering reads
                    // only indegrees.
                    adjacency.get(x).remove(curNodeId); // 删除边
                    indegrees.put(x, indegrees.get(x) - 1); // 更新入度数组

                    // A target is queued once, when its count first reaches zero.
                    if (null != indegrees.get(x) && indegrees.get(x) != 0) return;
                    queue.offer(x); // 放入队列
                });
            }
            sortResList.add(curfloors);
        }
        return sortResList;
    }

    // 将工作流节点树转换为简单节点
    public static List<BwmNode> getSimpleNodes(List<WorkflowNode> workflowNodes) {
        // Each non-null node gets its id, its name as both name and displayName, and its converted
        // children; null or empty input gives an empty list, and parents are left unset.
        List<BwmNode> res = new ArrayList<>();
        if (org.apache.commons.collections4.CollectionUtils.isEmpty(workflowNodes)) {
            return res;
        }

        for (WorkflowNode workflowNode : workflowNodes) {
            if (Objects.isNull(workflowNode)) {
                continue;
            }
            BwmNode bwmNode = new BwmNode();
            bwmNode.setId(workflowNode.getNodeId());
            bwmNode.setName(workflowNode.getNodeName());
            bwmNode.setDisplayName(workflowNode.getNodeName());

            List<WorkflowNode> children = workflowNode.getChildren();
            // 递归后序遍历
            List<BwmNode> sortedNodes = getSimpleNodes(children);
            bwmNode.setChildren(sortedNodes);
            res.add(bwmNode);
        }
        return res;
    }
}
