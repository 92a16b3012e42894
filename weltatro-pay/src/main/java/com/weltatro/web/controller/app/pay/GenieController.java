/*
 * Creates orders for the Genie payment channel and handles its payment notifications. The create
 * endpoint has IAppOrderService build a local order, packs its amount, product, title and order id
 * into a JSON content string, signs that exact string with the merchant private key, and returns
 * seller id, content and signature for the client. The notify endpoint verifies the posted content
 * against the Genie public key and, when it is valid, records the channel's order id on the local
 * order through updateOrder.
 */
package com.weltatro.web.controller.app.pay;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.api.AlipayApiException;
import com.alipay.api.internal.util.AlipaySignature;
import com.weltatro.common.core.domain.AjaxResult;
import com.weltatro.common.core.domain.iaas.ApiCode;
import com.weltatro.common.core.domain.iaas.ApiResult;
import com.weltatro.system.domain.AppOrder;
import com.weltatro.system.domain.vo.CreateOrderReq;
import com.weltatro.system.domain.vo.GenieNotifyReq;
import com.weltatro.system.service.IAppOrderService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 天猫精灵支付
 *
 */
@Api(tags = "天猫精灵订单相关接口")
@RestController
@RequestMapping("/app/genie")
public class GenieController {

    private static final Logger log = LoggerFactory.getLogger(GenieController.class);


    @Value("${pay.alipay.genie.seller.id}")
    private  String sellerId;

    @Value("${pay.alipay.genie.app.id}")
    private  String appId;

    @Value("${pay.alipay.efunbox.private.key}")
    private  String efunPrivateKey;

    @Value("${pay.alipay.genie.public.key}")
    private  String geniePublicKey;

    @Autowired
    private IAppOrderService orderService;


    /***
     * 下单接口
     * @param uid
     * @param channelCode
     * @param createOrderReq
     * @return
     * @throws AlipayApiException
     */
    @ApiOperation(value = "创建订单", notes = "")
    @PostMapping
    public AjaxResult create(@RequestHeader("uid") String uid, @RequestHeader("channelCode") String channelCode,
                           @RequestBody CreateOrderReq createOrderReq) throws AlipayApiException {
        log.info("create pay url 参数   createOrderReq {} , uid = {}", JSON.toJSONString(createOrderReq), uid);
        // The header uid replaces any uid in the body before validation and order creation.
        createOrderReq.setUid(uid);
        if (Objects.isNull(createOrderReq.getProductId())) {
            return AjaxResult.error();
        }
        AppOrder appOrder = orderService.create(createOrderReq);
        if (Objects.isNull(appOrder)) {
            return AjaxResult.error();
        }
        JSONObject dataObject = new JSONObject();
        dataObject.put("sellerId", sellerId);

        JSONObject contentObject = new JSONObject();
        // amount is the raw order price with no conversion, unlike the Alipay flow, which passes
        // it through MoneyUtil.changeF2Y.
        contentObject.put("amount", appOrder.getPrice());
        contentObject.put("appId", appId);
        contentObject.put("outItemId", appOrder.getProductId());
        contentObject.put("outItemName", appOrder.getTitle());
        contentObject.put("outOrderId", appOrder.getOrderId());
        // Expiry is an absolute epoch time in milliseconds: now plus 30 × 60 × 1000 = 1,800,000
        // ms, thirty minutes ahead.
        contentObject.put("payExpireTime", System.currentTimeMillis() + 30 * 60 * 1000);
        contentObject.put("sellerId", sellerId);
        // The content is serialized once, and that same string is both embedded and signed, so the
        // receiver verifies exactly the text it gets; signing a separately serialized copy could
        // produce different text.
        String contentSource = contentObject.toJSONString();
        dataObject.put("content", contentSource);

        String sign = AlipaySignature.rsaSign(contentSource, efunPrivateKey, "UTF-8",
                "RSA2");
        dataObject.put("sign", sign);
        return AjaxResult.success(dataObject);
    }

    /***
     * 支付回调
     * @param notifyReq
     * @return
     * @throws Exception
     */
    @RequestMapping("/notify")
    public ApiResult payNotify(@RequestBody GenieNotifyReq notifyReq) throws Exception {
        log.info("genie notify param : {}", JSON.toJSONString(notifyReq));
        JSONObject notifyData = JSON.parseObject(notifyReq.getContent());
        // Verification runs over the raw content string as received, with the signature carried in
        // its own field.
        boolean  flag = AlipaySignature.rsaCheck(notifyReq.getContent(), notifyReq.getSign(), geniePublicKey,
                "UTF-8", "RSA");
        log.info("sign check : {}",flag);
        if(flag){
            //增加支付宝/天猫精灵订单号到本地订单
            AppOrder appOrder = orderService.updateOrder(notifyData.getString("outOrderId"), notifyData.getString("orderId"), "天猫精灵");
            if(appOrder!=null){
                return ApiResult.ok();
            }
        }
        // A bad signature and a null updateOrder result both yield OPERATION_FAIL.
        return ApiResult.error(ApiCode.OPERATION_FAIL);
    }
}
