/*
 * Parses an XML string into a map from each direct child of the root to its text. Deeper elements
 * are not read as entries, and a repeated child name keeps only its last value.
 */
package com.weltatro.common.utils;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * XML工具类
 */
public class XMLUtil {
    /**
     * 解析xml，返回根元素下各子元素的名称和文本
     */
    public static Map<String, String> doXMLParse(String strxml) throws JDOMException, IOException {
        Map<String, String> m = new HashMap<>();
        SAXBuilder builder = new SAXBuilder();
        // 不接受 DTD，外部实体无从解析
        builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element root = builder.build(new StringReader(strxml)).getRootElement();
        for (Object child : root.getChildren()) {
            Element e = (Element) child;
            // getTextNormalize trims the element's own text and collapses inner whitespace runs to
            // single spaces, so " a   b " becomes "a b".
            m.put(e.getName(), e.getTextNormalize());
        }
        return m;
    }
}
