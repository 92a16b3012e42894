/*
 * Pairs each result code with its message; only 200 success and 500 failure exist.
 */
package com.weltatro.common.core.domain.iaas;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 接口返回码
 */
@Getter
@AllArgsConstructor
public enum ApiCode {
    SUCCESS(200, "操作成功"),
    OPERATION_FAIL(500, "操作失败");

    private final int code;
    private final String msg;
}
