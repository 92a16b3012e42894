/*
 * Creates Alipay app-payment orders and receives Alipay's asynchronous payment notifications. The
 * pay endpoint has IAppOrderService create a local order, signs an app-pay order string for it
 * with the merchant private key, and returns that string with the local order id for the client to
 * hand to the Alipay SDK. The notify endpoint rebuilds the posted parameters, verifies them with
 * the Alipay public key, and marks the order paid through updateOrder, keyed by the out_trade_no
 * set at creation.
 */
package com.weltatro.web.controller.app.pay;

import com.alipay.api.AlipayApiException;
import com.alipay.api.AlipayClient;
import com.alipay.api.DefaultAlipayClient;
import com.alipay.api.domain.AlipayTradeAppPayModel;
import com.alipay.api.internal.util.AlipaySignature;
import com.alipay.api.request.AlipayTradeAppPayRequest;
import com.alipay.api.response.AlipayTradeAppPayResponse;
import com.weltatro.common.core.domain.AjaxResult;
import com.weltatro.common.utils.MoneyUtil;
import com.weltatro.system.domain.AppOrder;
import com.weltatro.system.domain.vo.CreateOrderReq;
import com.weltatro.system.service.IAppOrderService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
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
 * 支付宝支付
 *
 */
@Api(tags = "移动端支付宝支付接口")
@RestController
@RequestMapping("/app/aliPay")
public class AliPayController {

    private static final Logger log = LoggerFactory.getLogger(AliPayController.class);

    @Value("${pay.alipay.notify.url}")
    private  String aliNotifyUrl;

    @Value("${pay.alipay.server.url}")
    private  String serverUrl;

    @Value("${pay.alipay.efunbox.private.key}")
    private  String efunPrivateKey;

    @Value("${pay.alipay.ali.public.key}")
    private  String aliPublicKey;

    @Value("${pay.alipay.app.id}")
    private  String appId;

    @Autowired
    private IAppOrderService orderService;

    @ApiOperation(value = "创建移动端支付宝订单", notes = "")
    @PostMapping("/pay")
    public AjaxResult aliPay(@RequestBody CreateOrderReq createOrderReq, @RequestHeader(name = "uid") String uid) {
        // The header uid overwrites any uid in the body before the order is created.
        createOrderReq.setUid(uid);
        if (Objects.isNull(createOrderReq.getProductId())) {
            return AjaxResult.error();
        }
        AppOrder appOrder = orderService.create(createOrderReq);
        if (Objects.isNull(appOrder)) {
            return AjaxResult.error();
        }
        // A client is built per request with JSON, UTF-8 and RSA2, signing with the merchant key
        // and verifying with the Alipay public key.
        AlipayClient alipayClient = new DefaultAlipayClient(serverUrl, appId, efunPrivateKey,"json",
                "UTF-8", aliPublicKey,"RSA2");
        AlipayTradeAppPayRequest request = new AlipayTradeAppPayRequest();
        AlipayTradeAppPayModel model = new AlipayTradeAppPayModel();
        model.setBody(appOrder.getTitle());
        model.setSubject(appOrder.getTitle());
        // The local order id becomes out_trade_no, which the notify endpoint reads back to find
        // this order.
        model.setOutTradeNo(appOrder.getOrderId());
        model.setTimeoutExpress("30m");
        model.setTotalAmount(MoneyUtil.changeF2Y(appOrder.getPrice()));
        model.setProductCode("QUICK_MSECURITY_PAY");
        request.setBizModel(model);
        request.setNotifyUrl(aliNotifyUrl);
        try {
            // For app payments sdkExecute only signs locally; its body is the signed order string
            // the client passes to the Alipay SDK.
            AlipayTradeAppPayResponse response = alipayClient.sdkExecute(request);
            Map<String,String> map = new HashMap<>();
            map.put("body", response.getBody());
            map.put("orderId", appOrder.getOrderId());
            return AjaxResult.success("操作成功", map);
        } catch (AlipayApiException e) {
            e.printStackTrace();
        }
        return null;
    }

    @RequestMapping("/notify")
    public String payNotify(HttpServletRequest request) throws Exception {
        //获取支付宝POST过来反馈信息
        Map<String,String> params = new HashMap<String,String>();
        // Each parameter's values are joined with commas, so ["a","b"] becomes "a,b" and a single
        // value stays unchanged.
        Map requestParams = request.getParameterMap();
        for (Iterator iter = requestParams.keySet().iterator(); iter.hasNext();) {
            String name = (String) iter.next();
            String[] values = (String[]) requestParams.get(name);
            String valueStr = "";
            for (int i = 0; i < values.length; i++) {
                valueStr = (i == values.length - 1) ? valueStr + values[i]
                        : valueStr + values[i] + ",";
            }
            params.put(name, valueStr);
        }

        // rsaCheckV1 checks the sign parameter over the remaining parameters, excluding sign and
        // sign_type; unverified notifications never reach the order update.
        boolean  flag = AlipaySignature.rsaCheckV1(params, aliPublicKey, "UTF-8", "RSA2");
        if(flag){
            //增加支付宝订单号到本地订单
            String outTradeNo = params.get("out_trade_no");
            log.info("新阿里支付支付订单号：{}", outTradeNo);
            if(StringUtils.isNotBlank(outTradeNo)){
                // trade_no is Alipay's own transaction number, passed along with the channel
                // label; a null result is answered with failure.
                AppOrder appOrder = orderService.updateOrder(outTradeNo, params.get("trade_no"), "支付宝");
                if(appOrder!=null){
                    // Alipay treats the literal reply success as acknowledged and keeps resending
                    // the notification on anything else.
                    return "success";
                }
            }
        }
        return "failure";
    }

}
