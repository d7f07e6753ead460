/*
 * Stand-in for the launcher part of the target service's EMR code model: the resources a run is allocated. Written
 * from what the library calls.
 */
package com.aliyun.dataworks.common.spec.domain.dw.codemodel;

import java.util.Map;

import lombok.Data;

@Data
public class EmrLauncher {

    private Map<String, Object> allocationSpec;
}
