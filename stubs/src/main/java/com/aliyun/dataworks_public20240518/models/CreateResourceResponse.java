// Stand-in for a response model of the target service's SDK: a plain bean.
package com.aliyun.dataworks_public20240518.models;

import lombok.Data;

@Data
public class CreateResourceResponse {
    private CreateResourceResponseBody body;
}
