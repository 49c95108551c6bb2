/*
 * Handles the togglemonitor command: it finds the server whose id matches the id parameter, flips
 * its online flag, saves the whole server list through ServersHelper and writes a JSON success
 * message. If no server matches, a JSON error message is written instead.
 */
package com.valbevan.fusionreactor.pages.enterprise;

import com.valbevan.fusionreactor.federated.IServer;
import com.valbevan.fusionreactor.pages.PageContributorImpl;
import com.valbevan.fusionreactor.pages.enterprise.helper.ServersHelper;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;

import java.util.List;

import org.apache.felix.scr.annotations.Component;

@Component(immediate = true)
public class ToggleMonitor extends PageContributorImpl {

	@Override
	public void doCommand() throws Exception {
		// A missing or non-numeric id makes Integer.valueOf throw NumberFormatException out of
		// doCommand.
		int id = Integer.valueOf(  parameters.get( "id" ) );
		List<IServer> servers = ServersHelper.getServers();
		boolean monitor = true;
		for (IServer server : servers) {
			if(server.getId()==id) {
				// monitor is taken before the flip, so it equals the new state reported in the
				// message.
				monitor = !server.isOnline();
				server.setOnlineStatus(!server.isOnline());
				ServersHelper.saveServers( servers, server );
				setPageString(ResponsePage.successResponse( "Server is now "+( monitor ? "" : "not " )+"being monitored." ).toJSONString());
				return;
			}
		}
		setPageString( ResponsePage.errorResponse( "Unable to locate Server." ).toJSONString() );
	}

	@Override
	protected String getPageId() {
		return "togglemonitor";
	}
	
	@Override
    protected String getRequiredUserLevel() {
        return "manager";
    }

}
