package com.aliyun.migration.teleport.common.element.meta;

import lombok.AllArgsConstructor;

/**
 * The version of the converted meta format, written as {@code major.minor.patch}.
 */
@AllArgsConstructor
public class Version {

    private static final Version LATEST_CONVERT_VERSION = new Version(1, 0, 0);

    private final int major;

    private final int minor;

    private final int patch;

    public static Version ofLatestConvertVersion() {
        return LATEST_CONVERT_VERSION;
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + patch;
    }
}
