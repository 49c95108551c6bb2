/*
 * Serves a JSON command endpoint, under page id "rolehelper", for managing role accounts.
 * doCommand reads the "cmd" parameter and either disables the named role through the user manager
 * or reports each user's enabled state; any other command returns an error response. Both paths
 * log through the prefixed logger built in activate, so activate must run before any command.
 */
package com.valbevan.fusionreactor.fim.legacy;

import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.plugin.security.IUser;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.plugin.toolkit.osgi.log.LogTools;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;
import com.valbevan.fusionreactor.security.IUserManager;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.osgi.service.component.ComponentContext;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class RoleConfigHelper extends PageContributorImpl
{
	public static final String URL_ID= "rolehelper";

	@Reference(cardinality= ReferenceCardinality.MANDATORY_UNARY) IUserManager userManager;
	
	@Reference(cardinality=ReferenceCardinality.MANDATORY_UNARY) private IFusionLoggerService rawLogger;
	private IFusionLoggerService logger;


	public static final String PREFIX = "identity";
	
	@Override
	protected void activate(ComponentContext context)
	{
		super.activate(context);
		// Wraps the injected logger so every message carries the RoleConfigHelper tag; until this
		// runs, logger is null.
		logger = LogTools.prefix("RoleFIM:RoleConfigHelper", rawLogger);
	}
	
	protected String getPageUrlId()
	{
		return URL_ID;
	}

	protected void doCommand() throws Exception
	{
		String command = parameters.get("cmd");
		// Dispatch is by exact, case-sensitive match on the command string.
		if(command.equals("disable_role"))
		{
			doDisableRole(parameters.get("role"));
		}
		else if(command.equals("ustates"))
		{
			doUserStates();
		}
		else
		{
			setPageString(ResponsePage.errorResponse("Internal Error", "Command not found: " + command).toJSONString());
		}
	}
	
	private void doDisableRole(String role)
	{
		try
		{
			// The log line is written before the disable call, so it appears even when disableUser
			// throws; the exception itself is not logged, only turned into an error page.
			logger.log(PREFIX, Level.INFO, String.format("Role %s disabled.", role));
			userManager.disableUser(role);
			setPageString(ResponsePage.successResponse(role + " disabled.").toJSONString());
		}
		catch(Exception e)
		{
			setPageString(ResponsePage.errorResponse("Could not disable " + role).toJSONString());
		}
	}
	
	private void doUserStates()
	{
		Map<String, Boolean> users = new LinkedHashMap<>();
		for(String username : userManager.getAllUsernames())
		{
			IUser user = userManager.getUser(username);
			// Stored as enabled rather than disabled, so a user whose isDisabled is true maps to
			// false; the LinkedHashMap keeps the order of getAllUsernames in the JSON.
			users.put(username, ! user.isDisabled());
		}
		logger.log(PREFIX, Level.FINE, "DoUserStates:" + users.toString());
		String output = SerializeJson.serialize(users).toString();
		setPageString(output);
	}
	
	protected void bindUserManager(IUserManager userManager) {
		this.userManager = userManager; }
	
	protected void unbindUserManager(IUserManager manager) {
		// Clears the field only when the departing service is the one held, so a replacement bound
		// before the old one is unbound stays in place.
		if(this.userManager == manager) this.userManager = null; }
	
	protected void bindRawLogger(IFusionLoggerService rawLogger)
	{
		this.rawLogger = rawLogger;
	}
	protected void unbindRawLogger(IFusionLoggerService service)
	{
		if(rawLogger == service) rawLogger = null;
	}
}
