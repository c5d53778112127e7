/*
 * Turns the XML reply listing the user's apps into Application objects, one per apps/app node, in
 * document order. Each object holds the id, name, version, status, icon and download link.
 */
package com.solrafen.snappii.config;

import com.solrafen.snappii.config.controls.XMLWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One entry of the getAppList reply: apps/app nodes with id, name, version, status, icon and
 * downloadLink children.
 */
public class Application {
	private Integer id;
	private String name;
	private String version;
	private String status;
	private String icon;
	private String downloadLink;

	public static List<Application> getApplicationsFromXml(String xml) {
		Map<String, String> rules = new HashMap<String, String>();
		rules.put("id", "id");
		rules.put("name", "name");
		rules.put("version", "version");
		rules.put("status", "status");
		rules.put("icon", "icon");
		rules.put("downloadLink", "downloadLink");
		List<Application> result = new ArrayList<Application>();
		// The rules map a result key to the child element it is read from; here both are the same
		// name.
		for (Map row : XMLWrapper.parseXml(xml, "apps/app", rules)) {
			Application app = new Application();
			// The id text is trimmed before parsing, so " 42 " gives 42. A missing or non-numeric
			// id throws, and the whole list is lost, not just that entry.
			app.setId(Integer.valueOf(((String) row.get("id")).trim()));
			app.setName((String) row.get("name"));
			app.setVersion((String) row.get("version"));
			// status, icon and downloadLink have no setters, so they are assigned directly and
			// stay read-only for callers.
			app.status = (String) row.get("status");
			app.icon = (String) row.get("icon");
			app.downloadLink = (String) row.get("downloadLink");
			result.add(app);
		}
		return result;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getStatus() {
		return status;
	}

	public String getIcon() {
		return icon;
	}

	public String getDownloadLink() {
		return downloadLink;
	}
}
