/*
 * Turns lists of servers and groups into their serialized objects and combines them with the
 * configured fruid value into one JSON string. The constructor fills both lists, so getJsonData
 * can be called right after construction.
 */
package com.valbevan.fusionreactor.pages.enterprise.dashboard;

import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * List of servers and groups holding all necessary data to start page.
 */
public class DashboardData {

	/**
	 * Read once per instance, when the object is created.
	 */
	private final String fruid = FusionReactor.configuration.getStringValue("fruid");

	private List jsonServers;
	private List jsonGroups;

	public DashboardData(List<Server> servers, List<Group> groups) {
		addServers(servers);
		addGroups(groups);
	}

	public void addServers(List<Server> servers) {
		// Each call starts a new list, so it replaces earlier entries instead of adding to them; a
		// null list throws.
		this.jsonServers = new ArrayList<>();
		for ( Server s : servers ) {
			jsonServers.add(s.getSerializedObject());
		}
	}

	public void addGroups(List<Group> groups) {
		this.jsonGroups = new ArrayList<>();
		for ( Group g : groups ) {
			jsonGroups.add(g.getSerializedObject());
		}
	}

	public String getJsonData() {
		Map<String, Object> data = new HashMap<>();
		data.put("fruid", fruid);
		data.put("servers", SerializeJson.serialize(this.jsonServers));
		data.put("groups", SerializeJson.serialize(this.jsonGroups));

		return SerializeJson.serialize(data).toString();
	}
}
