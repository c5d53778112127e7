/*
 * Parses list XML into rows keyed by element name and fills text templates from a row.
 * getListItemsFromXML builds an item per item element and reports the list's total through a
 * one-slot array; getFieldByTag then replaces tags in a template with that item's fields. clone
 * copies the field map so rows stay independent.
 */
package com.solrafen.snappii.values;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One row of a simple server list; its fields are named by the tags of the list data.
 */
public class SListItem extends SValue {

    private static final String TAG = SListItem.class.getSimpleName();
    /**
     * Matches a tag with no angle brackets inside it, capturing the name: "<Header1>" gives
     * "Header1".
     */
    private static final Pattern TAG_PATTERN = Pattern.compile("<([^<>]+)>");

    /**
     * Element name to text; with duplicate element names in one item, the last one read wins.
     */
    private HashMap<String, String> fields = new HashMap<String, String>();

    public SListItem() {
    }

    protected final void copyTo(SListItem other) {
        super.copyTo(other);
        other.fields = new HashMap<String, String>(fields);
    }

    /**
     * Reads &lt;list&gt;&lt;total&gt;n&lt;/total&gt;&lt;item&gt;&lt;Tag&gt;text&lt;/Tag&gt;...&lt;/item&gt;...&lt;/list&gt;;
     * total[0] receives n, or the number of items when there is no total.
     */
    public static List<SListItem> getListItemsFromXML(String xml, int[] total) {
        // Kept outside the try so the catch can still report how many items were read.
        List<SListItem> result = new ArrayList<SListItem>();
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
            // Finds item elements at any depth, in document order.
            NodeList items = document.getElementsByTagName("item");
            for (int i = 0; i < items.getLength(); i++) {
                SListItem item = new SListItem();
                NodeList children = items.item(i).getChildNodes();
                for (int j = 0; j < children.getLength(); j++) {
                    Node child = children.item(j);
                    // Skips text and whitespace nodes between the child elements.
                    if (child instanceof Element) {
                        item.fields.put(child.getNodeName(), child.getTextContent());
                    }
                }
                result.add(item);
            }
            NodeList totals = document.getElementsByTagName("total");
            // The first total element's trimmed text is parsed: "<total> 42 </total>" with 10
            // items gives 42, and no total element gives 10.
            total[0] = totals.getLength() > 0 ? Integer.parseInt(totals.item(0).getTextContent().trim()) : result.size();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            // A parse error or a total that is not a number sets total[0] to the items read before
            // it, 0 when the XML itself does not parse.
            total[0] = result.size();
        }
        return result;
    }

    /**
     * Replaces each &lt;Tag&gt; in the text with the item's field of that name ("" when the item
     * has none), so "&lt;Header1&gt;" gives the Header1 field.
     */
    public String getFieldByTag(String text) {
        if (text == null) {
            return "";
        }
        StringBuffer result = new StringBuffer();
        Matcher matcher = TAG_PATTERN.matcher(text);
        while (matcher.find()) {
            String field = fields.get(matcher.group(1));
            // quoteReplacement keeps "$" and "\" in field text literal; "Hi <Name>!" with Name
            // "Ann" gives "Hi Ann!".
            matcher.appendReplacement(result, Matcher.quoteReplacement(field != null ? field : ""));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    @Override
    public SListItem clone(String newControlId) {
        SListItem cloned = new SListItem();
        copyTo(cloned);
        cloned.setControlId(newControlId);
        return cloned;
    }
}
