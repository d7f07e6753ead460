/*
 * Stand-in for the transformer's cycle-type enum of a schedule: a schedule that runs at most once a day, or one that
 * runs several times a day. Written from what the library calls; the codes are the ones BwmCronExpressUtil gives.
 */
package com.aliyun.dataworks.migrationx.domain.dataworks.objects.types;

import java.util.Arrays;
import java.util.Objects;

public enum CycleType {
    DAY(0),
    NOT_DAY(1);

    private final int code;

    CycleType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * The type with this code, or null.
     */
    public static CycleType getCycleTypeByCode(Integer code) {
        return Arrays.stream(values()).filter(type -> Objects.equals(type.code, code)).findFirst().orElse(null);
    }
}
