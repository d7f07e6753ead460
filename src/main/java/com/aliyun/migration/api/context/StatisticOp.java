/*
 * Collects a task's counters while a migration runs. Each add method forwards to one
 * StatisticIterm. Total counters take a bulk count with no keys, while success and failure
 * counters grow by one and record the item's key and message. The counters and the mapping list
 * use an AtomicInteger and synchronized lists, so concurrent adds keep their counts and entries.
 * print logs the four kinds that have success and failure counters; the workbook writer finds the
 * total counters by their NameInMap names.
 */
package com.aliyun.migration.api.context;

import com.aliyun.tea.NameInMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.Data;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Counters of a task: totals, successes and failures of workflows, nodes, file resources, functions and data sources,
 * each with the keys of its items and their messages; node types per package and per workflow; source-to-target node
 * mappings. Fields marked with {@link NameInMap} are found by that name when the statistics workbook is written.
 */
@Data
public class StatisticOp {

    private static final Logger log = LoggerFactory.getLogger(StatisticOp.class);

    /**
     * The NameInMap value must equal the statisticOpName string in StatisticEntity, because that
     * string is how a sheet finds this counter. Renaming one side alone breaks the lookup.
     */
    @NameInMap("workflowTotalStatisticOp")
    private StatisticIterm workflowTotalStatisticOp = new StatisticIterm();

    @NameInMap("workflowSuccessStatisticOp")
    private StatisticIterm workflowSuccessStatisticOp = new StatisticIterm();

    @NameInMap("workflowFailureStatisticOp")
    private StatisticIterm workflowFailureStatisticOp = new StatisticIterm();

    @NameInMap("workflowNodeTotalStatisticOp")
    private StatisticIterm workflowNodeTotalStatisticOp = new StatisticIterm();

    @NameInMap("workflowNodeSuccessStatisticOp")
    private StatisticIterm workflowNodeSuccessStatisticOp = new StatisticIterm();

    @NameInMap("workflowNodeFailureStatisticOp")
    private StatisticIterm workflowNodeFailureStatisticOp = new StatisticIterm();

    @NameInMap("workflowResourceTotalStatisticOp")
    private StatisticIterm workflowResourceTotalStatisticOp = new StatisticIterm();

    @NameInMap("workflowResourceSuccessStatisticOp")
    private StatisticIterm workflowResourceSuccessStatisticOp = new StatisticIterm();

    @NameInMap("workflowResourceFailureStatisticOp")
    private StatisticIterm workflowResourceFailureStatisticOp = new StatisticIterm();

    @NameInMap("workflowFunTotalStatisticOp")
    private StatisticIterm workflowFunTotalStatisticOp = new StatisticIterm();

    @NameInMap("workflowFunSuccessStatisticOp")
    private StatisticIterm workflowFunSuccessStatisticOp = new StatisticIterm();

    @NameInMap("workflowFunFailureStatisticOp")
    private StatisticIterm workflowFunFailureStatisticOp = new StatisticIterm();

    /**
     * Only data sources have no success or failure counter, and print does not log them.
     */
    @NameInMap("workflowDataSocTotalStatisticOp")
    private StatisticIterm workflowDataSocTotalStatisticOp = new StatisticIterm();

    /**
     * Node count per node type over the whole package, in the order the types were first met.
     */
    public Map<String, Integer> nodeTypeStatistic = new LinkedHashMap<>();

    /**
     * Node count per node type, per workflow id.
     */
    public Map<String, Map<String, Integer>> nodeTypeStatisticEachWorkflow = new HashMap<>();

    /**
     * The result code of each node, by node id.
     */
    private Map<String, Integer> workflowNodeResult = new HashMap<>();

    /**
     * Synchronized, so mappings added from several threads are all kept.
     */
    private List<NodeMapping> nodeMappings = Collections.synchronizedList(new ArrayList<>());

    public void addWorkflowTotal(int count) {
        // Adds to the count without recording keys. addWorkflowTotal(5) on a fresh counter gives a
        // count of 5 and an empty item list.
        workflowTotalStatisticOp.increment(count);
    }

    public void addWorkflowSuccess(String workflowId) {
        // A success is recorded with a null message. The same id added twice counts twice, since
        // nothing checks for duplicates.
        workflowSuccessStatisticOp.incrementOne(workflowId);
    }

    public void addWorkflowFailure(String workflowId, String message) {
        workflowFailureStatisticOp.incrementFailedOne(workflowId, message);
    }

    public void addWorkflowNodeTotal(int count) {
        workflowNodeTotalStatisticOp.increment(count);
    }

    public void addWorkflowNodeSuccess(String nodeId) {
        workflowNodeSuccessStatisticOp.incrementOne(nodeId);
    }

    public void addWorkflowNodeFailure(String nodeId, String message) {
        workflowNodeFailureStatisticOp.incrementFailedOne(nodeId, message);
    }

    public void addWorkflowNodeResult(String nodeId, Integer result) {
        workflowNodeResult.put(nodeId, result);
    }

    public void addWorkflowResourceTotal(int count) {
        workflowResourceTotalStatisticOp.increment(count);
    }

    public void addWorkflowResourceSuccess(String fileId) {
        workflowResourceSuccessStatisticOp.incrementOne(fileId);
    }

    public void addWorkflowResourceFailure(String fileId, String message) {
        workflowResourceFailureStatisticOp.incrementFailedOne(fileId, message);
    }

    public void addWorkflowFunTotal(int count) {
        workflowFunTotalStatisticOp.increment(count);
    }

    public void addWorkflowFunSuccess(String functionId) {
        workflowFunSuccessStatisticOp.incrementOne(functionId);
    }

    public void addWorkflowFunFailure(String functionId, String message) {
        workflowFunFailureStatisticOp.incrementFailedOne(functionId, message);
    }

    public void addNodeMap(NodeMapping nodeMapping) {
        nodeMappings.add(nodeMapping);
    }

    /**
     * Logs the totals, successes and failures of each kind, with the failed items and their messages.
     */
    public void print() {
        // Each counter prints its current value. The failure list prints as commons-lang Pairs in
        // the form "(id,message)".
        log.info("workflow total: {}, success: {}, failure: {} {}", workflowTotalStatisticOp.getAtomicInteger(),
                workflowSuccessStatisticOp.getAtomicInteger(), workflowFailureStatisticOp.getAtomicInteger(),
                workflowFailureStatisticOp.getItermAndMsgs());
        log.info("node total: {}, success: {}, failure: {} {}", workflowNodeTotalStatisticOp.getAtomicInteger(),
                workflowNodeSuccessStatisticOp.getAtomicInteger(), workflowNodeFailureStatisticOp.getAtomicInteger(),
                workflowNodeFailureStatisticOp.getItermAndMsgs());
        log.info("resource total: {}, success: {}, failure: {} {}", workflowResourceTotalStatisticOp.getAtomicInteger(),
                workflowResourceSuccessStatisticOp.getAtomicInteger(), workflowResourceFailureStatisticOp.getAtomicInteger(),
                workflowResourceFailureStatisticOp.getItermAndMsgs());
        log.info("function total: {}, success: {}, failure: {} {}", workflowFunTotalStatisticOp.getAtomicInteger(),
                workflowFunSuccessStatisticOp.getAtomicInteger(), workflowFunFailureStatisticOp.getAtomicInteger(),
                workflowFunFailureStatisticOp.getItermAndMsgs());
    }

    /**
     * One counter: how many items were counted, and the key of each counted item with its message.
     */
    @Data
    public static class StatisticIterm {

        /**
         * The count, kept apart from the list because increment adds to it without entries.
         */
        private AtomicInteger atomicInteger = new AtomicInteger();

        /**
         * Synchronized so that concurrent incrementFailedOne calls each keep their entry.
         */
        private List<Pair<String, String>> itermAndMsgs = Collections.synchronizedList(new ArrayList<>());

        public void increment(int count) {
            atomicInteger.addAndGet(count);
        }

        public void incrementOne(String iterm) {
            // Shares the failure path with a null message, so success lists hold keys paired with
            // null.
            incrementFailedOne(iterm, null);
        }

        public void incrementFailedOne(String iterm, String message) {
            // The count and the entry are updated in two separate steps, so a reader running
            // alongside may briefly see one of them ahead of the other.
            atomicInteger.incrementAndGet();
            itermAndMsgs.add(Pair.of(iterm, message));
        }
    }

    /**
     * A source node and the target node it became.
     */
    @Data
    public static class NodeMapping {

        private String projectName;

        private String workflowName;

        private String srcNodeId;

        private String srcNodeName;

        private String tgtNodeId;

        private String tgtNodeName;
    }
}
