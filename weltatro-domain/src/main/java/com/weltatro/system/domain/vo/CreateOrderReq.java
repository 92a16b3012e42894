/*
 * Order-creation input: a product id and a user id.
 */
package com.weltatro.system.domain.vo;

import lombok.Data;

/**
 * 创建订单请求
 */
@Data
public class CreateOrderReq {
    private Long productId;
    private String uid;
}
