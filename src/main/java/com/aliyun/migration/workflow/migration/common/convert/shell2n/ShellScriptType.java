/*
 * Groups shell script kinds, each with a display name, one command keyword and the target node
 * types it maps to. The three static lookups scan the constants in declaration order, return the
 * first match and fall back to PLAINTEXT.
 */
package com.aliyun.migration.workflow.migration.common.convert.shell2n;

import com.aliyun.dataworks.common.spec.domain.dw.types.CodeProgramType;

import java.util.List;

public enum ShellScriptType {

    PLAINTEXT("PlainText", "", CodeProgramType.VIRTUAL),
    PYTHON("Python", "python", CodeProgramType.PYODPS3, CodeProgramType.PYODPS),
    SQOOP("Sqoop", "sqoop", CodeProgramType.DI),
    SQL("Sql", "impala-shell", CodeProgramType.ODPS_SQL, CodeProgramType.COMPONENT_SQL, CodeProgramType.EMR_SPARK_SQL,
        CodeProgramType.EMR_IMPALA),
    SHELL("Shell", "", CodeProgramType.SHELL, CodeProgramType.DIDE_SHELL, CodeProgramType.EMR_SHELL,
        CodeProgramType.CDH_SHELL),

    ;

    String name;
    /**
     * Always a single-element list built from the one keyword passed in.
     */
    List<String> cmdKeyWord;
    /**
     * Null only when the two-argument constructor is used; getTypeByTargetType skips such
     * constants.
     */
    List<CodeProgramType> targetTypes;

    ShellScriptType(String name, String cmdKeyWord) {
        this.name = name;
        this.cmdKeyWord = List.of(cmdKeyWord);
        this.targetTypes = null;
    }

    ShellScriptType(String name, String cmdKeyWord, CodeProgramType... types) {
        this.name = name;
        this.cmdKeyWord = List.of(cmdKeyWord);
        this.targetTypes = List.of(types);
    }

    public String getName() {
        return name;
    }

    public List<String> getCmdKeyWord() {
        return cmdKeyWord;
    }

    public List<CodeProgramType> getTargetTypes() {
        return targetTypes;
    }

    public static ShellScriptType getTypeByName(String name) {
        for (ShellScriptType type : ShellScriptType.values()) {
            // Matching is exact and case-sensitive, so "shell" yields PLAINTEXT rather than SHELL.
            if (type.getName().equals(name)) {
                return type;
            }
        }
        return PLAINTEXT;
    }

    public static ShellScriptType getTypeByCmdKeyWord(String cmdKeyWord) {
        for (ShellScriptType type : ShellScriptType.values()) {
            // The keyword must equal a stored one exactly; "impala-shell" gives SQL, but "python3"
            // gives PLAINTEXT.
            if (type.getCmdKeyWord().contains(cmdKeyWord)) {
                return type;
            }
        }
        return PLAINTEXT;
    }

    public static ShellScriptType getTypeByTargetType(CodeProgramType codeProgramType) {
        for (ShellScriptType type : ShellScriptType.values()) {
            // EMR_SHELL gives SHELL and DI gives SQOOP; VIRTUAL gives PLAINTEXT through its own
            // entry.
            if (type.getTargetTypes() != null && type.getTargetTypes().contains(codeProgramType)) {
                return type;
            }
        }
        return PLAINTEXT;
    }
}
