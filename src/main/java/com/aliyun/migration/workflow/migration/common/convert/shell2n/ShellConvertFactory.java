/*
 * Chooses the shell converter for a target node type name. The name is resolved to a
 * CodeProgramType and mapped to a ShellScriptType group, and each group is given its converter
 * class.
 */
package com.aliyun.migration.workflow.migration.common.convert.shell2n;

import com.aliyun.dataworks.common.spec.domain.dw.types.CodeProgramType;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.workflow.migration.common.convert.AbstractConvertFactory;
import com.aliyun.migration.workflow.migration.common.utils.BwmConfiguration;

public class ShellConvertFactory extends AbstractConvertFactory {

    private BwmConfiguration writerConfiguration;

    public ShellConvertFactory(BwmConfiguration bwmConfiguration) {
        this.writerConfiguration = bwmConfiguration;
    }

    public AbstractShellConverter getShellConvert(String targetTypeName, TaskContext taskContext, Workflow workflow) {
        // For example, a name resolving to EMR_SHELL falls in SHELL and gets ShellShellConverter,
        // while PYODPS falls in PYTHON.
        ShellScriptType shellScriptType = ShellScriptType.getTypeByTargetType(CodeProgramType.getNodeTypeByName(targetTypeName));

        switch (shellScriptType) {
            case SHELL:
                return new ShellShellConverter(taskContext, workflow);
            case PYTHON:
                return new DefaultShellConverter(taskContext, workflow);
            case SQOOP:
                return new ShellSqoopConverter(taskContext, workflow);
            case SQL:
                return new ShellSqlConverter(taskContext, workflow);
            // PLAINTEXT, which covers VIRTUAL and any type in no group, is handled by
            // DefaultShellConverter like PYTHON.
            default:
                return new DefaultShellConverter(taskContext, workflow);
        }
    }

}
