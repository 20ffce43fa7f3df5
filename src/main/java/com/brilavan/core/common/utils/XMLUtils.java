/*
 * Flattens a simple XML document into a map of the root element's direct children, keyed by tag
 * name, with each child's full text content as the value.
 */
package com.brilavan.core.common.utils;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLUtils {
    /**
     * 根元素下各子元素的名称与文本；不是XML时返回null
     */
    public static Map<String, String> decodeXml(String content) {
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)))
                    .getDocumentElement();
            Map<String, String> map = new HashMap<String, String>();
            NodeList children = root.getChildNodes();
            // Only direct element children count: text between them is skipped and nested elements
            // contribute their combined text. A repeated tag keeps the last occurrence's text,
            // e.g. two item children leave only the second.
            for (int i = 0; i < children.getLength(); i++) {
                Node child = children.item(i);
                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    map.put(child.getNodeName(), child.getTextContent());
                }
            }
            return map;
        } catch (Exception e) {
            return null;
        }
    }
}
