/*
 * Parses XML strings into plain Java values using the platform DOM parser and XPath. parseXml
 * turns each node matched by a loop path into a row map of field name to text, and it can also
 * read a paging number. parseCustomListOperationError fills an error object from named child
 * elements of the root. Both parsers configure their factory the same way and catch every
 * exception, so callers always get a result object back, possibly empty or partly filled.
 */
package com.solrafen.snappii.config.controls;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLWrapper {

    private static final String TAG = XMLWrapper.class.getName();

    public static ArrayList<Map> parseXml(String xml, String loopTagPath, Map<String, String> map) {
        return parseXml(xml, loopTagPath, map, null, null);
    }

    /**
     * The map's keys become the row's keys, and its values are XPath paths relative to each looped
     * node. The pager value comes back through the one-element array, so the caller must pass an
     * array of length at least one.
     */
    public static ArrayList<Map> parseXml(String xml, String loopTagPath, Map<String, String> map, String pagerTagPath, int[] resultpagerTagValue) {
        ArrayList<Map> returnmap = new ArrayList<Map>();
        try {
            byte[] bytes = xml.getBytes("UTF-8");
            InputStream is = new ByteArrayInputStream(bytes);

            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            builderFactory.setNamespaceAware(true);
            disableExternalEntities(builderFactory);

            DocumentBuilder docBuilder = builderFactory.newDocumentBuilder();
            Document document = docBuilder.parse(is);
            XPath xpath = XPathFactory.newInstance().newXPath();

            XPathExpression loopTagExpr = xpath.compile(loopTagPath);
            if (pagerTagPath != null && resultpagerTagValue != null) {
                // -1 stays in place when the pager node is missing or when parsing fails before
                // the number is read.
                resultpagerTagValue[0] = -1;
                XPathExpression pagerExpr = xpath.compile(pagerTagPath);
                Element pagerElement = (Element) pagerExpr.evaluate(document, XPathConstants.NODE);
                if (pagerElement != null) {
                    resultpagerTagValue[0] = Integer.parseInt(pagerElement.getTextContent());
                }
            }

            Object loopTagResults = loopTagExpr.evaluate(document, XPathConstants.NODESET);
            NodeList loopTagList = (NodeList) loopTagResults;

            for (int i = 0; i < loopTagList.getLength(); i++) {

                Iterator iterator = map.entrySet().iterator();
                Map<String, String> mp = new HashMap<String, String>();
                while (iterator.hasNext()) {
                    Map.Entry m = (Map.Entry) iterator.next();
                    String key = (String) m.getKey();
                    String value = (String) m.getValue();

                    // Each field is looked up by the loop node's position, one query per field per
                    // row. For example, with loopTagPath "/items/item" and value "title", the
                    // second row queries "(/items/item)[2]/title".
                    XPathExpression xpathExpr = xpath.compile("(" + loopTagPath + ")[" + (i + 1) + "]/" + value);

                    // The match is cast to Element, so a path that selects an attribute or text
                    // node throws. The catch below then stops the whole parse.
                    Element xpathElement = (Element) xpathExpr.evaluate(document, XPathConstants.NODE);
                    if (xpathElement != null) {
                        mp.put(key, xpathElement.getTextContent());
                    } else {
                        // A missing field yields an empty string rather than an absent key, so
                        // every row holds every key from map.
                        mp.put(key, "");
                    }
                }

                returnmap.add(mp);
            }

        } catch (Exception e) {
            // Rows added before the failure are kept, so on error the caller receives a partial
            // list rather than null.
            Log.e(TAG, "XML parse error", e);
        }
        return returnmap;
    }

    /**
     * Returns a default-constructed error object whenever the XML does not fit the expected shape
     * or fails to parse.
     */
    public static CustomListOperationError parseCustomListOperationError(String xml) {
        CustomListOperationError cloError = new CustomListOperationError();

        try {
            byte[] bytes = xml.getBytes("UTF-8");
            InputStream is = new ByteArrayInputStream(bytes);

            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            builderFactory.setNamespaceAware(true);
            disableExternalEntities(builderFactory);

            DocumentBuilder docBuilder = builderFactory.newDocumentBuilder();
            Document document = docBuilder.parse(is);
            Element root = document.getDocumentElement();

            // Only the first child node after any leading whitespace text is checked.
            Node firstChild = root.getFirstChild();
            while (firstChild != null && firstChild.getNodeType() == Node.TEXT_NODE
                    && firstChild.getNodeValue().trim().length() == 0) {
                firstChild = firstChild.getNextSibling();
            }
            // Every direct child of the root is then scanned, and unknown element names are
            // ignored.
            if (firstChild != null && firstChild.getNodeName().equals("code")) {
                NodeList childNodes = root.getChildNodes();
                for (int i = 0; i < childNodes.getLength(); i++) {
                    Node node = childNodes.item(i);
                    String nodeName = node.getNodeName();
                    // A non-numeric code or consumerClientId throws. The catch below keeps
                    // whatever fields were set before it.
                    if ("code".equals(nodeName))
                        cloError.setCode(Integer.parseInt(node.getTextContent()));
                    else if ("info".equals(nodeName))
                        cloError.setInfo(node.getTextContent());
                    else if ("consumerClientId".equals(nodeName))
                        cloError.setConsumerClientId(Integer.parseInt(node.getTextContent()));
                    else if ("needUpdate".equals(nodeName))
                        cloError.setNeedListUpdate(Boolean.parseBoolean(node.getTextContent()));
                }


            }
        } catch (Exception e) {
            Log.e(TAG, "XML parse error", e);
        }

        return cloError;
    }

    // Turns off external entity resolution where the parser supports it.
    private static void disableExternalEntities(DocumentBuilderFactory builderFactory) {
        try {
            // Both features are set inside one try, so if the first is rejected, the second is
            // never attempted.
            builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            // the parser does not support these features
        }
    }
}
