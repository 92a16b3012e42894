/*
 * Helpers for WeChat Pay v2 calls: a random nonce, the MD5 signature, the XML body and a plain
 * HTTP call. createSign and getRequestXml both walk the SortedMap in key order, and createSign
 * skips the sign entry, so the sign can be put into the same map before it is rendered.
 * httpsRequest reports any I/O failure as an empty string.
 */
package com.weltatro.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.SortedMap;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.DigestUtils;

/**
 * 微信支付工具类
 */
public class PayCommonUtil {

    private static final Logger log = LoggerFactory.getLogger(PayCommonUtil.class);

    /**
     * 随机字符串
     */
    public static String CreateNoncestr() {
        // 32 hex characters from a random UUID with its dashes removed.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * 微信支付签名：非空参数（sign 除外）按名称排序拼成 k=v&...&key=KEY，MD5 后转大写
     */
    public static String createSign(SortedMap<String, String> parameters, String key) {
        StringBuilder sb = new StringBuilder();
        parameters.forEach((k, v) -> {
            // For {appid=A, body=, sign=S, total_fee=1} this builds appid=A&total_fee=1&, because
            // the empty body and the sign are dropped; key=KEY is appended last.
            if (StringUtils.isNotEmpty(v) && !"sign".equals(k)) {
                sb.append(k).append('=').append(v).append('&');
            }
        });
        sb.append("key=").append(key);
        // md5DigestAsHex gives lowercase hex, so upper-casing yields 32 uppercase characters.
        return DigestUtils.md5DigestAsHex(sb.toString().getBytes(StandardCharsets.UTF_8)).toUpperCase();
    }

    /**
     * 参数转为 <xml><name>value</name>...</xml>
     */
    public static String getRequestXml(SortedMap<String, String> parameters) {
        StringBuilder sb = new StringBuilder("<xml>");
        parameters.forEach((k, v) -> sb.append('<').append(k).append('>').append(v).append("</").append(k).append('>'));
        return sb.append("</xml>").toString();
    }

    /**
     * 发送请求，返回应答内容；失败时返回空串
     */
    public static String httpsRequest(String requestUrl, String requestMethod, String outputStr) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(requestUrl).openConnection();
            // Output must be enabled before getOutputStream is called, or the request body cannot
            // be written.
            conn.setDoOutput(true);
            conn.setRequestMethod(requestMethod);
            conn.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(outputStr.getBytes(StandardCharsets.UTF_8));
            }
            // An HTTP error status makes getInputStream throw IOException, which the catch turns
            // into an empty string.
            try (InputStream in = conn.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            log.error("请求失败：{}", requestUrl, e);
            return "";
        }
    }
}
