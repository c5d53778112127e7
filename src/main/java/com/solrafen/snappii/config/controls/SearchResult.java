/*
 * Represents one search hit with url, title and content strings, and converts it to and from a
 * small JSON object with those three keys. getJson builds the text by hand but wraps each value in
 * a Gson JsonPrimitive, so quotes and backslashes come out escaped. getSearchResultFromJson parses
 * the text back and passes title and content through Utils.removeTags.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.solrafen.snappii.utils.Utils;

public class SearchResult {
    private String url = "";
    private String title = "";
    private String content = "";

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public String getJson() {
        // With the title a"b, the output contains "title": "a\"b". String.valueOf turns a null
        // field into the text null, so every value is written as a quoted string and never as a
        // JSON null.
        String json = "{";

        // values are written as escaped JSON string literals
        json += "\"content\": " + new JsonPrimitive(String.valueOf(getContent())) + ", ";
        json += "\"title\": " + new JsonPrimitive(String.valueOf(getTitle())) + ", ";
        json += "\"url\": " + new JsonPrimitive(String.valueOf(getUrl())) + " ";

        json += "}";

        return json;
    }

    public static SearchResult getSearchResultFromJson(String json) {
        SearchResult result = new SearchResult();

        // A missing key makes get return null and the following getAsString throw, so the input
        // must carry all three keys; the url is stored without tag removal.
        JsonElement root = new JsonParser().parse(json);
        result.setContent(Utils.removeTags(root.getAsJsonObject().get("content").getAsString()));
        result.setTitle(Utils.removeTags(root.getAsJsonObject().get("title").getAsString()));
        result.setUrl(root.getAsJsonObject().get("url").getAsString());

        return result;
    }
}
