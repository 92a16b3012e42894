/*
 * End-to-end tests of the payment endpoints through MockMvc, with an in-memory H2 database and a
 * WeChat Pay stub run as a child process. Three RSA key pairs generated per run serve as the app's
 * own key (efun), the Alipay key (ali) and the Genie key (genie). Their Base64 forms are handed to
 * the app as properties, and each test signs or verifies with the matching half. setUp has to
 * create the keys and start the stub before the Spring context reads those properties or calls the
 * stub. Orders that tests need are created through the Alipay pay endpoint.
 */
package com.weltatro.web.controller.app.pay;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.api.internal.util.AlipaySignature;
import com.weltatro.common.utils.PayCommonUtil;
import com.weltatro.system.domain.AppOrder;
import com.weltatro.system.mapper.AppOrderMapper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The sign key here must equal the one the stub is started with in setUp, and the URL must use its
 * port 18090; otherwise every unified order gets FAIL.
 */
@SpringBootTest(properties = {"spring.datasource.url=jdbc:h2:mem:pay", "pay.wxpay.mch.id=1900000109",
        "pay.wxpay.sign.key=wx-key", "pay.wxpay.h5.unifiedorder.url=http://127.0.0.1:18090/pay/unifiedorder"})
@AutoConfigureMockMvc
class PayControllerTest {

    // Static so that setUp and the property suppliers share them across every test.
    private static KeyPair efun, ali, genie;
    private static Process wxPayStub;

    @Autowired
    private MockMvc mockMvc;
    @Autowired
    private AppOrderMapper appOrderMapper;

    // The suppliers read the static key pairs only when the context resolves these properties;
    // that happens after setUp, which runs before any test instance is injected.
    @DynamicPropertySource
    static void keys(DynamicPropertyRegistry registry) {
        // The app gets efun's private key for signing, but only the public halves of ali and genie
        // for checking callbacks.
        registry.add("pay.alipay.efunbox.private.key", () -> base64(efun.getPrivate()));
        registry.add("pay.alipay.ali.public.key", () -> base64(ali.getPublic()));
        registry.add("pay.alipay.genie.public.key", () -> base64(genie.getPublic()));
    }

    @BeforeAll
    static void setUp() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        efun = generator.generateKeyPair();
        ali = generator.generateKeyPair();
        genie = generator.generateKeyPair();
        // 按 README 启动微信支付替身，等到它开始监听
        wxPayStub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "../stubs/WxPayStub.java",
                "18090", "wx-key").redirectErrorStream(true).start();
        // Blocks until the stub prints its listening line; because stderr is merged in, a startup
        // error or end of stream also ends the wait.
        new BufferedReader(new InputStreamReader(wxPayStub.getInputStream())).readLine();
    }

    @AfterAll
    static void tearDown() {
        // Stopping the stub frees port 18090 for the next run.
        wxPayStub.destroy();
    }

    @Test
    void aliPayCreatesSignedAppOrder() throws Exception {
        JSONObject data = postJson("/app/aliPay/pay", "{\"productId\": 2}").getJSONObject("data");
        Map<String, String> params = new HashMap<>();
        // Splitting on a raw '=' works because encoded values carry %3D instead; decoding restores
        // the exact values the signature covers.
        for (String pair : data.getString("body").split("&")) {
            params.put(pair.split("=")[0], URLDecoder.decode(pair.split("=")[1], "UTF-8"));
        }
        // Success shows the app signed the parameters with efun's private key using RSA2.
        assertTrue(AlipaySignature.rsaCheckV2(params, base64(efun.getPublic()), "UTF-8", "RSA2"));
        JSONObject bizContent = JSON.parseObject(params.get("biz_content"));
        assertEquals("128.00", bizContent.getString("total_amount"));
        assertNotNull(appOrderMapper.selectOrder(bizContent.getString("out_trade_no")));
        // The order id returned beside the body must be the out_trade_no that was signed and
        // stored.
        assertEquals(data.getString("orderId"), bizContent.getString("out_trade_no"));

        // A missing product id and the unknown product 99 both give code 500.
        assertEquals(500, postJson("/app/aliPay/pay", "{}").getIntValue("code"));
        assertEquals(500, postJson("/app/aliPay/pay", "{\"productId\": 99}").getIntValue("code"));
    }

    @Test
    void aliPayNotifyMarksOrderPaid() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("out_trade_no", newOrder());
        params.put("trade_no", "2026121022001");
        // The same parameters signed with genie's key are rejected, but signed with ali's key they
        // are accepted.
        assertEquals("failure", aliPayNotify(params, genie));
        assertEquals("success", aliPayNotify(params, ali));
        assertPaid(params.get("out_trade_no"), "2026121022001", "支付宝");

        // A correctly signed notify for an unknown order still answers failure.
        params.put("out_trade_no", "no-such-order");
        assertEquals("failure", aliPayNotify(params, ali));
    }

    @Test
    void genieCreatesSignedOrderContent() throws Exception {
        JSONObject data = postJson("/app/genie", "{\"productId\": 3}").getJSONObject("data");
        String content = data.getString("content");
        // Genie content is verified as the raw JSON string with RSA2, not as sorted parameters.
        assertTrue(AlipaySignature.rsaCheck(content, data.getString("sign"), base64(efun.getPublic()), "UTF-8", "RSA2"));
        // The amount is checked as integer fen, 29900, not as a yuan string.
        assertEquals(29900, JSON.parseObject(content).getIntValue("amount"));
        assertNotNull(appOrderMapper.selectOrder(JSON.parseObject(content).getString("outOrderId")));
    }

    @Test
    void genieNotifyMarksOrderPaid() throws Exception {
        String orderId = newOrder();
        JSONObject notify = new JSONObject();
        notify.put("content", "{\"outOrderId\":\"" + orderId + "\",\"orderId\":\"G1\"}");
        // Signed with efun's key using RSA, the notify must be refused with 500; only genie's
        // signature is accepted.
        notify.put("sign", AlipaySignature.rsaSign(notify.getString("content"), base64(efun.getPrivate()), "UTF-8", "RSA"));
        assertEquals(500, postJson("/app/genie/notify", notify.toJSONString()).getIntValue("code"));

        notify.put("sign", AlipaySignature.rsaSign(notify.getString("content"), base64(genie.getPrivate()), "UTF-8", "RSA"));
        assertEquals(200, postJson("/app/genie/notify", notify.toJSONString()).getIntValue("code"));
        // The outOrderId selects the order, and Genie's own orderId G1 becomes its trade number.
        assertPaid(orderId, "G1", "天猫精灵");
    }

    @Test
    void wxPrePaySignsPrepayIdFromUnifiedOrder() throws Exception {
        JSONObject data = postJson("/app/wxPay/prePay", "{\"productId\": 1}").getJSONObject("data");
        // A sorted map makes createSign walk the six client fields in name order.
        TreeMap<String, String> fields = new TreeMap<>();
        for (String name : List.of("appid", "partnerid", "prepayid", "package", "noncestr", "timestamp")) {
            fields.put(name, data.getString(name));
        }
        // A wx prefix can only come from the stub's SUCCESS reply, so this also proves the app's
        // unified-order request passed the stub's sign check.
        assertTrue(fields.get("prepayid").startsWith("wx"));
        assertEquals("1900000109", fields.get("partnerid"));
        // Recomputing the MD5 sign over the six returned fields with the shared key must reproduce
        // the app's sign.
        assertEquals(PayCommonUtil.createSign(fields, "wx-key"), data.getString("sign"));
        // Pre-payment alone leaves the order unpaid.
        assertFalse(appOrderMapper.selectOrder(data.getString("orderId")).getPaid());

        // Without a product id the endpoint answers code 500.
        assertEquals(500, postJson("/app/wxPay/prePay", "{}").getIntValue("code"));
    }

    @Test
    void apiDocsListTheControllers() throws Exception {
        // The OpenAPI document must name all three controllers, and the Swagger UI page must be
        // served.
        String docs = mockMvc.perform(get("/v3/api-docs")).andReturn().getResponse().getContentAsString(UTF_8);
        assertTrue(docs.contains("移动端支付宝支付接口") && docs.contains("天猫精灵订单相关接口") && docs.contains("移动端微信支付接口"));
        mockMvc.perform(get("/swagger-ui/index.html")).andExpect(status().isOk());
    }

    private JSONObject postJson(String url, String body) throws Exception {
        // Every call sends uid and channelCode headers with a JSON body, and the reply is parsed
        // as JSON whatever its HTTP status.
        return JSON.parseObject(mockMvc.perform(post(url).header("uid", "u1").header("channelCode", "test")
                .contentType(MediaType.APPLICATION_JSON).content(body)).andReturn().getResponse().getContentAsString(UTF_8));
    }

    private String newOrder() throws Exception {
        // Product 1 through the Alipay endpoint gives a stored, unpaid order; only its id is kept.
        return postJson("/app/aliPay/pay", "{\"productId\": 1}").getJSONObject("data").getString("orderId");
    }

    private String aliPayNotify(Map<String, String> params, KeyPair signer) throws Exception {
        // getSignCheckContentV1 sorts the parameters and leaves out sign and sign_type, so adding
        // those two as request parameters does not change the signed text.
        MockHttpServletRequestBuilder request = post("/app/aliPay/notify").param("sign_type", "RSA2").param("sign",
                AlipaySignature.rsaSign(AlipaySignature.getSignCheckContentV1(params), base64(signer.getPrivate()), "UTF-8", "RSA2"));
        params.forEach(request::param);
        // Returns the plain text answer, success or failure.
        return mockMvc.perform(request).andReturn().getResponse().getContentAsString();
    }

    private void assertPaid(String orderId, String tradeNo, String payType) {
        AppOrder appOrder = appOrderMapper.selectOrder(orderId);
        assertTrue(appOrder.getPaid());
        assertEquals(tradeNo, appOrder.getTradeNo());
        assertEquals(payType, appOrder.getPayType());
    }

    private static String base64(Key key) {
        // getEncoded gives X.509 for public keys and PKCS#8 for private keys; the Alipay SDK reads
        // both forms from Base64.
        return Base64.getEncoder().encodeToString(key.getEncoded());
    }
}
