/*
 * Builds the map-shaped reply {code, msg, data}: success gives code 200 with the given data, and
 * error gives code 500 with "操作失败" and no data.
 */
package com.weltatro.common.core.domain;

import java.util.HashMap;

/**
 * 操作消息提醒：{code, msg, data}
 */
public class AjaxResult extends HashMap<String, Object> {
    private static final long serialVersionUID = 1L;

    public AjaxResult(int code, String msg, Object data) {
        put("code", code);
        put("msg", msg);
        // A null data value leaves the map with no data key at all, rather than a data key holding
        // null.
        if (data != null) {
            put("data", data);
        }
    }

    public static AjaxResult success(Object data) {
        return success("操作成功", data);
    }

    public static AjaxResult success(String msg, Object data) {
        return new AjaxResult(200, msg, data);
    }

    public static AjaxResult error() {
        return new AjaxResult(500, "操作失败", null);
    }
}
