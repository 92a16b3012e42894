/*
 * 微信支付统一下单接口的本机替身（stand-in for WeChat Pay's unified-order API）。
 * 启动：java stubs/WxPayStub.java <port> <sign key>，只监听 127.0.0.1。
 * 读取请求 XML 的字段，按微信支付 MD5 规则校验 sign：相符则返回新的 prepay_id，不符则返回 FAIL。
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WxPayStub {

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/pay/unifiedorder", exchange -> {
            byte[] body;
            try {
                body = unifiedOrder(exchange.getRequestBody(), args[1]).getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                throw new IOException(e);
            }
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("WxPayStub listening on 127.0.0.1:" + args[0]);
    }

    static String unifiedOrder(InputStream request, String key) throws Exception {
        Map<String, String> fields = new TreeMap<>();
        NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(request)
                .getDocumentElement().getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element) {
                fields.put(nodes.item(i).getNodeName(), nodes.item(i).getTextContent());
            }
        }
        StringBuilder content = new StringBuilder();
        fields.forEach((k, v) -> {
            if (!v.isEmpty() && !"sign".equals(k)) {
                content.append(k).append('=').append(v).append('&');
            }
        });
        byte[] md5 = MessageDigest.getInstance("MD5").digest((content + "key=" + key).getBytes(StandardCharsets.UTF_8));
        if (!String.format("%032X", new BigInteger(1, md5)).equals(fields.get("sign"))) {
            return "<xml><return_code>FAIL</return_code><return_msg>签名错误</return_msg></xml>";
        }
        // Only the sign is checked: unlike WeChat Pay, this stub ignores sign_type and accepts any
        // fields, merchant id or amount, and its reply has no appid, mch_id, nonce_str, trade_type
        // or sign.
        return "<xml><return_code>SUCCESS</return_code><result_code>SUCCESS</result_code><prepay_id>wx"
                + UUID.randomUUID().toString().replace("-", "") + "</prepay_id></xml>";
    }
}
