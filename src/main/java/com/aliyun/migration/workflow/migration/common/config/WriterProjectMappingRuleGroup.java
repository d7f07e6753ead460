/*
 * Holds the parsed mapping rules and resolves the target project, as an id and name pair, for a
 * workflow, a node or a file resource. The constructor parses a JSON array of rule objects, keeps
 * those that parse, and picks the fallback project. The getTargetProjectId4 methods then try the
 * match helpers in a fixed order and fall back to that project. Each helper scans the list in
 * array order and returns the first rule of the required filter type that matches, so earlier
 * rules win over later ones.
 */
package com.aliyun.migration.workflow.migration.common.config;

import com.alibaba.fastjson2.JSONArray;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowFileResource;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

public class WriterProjectMappingRuleGroup {

    /**
     * Holds only rules whose parseJSON returned non-null, so each has a non-null filter type,
     * which the helpers need when they call equals on it.
     */
    List<WriterProjectMappingRule> writerProjectMappingRuleList;
    
    /**
     * Starts as the datasource defaults and is replaced by the first DEFAULT rule, if there is
     * one.
     */
    String defaultProjectId;
    String defaultProjectName;

    public WriterProjectMappingRuleGroup(String jsonStr, String defaultProjectIdInDatasource,String defaultProjectNameInDatasource) {
        this.writerProjectMappingRuleList = new ArrayList<>();
        this.defaultProjectId = defaultProjectIdInDatasource;
        this.defaultProjectName = defaultProjectNameInDatasource;
        // A null or unparseable string leaves the list empty, so every lookup returns the
        // datasource defaults.
        if (jsonStr == null){
            return;
        }
        JSONArray jsonArray;
        try {
            jsonArray = JSONArray.parse(jsonStr);
        }catch (Exception e){
            return;
        }

        if (jsonArray != null){
            for (int i=0;i<jsonArray.size();i++){
                WriterProjectMappingRule writerProjectMappingRule = new WriterProjectMappingRule();
                writerProjectMappingRule.parseJSON(jsonArray.getString(i));
                // An element is kept only when parseJSON returns non-null, so elements with a
                // missing key or an unknown filter type are dropped without notice.
                if (writerProjectMappingRule.parseJSON(jsonArray.getString(i)) != null){
                    this.writerProjectMappingRuleList.add(writerProjectMappingRule);
                }
            }
        }

        // A DEFAULT rule replaces both datasource values, so a DEFAULT rule without project_name
        // sets the default name to null.
        WriterProjectMappingRule defaultMapping = this.getDefault();
        if (defaultMapping != null){
            this.defaultProjectId = defaultMapping.getProjectId();
            this.defaultProjectName = defaultMapping.getProjectName();
        }
    }

    /**
     * All WORKFLOW rules are checked by id before any is checked by name, so an id match in a
     * later rule beats a name match in an earlier one.
     */
    public Pair<String, String> getTargetProjectId4Workflow(Workflow workflow){
        WriterProjectMappingRule writerProjectMappingRule = this.matchWorkflowId(workflow.getWorkflowId());
        if (writerProjectMappingRule != null){
            return Pair.of(writerProjectMappingRule.getProjectId(), writerProjectMappingRule.getProjectName());
        }
        writerProjectMappingRule = this.matchWorkflowName(workflow.getWorkflowName());
        if (writerProjectMappingRule != null){
            return Pair.of(writerProjectMappingRule.getProjectId(), writerProjectMappingRule.getProjectName());
        }
        return Pair.of(defaultProjectId, defaultProjectName);
    }

    /**
     * The order is node id, node name, the node's workflow id, its workflow name, then the
     * default. A NODE rule that covers the node therefore overrides a WORKFLOW rule that covers
     * its workflow.
     */
    public Pair<String, String> getTargetProjectId4Node(WorkflowNode node){
        WriterProjectMappingRule writerProjectMappingRule = this.matchNodeId(node.getNodeId());
        if (writerProjectMappingRule != null){
            return Pair.of(writerProjectMappingRule.getProjectId(), writerProjectMappingRule.getProjectName());
        }

        writerProjectMappingRule = this.matchNodeName(node.getNodeName());
        if (writerProjectMappingRule != null){
            return Pair.of(writerProjectMappingRule.getProjectId(), writerProjectMappingRule.getProjectName());
        }
        
        writerProjectMappingRule = this.matchWorkflowId(node.getWorkflowId());
        if (writerProjectMappingRule != null){
            return Pair.of(writerProjectMappingRule.getProjectId(), writerProjectMappingRule.getProjectName());
        }

        writerProjectMappingRule = this.matchWorkflowName(node.getWorkflowName());
        if (writerProjectMappingRule != null){
            return Pair.of(writerProjectMappingRule.getProjectId(), writerProjectMappingRule.getProjectName());
        }
        return Pair.of(defaultProjectId, defaultProjectName);
    }

    /**
     * Only NODE rules apply here, checked by file id first and then by resource name; WORKFLOW
     * rules never match a resource.
     */
    public Pair<String, String> getTargetProjectId4FileResouce(WorkflowFileResource resource){
        WriterProjectMappingRule writerProjectMappingRule = this.matchNodeId(resource.getFileId());
        if (writerProjectMappingRule != null){
            return Pair.of(writerProjectMappingRule.getProjectId(), writerProjectMappingRule.getProjectName());
        }

        writerProjectMappingRule = this.matchNodeName(resource.getName());
        if (writerProjectMappingRule != null){
            return Pair.of(writerProjectMappingRule.getProjectId(), writerProjectMappingRule.getProjectName());
        }
        
        return Pair.of(defaultProjectId, defaultProjectName);
    }

    public WriterProjectMappingRule matchWorkflowId(String workflowId){
        for (WriterProjectMappingRule writerProjectMappingRule : writerProjectMappingRuleList){
            if ( writerProjectMappingRule.getFilterType().equals(WriterProjectMappingRule.FilterType.WORKFLOW)
                    && writerProjectMappingRule.matchId(workflowId)){
                return writerProjectMappingRule;
            }
        }
        return null;
    }

    public WriterProjectMappingRule matchWorkflowName(String workflowName){
        for (WriterProjectMappingRule writerProjectMappingRule : writerProjectMappingRuleList){
            if ( writerProjectMappingRule.getFilterType().equals(WriterProjectMappingRule.FilterType.WORKFLOW)
                    && writerProjectMappingRule.matchName(workflowName) ){
                return writerProjectMappingRule;
            }
        }
        return null;
    }

    public WriterProjectMappingRule matchNodeId(String nodeId){
        for (WriterProjectMappingRule writerProjectMappingRule : writerProjectMappingRuleList){
            if (writerProjectMappingRule.getFilterType().equals(WriterProjectMappingRule.FilterType.NODE)
                    && writerProjectMappingRule.matchId(nodeId)){
                return writerProjectMappingRule;
            }
        }
        return null;
    }

    public WriterProjectMappingRule matchNodeName(String nodeName){
        for (WriterProjectMappingRule writerProjectMappingRule : writerProjectMappingRuleList){
            if (writerProjectMappingRule.getFilterType().equals(WriterProjectMappingRule.FilterType.NODE)
                    && writerProjectMappingRule.matchName(nodeName) ){
                return writerProjectMappingRule;
            }
        }
        return null;
    }

    /**
     * Returns the first DEFAULT rule in list order, so any later DEFAULT rules are never used.
     */
    public WriterProjectMappingRule getDefault(){
        for (WriterProjectMappingRule writerProjectMappingRule : writerProjectMappingRuleList){
            if (writerProjectMappingRule.getFilterType().equals(WriterProjectMappingRule.FilterType.DEFAULT)){
                return writerProjectMappingRule;
            }
        }
        return null;
    }
}
