/*
 * Stores dashboard server groups in the configuration under remoting.group.N.id, .name and
 * .servers, where N is a storage index from 0 and servers is a comma separated list of server ids.
 * Readers rebuild Group objects by probing N upward until a slot lacks a name or id, so the list
 * ends at the first gap and indexes must stay contiguous. Adding a group writes the next slot
 * directly and raises remoting.group.count. Membership edits instead fill a parameter map with
 * remoting__group__N__servers keys, which deleteServerFromGroups hands to
 * configuration.applyChanges. The storage index N is separate from the group id, which
 * getNextGroupID derives as the largest id plus one.
 */
package com.valbevan.fusionreactor.pages.enterprise.helper;

import com.valbevan.fusionreactor.config.Validation.ConfigurationInvalidException;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.pages.enterprise.dashboard.Group;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class GroupsHelper {
	
	private static final String REMOTING_PREFIX = "remoting.group.";
	private static final String REMOTING_GROUP_COUNT = "remoting.group.count";
	/**
	 * Form-style prefix for parameter keys: stored key remoting.group.2.servers becomes
	 * remoting__group__2__servers.
	 */
	private static final String REMOTING_GROUP_FORMS = "remoting__group__";
	private static final String SERVERS = "servers";
	private static final String NAME = "name";
	private static final String ID = "id";

	public static List<IGroup> getGroups() {
		List<IGroup> groups = new ArrayList<IGroup>();
		int count = 0;
		// count++ passes the current index and then advances, so slots 0, 1, 2 and on are read
		// until getGroupWithCount returns null; remoting.group.count is not consulted.
		IGroup group = getGroupWithCount(count++);
		while (group != null){
			groups.add(group);
			group = getGroupWithCount(count++);
		}
		return groups;
	}

	/**
	 * Returns the storage index of the first group whose name equals groupName, or -1 when none
	 * matches; groupName must be non-null since equals is called on it.
	 */
	public static int getGroupCountOfGroupByName(String groupName){
		int count = 0;
		IGroup group = getGroupWithCount(count);
		while (group!=null){
			if (groupName.equals(group.getName())){
				return count;
			}
			count++;
			group = getGroupWithCount(count);
		}
		return -1;
	}
	
	/**
	 * A missing name or id yields null, which ends the callers' scans, while a missing or empty
	 * servers value gives no members. Each id must parse as an integer or Integer.valueOf throws
	 * NumberFormatException; "3,7" gives [3, 7].
	 */
	private static IGroup getGroupWithCount(int i){
		String members = FusionReactor.configuration.getStringValue(REMOTING_PREFIX +i+"."+SERVERS);
		String name = FusionReactor.configuration.getStringValue(REMOTING_PREFIX +i+"."+NAME);
		String id = FusionReactor.configuration.getStringValue(REMOTING_PREFIX +i+"."+ ID );
		if(name == null || id == null) return null;

		List<Integer> memberIds = new ArrayList<Integer>();
		
		if(members != null && !members.equals("")) {
			String[] ids = members.split(",");
			for (String s :ids){
				memberIds.add(Integer.valueOf(s));
			}
		}
		
		return new Group(Integer.valueOf(id), name, memberIds);
	}

	/**
	 * Writes straight to configuration: an empty list becomes "5", while "3,7" becomes "3,7,5". A
	 * serverId already present is appended again.
	 */
	public static void addServerToGroup(String groupName,String serverId) throws ConfigurationInvalidException {
		//Get Number of groups
		int groupCount = getGroupCountOfGroupByName(groupName);
		//Server Lists
		String currentServerList = FusionReactor.configuration.getStringValue(REMOTING_PREFIX +groupCount+"."+"servers");
		String completeServerList;
		if (currentServerList!=null&&!currentServerList.isEmpty()){
			completeServerList = currentServerList+","+serverId;
		} else {
			completeServerList = serverId;
		}
		
		FusionReactor.configuration.setValue(REMOTING_PREFIX +groupCount+"."+"servers", completeServerList);
	}

	public static IGroup getGroupForID(int id) {
		List<IGroup> groups = getGroups();
		for (IGroup group : groups){
			if (id == group.getId()){
				return group;
			}
		}
		return null;
	}
	
	
	public static int getCount(){
		return getGroups().size();
	}

	/**
	 * The id is computed first, but with a null or empty name nothing is written and the current
	 * count is returned. Otherwise, with groups in slots 0 and 1, it writes slot 2 and sets
	 * remoting.group.count to 3.
	 */
	public static String addGroup(String name) throws ConfigurationInvalidException {
		
		List<IGroup> groups = getGroups();
		int groupCount = getCount();
		String id = getNextGroupID(groups);
		if(name == null || name.isEmpty()) return String.valueOf(groupCount);
		
		FusionReactor.configuration.setValue(REMOTING_PREFIX + groupCount + "." + ID, id);
		FusionReactor.configuration.setValue(REMOTING_PREFIX + groupCount + "." + NAME, name);
		FusionReactor.configuration.setValue(REMOTING_PREFIX + groupCount + "." + SERVERS, "");
		FusionReactor.configuration.setValue(REMOTING_GROUP_COUNT, String.valueOf(groupCount + 1));
		
		return String.valueOf(groupCount);
	}

	/**
	 * Like addGroup, but seeds servers with serversToAdd, which getGroupWithCount later splits on
	 * commas and parses as integers.
	 */
	public static String addGroupWithServers(String name, String serversToAdd) throws ConfigurationInvalidException {
		List<IGroup> groups = getGroups();
		int groupCount = getCount();
		String id = getNextGroupID(groups);
		if(name == null || name.isEmpty()) return String.valueOf(groupCount);
		
		FusionReactor.configuration.setValue(REMOTING_PREFIX + groupCount + "." + ID, id);
		FusionReactor.configuration.setValue(REMOTING_PREFIX + groupCount + "." + NAME, name);
		FusionReactor.configuration.setValue(REMOTING_PREFIX + groupCount + "." + SERVERS, serversToAdd);
		FusionReactor.configuration.setValue(REMOTING_GROUP_COUNT, String.valueOf(groupCount + 1));
		
		
		return String.valueOf(groupCount);
	}
	
	/**
	 * Writes nothing to configuration; only fills parameters with form style keys
	 * remoting__group__N__servers for a later apply.
	 */
	public static void doGroupUpdate (String idForServer, String groupsTheServerWantsToBeIn, Map parameters) {
		// Bounded by the stored remoting.group.count rather than by probing slots as getGroups
		// does.
		int remotingGroupCount = FusionReactor.configuration.getIntValue(REMOTING_GROUP_COUNT, 0);
		for(int i = 0; i < remotingGroupCount; i++) {
			
			// These are the ID's of the group with the count 'i'
			String idForGroup = FusionReactor.configuration.getStringValue(REMOTING_PREFIX 
					+ String.valueOf(i) + '.' + ID);
			
			//The servers currently in the group
			String serversCurrentlyInGroup = FusionReactor.configuration.getStringValue(REMOTING_PREFIX 
					+ String.valueOf(i) + '.' + SERVERS, "");
			
			// Splitting an empty string gives [""], so contains needs no null check; matching is
			// by exact string, so "5" does not match " 5".
			List<String> serversCurrentlyInGroupList = Arrays.asList(serversCurrentlyInGroup.split(","));
			// Holds group ids, not storage indexes, and is compared with idForGroup; it must be
			// non-null.
			List<String> groupsTheServerWantsToBeInList = Arrays.asList(groupsTheServerWantsToBeIn.split(","));
			
			//If the server is in the group's server list and the server wants to be in the group, nothing changes
			if(serversCurrentlyInGroupList.contains(idForServer) 
					&& groupsTheServerWantsToBeInList.contains(idForGroup)) {
				
			}
			//If the server is in the group's server list but the server does not want to be in the group
			else if(serversCurrentlyInGroupList.contains(idForServer) 
					&& !groupsTheServerWantsToBeInList.contains(idForGroup)) {
								
				// For example "3,5,7" without "5" gives "3,7"; if the server was the only member,
				// the result is an empty string.
				String[] groupSplit = serversCurrentlyInGroup.split(",");
				String newGroup = "";
				if (groupSplit.length > 0) {
					boolean first = true;
					for (String server: groupSplit) {
						
						if (!server.equals(idForServer)) {
							if (first) {
								newGroup += server;
								first = false;
							}
							else
								newGroup += "," + server;
						}
					}
				}
				// Keyed by storage index, as in deleteServerFromGroups.
				parameters.put(REMOTING_GROUP_FORMS + i + "__" + SERVERS , newGroup);				
			}
			
			//If the server is not in the group's server list but the server wants to be in the group
			else if(!serversCurrentlyInGroupList.contains(idForServer) 
					&& groupsTheServerWantsToBeInList.contains(idForGroup)) {

				// "" plus "5" gives "5", while "3" gives "3,5". The fourth case, where the server
				// is absent and does not want the group, puts nothing.
				if(serversCurrentlyInGroup.equals(""))
					serversCurrentlyInGroup += idForServer;
				else
					serversCurrentlyInGroup += (',' + idForServer);
				parameters.put(REMOTING_GROUP_FORMS + i + "__" + SERVERS, serversCurrentlyInGroup);
			}
		}
		
	}
	
	public static void deleteServerFromGroups(int id) throws ConfigurationInvalidException{
		Map hashMap = new HashMap();
		deleteServerFromGroups(id, hashMap);
	}

	public static void deleteServerFromGroups(int id, Map parameters) throws ConfigurationInvalidException {
		//Cycle through groups to remove server
		if(FusionReactor.configuration.getIntValue(REMOTING_GROUP_COUNT,0) > 0){
		// The count is reread each iteration, but removals only go into parameters, so it stays
		// fixed during the loop.
		for (int i = 0; i < FusionReactor.configuration.getIntValue(REMOTING_GROUP_COUNT, 0); i++) {
					
					if(!FusionReactor.configuration.getStringValue(REMOTING_PREFIX + i + '.' + SERVERS,"").equals("")){
						String currentServers = FusionReactor.configuration.getStringValue(REMOTING_PREFIX + i + '.' + SERVERS);
						String serverId = String.valueOf(id);
						if(!currentServers.equals("") && Arrays.asList(currentServers.split(",")).contains(serverId)) {
							// Rebuild the list without this server id and without empty entries
							StringBuilder newString = new StringBuilder();
							// Skipping empty entries also drops stray commas: "3,,5,7" without 5
							// becomes "3,7".
							for (String server : currentServers.split(",")) {
								if (!server.equals(serverId) && !server.isEmpty()) {
									if (newString.length() > 0) newString.append(',');
									newString.append(server);
								}
							}
							
							parameters.put(REMOTING_GROUP_FORMS + i + "__" + SERVERS , newString.toString());
						}
					}
				}
		}
		// Runs even when no group held the server; parameters then holds only what the caller
		// supplied.
		FusionReactor.configuration.applyChanges(parameters);
	}

	
	/**
	 * Ids 2, 5 and 3 give "6", and an empty list gives "1"; ids below the maximum are not reused.
	 */
	public static String getNextGroupID(List<IGroup> groups) {
		int nid = 0;
		for(IGroup group : groups) {
			
			nid = Math.max(group.getId(), nid);
		}
		return String.valueOf(nid + 1);
		
	}
}
