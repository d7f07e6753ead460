/*
 * Stand-in for the transformer's edit modes of a DI job; the value goes to the job's "extend.mode". Written from what
 * the library calls.
 */
package com.aliyun.dataworks.migrationx.domain.dataworks.objects.types;

public enum CodeModeType {
    CODE("code");

    private final String value;

    CodeModeType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
