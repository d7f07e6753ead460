/*
 * Stand-in for the properties part of the target service's EMR code model: the run arguments and tags. Written from
 * what the library calls.
 */
package com.aliyun.dataworks.common.spec.domain.dw.codemodel;

import java.util.List;

import lombok.Data;

@Data
public class EmrProperty {

    private List<String> arguments;

    private List<String> tags;
}
