/*
 * Formats fen amounts as yuan text with scale two, so 12800 gives 128.00 and 5 gives 0.05.
 */
package com.weltatro.common.utils;

import java.math.BigDecimal;

/**
 * 金额工具类
 */
public class MoneyUtil {
    /**
     * 分转元，保留两位小数：12800 → "128.00"
     */
    public static String changeF2Y(Integer amount) {
        return BigDecimal.valueOf(amount).movePointLeft(2).toPlainString();
    }
}
