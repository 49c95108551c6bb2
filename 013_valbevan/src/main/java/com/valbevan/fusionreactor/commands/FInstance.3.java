package com.valbevan.fusionreactor.commands;

import com.valbevan.fusionreactor.config.Configuration;
import com.valbevan.fusionreactor.config.ConfigurationInvalidException;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.install.FileSearch;
import com.valbevan.fusionreactor.install.FileSearchEventListener;
import com.valbevan.fusionreactor.install.FusionReactorInstance;
import com.valbevan.fusionreactor.install.HostAddrUtility;
import com.valbevan.fusionreactor.install.InstanceInfo;
import com.valbevan.fusionreactor.install.InstanceManager;
import com.valbevan.fusionreactor.install.ServerInfo;
import com.valbevan.fusionreactor.ui.Layout;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

public class FInstance extends AbstractCommand {
	
	private static InstanceManager instMgr = null;
	private static HostAddrUtility haUtil = new HostAddrUtility();
	private String context = "";
	private String currentPort = "";
	private File   frHome;
	private String rootDir = "/";
	private String searchDepth = "2";
	public List servers = new ArrayList();

	private String getLoadingDiv() {
		return "<div class='loading' id='loadingDiv' align='center'>" +
			"<img src='" + Layout.frServe("ajax-loader.gif") + "'/>" +
			"</div>";
	}

	/**
	 * Encodes text for use inside an HTML attribute value.
	 */
	private static String escapeHtml(String s) {
		// String.valueOf turns a null argument into the text "null", so a null input is escaped
		// rather than throwing.
		String v = String.valueOf(s);
		StringBuffer out = new StringBuffer(v.length());
		for (int i = 0; i < v.length(); i++) {
			char c = v.charAt(i);
			switch (c) {
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&#39;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * Encodes text for use inside a quoted javascript string within a
	 * javascript: link.
	 */
	private static String escapeJs(String s) {
		// As in escapeHtml, a null input is encoded as the text "null".
		String v = String.valueOf(s);
		StringBuffer out = new StringBuffer(v.length());
		for (int i = 0; i < v.length(); i++) {
			char c = v.charAt(i);
			if ((c < 128 && Character.isLetterOrDigit(c)) || c == '.' || c == '-' || c == '_' || c == ' ') {
				out.append(c);
			} else {
				String hex = Integer.toHexString(c);
				out.append("\\u").append("0000".substring(hex.length())).append(hex);
			}
		}
		return out.toString();
	}

	/**
	 * Remove the remote server that has the given friName
	 * 
	 * @throws IOException
	 * @throws ConfigurationInvalidException
	 * @throws FileNotFoundException
	 */
	public static void removeRemoteServer(String friName) throws FileNotFoundException, ConfigurationInvalidException, IOException {
		Configuration newConfiguration = (Configuration) FusionReactor.configuration.clone();
		Properties props = newConfiguration.getAsProperties();
		String id = null;
		for (Enumeration e = props.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			if (!key.startsWith("remoting.server.")) {
				continue;
			}
			String value = props.getProperty(key);
			// Matches on a suffix of any remoting.server.* value, not on equality. The first key
			// found in Properties' unordered enumeration wins, so another entry whose value ends
			// with friName could be chosen instead.
			if (value.endsWith(friName)) {
				int p1 = "remoting.server.".length();
				// Keys have the form remoting.server.<id>.<field>, so the id lies between the
				// prefix and the next dot. For "remoting.server.3.url", p1 is 16, p2 is 17 and id
				// is "3".
				int p2 = key.indexOf('.', p1);
				id = key.substring(p1, p2);
				break;
			}
		}
		if (id != null) {
			// Ok, delete these properties
			props.remove("remoting.server." + id + ".id");
			props.remove("remoting.server." + id + ".name");
			props.remove("remoting.server." + id + ".password");
			props.remove("remoting.server." + id + ".url");
			props.remove("remoting.server." + id + ".online");
			// Throws NumberFormatException if the count property is absent or not numeric. That
			// can only happen once a matching server entry was found.
			int rsc = Integer.parseInt(props.getProperty("remoting.server.count"));
			rsc = rsc - 1;
			props.setProperty("remoting.server.count", String.valueOf(rsc));
			// The count is decremented before this test. For example, with count 3 and ids 0..2,
			// removing id 2 leaves count 2 and nothing to renumber, while removing id 0 leaves a
			// gap that is closed below.
			if (Integer.parseInt(id) != rsc) {
				// We've removed a 'hole' in the remoting list so fill the hole
				Set idSet = new TreeSet();
				for (Enumeration e1 = props.keys(); e1.hasMoreElements();) {
					String key = (String) e1.nextElement();
					// The ".count" key is skipped because its middle segment is not an id. Without
					// this check the substring would yield "count" as an id.
					if (key.startsWith("remoting.server.") && !key.endsWith(".count")) {
						int p1 = "remoting.server.".length();
						int p2 = key.indexOf('.', p1);
						id = key.substring(p1, p2);
						idSet.add(id);
					}
				}
				int newId = 0;
				for (Iterator it = idSet.iterator(); it.hasNext();) {
					String curId = (String) it.next();
					String keyId = "remoting.server." + curId + ".id";
					String keyName = "remoting.server." + curId + ".name";
					String keyPwd = "remoting.server." + curId + ".password";
					String keyUrl = "remoting.server." + curId + ".url";
					String keyOnline = "remoting.server." + curId + ".online";
					String valId = props.getProperty(keyId);
					String valName = props.getProperty(keyName);
					String valPwd = props.getProperty(keyPwd);
					String valUrl = props.getProperty(keyUrl);
					String valOnline = props.getProperty(keyOnline);
					// All five keys of the old slot are removed before the new slot is written.
					// When newId equals curId, the values are therefore written straight back and
					// nothing is lost.
					props.remove(keyId);
					props.remove(keyName);
					props.remove(keyPwd);
					props.remove(keyUrl);
					props.remove(keyOnline);
					// Properties.setProperty rejects null values. Every slot must therefore hold
					// all five fields, or this renumbering throws.
					props.setProperty("remoting.server." + newId + ".id", valId);
					props.setProperty("remoting.server." + newId + ".name", valName);
					props.setProperty("remoting.server." + newId + ".password", valPwd);
					props.setProperty("remoting.server." + newId + ".url", valUrl);
					props.setProperty("remoting.server." + newId + ".online", valOnline);
					newId++;
				}

			}
		}

		// Changes are made on a clone, so the live configuration is replaced only through
		// startNewConfiguration. It runs even when no server matched, and then re-applies an
		// unchanged copy.
		FConfigure.startNewConfiguration(newConfiguration, null, FusionReactor.configuration, "FusionReactor (InstanceManager: " + new Date().toString() + ")");
	}

	/**
	 * Returns an id one higher than the highest remote server id in the
	 * given configuration.
	 */
	private int getNextServerId(Configuration conf) {
		int newId = 0;
		// The ".id" values can differ from their slot numbers, so the maximum of them is scanned
		// rather than using the count. For example, ids 0, 5 and 2 give 6.
		int rsc = conf.getIntValue("remoting.server.count", 0);
		for (int n = 0; n < rsc; n++) {
			// Reads only slots 0..count-1. This assumes the slots are contiguous, which
			// removeRemoteServer keeps by renumbering.
			int cId = conf.getIntValue("remoting.server." + n + ".id");
			if (cId >= newId) {
				newId = cId + 1;
			}
		}
		return newId;
	}

	private void addRemoteServer(String friName) throws FileNotFoundException, ConfigurationInvalidException, IOException {
		FusionReactorInstance fri = instMgr.getInstance(friName);
		// Put the configuration of the FusionReactor instance into the
		// super server configuration file
		Configuration newConfiguration = (Configuration) FusionReactor.configuration.clone();
		// The new entry goes into slot "count", the first free slot when slots run 0..count-1. The
		// count is raised only after all fields are set.
		int rsc = newConfiguration.getIntValue("remoting.server.count", 0);
		String key = "remoting.server." + rsc + ".id";
		newConfiguration.setValue(key, String.valueOf(getNextServerId(newConfiguration)));
		key = "remoting.server." + rsc + ".name";
		newConfiguration.setValue(key, friName);
		key = "remoting.server." + rsc + ".password";
		// assume that the user 'administrator' is defined as part of the
		// getPassword call
		newConfiguration.setValue(key, fri.getPassword("administrator"));
		key = "remoting.server." + rsc + ".online";
		newConfiguration.setValue(key, "true");
		key = "remoting.server." + rsc + ".url";
		String url = "http://" + fri.getWebServerAddress() + ":" + fri.getWebServerPort() + context;

		newConfiguration.setValue(key, url);
		key = "remoting.server.count";
		rsc++;
		newConfiguration.setValue(key, String.valueOf(rsc));
		FConfigure.startNewConfiguration(newConfiguration, null, FusionReactor.configuration, "FusionReactor (InstanceManager: " + new Date().toString() + ")");
	}

	/**
	 * Makes sure that the 'id' for each remote server is actually linked to the
	 * prefix for it's id
	 * @param config
	 */
	public void fixRemotingProperties(Configuration config) {
		for (Iterator it = config.getKeyIterator(); it.hasNext();) {
			String key = (String) it.next();
			if (key.startsWith("remoting.server.") && key.endsWith(".id")) {
				String value = config.getStringValue(key);
				// 16 is the length of "remoting.server.", and lastIndexOf(".") stops before ".id".
				// For "remoting.server.4.id" this gives "4".
				String id = key.substring(16, key.lastIndexOf("."));
				if (!id.equals(value)) {
					// The ids don't match so they should.
					config.setValue(key, id);
					FusionReactor.log("Fixed remoting property '" + key + "=" + value + "' to '" + "'" + key + "=" + id + "'.");
				}
			}
		}
	}
	
	private void addServer(ServerInfo serverInfo) {
		servers.add(serverInfo);
	}

	/**
	 * subDirLevel is accepted but not used, and searchDepth controls the depth. The listener
	 * captures serverId, which needs to be effectively final for the anonymous class.
	 */
	private void findServer(String searchPattern, int serverId, int subDirLevel, String searchRoot, int searchDepth, long searchTimeout) {
		// If we get here then we should search for new servers.
		FileSearch search = new FileSearch();
		search.setRoot(new File(searchRoot));
		search.setSearchDepth(searchDepth);
		search.setMatchPattern(searchPattern);
		search.addFileSearchEventListener(new FileSearchEventListener() {
			public void skippedFile(File file) {
			}

			public void matchedFile(File file) {
				// Add this to our known server list
				ServerInfo srvInfo = new ServerInfo(serverId, file);
				InstanceInfo[] instances = srvInfo.getInstances();
				if (instances != null && instances.length > 0) {
					// At least one FR instance on the server so let's add it
					// to our server list.
					if (new File(srvInfo.getHome()).equals(new File(frHome, "tomcat"))) {
						// skip auto-install instances
					} else {
						// Relies on ServerInfo.equals. On a match, remove-then-add replaces the
						// stored entry with the fresh scan result and moves it to the end of the
						// list.
						if (!servers.contains(srvInfo)) {
							servers.add(srvInfo);
							FusionReactor.log("Instance Manager: Added new target server " + srvInfo + ".");
						} else {
							// Overwrite the old one
							servers.remove(srvInfo);
							servers.add(srvInfo);
							FusionReactor.log("Instance Manager: Updated target server " + srvInfo + ".");
						}
					}
				}
			}
		});
		search.setSearchDuration(searchTimeout);
		search.startSearch();
	}

	private void findServer(String searchPattern, int serverId, String rootDir, String searchDepth) {
		int sDepth;
		try {
			sDepth = Integer.parseInt(searchDepth);
		} catch (Exception ex) {
			sDepth = 3;
		}
		// The search timeout is 5 minutes, i.e. 300000 ms. A search depth that cannot be parsed
		// falls back to 3, while the field default is "2".
		findServer(searchPattern, serverId, 2, rootDir, sDepth, 1000 * 60 * 5);
	}

	/**
	 * Get the HTML for the 'Add Instance' button if the instance associated
	 * with serverName does not yet have a FusionReactor instance associated
	 * with it. If it does have a FusionReactor instance then an image with
	 * <code>instance-add-off.gif</code> is returned.
	 * 
	 * @param sInfo -
	 *            server info
	 * @param iInfo -
	 *            server instance info
	 */
	private String getAddInstanceHTML(ServerInfo sInfo, InstanceInfo iInfo) {
		StringBuffer buf = new StringBuffer();
		String iName = iInfo.getName();
		if (!instanceDefined(sInfo, iName)) {
			String tooltip = "Click here to add a new instance of FusionReactor to the " + iName + " instance of this server";
			buf.append("<a href='javascript:addInstance(\"");
			buf.append(escapeJs(sInfo.getUniqueName())); // instance unique name
			buf.append("\",\"");
			buf.append(escapeJs(iName)); // instance name
			buf.append("\",\"");
			buf.append(escapeJs(getDefaultInstanceName(sInfo.getShortName(), iName))); // FR instance name
			buf.append("\",\"");
			buf.append(escapeJs(getDefaultPort())); // FR instance port
			buf.append("\")' id = '" + escapeHtml(iName + "." + sInfo.getShortName()) + "'>"); // id: instance name.server name
			buf.append("<img src='" + Layout.frServe("instance-add.gif") + "'");
			buf.append("alt='" + escapeHtml(tooltip) + "' ");
			buf.append("title='" + escapeHtml(tooltip) + "' ");
			buf.append("border='0'></a>");
		} else {
			buf.append("<img src='" + Layout.frServe("instance-add-off.gif") + "' border='0'>");
		}
		return buf.toString();
	}

	private String getAddSelectedHTML(int numInstances) {
		StringBuffer buf = new StringBuffer();
		String tooltip = "Click here to add new instances of FusionReactor to the selected server instances";
		// numInstances is an int, so it is inserted without escaping. The tooltips in these
		// "selected" helpers are fixed text.
		buf.append("<a href='javascript:getSelectedInstances(" + numInstances + ",\"addmultiplehandler\", \"true\");'>");
		buf.append("<img src='" + Layout.frServe("instance-add.gif") + "' ");
		buf.append("alt='" + tooltip + "' ");
		buf.append("title='" + tooltip + "' ");
		buf.append("border='0'></a>");

		return buf.toString();
	}

	private String getAddServerSection() {
		StringBuffer buf = new StringBuffer();
		buf.append("<div class='formSection'>Add Server</div>");
		buf.append(Layout.formBlockStart());
		buf.append("<br>");
		buf.append("<input type='submit' name='add' value='Add Server'>");
		buf.append("&nbsp;");
		buf.append("<select name='servertype'>");
		buf.append(getServerTypes());
		buf.append("</select>");
		buf.append("&nbsp;&nbsp;&nbsp;");
		buf.append("Server Root Directory");
		buf.append("&nbsp;");
		buf.append("<input type='text' size='35' name='serverpath'>");
		buf.append("<br><br>");
		buf.append("<input type='submit' name='scan' value='Scan System'>");
		buf.append("&nbsp;starting from directory&nbsp;");
		buf.append("<input name='rootDir' type='text' size='35' maxlength='512' value='" + escapeHtml(rootDir) + "'>");
		buf.append("&nbsp;not exceeding&nbsp;");
		buf.append("<input name='searchDepth' type='text' size='2' maxlength='2' value='" + escapeHtml(searchDepth) + "'>");
		buf.append("&nbsp;sub directory levels.");
		buf.append("<br><br>");
		buf.append(Layout.formBlockEnd());
		buf.append("<br><br>");
		return buf.toString();
	}

	/**
	 * Build a default instance name based on the host name and the server
	 * instance name
	 */
	private String getDefaultInstanceName(String sName, String iName) {
		// Produces a name of the form instance.server.host, e.g. "default.web1.myhost".
		return iName + "." + sName + "." + haUtil.getHostName();
	}

	private String getDefaultPort() {
		// Throws NumberFormatException while currentPort keeps its empty default. The port offered
		// is one above the highest of currentPort and all known instance ports.
		int highestPort = Integer.valueOf(currentPort);
		List instances = instMgr.getInstances();
		for (int n = 0; n < instances.size(); n++) {
			FusionReactorInstance fri = (FusionReactorInstance) instances.get(n);
			String sPort = fri.getWebServerPort();
			if (sPort != null) {
				// Can be null if not valid
				int curPort = Integer.parseInt(sPort);
				if (highestPort < curPort) {
					highestPort = curPort;
				}
			}
		}
		return String.valueOf(highestPort + 1);
	}

	/**
	 * Get the HTML for the 'Delete Instance' button if the instance associated
	 * with instanceName does has a FusionReactor instance associated with it,
	 * otherwise return an image of <code>instance-del-off.gif</code>.
	 * 
	 * @param sInfo -
	 *            server info
	 * @param iInfo -
	 *            server instance info
	 */
	private String getDelInstanceHTML(ServerInfo sInfo, InstanceInfo iInfo) {
		StringBuffer buf = new StringBuffer();
		String iName = iInfo.getName();
		FusionReactorInstance fri = getFusionReactorInstance(sInfo, iName);
		// When instanceDefined is false, fri may be null, but && short-circuits before fri is
		// used. Instances flagged with enterprise.monitor=true get the disabled delete icon.
		if (instanceDefined(sInfo, iName) && !fri.getProperties().getProperty("enterprise.monitor", "").equals("true")) {
			String friName = fri.getReactorInstanceName();
			String tooltip = "Click here to uninstall the FusionReactor instance " + friName;
			buf.append("<a href='javascript:removeInstance(\"");
			buf.append(escapeJs(friName));
			buf.append("\")' id = '" + escapeHtml(iName + "." + sInfo.getShortName()) + "'>");
			buf.append("<img src='" + Layout.frServe("instance-del.gif") + "' ");
			buf.append("alt='" + escapeHtml(tooltip) + "' ");
			buf.append("title='" + escapeHtml(tooltip) + "' ");
			buf.append("border='0'></a>");
		} else {
			buf.append("<img src='" + Layout.frServe("instance-del-off.gif") + "' border='0'>");
		}
		return buf.toString();
	}

	private String getDelSelectedHTML(int numInstances) {
		StringBuffer buf = new StringBuffer();
		String tooltip = "Click here to uninstall the selected FusionReactor instances";
		buf.append("<a href='javascript:getSelectedInstances(" + numInstances + ",\"deletemultiplehandler\", \"true\");'>");
		buf.append("<img src='" + Layout.frServe("instance-del.gif") + "' ");
		buf.append("alt='" + tooltip + "' ");
		buf.append("title='" + tooltip + "' ");
		buf.append("border='0'></a>");

		return buf.toString();
	}

	/**
	 * Get the HTML for the 'Edit Instance' button if the instance associated
	 * with serverName does has a FusionReactor instance associated with it,
	 * otherwise return an image of <code>iconEdit-off.gif</code>.
	 * 
	 * @param sInfo -
	 *            server info
	 * @param iInfo -
	 *            server instance info
	 */
	private String getEditInstanceHTML(ServerInfo sInfo, InstanceInfo iInfo) {
		StringBuffer buf = new StringBuffer();

		String iName = iInfo.getName();
		FusionReactorInstance fri = getFusionReactorInstance(sInfo, iName);
		// Editing needs major version 4 or higher. The major version is the first dot-separated
		// part, so "4.1.2" gives 4, and a non-numeric major part throws NumberFormatException.
		if (instanceDefined(sInfo, iName) && !fri.isCorrupt() && Integer.parseInt(fri.getFusionReactorVersion().split("\\.")[0]) >= 4) {			
			String friName = fri.getReactorInstanceName();
			String tooltip = "Click here to edit the FusionReactor instance " + friName;
			buf.append("<a href='javascript:editInstance(\"");
			buf.append(escapeJs(friName));
			buf.append("\")'>");
			buf.append("<img src='" + Layout.frServe("iconEdit.gif") + "' ");
			buf.append("alt='" + escapeHtml(tooltip) + "' ");
			buf.append("title='" + escapeHtml(tooltip) + "' ");
			buf.append("border='0'></a>");
		} else {
			buf.append("<img src='" + Layout.frServe("iconEdit-off.gif") + "' border='0'>");
		}

		return buf.toString();
	}

	private String getEditSelectedHTML(int numInstances) {
		StringBuffer buf = new StringBuffer();
		String tooltip = "Click here to edit the selected FusionReactor instances";
		buf.append("<a href='javascript:getSelectedInstances(" + numInstances + ",\"editmultiplehandler\", \"true\");'>");
		buf.append("<img src='" + Layout.frServe("iconEdit.gif") + "' ");
		buf.append("alt='" + tooltip + "' ");
		buf.append("title='" + tooltip + "' ");
		buf.append("border='0'></a>");

		return buf.toString();
	}

	/**
	 * Get the HTML for the 'Update Instance' button if the instance associated
	 * with serverName does has a FusionReactor instance associated with it,
	 * otherwise return an image of <code>instance-update-off.gif</code>.
	 * 
	 * @param sInfo -
	 *            server info
	 * @param iInfo -
	 *            server instance info
	 */
	private String getUpdateInstanceHTML(ServerInfo sInfo, InstanceInfo iInfo) {
		StringBuffer buf = new StringBuffer();
		String iName = iInfo.getName();
		FusionReactorInstance fri = getFusionReactorInstance(sInfo, iName);
		String version = FusionReactor.configuration.getStringValue("fr.version", "");
		// The tooltip reads fr.version with a default of "" while this comparison uses a default
		// of "-". The two defaults differ only when fr.version is unset.
		if (instanceDefined(sInfo, iName) && !fri.isCorrupt() && InstanceManager.isNewer(fri.getFusionReactorVersion(), FusionReactor.configuration.getStringValue("fr.version", "-"))) {
			String friName = fri.getReactorInstanceName();
			String tooltip = "Click here to update the FusionReactor instance " + friName + " to version " + version;
			buf.append("<a href='javascript:updateInstance(\"");
			buf.append(escapeJs(friName));
			buf.append("\")'>");
			buf.append("<img src='" + Layout.frServe("instance-update.gif") + "' ");
			buf.append("alt='" + escapeHtml(tooltip) + "' ");
			buf.append("title='" + escapeHtml(tooltip) + "' ");
			buf.append("border='0'></a>");
		} else {
			buf.append("<img src='" + Layout.frServe("instance-update-off.gif") + "' border='0'>");
		}

		return buf.toString();
	}

	private String getUpdateSelectedHTML(int numInstances) {
		StringBuffer buf = new StringBuffer();
		String version = FusionReactor.configuration.getStringValue("fr.version", "");
		if (isThereInstancesToUpdate()) {
			String tooltip = "Click here to update the selected FusionReactor instances to version " + version;
			buf.append("<a href='javascript:getSelectedInstances(" + numInstances + ",\"updatemultiplehandler\", \"true\");'>");
			buf.append("<img src='" + Layout.frServe("instance-update.gif") + "' ");
			buf.append("alt='" + tooltip + "' ");
			buf.append("title='" + tooltip + "' ");
			buf.append("border='0'></a>");
		} else {
			buf.append("<img src='" + Layout.frServe("instance-update-off.gif") + "' border='0'>");
		}

		return buf.toString();
	}

	/**
	 * Get the HTML for the 'Edit FADC' button
	 * @param sInfo
	 * @param iInfo
	 * @return
	 */
	private String getEditFADCHTML(ServerInfo sInfo, InstanceInfo iInfo) {
		StringBuffer buf = new StringBuffer();
		String iName = iInfo.getName();
		FusionReactorInstance fri = getFusionReactorInstance(sInfo, iName);
		// Follows the same rules as editing (not corrupt, major version 4 or higher) and also
		// excludes enterprise.monitor instances, as delete does.
		if (instanceDefined(sInfo, iName) && !fri.isCorrupt() && !fri.getProperties().getProperty("enterprise.monitor", "").equals("true") && Integer.parseInt(fri.getFusionReactorVersion().split("\\.")[0]) >= 4) {			
			String friName = fri.getReactorInstanceName();
			String tooltip = "Click here to edit the FusionAnalytics Connector Settings for " + friName;
			buf.append("<a href='javascript:editFADC(\"");
			buf.append(escapeJs(friName));
			buf.append("\")'>");
			buf.append("<img src='" + Layout.frServe("instance-fadc.gif") + "' ");
			buf.append("alt='" + escapeHtml(tooltip) + "' ");
			buf.append("title='" + escapeHtml(tooltip) + "' ");
			buf.append("border='0'></a>");
		} else {
			buf.append("<img src='" + Layout.frServe("instance-fadc-off.gif") + "' border='0'>");
		}
		return buf.toString();		
	}
}
