/*
 * OSGi component that, on activation, probes a fixed list of server detectors and keeps the first
 * whose getHome is non-null, falling back to Unknown. getServer returns that choice, and
 * serverToJson flattens any IServer into a map holding the type and, where available, home,
 * version and extra properties.
 */
package com.valbevan.fusionreactor.server.discovery.impl;

import com.valbevan.fusionreactor.server.discovery.api.IServer;
import com.valbevan.fusionreactor.server.discovery.api.IServerLookup;
import com.valbevan.fusionreactor.server.discovery.api.Server;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentContext;

/**
 * Implementation of the server lookup service
 * 
 *
 */
@Component(immediate = true, policy=ConfigurationPolicy.IGNORE )
@Service(IServerLookup.class)
public class ServerLookupImpl implements IServerLookup{

	/**
	 * Set by starting the JVM with -D_FR_DEBUG=true; it only controls whether errors swallowed in
	 * serverToJson are printed.
	 */
	private final boolean DEBUG = Boolean.getBoolean("_FR_DEBUG");

	protected IServer server;
	
	@Activate
	protected void activate(ComponentContext component){
		init();
	}
	
	/**
	 * The checks run in this order and stop at the first match, so a host that several detectors
	 * would recognise gets the earliest one, for example CommandBox2 before Tomcat.
	 */
	protected void init(){
		
		CommandBox2 commandBox = new CommandBox2();
		if(commandBox.getHome() != null){
			server = commandBox;
			return;
		}
		
		ColdFusion cf = new ColdFusion();
		if(cf.getHome() != null){
			server = cf;
			return;
		}
		
		Lucee lucee = new Lucee();
		if(lucee.getHome() != null){
			server = lucee;
			return;
		}
		
		Railo railo = new Railo();
		if(railo.getHome() != null){
			server = railo;
			return;
		}
		
		Jetty jetty = new Jetty();
		if(jetty.getHome() != null){
			server = jetty;
			return;
		}

		JBoss jboss = new JBoss();
		if(jboss.getHome() != null){
			server = jboss;
			return;
		}
		
		Wildfly wildfly= new Wildfly();
		if(wildfly.getHome() != null){
			server = wildfly;
			return;
		}

		GlassFish glassFish= new GlassFish();
		if(glassFish.getHome() != null){
			server = glassFish;
			return;
		}
		
		Tomcat tomcat = new Tomcat();
		if(tomcat.getHome() != null){
			server = tomcat;
			return;
		}

		Fram fram = new Fram();
		if(fram.getHome() != null){
			server = fram;
			return;
		}

		
		// Reached only when every detector returns null, so server is never left null after init.
		server = new Unknown();
	}
	
	public IServer getServer() {
		return server;
	}
	
	public Map serverToJson(IServer server) {
		if(server != null){
			try{
				HashMap<String, Object> json = new HashMap<String, Object>();
				json.put("type", server.getServer().toString());

				// populate extra only if available
				File home = server.getHome();
				if(home != null){
					json.put("home", home.getAbsolutePath());
				}
				String serverVersion = server.getVersion();
				if (serverVersion != null) {
					json.put("version", serverVersion);
				}
				Map<String, String> extra = server.getServerProperties();
				if (extra != null && !extra.isEmpty()) {
					json.put("extra", extra);
				}
				return json;
			}catch(Throwable t){
				if(DEBUG){
					t.printStackTrace();
				}
			}
		}
		
		HashMap<String, Object> json = new HashMap<String, Object>();
		json.put("type", Server.UNKNOWN.toString());
		return json;
	}
}
