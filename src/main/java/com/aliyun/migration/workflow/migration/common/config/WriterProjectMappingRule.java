/*
 * Parses one JSON mapping rule that assigns a target project, and tests ids and names against the
 * rule. parseJSON fills the fields from the keys filter_type, project_id, project_name and either
 * id_exp or name_exp. matchId and matchName then read the resulting lists, and doesMatch supplies
 * the regex step for names. A DEFAULT rule keeps only its project and leaves both lists null, so
 * both match methods return false for it.
 */
package com.aliyun.migration.workflow.migration.common.config;

import com.alibaba.fastjson2.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class WriterProjectMappingRule {
    
    private FilterType filterType;
    private String projectId;
    private String projectName;
    private List<String> idExpressionList;
    private List<String> nameExpressionList;

    /**
     * Fills this instance and returns it, or null when a required key is missing. Fields set
     * before a failed check stay set. An unknown filter_type also returns null.
     */
    public WriterProjectMappingRule parseJSON(String jsonStr){
        JSONObject ruleObject;
        try {
            ruleObject = JSONObject.parseObject(jsonStr);
        }catch (Exception e){
            return null;
        }

        if (!ruleObject.containsKey("filter_type")){
            return null;
        }
        try {
            this.filterType = FilterType.valueOf(ruleObject.getString("filter_type"));
        }catch (Exception e){
            return null;
        }

        if (!ruleObject.containsKey("project_id")){
            return null;
        }
        this.projectId = ruleObject.getString("project_id");
        if (ruleObject.containsKey("project_name")) {
            this.projectName = ruleObject.getString("project_name");
        }

        // DEFAULT rules return here, so any id_exp or name_exp they contain is never read.
        if ( this.filterType.equals(FilterType.DEFAULT)){
            return this;
        }
        
        // id_exp wins when both keys are present, and name_exp is then ignored. Either value is
        // split on commas and each piece is trimmed, so "a1, b2 ,c3" gives [a1, b2, c3]. A
        // non-DEFAULT rule with neither key is rejected.
        if (ruleObject.containsKey("id_exp")){
            String nodeIds = ruleObject.getString("id_exp");
            this.idExpressionList = new ArrayList<>();
            Arrays.stream(nodeIds.split(",")).forEach(id->idExpressionList.add(id.trim()));
        } else if (ruleObject.containsKey("name_exp")){
            String nodeNames = ruleObject.getString("name_exp");
            this.nameExpressionList = new ArrayList<>();
            Arrays.stream(nodeNames.split(",")).forEach(name->nameExpressionList.add(name.trim()));
        }else {
            return null;
        }
        
        return this;
    }
    
    /**
     * Exact, case-sensitive lookup with no regex; false when the rule has no id list, as with
     * name-only and DEFAULT rules.
     */
    public Boolean matchId(String str){
        if (this.idExpressionList == null || this.idExpressionList.isEmpty()){
            return false;
        }
        return this.idExpressionList.contains(str);
    }

    /**
     * Each entry counts first as a literal name and then as a full-string regex, so "ods_.*"
     * accepts "ods_user" but not "tmp_ods_user".
     */
    public Boolean matchName(String str){
        if (this.nameExpressionList == null || this.nameExpressionList.isEmpty()){
            return false;
        }
        if (this.nameExpressionList.contains(str)){
            return true;
        }

        for (String regex:this.nameExpressionList){
            if (doesMatch(regex,str)){
                return true;
            }
        }
        return false;
    }

    /**
     * Matcher.matches requires the whole input to match, not just a substring.
     */
    public static boolean doesMatch(String regex, String string) {
        if (regex == null || string == null) {
            return false; 
        }
        
        // The pattern is compiled on every call, and an invalid pattern matches nothing.
        Pattern pattern;
        try {
            pattern = Pattern.compile(regex);
        }catch (PatternSyntaxException e){
            return false;
        }
        
        Matcher matcher = pattern.matcher(string);
        
        return matcher.matches();
    }
    
    /**
     * NODE rules are tried for nodes and file resources, WORKFLOW rules for workflows and a node's
     * workflow, and DEFAULT sets the fallback project.
     */
    public enum FilterType{
        NODE,WORKFLOW,DEFAULT;
    }

    public FilterType getFilterType() {
        return filterType;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getProjectName() {
        return projectName;
    }

    public List<String> getIdExpressionList() {
        return idExpressionList;
    }

    public List<String> getNameExpressionList() {
        return nameExpressionList;
    }
}
