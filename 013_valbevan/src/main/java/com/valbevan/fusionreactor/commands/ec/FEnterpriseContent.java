/*
 * Serves the enterprise status request: after a role check and an edition check, it either relays
 * one notification from a remote server (when parameter c is getNotification) or builds an XML
 * document describing every configured server and server group. Server objects live in a static
 * map that is built lazily from the remoting.server.* settings and shared across requests;
 * serverMapMutex guards it, and zero() discards it so the next call rebuilds it. Each report
 * refreshes server metrics through getAllMetricsByServerId, builds Group objects over that map,
 * writes servers then groups into a fresh DOM, and serializes it as the response body.
 */
package com.valbevan.fusionreactor.commands.ec;

import com.valbevan.fusionreactor.commands.AbstractCommand;
import com.valbevan.fusionreactor.core.BoxedLong;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.core.security.InsufficientPrivilegeException;
import com.valbevan.fusionreactor.metrics.CrashProtectionMetric;
import com.valbevan.fusionreactor.federated.FederatedData;
import com.valbevan.fusionreactor.federated.FederatedDataManager;
import com.valbevan.fusionreactor.federated.FederatedDataWorker;
import com.valbevan.fusionreactor.filter.FusionReactorCoreFilter;
import com.valbevan.fusionreactor.metrics.Metrics;
import com.valbevan.fusionreactor.metrics.MetricsImpl;
import com.valbevan.fusionreactor.metrics.MetricsSerializer;
import com.valbevan.fusionreactor.metrics.NodeNotFoundException;
import com.valbevan.fusionreactor.metrics.RemoteMetricsFactory;
import com.valbevan.fusionreactor.plugin.security.Role;

import java.io.StringWriter;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * This enterprise function is responsible for retrieving the Document
 * showing the request metrics for all the servers/server groups currently
 * associated with this enterprise controller.
 */
public class FEnterpriseContent extends AbstractCommand {
	
	/**
	 * Needs at least the Observer role, and an unlicensed edition gets a plain-text message with
	 * no XML. The tokens argument is not read here; request options come from the parameters map.
	 */
	public void doCommand(Object[] tokens) throws InsufficientPrivilegeException {
		assertRoleAtLeast(Role.Observer, "Retrieve Enterprise Content");
		if (!FusionReactor.isEnterpriseEdition()) {
			this.setMimeType ("text/plain");
			this.write("This version of FusionReactor is not licensed for enterprise use");
			return;
		}
			
		// Only c=getNotification, matched case-insensitively, takes the notification path. Any
		// other value of c, or no c at all, falls through to the full XML report.
		if (parameters != null && parameters.containsKey("c"))
		{
			// We have some commands to satisfy...
			String cmd = (String)parameters.get("c");
			
			if (cmd.equalsIgnoreCase ("getNotification"))
			{
				StringBuffer outputBuffer = new StringBuffer();
				// The inner instance reads this command's parameters map. run() fills its buffer
				// synchronously, so the mime type and output are ready on the next lines.
				FEnterpriseContent_Notification fetcher = this.new FEnterpriseContent_Notification ();
				
				fetcher.run ();
				
				this.setMimeType(fetcher.getMimeType());
				this.write (fetcher.getOutput());
				return;
			}
		}
		
		this.setMimeType ("text/xml");
				
		HashMap servers;
		
		// Get the server request counts for applicable servers.
		servers = getAllMetricsByServerId ();
		
		// Build a list of server groups currently in use.
		Vector groups = getAllGroups (servers);
		
		
				
		try
		{
			// A new DOM is built for each request. The root records the version string and the
			// creation time in epoch milliseconds as attributes.
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document enterpriseContent = builder.newDocument();
			Element rootElement = enterpriseContent.createElement ("FusionReactorEnterpriseContent");
			rootElement.setAttribute("createdByRevision", FusionReactor.getVersionString());
			rootElement.setAttribute("createdAt", "" + System.currentTimeMillis());
			enterpriseContent.appendChild (rootElement);
			
			Node serversRoot = enterpriseContent.createElement ("Servers");
			rootElement.appendChild (serversRoot);
			// This is the same lock used by getAllMetricsByServerId and zero(), so no concurrent
			// refresh or reset can replace server state while this loop reads it.
			synchronized (serverMapMutex)
			{
				Iterator i = servers.values().iterator();
				while (i.hasNext())
				{
					Server server = (Server)i.next();
					Element serverRoot = enterpriseContent.createElement ("Server");
					serverRoot.setAttribute ("id", String.valueOf(server.getId()));
					serverRoot.setAttribute ("name", server.getName());
					serverRoot.setAttribute ("status", server.getStatus()) ;
					serverRoot.setAttribute("pollStatus", FederatedDataManager.decodeWorkerStatus (server.getCurrentPollStatus()));
					// statusSourceMetric is written only for a non-OK status. getStatus() must be
					// non-null here, or equals would throw NullPointerException.
					if (!server.getStatus().equals ("OK"))
						serverRoot.setAttribute ("statusSourceMetric", server.getStatusSourceMetric());
					
					// The Server element is attached before the online check. Offline servers, and
					// servers with no polled metrics, still appear with their id, name and
					// statuses, just without metric children.
					serversRoot.appendChild (serverRoot);
					
					Metrics metric = server.getMetrics();
					
					if (!server.isOnline() || metric == null)
					{
						// No data for this server, so skip it!
						continue;
					}
					
					 // The cast means any Metrics other than MetricsImpl fails here with
					 // ClassCastException. reduceData and the history append both edit this
					 // returned document before it is imported.
					 Document metricDocument = ((MetricsImpl)metric).toCloneSerializedForm();
					 
					 reduceData (metricDocument);
					 
					 
					 // Add the metric history.
					 Document metricHistoryDocument = server.getMetricHistoricalValues().serializeAsDocument();
					 // The history root is imported into the metrics document and placed under its
					 // root, so the history travels inside the server's metrics block.
					 Element rootElement2 = metricDocument.getDocumentElement();
					 rootElement2.appendChild (metricDocument.importNode (metricHistoryDocument.getDocumentElement(), true));
					 
					// importNode with deep set to true copies the whole tree into
					// enterpriseContent, because a node owned by another Document cannot be
					// appended directly.
					serverRoot.appendChild (enterpriseContent.importNode (metricDocument.getDocumentElement(), true));
					
					// Add the data for any alerting metrics.
					Element alertingMetrics = enterpriseContent.createElement ("AlertingMetrics");
					// AlertingMetrics is always present, even when empty. Each warning or critical
					// metric adds one AlertingMetric carrying its name and status.
					serverRoot.appendChild (alertingMetrics);
					Iterator l = server.getAllWarningOrCriticalMetrics().values().iterator();
					
					while (l.hasNext())
					{
						MetricStatusHolder msh = (MetricStatusHolder)l.next();
						Element badMetric = enterpriseContent.createElement ("AlertingMetric");
						badMetric.setAttribute ("metric", msh.metric);
						badMetric.setAttribute ("status", msh.status);
						alertingMetrics.appendChild(badMetric);
					}
					
					
				}
			}
			
			// Groups are written after all servers, from the Vector built before the try. Their
			// figures come from Group objects built over the same server map.
			Element groupsRoot = enterpriseContent.createElement ("ServerGroups");
			rootElement.appendChild (groupsRoot);
			// Now append the group data.
			appendGroupBlock (groups, groupsRoot);
			
			
			
		    // Use a Transformer for output
		    Source source = new DOMSource(enterpriseContent);
	        // A Transformer made without a stylesheet copies the DOM unchanged, writing it as XML
	        // text into the StringWriter, whose contents become the response body.
	        StringWriter sw = new StringWriter();
	        Result result = new StreamResult (sw);
	        
	        javax.xml.transform.TransformerFactory tFactory =
	              javax.xml.transform.TransformerFactory.newInstance();
	        Transformer xformer = tFactory.newTransformer();
	        xformer.transform(source, result);
	        
	        
	        write (sw.toString());
	        
			
		}
		catch (ParserConfigurationException pce)
		{
			// TODO: Log a message, or have a better recovery mechanism.
		}
		catch (TransformerException te)
		{
			// TODO: Log a message, or have a better recovery mechanism.
		}
		
		
		
		
	}

	/**
	 * Truncate the notification titles in the metrics document to the
	 * configured length limit.
	 *
	 * @param metricDocument A serial form of the metrics document.
	 */
	private void reduceData (Document metricDocument)
	{
		// The limit defaults to 80 characters when enterprise.notification.title.limit is not
		// configured.
		int limit = FusionReactor.configuration.getIntValue("enterprise.notification.title.limit", 80);
		Element elNotifications;
		try
		{
			// A document without this Notifications path is returned unchanged, because
			// NodeNotFoundException is treated as nothing to trim.
			elNotifications = MetricsSerializer.findElement ("/FusionReactorFederatedDataTransfer/SerializedMetrics/Notifications", metricDocument);
		}
		catch (NodeNotFoundException e)
		{
			return;
		}
		
		// getElementsByTagName searches all descendants, so Title elements at any depth under
		// Notifications are processed.
		NodeList nl = elNotifications.getElementsByTagName ("Title");
		for (int i = 0; i < nl.getLength(); i++)
		{
			Element elTitle = (Element)nl.item (i);
			// Every title gets the maxLength attribute, whether or not its text is cut.
			elTitle.setAttribute ("maxLength", String.valueOf(limit));
			String existingText = MetricsSerializer.txt (elTitle);
			// Example: with limit 80, a 95-character title is replaced by its first 80 characters,
			// while a title of exactly 80 is left as it is.
			if (existingText.length () > limit)
			{
				Text existingTextNode = MetricsSerializer.txtNode (elTitle);
				
				// The old text node is removed and a new one appended. This relies on txtNode
				// returning a direct child of elTitle, since removeChild throws a DOMException for
				// a node that is not its child.
				elTitle.removeChild (existingTextNode);
				
				elTitle.appendChild (metricDocument.createTextNode(existingText.substring (0, limit)));
			}
		}
		
		
		
	}
	
	
	
	
	/**
	 * Writes one Group element per entry, in Vector order, using the document that owns groupsRoot
	 * so no import is needed. Each group gets summed counts, averaged timings, memory averages,
	 * alerting metrics, result-code totals, its worst crash-protection records and its member ids.
	 */
	private void appendGroupBlock (Vector groups, Element groupsRoot)
	{
		Iterator j = groups.iterator();
		Document enterpriseContent = groupsRoot.getOwnerDocument();
		
		while (j.hasNext())
		{
			Group group = (Group)j.next();
			Element groupRoot = enterpriseContent.createElement ("Group");
			groupRoot.setAttribute ("id", String.valueOf(group.getId()));
			groupRoot.setAttribute ("name", group.getName());
			groupRoot.setAttribute ("status", group.getWorstStatus());
			// statusSourceId appears only when the worst status is not OK.
			if (!group.getWorstStatus().equals ("OK"))
				groupRoot.setAttribute ("statusSourceId", String.valueOf(group.getWorstStatusSourceId()));
			
			
			
			
			Element currentReq = MetricsSerializer.createStringElement ("CurrentRequestCount", String.valueOf(group.getSumCurrentRequestCount()), enterpriseContent);
			currentReq.setAttribute ("scaling", String.valueOf(group.getSumCurrentRequestCountScales()));
			groupRoot.appendChild(currentReq);
			
			groupRoot.appendChild (MetricsSerializer.createStringElement ("RecentSlowPages", String.valueOf(group.getSumRecentSlowPages()), enterpriseContent));
			groupRoot.appendChild (MetricsSerializer.createStringElement ("TotalRequestCount", String.valueOf(group.getSumTotalRequestCount()), enterpriseContent));
			groupRoot.appendChild (MetricsSerializer.createStringElement ("AverageRequestTimeMillis", String.valueOf(group.getAveAverageRequestTimeMillis()), enterpriseContent));
			groupRoot.appendChild (MetricsSerializer.createStringElement ("AverageRecentRequestRuntimeMillis", String.valueOf(group.getAveRecentRequestRuntimeMillis()), enterpriseContent));
			groupRoot.appendChild (MetricsSerializer.createStringElement ("AverageCPUTime", String.valueOf(group.getAveCPUTime()), enterpriseContent));
			groupRoot.appendChild (MetricsSerializer.createStringElement ("AverageJDBCPerformanceAverage", String.valueOf(group.getAveJDBCPerformanceAverage()), enterpriseContent));
			
			// The pattern allows no minimum integer digits and at most two fraction digits. For
			// example, 1234.567 becomes 1234.57, and 0.25 becomes .25 with no leading zero.
			DecimalFormat df = new DecimalFormat("############.##");
			Element memProbeRoot = enterpriseContent.createElement ("MemoryProbeAverages");
			groupRoot.appendChild (memProbeRoot);
			memProbeRoot.appendChild (MetricsSerializer.createStringElement ("Free", df.format(group.getAveMemoryFree ()), enterpriseContent));
			memProbeRoot.appendChild (MetricsSerializer.createStringElement ("Max", df.format(group.getAveMemoryMax ()), enterpriseContent));
			memProbeRoot.appendChild (MetricsSerializer.createStringElement ("Total", df.format(group.getAveMemoryTotal ()), enterpriseContent));
			
			// Add the data for any alerting metrics.
			Element alertingMetrics = enterpriseContent.createElement ("AlertingMetrics");
			groupRoot.appendChild (alertingMetrics);
			Iterator l = group.getAllWarningOrCriticalMetrics().values().iterator();
			
			while (l.hasNext())
			{
				MetricStatusHolder msh = (MetricStatusHolder)l.next();
				Element badMetric = enterpriseContent.createElement ("AlertingMetric");
				badMetric.setAttribute ("metric", msh.metric);
				badMetric.setAttribute ("status", msh.status);
				alertingMetrics.appendChild(badMetric);
			}
			
			
			Element resultCodesRoot = enterpriseContent.createElement ("ResultCodeData");
			groupRoot.appendChild(resultCodesRoot);
			// Keys must be Integer result codes and values BoxedLong totals, or the casts below
			// throw. Example: key 404 holding 12 yields a ResultCode element with code 404 and
			// text 12. Output order follows HashMap iteration, not numeric order.
			HashMap resultCodesMap = group.getSumResultCodes();
			Iterator i = resultCodesMap.keySet().iterator();
			while (i.hasNext())
			{
				Integer currentCode = (Integer)i.next();
				long value = ((BoxedLong)resultCodesMap.get (currentCode)).theLong;
				Element currentCodeElement = enterpriseContent.createElement ("ResultCode");
				currentCodeElement.setAttribute ("code", String.valueOf(currentCode));
				currentCodeElement.appendChild (enterpriseContent.createTextNode(String.valueOf(value)));
				resultCodesRoot.appendChild (currentCodeElement);
				
			}
			
			// Crash protection.
			Element worstCrashProtections = enterpriseContent.createElement ("CrashProtectionData");
			groupRoot.appendChild(worstCrashProtections);
			CrashProtectionMetric cpm;
			Element crashProtectionElement;
			
			// Each of the three crash-protection kinds is written only when the group has a worst
			// record for it. The matching source getter must then be non-null, or toString()
			// throws.
			if (group.getWorstCPRequestQuantity() != null)
			{
				cpm = group.getWorstCPRequestQuantity();
				crashProtectionElement = MetricsSerializer.appendSingleCrashProtection ("RequestQuantity",worstCrashProtections, cpm);
				crashProtectionElement.setAttribute ("memberId", group.getWorstCPRequestQuantitySource().toString());
			}
			if (group.getWorstCPRuntimeTimeout() != null)
			{
				cpm = group.getWorstCPRuntimeTimeout();
				crashProtectionElement = MetricsSerializer.appendSingleCrashProtection ("RuntimeTimeout",worstCrashProtections, cpm);
				crashProtectionElement.setAttribute ("memberId", group.getWorstCPRuntimeTimeoutSource().toString());
			}
			if (group.getWorstCPLowMemory() != null)
			{
				cpm = group.getWorstCPLowMemory();
				crashProtectionElement = MetricsSerializer.appendSingleCrashProtection ("LowMemory",worstCrashProtections, cpm);
				crashProtectionElement.setAttribute ("memberId", group.getWorstCPLowMemorySource().toString());
			}
			
			// The Id list of this group's member servers.
			Element memberList = enterpriseContent.createElement ("MemberList");
			groupRoot.appendChild (memberList);
			
			// Writes one MemberServerId per configured member id, in the order they were
			// configured.
			for (int k = 0; k < group.getMembers().length; k++)
			{
				int memberId = group.getMembers()[k];
				Element memberServer = enterpriseContent.createElement ("MemberServerId");
				memberServer.appendChild(enterpriseContent.createTextNode(String.valueOf(memberId)));
				memberList.appendChild (memberServer);	
			}
			
			
			// The group element is attached to the tree only after all of its children are built.
			groupsRoot.appendChild (groupRoot);
			
		}
	}
	
	
	

	/**
	 * Builds new Group objects on every call, for remoting.group.0 up to count minus one, so a
	 * missing or zero count yields an empty Vector. A missing or non-numeric id makes
	 * Integer.parseInt throw NumberFormatException, and this method runs before doCommand's try
	 * block.
	 */
	private Vector getAllGroups (HashMap memberServers)
	{
		Vector groups = new Vector();
		
		
		// Obtain all the groups currently defined in the configuration.
		for (int i = 0; i < FusionReactor.configuration.getIntValue ("remoting.group.count", 0); i++)
		{
			// Create a new group for this one.
			long crq = 0;
			long rsp = 0;
			long trc = 0;
			long rqa = 0;
			long rta = 0;
			long lma = 0;
			
			
			
			int id = Integer.parseInt (FusionReactor.configuration.getStringValue ("remoting.group." + i + ".id", ""));
			String name = FusionReactor.configuration.getStringValue ("remoting.group." + i + ".name", "");
			
			// Members are read by the loop index i, not by the group's configured id.
			int[] members = getMemberList (i);
			
			groups.add (new Group (id, name, members, true, memberServers));
			
				
		}
		
		return groups;
		
	}
	
	/**
	 * The parameter is the group's configuration index. Example: a value of "3,7,12" yields {3, 7,
	 * 12}, and an empty or missing value yields an empty array. Entries are not trimmed, so "3, 7"
	 * makes parseInt throw NumberFormatException.
	 */
	private int[] getMemberList (int groupId)
	{
//		Obtain the list of members of this group.
		String rawmembers = configuration.getStringValue ("remoting.group." + groupId + ".servers", "");
		if (rawmembers.equals(""))
			return new int[0];
		String[] servers = rawmembers.split (",");
		int[] retList = new int[servers.length];
		
		for (int i = 0; i < retList.length; i++)
		{
			retList[i] = Integer.parseInt (servers[i]);
		}
		
		return retList;
	}







	/**
	 * Caches Server objects keyed by Integer id, in configuration order because it is a
	 * LinkedHashMap. It is null until first built, and null again after zero().
	 */
	private static HashMap serverMap = null;
	/**
	 * Guards serverMap and the Server objects in it. The report, the notification path and zero()
	 * all lock it, and getServerMapMutex hands it to other code.
	 */
	static Object serverMapMutex = new Object();
	
	/**
	 * Drops the cache so the next getAllMetricsByServerId call rebuilds it from the current
	 * configuration.
	 */
	public static void zero ()
	{
		synchronized (serverMapMutex)
		{
			serverMap = null;
		}
	}
	
	public static Object getServerMapMutex ()
	{
		return serverMapMutex;
	}
	
	/**
	 * Builds the map on first use. Then, only while the core filter is active, it refreshes each
	 * online server's metrics, history, poll status and computed status. Offline servers, and all
	 * servers while the filter is inactive, keep their last values. The returned map is the shared
	 * one, so callers should hold serverMapMutex while walking it.
	 */
	public static HashMap getAllMetricsByServerId ()
	{
		
		synchronized (serverMapMutex)
		{
			if (serverMap == null)
			{
				// Get the names and urls of all the servers
				// that we will be polling for data 
				serverMap = new LinkedHashMap();
				for (int i = 0; i < FusionReactor.configuration.getIntValue ("remoting.server.count", 0); i++)
				{
					int id = Integer.parseInt (FusionReactor.configuration.getStringValue ("remoting.server." + i + ".id", ""));
					String name = FusionReactor.configuration.getStringValue ("remoting.server." + i + ".name", "");
					String url = FusionReactor.configuration.getStringValue ("remoting.server." + i + ".url", "");
					// script defaults to null, unlike the other string settings, which default to
					// an empty string.
					String script = FusionReactor.configuration.getStringValue ("remoting.server." + i + ".script", null);
					boolean online = FusionReactor.configuration.getBooleanValue("remoting.server." + i + ".online", true);
					
					
					// A repeated id replaces the earlier Server but keeps that id's original
					// position, since LinkedHashMap does not reorder on re-insertion.
					serverMap.put (new Integer (id), new Server (id, name, url, online, script));
				}
			}
			
			
			
			// Pick up the latest polled metric data for each online server.
			if (FusionReactorCoreFilter.isFilterActive())
			{
				Iterator i = serverMap.values().iterator();
				while (i.hasNext())
				{
					Server curServer = (Server)i.next();
					if (curServer.isOnline())
					{
						FederatedData fd = FusionReactor.federatedDataManager.getLatestFederatedData (curServer);
						FederatedDataWorker fdw = FusionReactor.federatedDataManager.getWorker (curServer);
						
						// With no federated data yet, metrics and history are set to null, which
						// makes doCommand skip this server's metric block.
						Metrics metrics = (fd != null) ? fd.getMetrics() : null;
						
						curServer.setMetrics (metrics);
						curServer.setMetricHistoricalValues ((fd != null) ? fd.getMetricHistoricalValues() : null);
						
						// Poll status codes as decoded by FederatedDataManager.decodeWorkerStatus.
						if (fdw == null)
						{
							// No worker gives 6, connecting gives 8, connected gives 1, and
							// anything else gives 5. isConnecting is tested first, so a worker
							// reporting both states gets 8.
							curServer.setCurrentPollStatus (6);
						}
						else if (fdw.isConnecting())
						{
							curServer.setCurrentPollStatus (8);
						}
						else if (fdw.isConnected())
						{	
							curServer.setCurrentPollStatus (1);
						}
						else
						{
							curServer.setCurrentPollStatus (5);
						}
						curServer.computeStatus();
					}
				}
			}
		}
		
		return serverMap;
	}
	
	/**
	 * An inner class, so it reads the enclosing command's parameters. run() leaves either the
	 * remote notification body or an Error document in outputBuffer, which getOutput returns.
	 */
	public class FEnterpriseContent_Notification
	{
		StringBuffer outputBuffer = new StringBuffer();
		
		public void run ()
		{
			String sid = (String)parameters.get("sid");
			String nid = (String)parameters.get("nid");
			
			// A missing sid or nid produces error 1 without touching the server map.
			if (sid == null || nid == null)
			{
				outputBuffer.append (genErrorDocument (1, "sid and nid (Server ID and Notification ID) must be supplied as parameters."));
				return;
			}
			
			// The remote fetch in runServiceCommand happens inside this lock, so other users of
			// serverMapMutex wait for the whole round trip.
			synchronized (serverMapMutex)
			{
			
				// sid is matched against each server's name, not its numeric id, and the first
				// match wins. No match produces error 2.
				Server server = findServer (sid);
				if (server == null)
				{
					outputBuffer.append (genErrorDocument (2, "Server ID " + sid + " not found."));
					return;
				}
				
				// Have a valid server and notification ID.
				outputBuffer.append (runServiceCommand (server,nid));
				return;
				
			}
			
		}
		
		private Server findServer (String sid)
		{
			// getAllMetricsByServerId takes serverMapMutex again. Java monitors are reentrant, so
			// this does not block, and it may refresh metrics along the way.
			Iterator i = getAllMetricsByServerId().values().iterator();
			
			while (i.hasNext())
			{
				Server s = (Server)i.next();
				if (s.getName().equals (sid))
					return s;
			}
			
			return null;
		}
		
		
		/**
		 * Builds the command URL from the server's base URL, fService, the configured suffix
		 * (default .cfm) and the encoded nid, then fetches it with the configured password run
		 * through FusionReactor.writelog.
		 */
		private String runServiceCommand (Server server, String nid)
		{
			try
			{
				RemoteMetricsFactory roundTripper;
				// Both the suffix and the password keys use the server's configuration index,
				// as the configured server entries are keyed by index.
				int index = configIndexOf (server);
				String suffix = FusionReactor.configuration.getStringValue ("remoting.server." + index + ".suffix", ".cfm");
				// URLEncoder with UTF-8 turns a nid of "a b&c" into a+b%26c, so the value stays a
				// single query parameter.
				String command = server.getUrl() + "fService" + suffix + "?command=notification&nid=" + URLEncoder.encode (nid, "UTF-8");
				
				roundTripper = (RemoteMetricsFactory)RemoteMetricsFactory.getInstance(command,
																		 null,
																		 FusionReactor.writelog(FusionReactor.configuration.getStringValue("remoting.server." + index + ".password", "")),
																		 25000L,
																		 false);
				
				// The remote body is returned as is. DataGoneException becomes error 4 with its
				// message, and any other Throwable becomes error 3 with its class and message.
				return roundTripper.getDataFromUrl ().getBody();
			}
			catch (DataGoneException dge)
			{
				return genErrorDocument (4, dge.getMessage());
			}
			catch (Throwable ex)
			{
				return genErrorDocument (3, "Unspecified error fetching notification: " + ex.getClass() + ": " + ex.getMessage());
			}
			
		}
		
		/**
		 * Returns the last configuration index whose id entry equals the server's id, or the id
		 * itself when none matches. Example: ids 10 and 20 at indexes 0 and 1 give index 1 for
		 * server 20.
		 */
		private int configIndexOf (Server server)
		{
			int index = server.getId();
			for (int i = 0; i < FusionReactor.configuration.getIntValue ("remoting.server.count", 0); i++)
			{
				if (FusionReactor.configuration.getStringValue ("remoting.server." + i + ".id", "").equals (String.valueOf (server.getId())))
					index = i;
			}
			return index;
		}
		
		/**
		 * & is replaced first, so the entities added for < and > are not escaped a second time. A
		 * null message is written as the word null.
		 */
		private String genErrorDocument (int id, String string)
		{
			// Escape markup so the message cannot alter the error document.
			String escaped = (string == null) ? "null" : string.replace ("&", "&amp;").replace ("<", "&lt;").replace (">", "&gt;");
			return "<Error id='" + id + "'>" + escaped + "</Error>";
		}
		
		public String getOutput ()
		{
			return outputBuffer.toString();
		}
		
		/**
		 * Every notification response, including error documents, is labelled text/xml.
		 */
		public String getMimeType ()
		{
			return "text/xml";
		}
		
	}
	

}
