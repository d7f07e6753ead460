package com.aliyun.migration.api.constant;

import com.aliyun.dataworks.common.spec.domain.dw.types.CodeProgramType;

import java.util.List;
import java.util.Map;

/**
 * Constants shared by the plugins.
 */
public class BwmCommonConstant {

    /**
     * The folder external plugin jars are loaded from when no other is configured.
     */
    public static final String PLUGIN_PATH = "plugins";

    /**
     * How a node's script file is named when a package is written.
     */
    public static class BwmScriptNode {

        /**
         * Node types whose script file takes the type's own extension.
         */
        public static final List<CodeProgramType> typeList = List.of(CodeProgramType.SHELL, CodeProgramType.DIDE_SHELL,
                CodeProgramType.CDH_SHELL, CodeProgramType.ODPS_SQL, CodeProgramType.COMPONENT_SQL, CodeProgramType.PYODPS,
                CodeProgramType.PYODPS3, CodeProgramType.DI, CodeProgramType.EMR_HIVE, CodeProgramType.EMR_IMPALA,
                CodeProgramType.EMR_SPARK_SQL, CodeProgramType.EMR_PRESTO, CodeProgramType.EMR_KYUUBI, CodeProgramType.EMR_SHELL,
                CodeProgramType.EMR_SPARK_SHELL, CodeProgramType.EMR_SPARK, CodeProgramType.EMR_MR);

        /**
         * Extension of the script file of source node types that are no target type, by exact type name.
         */
        public static final Map<String, String> specialTypeList = Map.of("PYTHON", ".py", "python", ".py",
                "HIVE", ".sql", "SPARK_SQL", ".sql", "DATAX", ".json", "SQOOP", ".json");
    }
}
