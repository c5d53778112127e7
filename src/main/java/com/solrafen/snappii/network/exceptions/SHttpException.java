/*
 * An exception that carries a server error code, a server message and an HTTP status, plus any
 * extra fields from the error body. parseXml builds one from an XML body. It walks the children of
 * the first error element, stores "code" and "message" in their fields and puts every other child
 * into a name-to-text map. getMessage prefers the server message over the constructor message, and
 * the HTTP status is only set by callers.
 */
package com.solrafen.snappii.network.exceptions;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class SHttpException extends Exception {
    public static final String TAG = SHttpException.class.getSimpleName();

    /**
     * Boxed Integer: it stays null on directly constructed instances and is 0 on parsed ones whose
     * body has no code element.
     */
    private Integer snappiiCode;
    private int httpCode;
    /**
     * Null unless set. getMessage treats a null or blank value as absent.
     */
    private String snappiiMessage;

    private HashMap<String, String> nodes = new HashMap<>();

    public SHttpException(String detailMessage) {
        super(detailMessage);
    }

    public SHttpException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public static SHttpException parseXml(String string) {
        SHttpException exception;
        try{
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // The parser does no validation and no entity expansion. It also rejects DOCTYPE
            // declarations when the parser supports that feature; if not, the
            // ParserConfigurationException is ignored and parsing goes on without it.
            dbf.setNamespaceAware(true);
            dbf.setValidating(false);
            dbf.setExpandEntityReferences(false);
            // refuse DOCTYPE declarations where the parser supports it
            try {
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            //parse using builder to get DOM representation of the XML file
            ByteArrayInputStream bis = new ByteArrayInputStream(string.getBytes());
            Document doc = db.parse(bis);

            exception = new SHttpException("");

            Integer code = 0;
            String message = "";
            // Only the first error element is read. When there is none, item(0) is null, the loop
            // throws, and the catch below returns null.
            Node errorNode = doc.getElementsByTagName("error").item(0);
            for (int i = 0; i < errorNode.getChildNodes().getLength(); i++) {
                Node item = errorNode.getChildNodes().item(i);
                String nodeName = item.getNodeName();
                if ("code".equals(nodeName)) {
                    // A code that is not a whole number throws NumberFormatException, which also
                    // makes the method return null.
                    code = Integer.valueOf(item.getTextContent());
                } else if ("message".equals(nodeName)) {
                    message = item.getTextContent();
                } else {
                    // Every other child node is kept, including whitespace text nodes, which DOM
                    // names "#text". A later child with the same name overwrites an earlier one.
                    exception.nodes.put(nodeName, item.getTextContent());
                }

            }
            exception.setSnappiiCode(code);
            exception.setSnappiiMessage(message);
        } catch (Exception e) {
            Log.e(TAG, "on Parse SHttpException", e);
            // Any parse failure gives null instead of an exception object, so callers must check
            // the result.
            exception = null;
        }
        return exception;
    }

    @Override
    public String getMessage() {
        // For example, a parsed message "Not found" replaces the empty constructor message. A
        // blank server message falls back to super.getMessage(), which is "" for parsed instances.
        return StringUtils.isNotBlank(getSnappiiMessage()) ? getSnappiiMessage() : super.getMessage();
    }

    public Integer getSnappiiCode() {
        return snappiiCode;
    }

    public void setSnappiiCode(int snappiiCode) {
        this.snappiiCode = snappiiCode;
    }

    public int getHttpCode() {
        return httpCode;
    }

    public void setHttpCode(int httpCode) {
        this.httpCode = httpCode;
    }

    public String getSnappiiMessage() {
        return snappiiMessage;
    }

    public void setSnappiiMessage(String snappiiMessage) {
        this.snappiiMessage = snappiiMessage;
    }

    public HashMap<String, String> getExtendedNodes() {
        return nodes;
    }
}
