/*
 * Creates WeChat Pay app orders in two signed steps. After IAppOrderService creates the local
 * order, a sorted parameter map is signed with the merchant key and sent as XML to the unified
 * order URL, and the returned prepay_id is read from the XML reply. A second sorted map with the
 * fields the WeChat app SDK needs is then signed with the same key and returned with the local
 * order id, which the client uses to launch payment.
 */
package com.weltatro.web.controller.app.pay;

import com.weltatro.common.core.domain.AjaxResult;
import com.weltatro.common.utils.PayCommonUtil;
import com.weltatro.common.utils.XMLUtil;
import com.weltatro.common.utils.ip.IpUtils;
import com.weltatro.system.domain.AppOrder;
import com.weltatro.system.domain.vo.CreateOrderReq;
import com.weltatro.system.service.IAppOrderService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.jdom.JDOMException;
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
 * 微信支付
 *
 */
@Api(tags = "移动端微信支付接口")
@RestController
@RequestMapping("/app/wxPay")
public class WxPayController {

    private static final Logger log = LoggerFactory.getLogger(WxPayController.class);

    @Value("${pay.wxpay.notify.url}")
    private  String wxNotifyUrl;
    @Value("${pay.wxpay.app.id}")
    private  String wxAppId;
    @Value("${pay.wxpay.mch.id}")
    private  String wxMchId;
    @Value("${pay.wxpay.sign.key}")
    private  String wxSignKey;

    @Value("${pay.wxpay.h5.unifiedorder.url}")
    private  String wxUnifiedOrderUrl;

    @Autowired
    private IAppOrderService orderService;

    @ApiOperation(value = "创建移动端微信订单", notes = "")
    @PostMapping("/prePay")
    public AjaxResult wxPrePay(@RequestBody CreateOrderReq createOrderReq, @RequestHeader(name = "uid") String uid,
                                            HttpServletRequest request) throws JDOMException {
        // The header uid replaces any uid in the body before the order is created.
        createOrderReq.setUid(uid);
        if (Objects.isNull(createOrderReq.getProductId())) {
            return AjaxResult.error();
        }
        AppOrder appOrder = orderService.create(createOrderReq);
        if (Objects.isNull(appOrder)) {
            return AjaxResult.error();
        }
        // A TreeMap keeps keys in ascending order, which WeChat Pay's signature scheme requires
        // when concatenating parameters.
        SortedMap<String, String> parameters = new TreeMap<String, String>();
        log.info("wx pay ! appId = {}", wxAppId);
        parameters.put("appid", wxAppId);
        parameters.put("mch_id", wxMchId);
        // A fresh random nonce per request means identical orders still get different signatures.
        parameters.put("nonce_str", PayCommonUtil.CreateNoncestr());
        parameters.put("body", appOrder.getTitle());
        parameters.put("out_trade_no", appOrder.getOrderId());
        // total_fee is sent as the decimal string of the order price with no unit conversion;
        // WeChat Pay reads it as an integer amount in fen.
        parameters.put("total_fee", appOrder.getPrice() + "");
        parameters.put("spbill_create_ip", IpUtils.getIpAddr(request));
        parameters.put("notify_url", wxNotifyUrl);
        parameters.put("trade_type", "APP");
        String sign = PayCommonUtil.createSign(parameters, wxSignKey);
        // sign is added only after signing, so it is not part of the signed content.
        parameters.put("sign", sign);
        String requestXML = PayCommonUtil.getRequestXml(parameters);
        String result = PayCommonUtil.httpsRequest(wxUnifiedOrderUrl, "POST", requestXML);
        System.out.println("\n" + result);

        Map<String, String> map;
        try {
            // The reply is parsed into a flat map; a parse or IO failure falls through to the
            // generic error below.
            map = XMLUtil.doXMLParse(result);
            SortedMap<String, String> parameterMap2 = new TreeMap<String, String>();

            parameterMap2.put("appid", wxAppId);
            parameterMap2.put("partnerid", wxMchId);
            parameterMap2.put("prepayid", map.get("prepay_id"));
            parameterMap2.put("package", "Sign=WXPay");
            parameterMap2.put("noncestr", PayCommonUtil.CreateNoncestr());
            // 取毫秒时间戳的前10位，即秒级时间戳
            parameterMap2.put("timestamp", String.valueOf(System.currentTimeMillis()).substring(0, 10));
            // The client-side signature covers these six fields, using the same key as the unified
            // order request.
            String sign2 = PayCommonUtil.createSign(parameterMap2, wxSignKey);
            parameterMap2.put("sign", sign2);
            // orderId is added after signing, so it travels with the response but is excluded from
            // the signature.
            parameterMap2.put("orderId", appOrder.getOrderId());
            return AjaxResult.success(parameterMap2);
        } catch (JDOMException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return AjaxResult.error();
    }
}
