/*
 * Persists dashboard servers in the configuration as remoting.server.N, an
 * id,name,url,online,password record, plus optional .fruid and .script keys, with N a contiguous
 * index from 0. Readers probe N upward until a slot is missing and attach each server's group ids
 * from GroupsHelper, so every read rescans both servers and groups. saveServers rewrites the whole
 * set: it deletes the existing slots, then renumbers the given servers in count order and applies
 * them in one batch. addServer instead appends one slot with setValue, using the next free index
 * and the largest id plus one.
 */
package com.valbevan.fusionreactor.pages.enterprise.helper;

import com.valbevan.fusionreactor.config.Validation.ConfigurationInvalidException;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.federated.IServer;
import com.valbevan.fusionreactor.pages.enterprise.dashboard.Server;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ServersHelper {
	
	public static final String REMOTING_PREFIX = "remoting.server.";

	private ServersHelper() {
		
	}

	public static List<IServer> getServers(){
		return getServers(false);
	}

	/**
	 * Null for an empty slot ends getServers' scan. Limit -1 keeps trailing empty fields, so a
	 * record ending in an empty password still splits into five; the record needs five fields and
	 * a numeric id.
	 */
	public static IServer getServerWithCount(int countId,boolean init){
		
		String server = FusionReactor.configuration.getStringValue(REMOTING_PREFIX+countId);
	
		String fruid = FusionReactor.configuration.getStringValue(REMOTING_PREFIX+countId+".fruid", "");
		String script = FusionReactor.configuration.getStringValue(REMOTING_PREFIX+countId+".script", "");
	
		if (server == null){
			return null;
		} else {
			// Saved as: id,name,url,online,password
			String[] split = server.split(",", -1);
			String id = split[0];
			String name = split[1];
			String url = split[2];
			String online = split[3];
			String password = split[4];
			List<Integer> groups = getGroupsForServer(Integer.valueOf(id));
			
			return new Server( countId, Integer.valueOf(id), fruid,name, url, 
		        Boolean.valueOf(online), password, script, groups, init);
			
		}
	}

	public static List<Integer> getGroupsForServer(int id) {
		List<Integer> groups = new ArrayList<Integer>();
		List<IGroup> AllGroups = GroupsHelper.getGroups();
		for (IGroup group: AllGroups){
			for (Integer serverId: group.getMembers()){
				// serverId is unboxed to compare with the int, so ids compare numerically rather
				// than by reference.
				if (serverId == id){
					groups.add(group.getId());
				}
			}
		}
		
		return groups;
	}

	public static IServer getServer(int serverId) {
	    return getServer(serverId, false);
	}
	
	public static IServer getServer(int serverId, boolean init) {
		List<IServer> servers = getServers(init);
		for (IServer server : servers){
			if (server.getId() == serverId) {
				return server;
			}
		}
		
		return null;
		
	}

	/* This method will save all the servers at the same time.
	 * We also apply the changes here :)
	 * */
	public static ResponsePage saveServers(List<IServer> servers, IServer modified) {
		// Deleting first stops a shorter list from leaving stale slots: saving two servers after
		// four would otherwise keep slots 2 and 3.
		ResponsePage deleteResponse = removeCurrentServersAndGroups();
		if(!deleteResponse.isSuccess()) return deleteResponse;
		// Sorts the caller's list in place by count; the loop then renumbers from 0, closing any
		// gaps.
		Collections.sort(servers,new Comparator<IServer>(){
			@Override
			public int compare(IServer o1, IServer o2) {
				int x = o1.getCount();
				int y = o2.getCount();
				return (x < y) ? -1 : ((x == y) ? 0 : 1);
		}});
		
		int id = 0;
		Map<String,String> configStrings = new HashMap<String, String>();
		
		if(null != modified) {
            configStrings.put("remoting.server.modified.id", String.valueOf(modified.getId()));
		}
		
		for(IServer server : servers) {
			configStrings.put(REMOTING_PREFIX + id, server.saveString());
			// Empty fruid or script values are not written, so the deleted keys stay absent and
			// read back as empty strings.
			if(server.getFruid() != null && !server.getFruid().equals(""))
				configStrings.put(REMOTING_PREFIX + id+".fruid", server.getFruid());
			if(server.getScript() != null && !server.getScript().equals(""))
				configStrings.put(REMOTING_PREFIX + id+".script", server.getScript());
			id++;
		}
		
		//Only do the apply if there's something to apply
		if(configStrings.size() > 0) {
			FusionReactor.configuration.applyChanges(configStrings);
		}
		
		return ResponsePage.successResponse("Saved");
	}
	
	
	/* This method will save all the servers at the same time.
	 * We also apply the changes here :)
	 * */
	public static ResponsePage saveServers(List<IServer> servers) {
		return saveServers(servers, null);
		
	}

	private static ResponsePage removeCurrentServersAndGroups(){
		
		// getCount scans slots, so exactly slots 0 to count-1 get their three keys set to
		// __DELETE__.
		int currentNumberOfServers = ServersHelper.getCount();
		
		Map<String, String> serverKeys = new HashMap<String,String>();
		for (int i = 0; i < currentNumberOfServers; i++){
			serverKeys.put(REMOTING_PREFIX + i, "__DELETE__");
			serverKeys.put(REMOTING_PREFIX + i + ".fruid", "__DELETE__");
			serverKeys.put(REMOTING_PREFIX + i + ".script", "__DELETE__");
		}
		
		//Only do the apply if there's something to apply
		if(serverKeys.size() > 0) {
			FusionReactor.configuration.applyChanges(serverKeys);
		}
		
		return ResponsePage.successResponse("Saved");
	}

	public static String addServer(String name, String url, boolean online,
			String password,String script, String fruid) throws ConfigurationInvalidException {
		
		// With slots 0 to 2 filled, the new server takes slot 3; its id is independent of the
		// slot.
		int serverCount = getCount();
		String id = getNextServerId();
		Server s = new Server(serverCount, Integer.valueOf(id), name, url,  password, script, online);
		FusionReactor.configuration.setValue(REMOTING_PREFIX + serverCount, s.saveString());
		
		
		if (script!=null&&script.length()>0){
			FusionReactor.configuration.setValue(REMOTING_PREFIX + serverCount+".script", script);
		}
		if (fruid!=null&&fruid.length()>0){
			FusionReactor.configuration.setValue(REMOTING_PREFIX + serverCount+".fruid", fruid);
		}
		
		return String.valueOf(serverCount);
		
	}
	
	
	public static int getCount(){
		return getServers().size();
	}

	/**
	 * Returns "1" when no servers exist.
	 */
	public static String getNextServerId() {
		int nid = 0;
		
		for (IServer server : getServers()) {
			nid = Math.max(server.getId(), nid);
		}
		
		return String.valueOf(nid + 1);
	}

	public static List<IServer> getServers(boolean init) {
		List<IServer> servers = new ArrayList<IServer>();
		int count = 0;
		IServer server = getServerWithCount(count++,init);
		while(server != null){
			servers.add(server);
			server = getServerWithCount(count++,init);
		
		}
		return servers;
	}
	
	
	public static List<Server> getServersInit(){
		List<IServer> servers = getServers(true);
		List<Server> newArrayList = new ArrayList<Server>();
		for(IServer server: servers){
			// The cast holds because getServerWithCount only constructs Server instances.
			newArrayList.add((Server)server);
		}
		return newArrayList;
		
	}

	public static IServer getServerForFruid(String fruid) {
		if (fruid ==null){
			return null;
		}
		for(IServer server: getServers()){
			// fruid.equals tolerates a server with a null fruid; the first match wins.
			if(fruid.equals(server.getFruid())) return server;
		}
		return null;
	}
	
}
