/*
 * Checks a workflow project package for broken node lineage and adds the scheduling parameters
 * found in node scripts. The constructor indexes every workflow id and node id across the whole
 * package. oneClickChecking then strips relations that have null endpoints, records a
 * RelationError for each node relation whose from or to id is missing from that index, and scans
 * every node's script. Errors build up in relationErrorList, which init does not clear, so an
 * instance reused for another package keeps its earlier errors; logCheckingReport prints them.
 */
package com.aliyun.migration.workflow.migration.common.utils;

import com.aliyun.migration.api.WorkflowProjectPackage;
import com.aliyun.migration.api.constant.report.StatisticsReportConstant;
import com.aliyun.migration.teleport.common.element.meta.workflow.RelationPackage;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BwmPackageCheckingUtil {
    private static final Logger log = LoggerFactory.getLogger(BwmPackageCheckingUtil.class);
    private WorkflowProjectPackage workflowProjectPackage;
    private List<String> allWorkflowsId;
    /**
     * Keyed by node id across all workflows; when ids repeat, the later node replaces the earlier
     * one, while allNodesId keeps every copy.
     */
    private Map<String, WorkflowNode> allNodes;
    private List<String> allNodesName;
    private List<String> allNodesId;
    private List<RelationError> relationErrorList = new ArrayList<>();

    /**
     * Describes one broken relation: for node relations it records which endpoints are missing and
     * the names of those that exist, and builds the message that gets logged.
     */
    public class RelationError{
        private String workflowId;
        private String workflowName;
        private String fromId;
        private String fromName;
        private Boolean isfromMissing;
        private String toId;
        private String toName;
        private Boolean isToMissing;
        private RelationPackage.ReType reType;
        private String errorMsg;
        public RelationError(String fromId,String toId,
                             WorkflowNode fromNode,WorkflowNode toNode,
                             String workflowId,String workflowName,
                             RelationPackage.ReType reType){
            this.workflowId = workflowId;
            this.workflowName = workflowName;
            this.fromId = fromId;
            this.toId = toId;
            this.reType = reType;
            // For NODE relations a null node means that endpoint is missing; fromName and toName
            // are set only for endpoints that exist.
            if(reType.equals(RelationPackage.ReType.NODE)){
                if(fromNode == null){
                    this.isfromMissing = true;
                }else{
                    this.isfromMissing = false;
                    this.fromName = fromNode.getNodeName();
                }
                if(toNode == null){
                    this.isToMissing = true;
                }else{
                    this.isToMissing = false;
                    this.toName = toNode.getNodeName();
                }
                buildErrorMsg();
            } else if (reType.equals(RelationPackage.ReType.WORKFLOW)) {
                // For WORKFLOW relations the current workflow is taken as one end: if it is the
                // from side, toId is reported as the missing downstream workflow, otherwise fromId
                // as the missing upstream one. fromId must be non-null here, and the missing flags
                // stay null in this branch.
                if(fromId.equals(workflowId)){
                    this.errorMsg = "工作流<"+workflowName+workflowId+">的下游工作流"+toId+" not found in package";
                }else{
                    this.errorMsg = "工作流<"+workflowName+workflowId+">的上游工作流"+fromId+" not found in package";
                }
            }
        }
        /**
         * Chooses the message from the flags, which must be set before this call because they are
         * unboxed. When neither endpoint is missing, errorMsg stays null; relationChecking only
         * creates an error when at least one id is absent.
         */
        private void buildErrorMsg(){
            if(isfromMissing && isToMissing){
                this.errorMsg = "工作流<"+workflowName+workflowId+">"+"记录的血缘错误: 节点<"+fromId+">和节点<"+toId+"> not found in package";
            }else if(isfromMissing){
                this.errorMsg = "工作流<"+workflowName+workflowId+">"+"记录的血缘错误: 节点<"+toName+" : "+toId+">的上游节点<"+fromId+"> not found in package";
            }else  if(isToMissing){
                this.errorMsg = "工作流<"+workflowName+workflowId+">"+"记录的血缘错误: 节点<"+fromName+" : "+fromId+">的下游节点<"+toId+"> not found in package";
            }
        }

        public String getWorkflowId() {
            return workflowId;
        }

        public String getWorkflowName() {
            return workflowName;
        }

        public String getFromId() {
            return fromId;
        }

        public String getFromName() {
            return fromName;
        }

        public Boolean getIsfromMissing() {
            return isfromMissing;
        }

        public String getToId() {
            return toId;
        }

        public String getToName() {
            return toName;
        }

        public Boolean getIsToMissing() {
            return isToMissing;
        }

        public RelationPackage.ReType getReType() {
            return reType;
        }

        public String getErrorMsg() {
            return errorMsg;
        }
    }

    public BwmPackageCheckingUtil(WorkflowProjectPackage workflowProjectPackage){
        init(workflowProjectPackage);
    }

    public void init(WorkflowProjectPackage workflowProjectPackage){
        this.workflowProjectPackage = workflowProjectPackage;
        getAllNodes();
    }

    /**
     * Rebuilds every index from scratch so that init can be called again with another package;
     * getWorkflowList and each workflow's node list must be non-null.
     */
    private void getAllNodes(){
        this.allWorkflowsId = new ArrayList<>();
        this.allNodes = new HashMap<>();
        this.allNodesName = new ArrayList<>();
        this.allNodesId = new ArrayList<>();
        for(Workflow workflow : workflowProjectPackage.getWorkflowList()){
            this.allWorkflowsId.add(workflow.getWorkflowId());
            for(WorkflowNode node :workflow.getWorkflowNodes()){
                if(allNodes.containsKey(node.getNodeId())){
                    log.warn("节点id重复:{}", node.getNodeId());
                }
                allNodes.put(node.getNodeId(),node);
                allNodesName.add(node.getNodeName());
                allNodesId.add(node.getNodeId());
            }
        }
    }


    /**
     * Null-ended relations are dropped first, and deleteNullRelation turns a null list into an
     * empty one, because relationChecking iterates getNodeRelations directly. The script pass only
     * changes paramMap and customProperties, so it does not depend on the relation results.
     */
    public void oneClickChecking(){
        for(Workflow workflow : workflowProjectPackage.getWorkflowList()){
            workflow.setNodeRelations(deleteNullRelation(workflow.getNodeRelations()));
        }
        relationChecking();
        for(Workflow workflow : workflowProjectPackage.getWorkflowList()) {
            for(WorkflowNode workflowNode:workflow.getWorkflowNodes()){
                scriptParamChecking(workflowNode);
            }
        }
    }

    /**
     * Logs each recorded error between banner lines without clearing the list, so a second call
     * repeats the same output.
     */
    public void logCheckingReport(){
        log.info("==========Package体检===========");
        for(RelationError relationError:this.relationErrorList){
            log.error(relationError.getErrorMsg());
        }
        log.info("==========Package体检结束===========");
    }


    public void exportCheckingReport(){
    }

    public void relationChecking(){
        for(Workflow workflow:this.workflowProjectPackage.getWorkflowList()){
            for(RelationPackage relationPackage:workflow.getNodeRelations()){
                String from = relationPackage.getFrom();
                String to = relationPackage.getTo();
                if(relationPackage.getReType().equals(RelationPackage.ReType.NODE)){
                    // Ids are looked up across the whole package, so a relation to a node in
                    // another workflow of the same package passes. For an absent id, allNodes.get
                    // returns null, which RelationError reads as missing; only NODE relations are
                    // checked.
                    if(!this.allNodesId.contains(from)||!this.allNodesId.contains(to)){
                        this.relationErrorList.add(new RelationError(from,to,this.allNodes.get(from),this.allNodes.get(to),workflow.getWorkflowId(),workflow.getWorkflowName(),relationPackage.getReType()));
                    }
                }
            }
        }
    }

    /**
     * Returns a new list and leaves the input unchanged; null input gives an empty list, and a
     * relation is kept only if both from and to are non-null.
     */
    public List<RelationPackage> deleteNullRelation(List<RelationPackage> relationPackages){
        List<RelationPackage> resultList = new ArrayList<>();
        if(relationPackages == null){
            return resultList;
        }
        for(RelationPackage relationPackage:relationPackages){
            String from = relationPackage.getFrom();
            String to = relationPackage.getTo();
            if(from != null && to != null){
                resultList.add(relationPackage);
            }else{
                log.warn("删除含空血缘: "+from+"->"+to);
            }
        }
        return resultList;
    }


    public void scriptParamChecking(WorkflowNode workflowNode) {
        // 从脚本中提取调度参数，不在paramMap中的参数以空值补入paramMap，原始参数写入customProperties的rawScriptParams
        if(workflowNode == null || StringUtils.isEmpty(workflowNode.getScript()))
        {
            return;
        }

        // An existing paramMap is changed in place and its values are kept; a missing map is
        // replaced by a new one, which is set back on the node below.
        Map<String,Object > paramMap = workflowNode.getParamMap();
        if(paramMap == null)
        {
            paramMap = new HashMap<>();
        }

        Map<String,Map<String,String>> allParams =  findAllParams(workflowNode.getScript());
        List<String> rawParams =  new ArrayList<>();
        // For example, the script "select ${bizdate}, $[yyyymmdd-1]" adds bizdate and yyyymmdd-1
        // with value "" if they are absent, and collects "${bizdate}" and "$[yyyymmdd-1]" as raw
        // params in HashMap order. A name used with two openers, such as ${a} and $[a], makes one
        // paramMap entry but two raw params.
        for(String regex:allParams.keySet())
        {
            for(String param:allParams.get(regex).keySet())
            {
                String rawParam = allParams.get(regex).get(param);
                if(!paramMap.containsKey(param)){
                    paramMap.put(param,"");
                }
                rawParams.add(rawParam);
            }
        }
        workflowNode.setParamMap(paramMap);
        if(workflowNode.getCustomProperties() == null)
        {
            workflowNode.setCustomProperties(new HashMap<>());
        }
        // Replaces any earlier raw-param list under this key, so running the check again does not
        // pile up entries.
        workflowNode.getCustomProperties().put(StatisticsReportConstant.RAW_SCRIPT_PARAMS,rawParams);
    }


    /**
     * 调度参数正则表达式
     * @param input
     * @return
     */
    public static Map<String,Map<String,String>> findAllParams(String input) {
        Map<String,Map<String,String>> paramMap = new HashMap<>();
        // Each regex matches its two opening characters literally, so every "${", "$[" and "$("
        // position in the input is tried as the start of a parameter.
        List<String> regexs = List.of("\\$\\{","\\$\\[","\\$\\(");
        for (String regex : regexs) {
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(input);

            while (matcher.find()) {
                // getRawParam returns the shortest balanced prefix of the text from the match
                // onward; an unbalanced start gives null and is skipped.
                String rawParam = getRawParam(input.substring(matcher.start()));
                if(StringUtils.isEmpty(rawParam))
                {
                    continue;
                }
                if(!paramMap.containsKey(regex))
                {
                    paramMap.put(regex,new HashMap<>());
                }
                // The name is the raw text without its two-character opener and its final closer:
                // "${a${b}}" gives "a${b}", and the match at the inner "${" separately gives "b".
                // A name repeated under the same opener keeps one entry.
                paramMap.get(regex).put(rawParam.substring(2,rawParam.length()-1), rawParam);
            }
        }

        return paramMap;
    }

    /***
     * 调度参数字符串处理
     * @param input
     * @return
     */
    public static String getRawParam(String input) {
        if (!input.startsWith("${") && !input.startsWith("$[") && !input.startsWith("$(")) {
            return null;
        }

        Stack<Character> stack = new Stack<>();
        // Scanning starts at index 1, the opening bracket, so the stack fills at once and empties
        // only at the matching closer. For "$(x[1]) rest" it pushes (, pushes [, pops at ], pops
        // at ) and returns "$(x[1])".
        for (Integer i = 1; i < input.length(); i++) {
            char current = input.charAt(i);
            if (current == '{' || current == '[' || current == '(') {
                stack.push(current);
            } else if (current == '}' || current == ']' || current == ')') {
                // A closer with no open bracket, or one of the wrong kind as in "${a)", rejects
                // the whole candidate.
                if (stack.isEmpty()) {
                    return null;
                }
                char top = stack.pop();
                if ((current == '}' && top != '{') || (current == ']' && top != '[') || (current == ')' && top != '(')) {
                    return null;
                }
                if (stack.isEmpty()) {
                    return input.substring(0, i + 1);
                }
            }
        }

        // Reached when the input ends with brackets still open, as in "${a".
        return null;
    }

    public WorkflowProjectPackage getWorkflowProjectPackage() {
        return workflowProjectPackage;
    }

    public List<String> getAllWorkflowsId() {
        return allWorkflowsId;
    }

    public List<String> getAllNodesName() {
        return allNodesName;
    }

    public List<String> getAllNodesId() {
        return allNodesId;
    }

    /**
     * Returns the live list itself, so callers see errors added later and their own changes affect
     * this instance.
     */
    public List<RelationError> getRelationErrorList() {
        return relationErrorList;
    }
}
