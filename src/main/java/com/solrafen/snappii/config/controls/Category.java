package com.solrafen.snappii.config.controls;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A nearby business category: the name and icon shown in the list and the search query its
 * businesses are found by.
 */
public class Category {
	private String name = "";
	private String icon = "";
	private String query = "";

	public String getName() {
		return name;
	}

	public String getIcon() {
		return icon;
	}

	public String getQuery() {
		return query;
	}

	/**
	 * Reads &lt;categories&gt;&lt;category&gt;&lt;name/&gt;&lt;icon/&gt;&lt;query/&gt;&lt;/category&gt;...&lt;/categories&gt;;
	 * a missing element gives "".
	 */
	public static List<Category> getCategoriesFromXml(String xml) {
		Map<String, String> rules = new HashMap<String, String>();
		rules.put("name", "name");
		rules.put("icon", "icon");
		rules.put("query", "query");
		List<Category> result = new ArrayList<Category>();
		for (Map row : XMLWrapper.parseXml(xml, "categories/category", rules)) {
			Category category = new Category();
			category.name = (String) row.get("name");
			category.icon = (String) row.get("icon");
			category.query = (String) row.get("query");
			result.add(category);
		}
		return result;
	}
}
