/*
 * Order row used by the mapper and the service; paid starts false, and tradeNo and payType are set
 * once payment is recorded.
 */
package com.weltatro.system.domain;

import lombok.Data;

/**
 * 移动端订单
 */
@Data
public class AppOrder {
    /** 订单号，32位以内 */
    private String orderId;
    private String uid;
    private Long productId;
    private String title;
    /** 价格，单位分 */
    private Integer price;
    private Boolean paid;
    /** 支付方交易号 */
    private String tradeNo;
    private String payType;
}
