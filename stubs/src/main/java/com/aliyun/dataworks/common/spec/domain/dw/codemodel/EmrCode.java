/*
 * Stand-in for the target service's EMR code model: the JSON body of an EMR node's script (name, description, job
 * type, launcher and properties). Written from what the library calls.
 */
package com.aliyun.dataworks.common.spec.domain.dw.codemodel;

import lombok.Data;

@Data
public class EmrCode {

    private String name;

    private String description;

    private EmrJobType type;

    private EmrLauncher launcher;

    private EmrProperty properties;
}
