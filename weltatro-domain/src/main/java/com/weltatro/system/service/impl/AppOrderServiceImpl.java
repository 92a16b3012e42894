/*
 * Creates and settles orders over AppOrderMapper. create copies the product's title and price into
 * a new order with a random 32-character id and paid set to false, then inserts it. updateOrder
 * writes the payment first and rereads the row only after that, so the returned order carries the
 * stored trade number and payment type.
 */
package com.weltatro.system.service.impl;

import com.weltatro.system.domain.AppOrder;
import com.weltatro.system.domain.vo.CreateOrderReq;
import com.weltatro.system.mapper.AppOrderMapper;
import com.weltatro.system.service.IAppOrderService;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 移动端订单 服务层实现
 */
@Service
public class AppOrderServiceImpl implements IAppOrderService {

    @Autowired
    private AppOrderMapper appOrderMapper;

    @Override
    public AppOrder create(CreateOrderReq createOrderReq) {
        // No product row means null here, which create passes on to its caller as null.
        AppOrder appOrder = appOrderMapper.selectProduct(createOrderReq.getProductId());
        if (appOrder == null) {
            return null;
        }
        // 32 hex characters, which fits AppOrder's order id limit of 32.
        appOrder.setOrderId(UUID.randomUUID().toString().replace("-", ""));
        appOrder.setUid(createOrderReq.getUid());
        appOrder.setPaid(false);
        appOrderMapper.insertOrder(appOrder);
        return appOrder;
    }

    @Override
    public AppOrder updateOrder(String orderId, String tradeNo, String payType) {
        // Zero updated rows means there is no order with this id, so nothing is reread.
        if (appOrderMapper.updatePaid(orderId, tradeNo, payType) == 0) {
            return null;
        }
        return appOrderMapper.selectOrder(orderId);
    }
}
