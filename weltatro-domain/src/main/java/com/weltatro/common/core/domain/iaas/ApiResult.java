/*
 * Result holding only a code and a message copied from an ApiCode; the private constructor forces
 * creation through ok() or error().
 */
package com.weltatro.common.core.domain.iaas;

import lombok.Data;

/**
 * 接口返回结果：{code, msg}
 */
@Data
public class ApiResult {
    private int code;
    private String msg;

    private ApiResult(ApiCode apiCode) {
        this.code = apiCode.getCode();
        this.msg = apiCode.getMsg();
    }

    public static ApiResult ok() {
        return new ApiResult(ApiCode.SUCCESS);
    }

    public static ApiResult error(ApiCode apiCode) {
        return new ApiResult(apiCode);
    }
}
