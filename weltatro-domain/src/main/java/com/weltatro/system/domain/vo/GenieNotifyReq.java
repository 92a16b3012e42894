/*
 * Payment callback carrying a content string and a separate sign string.
 */
package com.weltatro.system.domain.vo;

import lombok.Data;

/**
 * 天猫精灵支付回调
 */
@Data
public class GenieNotifyReq {
    private String content;
    private String sign;
}
