package com.weltatro.system.service;

import com.weltatro.system.domain.AppOrder;
import com.weltatro.system.domain.vo.CreateOrderReq;

/**
 * 移动端订单 服务层
 */
public interface IAppOrderService {
    /**
     * 创建未支付订单，商品不存在时返回 null
     */
    AppOrder create(CreateOrderReq createOrderReq);

    /**
     * 记录交易号和支付方式并标记已支付，订单不存在时返回 null
     */
    AppOrder updateOrder(String orderId, String tradeNo, String payType);
}
