/*
 * Resolves the client address of a servlet request from the forwarding header or from the
 * connection itself.
 */
package com.weltatro.common.utils.ip;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

/**
 * 获取IP方法
 */
public class IpUtils {
    /**
     * 客户端地址：X-Forwarded-For 的第一个，否则远程地址；IPv6 本机地址记为 127.0.0.1
     */
    public static String getIpAddr(HttpServletRequest request) {
        String ip = request.getHeader("X-Forwarded-For");
        // For "a, b" the result is "a"; a blank header falls back to getRemoteAddr.
        ip = StringUtils.isNotBlank(ip) ? ip.split(",")[0].trim() : request.getRemoteAddr();
        // Only the full form 0:0:0:0:0:0:0:1 is matched; "::1" passes through as is.
        return "0:0:0:0:0:0:0:1".equals(ip) ? "127.0.0.1" : ip;
    }
}
