package com.aliyun.migration.spec.domain.dataworks.node;

import java.util.List;

/**
 * The types of file resources: the runtime command of the resource's script, its file type in the spec, and the
 * file extensions (with their dot) a file of the type may have; none means any.
 */
public enum ResourceFileType {
    JAR("JAR_RESOURCE", "jar", List.of(".jar")),
    PYTHON("PYTHON_RESOURCE", "python", List.of(".py")),
    ARCHIVE("ARCHIVE_RESOURCE", "archive", List.of(".zip", ".tgz", ".gz", ".tar", ".jar")),
    FILE("FILE_RESOURCE", "file", List.of());

    private final String name;

    private final String fileType;

    private final List<String> extension;

    ResourceFileType(String name, String fileType, List<String> extension) {
        this.name = name;
        this.fileType = fileType;
        this.extension = extension;
    }

    public String getName() {
        return name;
    }

    public String getFileType() {
        return fileType;
    }

    public List<String> getExtension() {
        return extension;
    }
}
