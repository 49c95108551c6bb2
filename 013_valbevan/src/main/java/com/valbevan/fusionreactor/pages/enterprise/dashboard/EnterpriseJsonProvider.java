/*
 * Answers the "json" page command with enterprise dashboard data. A non-enterprise license gets an
 * error response. Otherwise, servers come from ServersHelper and groups are rebuilt from the
 * remoting.group.* configuration entries. Both are then serialized through DashboardData. Group
 * membership is a comma-separated list of server ids matched against the loaded servers. The
 * license service is set and cleared by the component framework through the bind and unbind
 * methods.
 */
package com.valbevan.fusionreactor.pages.enterprise.dashboard;

import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.pages.PageContributorImpl;
import com.valbevan.fusionreactor.pages.enterprise.helper.ServersHelper;
import com.valbevan.fusionreactor.plugin.api.IODLicenseService;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;

import java.util.ArrayList;
import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;

@Component(immediate = true)
public class EnterpriseJsonProvider extends PageContributorImpl {

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IODLicenseService licenseService;

	@Override
	public void doCommand() throws Exception {
		if ( !this.licenseService.getPlatformType().isEnterprise() ) {
			setPageString(ResponsePage.errorResponse("Not a Enterprise Edition",
					"This version of FusionReactor is not licensed for enterprise use").toJSONString());
			return;
		}

		List<Server> servers = getAllServers();
		List<Group> groups = getAllGroups(servers);

		// Any exception while building or serializing DashboardData becomes an informational "Not
		// Ready" response. Failures while reading servers or groups happen before this block and
		// are not caught here.
		try {
			DashboardData data = new DashboardData(servers, groups);

			setPageString(data.getJsonData());
		} catch ( Exception e ) {
			setPageString(new ResponsePage("Not Ready",
					"The federated data provider used for this system is not ready.",
					ResponsePage.ResponseType.Info).toJSONString());
		}
	}

	/**
	 * Creates a list of all groups and their servers
	 */
	private List<Group> getAllGroups(List<Server> servers) {
		List<Group> groups = new ArrayList<>();
		// Group indexes run from 0 to remoting.group.count minus one, and with no count set there
		// are no groups. Each id must parse as an integer, so a missing id (default empty) throws
		// NumberFormatException.
		for ( int i = 0; i < FusionReactor.configuration.getIntValue("remoting.group.count", 0); ++i ) {
			int id = Integer.parseInt(FusionReactor.configuration.getStringValue("remoting.group." + i + ".id", ""));
			String name = FusionReactor.configuration.getStringValue("remoting.group." + i + ".name", "");

			List<Integer> members = getMemberList(i);
			List<Server> groupServers = getAllServersForGroup(members, servers);
			groups.add(new Group(id, name, groupServers, members));
		}
		return groups;
	}

	/**
	 * Get all the servers for this group
	 */
	private List<Server> getAllServersForGroup(List<Integer> members, List<Server> servers) {
		List<Server> serversForGroup = new ArrayList<>();
		for ( Server server : servers ) {
			// A server can fall into several groups; member ids with no matching server stay in
			// members but add no server.
			if ( members.contains(server.getId()) ) {
				serversForGroup.add(server);
			}
		}
		return serversForGroup;
	}

	/**
	 * Fetch the members list from the configuration
	 */
	private List<Integer> getMemberList(int groupId) {
		String rawMembers = FusionReactor.configuration.getStringValue("remoting.group." + groupId + ".servers", "");
		if ( rawMembers.equals("") ) {
			return new ArrayList<Integer>();
		}

		// For example, "3,7" gives [3, 7], while spaces or empty entries such as "3, 7" make
		// parseInt throw.
		String[] servers = rawMembers.split(",");
		List<Integer> retList = new ArrayList<>();
		for ( String server : servers ) {
			retList.add(Integer.parseInt(server));
		}
		return retList;
	}

	/**
	 * Get all the servers
	 */
	public List<Server> getAllServers() {
		return ServersHelper.getServersInit();
	}

	@Override
	protected String getPageId() {
		return "json";
	}

	protected void bindLicenseService(IODLicenseService licenseService) {
		this.licenseService = licenseService;
	}

	protected void unbindLicenseService(IODLicenseService service) {
		// Clears the field only when the service being removed is the one currently bound.
		if ( licenseService == service ) licenseService = null;
	}

}
