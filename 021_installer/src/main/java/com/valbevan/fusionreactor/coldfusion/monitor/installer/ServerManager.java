/*
 * Finds application servers installed on the local machine and collects them as ServerInfo entries
 * in a shared list. scan() drives the work. On Windows it first reads install keys and service
 * ImagePath values under HKEY_LOCAL_MACHINE through install4j's WinRegistry. On every platform it
 * then searches the file system from the root for directory names matching product patterns. Each
 * candidate home is examined on its own thread, which builds a ServerInfo and in most paths passes
 * it to addServerInfo only when it reports instances; addServerInfo drops entries equal to one
 * already held and tells the listener about the rest, and scan() joins every thread recorded in
 * threads before sending a final null to the listener.
 */
package com.valbevan.fusionreactor.coldfusion.monitor.installer;

import com.install4j.api.windows.RegistryRoot;
import com.install4j.api.windows.WinRegistry;

import java.io.File;
import java.io.FilenameFilter;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

public class ServerManager implements Serializable {
	
	/**
	 * Accepts an entry of dir only when it is a directory containing SERVER-INF/default-web.xml,
	 * so passing it to File.listFiles keeps just the subfolders laid out as server instances.
	 */
	class InstanceFilter implements FilenameFilter {
		
		public boolean accept(File dir, String name) {
			File instanceDir = new File(dir, name);
			if (instanceDir.isDirectory()) {
				File srvInf = new File(instanceDir, "SERVER-INF/default-web.xml");
				if(srvInf.exists())
					return true;
			}
			return false;
		}
	}
	
	/**
	 * Evaluated once when the class loads; any os.name starting with "win", in any letter case,
	 * enables the registry lookups in scan() and findServer().
	 */
	private static boolean isWindows = System.getProperty("os.name").toLowerCase().startsWith("win");
	private static final long serialVersionUID = -7047995924656607283L;

	/**
	 * Discovered servers in the order they were added; scanning threads add to it concurrently,
	 * and each Vector method synchronizes on the list. setServers can swap in another list.
	 */
	private List servers = new Vector();
	/**
	 * Called with each server that addServerInfo actually adds, and once more with null when
	 * scan() finishes.
	 */
	private ServerManagerScanListener listener;
	
	public ServerManager(ServerManagerScanListener listener) {
		super();
		this.listener = listener;
	}
	
	/**
	 * All seperate threads
	 */
	private List threads = new LinkedList();
	
	/**
	 * 
	 * @param serverInfo
	 */
	public void addServerInfo(ServerInfo serverInfo) {
		// Prevent duplicates
		if(!servers.contains(serverInfo)) {
			// contains() compares with ServerInfo.equals, so a server already in the list is
			// neither added again nor reported to the listener.
			servers.add(serverInfo);
			listener.serverFound(serverInfo);
		}
	}
	
	/**
	 * Shorthand for a service lookup whose home lies two directories above the executable, e.g. an
	 * ImagePath of C:\Srv\runtime\bin\svc.exe gives the home C:\Srv\runtime.
	 */
	public void findServer(String searchPattern, final int serverId) {
		findServer(searchPattern, serverId, 2, "/", 2, 300000);
	}
	
	/**
	 * Finds servers registered as windows services matching the pattern
	 * @param searchPattern
	 * @param serverId
	 * @param subDirLevel Relative Path level of the homedir from the file location
	 */
	public void findServer(String searchPattern, final int serverId, final int subDirLevel,
			String searchRoot, int searchDepth, long searchTimeout) {

		// Nothing to do 
		if(!isWindows)
			return;

		// Main
		try {
			// Keys are the upper-cased service names and values the image paths with surrounding
			// quotes removed, so the name later given to setWindowsServiceName is the upper-cased
			// form.
			Map service = findService(searchPattern);
			Iterator it = service.entrySet().iterator();
			if(it != null) {
				while(it.hasNext()) {
					Map.Entry me = (Map.Entry) it.next();

					String imagePath = (String)me.getValue();
					final String serviceName = (String)me.getKey();
					
					// Find executable and tear off any cmd args
					final int cmdEnd = imagePath.indexOf(".exe");
					// Cuts arguments after the first ".exe", e.g. in C:\Srv\bin\svc.exe -start
					// ".exe" is at index 14, so the first 18 characters, C:\Srv\bin\svc.exe, are
					// kept. The search is case-sensitive, so a path using ".EXE" keeps its
					// arguments.
					if (cmdEnd > 0)
						imagePath = imagePath.substring(0, cmdEnd + 4);

					// Resolve home directory from the parent directory of the image path
					File home = new File(imagePath);
					// Each step takes the parent, so with subDirLevel 2 the path
					// C:\Srv\bin\svc.exe becomes C:\Srv, which must then be an existing directory
					// for the service to be examined.
					for (int n = 0; n < subDirLevel; n++)
						home = home.getParentFile();

					// The anonymous Runnable below may capture only final locals, hence this copy
					// of the loop-updated home.
					final File finalhome = home;
					
			        // Skip homes that are not directories
			        if (!finalhome.isDirectory())
			        	continue;

					// Resolve instances in a separate thread
					Thread t = new Thread(new Runnable() {
						public void run() {
										// Runs off the scanning thread; the server is kept only
										// when getInstances returns at least one instance, and it
										// is tagged with the matched service name before being
										// offered to addServerInfo.
										ServerInfo serverInfo = new ServerInfo(serverId, finalhome);
										InstanceInfo[] instances = serverInfo.getInstances();
										if(instances != null && instances.length > 0) {
											serverInfo.setWindowsServiceName(serviceName);
											addServerInfo(serverInfo);
										}
						}
					});
					// Recorded so scan() can wait for this lookup before it reports completion.
					threads.add(t);
					t.start();
					
				}
			}

		} catch (Throwable t) { // Catch everything
		}
	}
	
	/**
	 * Finds windows services based on the pattern
	 * @param pattern
	 * @return
	 */
	public Map findService(String pattern) {
		// matches() needs the whole name to match, and it is tested against the upper-cased name,
		// so patterns must accept capitals; those passed by scan() bracket both cases and begin
		// and end with ".*".
		Pattern strPattern = Pattern.compile(pattern);
		Map result = new Hashtable();
		String regPath = "SYSTEM\\CurrentControlSet\\Services";
		// Every service is a subkey of this key; the trailing backslash added next lets each
		// subkey name be appended to form its full path.
		String services[] = WinRegistry.getSubKeyNames(RegistryRoot.HKEY_LOCAL_MACHINE, regPath);
		regPath = regPath + "\\";
		
		// Find matching service names who have an image path
		for (int n = 0; n < services.length; n++) {
			String s = services[n].toUpperCase();
			
			// Find matching service
			if(strPattern.matcher(s).matches()) {
				
				// Attempt to find an image path, if found, place it along with the service name
				Object expStr =  WinRegistry.getValue(RegistryRoot.HKEY_LOCAL_MACHINE, regPath + services[n], "ImagePath");
				// Services without an ImagePath value are left out. The value is cast to
				// WinRegistry.ExpandString, so a value of another type throws ClassCastException
				// out of this method.
				if(expStr != null) {
					String imagePath = ((WinRegistry.ExpandString)expStr).getValue();
					// A quoted path keeps only the text between the first pair of quotes, e.g.
					// "C:\Program Files\Srv\svc.exe" -k becomes C:\Program Files\Srv\svc.exe;
					// unquoted paths keep their arguments, which findServer trims at ".exe".
					if (imagePath.startsWith("\"")) {
						imagePath = imagePath.substring(1);
						imagePath = imagePath.substring(0, imagePath.indexOf('"'));
					}
					// The entry is stored and then removed again for names beginning with
					// "COLDFUSION" unless they end with "APPLICATION SERVER", e.g. "COLDFUSION 8
					// ODBC SERVER" is dropped.
					result.put(s, imagePath);
					
					// Force Coldfusion servers to be Application Servers only
					if(s.startsWith("COLDFUSION") && !s.endsWith("APPLICATION SERVER"))
						result.remove(s);
				}

			}
		}
		
		return result;
	}
	
	/**
	 * Linear search comparing uniqName with each getUniqueName() by compareTo, so the match is
	 * exact and case-sensitive; returns null when none matches. uniqName must not be null.
	 */
	public ServerInfo getServerInfo(String uniqName) {
		
		Iterator it = servers.iterator();
		while(it.hasNext()) {
			ServerInfo si = (ServerInfo)it.next();
			if(uniqName.compareTo(si.getUniqueName()) == 0) {
				return si;
			}
		}
		
		return null;
	}
	
	/**
	 * The list itself is returned, so the caller sees later additions and any change it makes
	 * affects this manager.
	 */
	public List getServers() {
		return servers;
	}
	
	public void removeServerInfo(ServerInfo srvInfo) {
		servers.remove(srvInfo);
	}
	
	/**
	 * An unknown name makes getServerInfo return null, and the list is then asked to remove null,
	 * which leaves it unchanged unless it holds a null element.
	 */
	public void removeServerInfo(String uniqName) {
		servers.remove(getServerInfo(uniqName));
	}
	
	/**
	 * Blocks until discovery is done: registry install keys, then service-name patterns, then the
	 * file-system search, then a join of every recorded thread, and finally the null notification.
	 * The registry steps run only on Windows.
	 */
	public void scan() {
		if(isWindows) {
			try {
				
				findColdFusionOnWindows();
				
				findJRun4OnWindows();
				
				// Each pattern is tested against every service, e.g. "MY CFUSION 8 APPLICATION
				// SERVER" matches this second one; a name can match several, and addServerInfo's
				// equality check decides whether a later candidate is kept.
				findServer(".*[cC].*[fF][uU][sS][iI][oO][nN].*7.*", ServerInfo.ID_CFMX7);
				findServer(".*[cC].*[fF][uU][sS][iI][oO][nN].*8.*", ServerInfo.ID_CFMX8);
				findServer(".*[cC].*[fF][uU][sS][iI][oO][nN].*9.*", ServerInfo.ID_CFMX9);
				findServer(".*[cC].*[fF][uU][sS][iI][oO][nN].*10.*", ServerInfo.ID_CFMX10);
				findServer(".*[tT][oO][mM][cC][aA][tT].*", ServerInfo.ID_TOMCAT);
				findServer(".*[jJ][bB][oO][sS][sS].*", ServerInfo.ID_JBOSS);
				findServer(".*[jJ][rR][uU][nN].*", ServerInfo.ID_JRUN4);
				
	        } catch (Throwable t) { // Catch everything
	        	// A failure here is only logged; the file-system search below still runs.
	        	System.err.println("ServerManager#scan(): " + t.getLocalizedMessage());
	        }
		}
		
		// Search the file system; each match is resolved in its own thread
		FileSearch search = new FileSearch();
		// On Windows "/" denotes the root of the current drive; the depth set next is 2 there and
		// 3 elsewhere.
		search.setRoot(new File("/"));
		
		search.setSearchDepth((isWindows) ? 2 : 3); 
		// Both branches use the same case-insensitive pattern; it describes names containing jrun,
		// tomcat or jboss, or a "c" followed by exactly three characters and then "fusion", e.g.
		// JRun4 or tomcat-6.
		search.setMatchPattern((isWindows) ? ".*?(?i)(c.{3}fusion.*|jrun|tomcat|jboss).*" : ".*?(?i)(c.{3}fusion.*|jrun|tomcat|jboss).*");
				
		search.addFileSearchEventListener(new FileSearchEventListener() {
			// Called by FileSearch for each matching entry; the work per entry happens on a new
			// thread recorded in threads.
			public void matchedFile(final File file) {

				Thread t = new Thread(new Runnable() {
					public void run() {
						// Names are tested in order and the first match wins, e.g.
						// "coldfusion8-jrun" gets the version-8 ID before the jrun test; a name
						// the search accepted but none of these tests match, such as
						// "coldfusion11", keeps id 0. The first test needs the whole name to end
						// with "fusionmx7".
						int id = 0;
						
						if (file.getName().matches("(?i).*?c.{3}fusionmx7"))
							id = ServerInfo.ID_CFMX7;
						else if (file.getName().matches("(?i).*?coldfusion8.*"))
							id = ServerInfo.ID_CFMX8;
						else if (file.getName().matches("(?i).*?coldfusion9.*"))
							id = ServerInfo.ID_CFMX9;
						else if (file.getName().matches("(?i).*?coldfusion10.*"))
							id = ServerInfo.ID_CFMX10;
						else if (file.getName().matches("(?i).*?jrun.*"))
							id = ServerInfo.ID_JRUN4;
						else if (file.getName().matches("(?i).*?tomcat.*"))
							id = ServerInfo.ID_TOMCAT;
						else if (file.getName().matches("(?i).*?jboss.*"))
							id = ServerInfo.ID_JBOSS;
						
						// Only a home that reports at least one instance is offered to
						// addServerInfo.
						ServerInfo srvInfo = new ServerInfo(id, file);
						InstanceInfo instances[] = srvInfo.getInstances();
						if(instances != null && instances.length > 0) {
							addServerInfo(srvInfo);
						}
						
					}
				});
				threads.add(t);
				t.start();
			}

			public void skippedFile(File sfile) {
			}
		});
		search.setSearchDuration(300000); // 5 min
		search.startSearch();
		// Waits for every thread recorded in threads, including those started by the registry
		// steps, so all results are in before completion is signalled; exceptions from join are
		// ignored.
		Iterator i = threads.iterator();
		while(i.hasNext())
				try {
					((Thread)i.next()).join();
				} catch (Exception e) {

				}
		
		// null tells the listener the scan has finished.
		if(listener != null)
			listener.serverFound(null);
	}
	
	/**
	 * Replaces the list that addServerInfo, getServerInfo and toString work on.
	 */
	public void setServers(List servers) {
		this.servers = servers;
	}
	
	/** (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Joins the servers' toString values with the platform line separator between them but not
		// after the last, e.g. two servers give "A", separator, "B"; an empty list gives "".
		StringBuffer buf = new StringBuffer();
		for (Iterator it = servers.iterator(); it.hasNext();) {
			buf.append(it.next());
			if (it.hasNext()) {
				buf.append(System.getProperty("line.separator"));
			}
		}
		return buf.toString();
	}
	
	/**
	 * Searches from "/" with depth 3 and a 30000 ms duration for the case-insensitive
	 * coldfusionmx7 pattern. A match whose getInstances is non-null is added straight to servers,
	 * bypassing the listener, and the search is then stopped.
	 */
	private void findColdFusion7OnUnix() {
		FileSearch search = new FileSearch();
		search.setRoot(new File("/"));
		search.setSearchDepth(3);
		search.setMatchPattern("[cC][oO][lL][dD][fF][uU][sS][iI][oO][nN][mM][xX]7");
		search.addFileSearchEventListener(new FileSearchEventListener() {
			public void matchedFile(File file) {
				ServerInfo serverInfo = new ServerInfo(ServerInfo.ID_CFMX7, file);
				if(serverInfo.getInstances() != null) {
					if(!servers.contains(serverInfo)) {
						servers.add(serverInfo);
					}
					search.stopSearch();
				}
			}
			
			public void skippedFile(File file) {
			}
		});
		search.setSearchDuration(30000);
		search.startSearch();
	}

	/**
	 * Same search with a pattern pairing coldfusion in any case with a later 8; each match is
	 * checked on its own recorded thread and, when getInstances is non-null, offered to
	 * addServerInfo, after which the search is stopped.
	 */
	private void findColdFusion8OnUnix() {
		FileSearch search = new FileSearch();
		search.setRoot(new File("/"));
		search.setSearchDepth(3);
		search.setMatchPattern("[cC][oO][lL][dD][fF][uU][sS][iI][oO][nN].*8");
		search.addFileSearchEventListener(new FileSearchEventListener() {
			public void matchedFile(File file) {
				Thread t = new Thread(new Runnable() {
					public void run() {
						ServerInfo serverInfo = new ServerInfo(ServerInfo.ID_CFMX8, file);
						if(serverInfo.getInstances() != null) {
							addServerInfo(serverInfo);
							search.stopSearch();
						}
					}
				});
				threads.add(t);
				t.start();
			}
			
			public void skippedFile(File file) {
			}
		});
		search.setSearchDuration(30000);
		search.startSearch();
	}

	/**
	 * Version-9 counterpart of the method above, differing only in the pattern and in the ID_CFMX9
	 * given to each candidate.
	 */
	private void findColdFusion9OnUnix() {
		FileSearch search = new FileSearch();
		search.setRoot(new File("/"));
		search.setSearchDepth(3);
		search.setMatchPattern("[cC][oO][lL][dD][fF][uU][sS][iI][oO][nN].*9");
		search.addFileSearchEventListener(new FileSearchEventListener() {
			public void matchedFile(File file) {

				Thread t = new Thread(new Runnable() {
					public void run() {
						ServerInfo serverInfo = new ServerInfo(ServerInfo.ID_CFMX9, file);
						if(serverInfo.getInstances() != null) {
							addServerInfo(serverInfo);
							search.stopSearch();
						}
					}
				});
				threads.add(t);
				t.start();
			}
			
			public void skippedFile(File file) {
			}
		});
		search.setSearchDuration(30000);
		search.startSearch();
	}

	/**
	 * Finds Coldfusion inside windows registry
	 *
	 */
	private void findColdFusionOnWindows() {
		// For each of three install-data keys, the CFMXRoot value, when present, becomes the home
		// of a ServerInfo built on a recorded thread with a fixed service name and offered to
		// addServerInfo without an instance check. The value is cast to String.
		String regCFMX7 = "SOFTWARE\\Macromedia\\Install Data\\ColdFusion MX 7";
		if(WinRegistry.keyExists(RegistryRoot.HKEY_LOCAL_MACHINE, regCFMX7)) {
			final String cfmxRoot = (String)WinRegistry.getValue(RegistryRoot.HKEY_LOCAL_MACHINE, regCFMX7, "CFMXRoot");
			if(cfmxRoot != null) {
				
				Thread t = new Thread(new Runnable() {
				public void run() {
					ServerInfo serverInfo = new ServerInfo(ServerInfo.ID_CFMX7, cfmxRoot);
					serverInfo.setWindowsServiceName("ColdFusion MX 7 Application Server");
					addServerInfo(serverInfo);
				}
			});
			threads.add(t);
			t.start();
			}
		}
		
		String regCFMX8 = "SOFTWARE\\Adobe\\Install Data\\Adobe ColdFusion 8";
		if(WinRegistry.keyExists(RegistryRoot.HKEY_LOCAL_MACHINE, regCFMX8)) {
			final String cfmxRoot = (String)WinRegistry.getValue(RegistryRoot.HKEY_LOCAL_MACHINE, regCFMX8, "CFMXRoot");
			if(cfmxRoot != null) {
				
				Thread t = new Thread(new Runnable() {
					public void run() {
						ServerInfo serverInfo = new ServerInfo(ServerInfo.ID_CFMX8, cfmxRoot);
						serverInfo.setWindowsServiceName("ColdFusion 8 Application Server");
						addServerInfo(serverInfo);
					}
				});
				threads.add(t);
				t.start();
			}
		}
		
		String regCFMX9 = "SOFTWARE\\Adobe\\Install Data\\Adobe ColdFusion 9";
		if(WinRegistry.keyExists(RegistryRoot.HKEY_LOCAL_MACHINE, regCFMX9)) {
			final String cfmxRoot = (String)WinRegistry.getValue(RegistryRoot.HKEY_LOCAL_MACHINE, regCFMX9, "CFMXRoot");
			if(cfmxRoot != null) {
				
				 Thread t = new Thread(new Runnable() {
					public void run() {
						ServerInfo serverInfo = new ServerInfo(ServerInfo.ID_CFMX9, cfmxRoot);
						serverInfo.setWindowsServiceName("ColdFusion 9 Application Server");
						addServerInfo(serverInfo);
					}
				});
				threads.add(t);
				t.start();
			}
		}
	}

	/**
	 * Reads InstallDirectory from its install key and, when set, adds a ServerInfo whose home is
	 * that directory plus "/jrun4", e.g. C:\fds becomes C:\fds/jrun4; the entry goes straight into
	 * servers without notifying the listener.
	 */
	private void findFlexDSOnWindows() {
		String regFlex = "SOFTWARE\\Macromedia\\Flex Enterprise Services";
		String regHome = "InstallDirectory";
		if(WinRegistry.keyExists(RegistryRoot.HKEY_LOCAL_MACHINE, regFlex)) {
			String home = (String)WinRegistry.getValue(RegistryRoot.HKEY_LOCAL_MACHINE, regFlex, regHome);
			if(home != null) {
				ServerInfo serverInfo = new ServerInfo(ServerInfo.ID_FDS2_JRUN, home + "/jrun4");
				if(!servers.contains(serverInfo)) {
					servers.add(serverInfo);
				}
			}
		}
	}

	/**
	 * Both InstallDirectory and Version must be set. The version prefix picks the service name,
	 * e.g. 3.1.2 selects the 3.1 name; it is stored only if that service key exists, else null. An
	 * unrecognized version leaves serviceName null, so the key tested ends in "null". The entry is
	 * added directly to servers.
	 */
	private void findRailoOnWindows() {
		String regRailo = "SOFTWARE\\Railo";
		String regService = "SYSTEM\\CurrentControlSet\\Services\\";
		String regHome = "InstallDirectory";
		String regVersion = "Version";
		
		// Find railo service
		if(WinRegistry.keyExists(RegistryRoot.HKEY_LOCAL_MACHINE, regRailo)) {
			String home = (String)WinRegistry.getValue(RegistryRoot.HKEY_LOCAL_MACHINE, regRailo, regHome);
			String version = (String)WinRegistry.getValue(RegistryRoot.HKEY_LOCAL_MACHINE, regRailo, regVersion);
			if(home != null && version != null) {
				ServerInfo serverInfo = new ServerInfo(ServerInfo.ID_RAILO, home);
				if(!servers.contains(serverInfo)) {
					String serviceName = null;
					if(version.startsWith("2.0")) {
						serviceName = "Railo 2.0 Server";
					}
					else if(version.startsWith("3.0")) {
						serviceName = "Railo 3.0 Server";
					}
					else if(version.startsWith("3.1")) {
						serviceName = "Railo 3.1 Server";
					}
					
					if(WinRegistry.keyExists(RegistryRoot.HKEY_LOCAL_MACHINE, regService + serviceName)) {
						serverInfo.setWindowsServiceName(serviceName);
					}
					else {
						serverInfo.setWindowsServiceName(null);
					}
					
					servers.add(serverInfo);
				}
			}
		}
	}	
	
	/**
	 * Only an InstallType of "Integrated" qualifies; the home is InstallDirectory plus "/jrun4"
	 * and the entry is added directly to servers with ID_FLEXJRUN.
	 */
	private void findFlexOnWindows() {
		String regFlex = "SOFTWARE\\Macromedia\\Flex";
		String regHome = "InstallDirectory";
		String regType = "InstallType";
		if(WinRegistry.keyExists(RegistryRoot.HKEY_LOCAL_MACHINE, regFlex)) {
			String home = (String)WinRegistry.getValue(RegistryRoot.HKEY_LOCAL_MACHINE, regFlex, regHome);
			String type = (String)WinRegistry.getValue(RegistryRoot.HKEY_LOCAL_MACHINE, regFlex, regType);
			if(home != null && type.equals("Integrated")) {
				ServerInfo serverInfo = new ServerInfo(ServerInfo.ID_FLEXJRUN, home + "/jrun4");
				if(!servers.contains(serverInfo)) {
					servers.add(serverInfo);
				}
			}
		}
	}

	private void findJRun45OnWindows() {
		// The three service keys are tried in this order and only the first existing one is read.
		// An ImagePath that is not an ExpandString is caught as ClassCastException and leaves
		// expString null, so no server is built.
		String regJRUN45Admin = "SYSTEM\\CurrentControlSet\\Services\\Adobe JRun 4.5 J2EE Server (admin)";
		String regJRUN45Default = "SYSTEM\\CurrentControlSet\\Services\\Adobe JRun 4.5 J2EE Server (default)";
		String regJRUN45Samples = "SYSTEM\\CurrentControlSet\\Services\\Adobe JRun 4.5 J2EE Server (samples)";
		WinRegistry.ExpandString expString = null;
		ServerInfo serverInfo = null;
		
		// Find JRUN45 service
		if(WinRegistry.keyExists(RegistryRoot.HKEY_LOCAL_MACHINE, regJRUN45Admin)) {
			try {
				expString = (WinRegistry.ExpandString)WinRegistry.getValue(RegistryRoot.HKEY_LOCAL_MACHINE, regJRUN45Admin, "ImagePath");
			}
			catch(ClassCastException ccEx) {}
			if(expString != null) {
				// normalize strips the quotes and the home is the executable's grandparent, e.g.
				// C:\Srv\bin\svc.exe gives C:\Srv.
				String home = new File(normalize(expString)).getParentFile().getParent();
				serverInfo = new ServerInfo(ServerInfo.ID_JRUN4, home);
			}
		}
		else if(WinRegistry.keyExists(RegistryRoot.HKEY_LOCAL_MACHINE, regJRUN45Default)) {
			try {
				expString = (WinRegistry.ExpandString)WinRegistry.getValue(RegistryRoot.HKEY_LOCAL_MACHINE, regJRUN45Default, "ImagePath");
			}
			catch(ClassCastException ccEx) {}
			if(expString != null) {
				String home = new File(normalize(expString)).getParentFile().getParent();
				serverInfo = new ServerInfo(ServerInfo.ID_JRUN4, home);
			}
		}
		else if(WinRegistry.keyExists(RegistryRoot.HKEY_LOCAL_MACHINE, regJRUN45Samples)) {
			try {
				expString = (WinRegistry.ExpandString)WinRegistry.getValue(RegistryRoot.HKEY_LOCAL_MACHINE, regJRUN45Samples, "ImagePath");
			}
			catch(ClassCastException ccEx) {}
			if(expString != null) {
				String home = new File(normalize(expString)).getParentFile().getParent();
				serverInfo = new ServerInfo(ServerInfo.ID_JRUN4, home);
			}
		}
		// On Windows each instance gets its service name looked up by instance name; otherwise its
		// start command is cleared and its stop command set to bin/jrun stop under the home. The
		// server then goes directly into servers if not already held.
		if(serverInfo != null) {
			InstanceInfo[] instInfo = serverInfo.getInstances();
			for(int n =0; n < instInfo.length; n++) {
				if(isWindows) {
					instInfo[n].setServiceName(findJRun45ServiceName(instInfo[n].getName()));
				}
				else {
					instInfo[n].setStartCommand(null);
					instInfo[n].setStopCommand(serverInfo.getHome() + "/bin/jrun stop");
				}
			}
			
			// Finally
			if(!servers.contains(serverInfo)) {
				servers.add(serverInfo);
			}
		}
	}
	
	/**
	 * We need to manually search for the jrun instance
	 * @param instanceName
	 * @return
	 */
	private String findJRun45ServiceName(String instanceName) {

		// Scans every service name, lower-cased and split on single whitespace characters; a name
		// qualifies when its first token is "adobe", a later token equals the instance name in
		// parentheses, and its key has both JRunServer and ImagePath values, e.g. instance
		// "samples" matches a name ending in "(samples)". Without a match the fixed
		// default-instance name is returned.
		String regPath = "SYSTEM\\CurrentControlSet\\Services";
		String services[] = WinRegistry.getSubKeyNames(RegistryRoot.HKEY_LOCAL_MACHINE, regPath);
		regPath = regPath + "\\";
		
		for (int n = 0; n < services.length; n++) {
			String[] st = services[n].toLowerCase().split("\\s");
			if(st != null && st.length > 0 && st[0].toLowerCase().equals("adobe")) {
				for(int i = 1; i < st.length; i++) {
					if(st[i].toLowerCase().equals("(" + instanceName.toLowerCase() + ")") && 
							WinRegistry.getValue(RegistryRoot.HKEY_LOCAL_MACHINE, regPath + services[n], "JRunServer") != null &&
							WinRegistry.getValue(RegistryRoot.HKEY_LOCAL_MACHINE, regPath + services[n], "ImagePath") != null) {
						return services[n];
					}
				}
			}
		}
		
		return "Adobe JRun 4.5 J2EE Server (default)";
	}
	
	/**
	 * Searches from "/" with depth 3 for the case-insensitive jrun4 pattern; each match is checked
	 * on its own recorded thread and, when getInstances is non-null, offered to addServerInfo and
	 * the search stopped.
	 */
	private void findJRun4OnUnix() {
		FileSearch search = new FileSearch();
		search.setRoot(new File("/"));
		search.setSearchDepth(3);
		search.setMatchPattern("[jJ][rR][uU][nN]4");
		search.addFileSearchEventListener(new FileSearchEventListener() {
			public void matchedFile(File file) {
				Thread t = new Thread(new Runnable() {
				public void run() {
						ServerInfo serverInfo = new ServerInfo(ServerInfo.ID_JRUN4, file);
						if(serverInfo.getInstances() != null) {
							addServerInfo(serverInfo);
							search.stopSearch();
						}
					}
				});
				threads.add(t);
				t.start();
			}
			
			public void skippedFile(File file) {
			}
		});
		search.setSearchDuration(30000);
		search.startSearch();

	}
	
	private void findJRun4OnWindows() {
		// All registry reads happen on one background thread recorded in threads, so scan() moves
		// on at once and waits for it at the join.
		Thread t = new Thread(new Runnable() {
			public void run() {
		
				// These keys are tried in order and only the first existing one is read; its
				// executable's grandparent becomes the home, as in the 4.5 lookup.
				String regJRUN4Admin = "SYSTEM\\CurrentControlSet\\Services\\Macromedia JRun Admin Server";
				String regJRUN4CFusion = "SYSTEM\\CurrentControlSet\\Services\\Macromedia JRun CFusion Server";
				String regJRUN4Default = "SYSTEM\\CurrentControlSet\\Services\\Macromedia JRun Default Server";
				WinRegistry.ExpandString expString = null;
				ServerInfo serverInfo = null;
				
				// Find JRUN4 service
				if(WinRegistry.keyExists(RegistryRoot.HKEY_LOCAL_MACHINE, regJRUN4Admin)) {
					try {
						expString = (WinRegistry.ExpandString)WinRegistry.getValue(RegistryRoot.HKEY_LOCAL_MACHINE, regJRUN4Admin, "ImagePath");
					}
					catch(ClassCastException ccEx) {}
					if(expString != null) {
						String home = new File(normalize(expString)).getParentFile().getParent();
						serverInfo = new ServerInfo(ServerInfo.ID_JRUN4, home);
					}
				}
				else if(WinRegistry.keyExists(RegistryRoot.HKEY_LOCAL_MACHINE, regJRUN4CFusion)) {
					try {
						expString = (WinRegistry.ExpandString)WinRegistry.getValue(RegistryRoot.HKEY_LOCAL_MACHINE, regJRUN4CFusion, "ImagePath");
					}
					catch(ClassCastException ccEx) {}
					if(expString != null) {
						String home = new File(normalize(expString)).getParentFile().getParent();
						serverInfo = new ServerInfo(ServerInfo.ID_JRUN4, home);
					}
				}
				else if(WinRegistry.keyExists(RegistryRoot.HKEY_LOCAL_MACHINE, regJRUN4Default)) {
					try {
						expString = (WinRegistry.ExpandString)WinRegistry.getValue(RegistryRoot.HKEY_LOCAL_MACHINE, regJRUN4Default, "ImagePath");
					}
					catch(ClassCastException ccEx) {}
					if(expString != null) {
						String home = new File(normalize(expString)).getParentFile().getParent();
						serverInfo = new ServerInfo(ServerInfo.ID_JRUN4, home);
					}
				}
				// Each instance's service name comes from findJRun4ServiceName on Windows;
				// otherwise the start command is cleared and the stop command points at bin/jrun
				// under the home. The result goes through addServerInfo, so the listener hears of
				// it.
				if(serverInfo != null) {
					InstanceInfo[] instInfo = serverInfo.getInstances();
					for(int n =0; n < instInfo.length; n++) {
						if(isWindows) {
							instInfo[n].setServiceName(findJRun4ServiceName(instInfo[n].getName()));
						}
						else {
							instInfo[n].setStartCommand(null);
							instInfo[n].setStopCommand(serverInfo.getHome() + "/bin/jrun stop");
						}
					}
					addServerInfo(serverInfo);
				}
			}
		});
		threads.add(t);
		t.start();
	}

	/**
	 * We need to manually search for the jrun instance
	 * @param instanceName
	 * @return
	 */
	private String findJRun4ServiceName(String instanceName) {

		// Like the 4.5 lookup, but the first token may be "macromedia" or "adobe" and the instance
		// name is compared bare, e.g. instance "cfusion" matches a name whose later token is
		// "cfusion" and whose key has JRunServer and ImagePath values; returns null when none
		// qualifies.
		String regPath = "SYSTEM\\CurrentControlSet\\Services";
		String services[] = WinRegistry.getSubKeyNames(RegistryRoot.HKEY_LOCAL_MACHINE, regPath);
		regPath = regPath + "\\";
		
		for (int n = 0; n < services.length; n++) {
			String[] st = services[n].toLowerCase().split("\\s");
			if(st != null && st.length > 0 && (st[0].toLowerCase().equals("macromedia") || st[0].toLowerCase().equals("adobe"))) {
				for(int i = 1; i < st.length; i++) {
					if(st[i].toLowerCase().equals(instanceName.toLowerCase()) && 
							WinRegistry.getValue(RegistryRoot.HKEY_LOCAL_MACHINE, regPath + services[n], "JRunServer") != null &&
							WinRegistry.getValue(RegistryRoot.HKEY_LOCAL_MACHINE, regPath + services[n], "ImagePath") != null) {
						return services[n];
					}
				}
			}
		}
		return null;
	}
	
	private void findLCDSOnWindows() {
		// Directory-plus-"/jrun4" lookup for its own install key with ID_LCDS; the entry is added
		// directly to servers.
		String regFlex = "SOFTWARE\\Adobe\\Flex Data Services";
		String regHome = "InstallDirectory";
		if(WinRegistry.keyExists(RegistryRoot.HKEY_LOCAL_MACHINE, regFlex)) {
			String home = (String)WinRegistry.getValue(RegistryRoot.HKEY_LOCAL_MACHINE, regFlex, regHome);
			if(home != null) {
				ServerInfo serverInfo = new ServerInfo(ServerInfo.ID_LCDS, home + "/jrun4");
				if(!servers.contains(serverInfo)) {
					servers.add(serverInfo);
				}
			}
		}
	}
	
	private void findLiveCycleDataServicesOnWindows() {
		// Same ID_LCDS entry read from a different install key; when both keys exist, ServerInfo
		// equality decides whether the second is kept.
		String regFlex = "SOFTWARE\\Adobe\\LiveCycle Data Services";
		String regHome = "InstallDirectory";
		if(WinRegistry.keyExists(RegistryRoot.HKEY_LOCAL_MACHINE, regFlex)) {
			String home = (String)WinRegistry.getValue(RegistryRoot.HKEY_LOCAL_MACHINE, regFlex, regHome);
			if(home != null) {
				ServerInfo serverInfo = new ServerInfo(ServerInfo.ID_LCDS, home + "/jrun4");
				if(!servers.contains(serverInfo)) {
					servers.add(serverInfo);
				}
			}
		}
	}

	private void findServletExecOnWindows() {
		// Builds one ServerInfo per subkey of Instances, each using the Home value as home and
		// "ServletExec-" plus the subkey name as service, e.g. subkey main gives
		// "ServletExec-main"; whether entries sharing a home are all kept depends on
		// ServerInfo.equals.
		String regSE5AS = "SOFTWARE\\New Atlanta Communications\\ServletExec AS";
		
		// Find SE5 service
		if(WinRegistry.keyExists(RegistryRoot.HKEY_LOCAL_MACHINE, regSE5AS)) {
			String seHome = (String)WinRegistry.getValue(RegistryRoot.HKEY_LOCAL_MACHINE, regSE5AS, "Home");
			if(seHome != null) {
				String service[] = WinRegistry.getSubKeyNames(RegistryRoot.HKEY_LOCAL_MACHINE, regSE5AS + "\\Instances");
				if(service != null) {
					for(int n = 0; n < service.length; n++) {
						ServerInfo serverInfo = new ServerInfo(ServerInfo.ID_SERVLETEXEC, seHome);
						serverInfo.setWindowsServiceName("ServletExec-" + service[n]);
						if(!servers.contains(serverInfo)) {
		                	servers.add(serverInfo);
		                }
					}
				}
			}
		}
	}

	private void findServletExecISAPIOnWindows() {
		// Builds a single entry with the Home value as home and the service name w3svc, added
		// directly to servers.
		String regSE5ISAPI = "SOFTWARE\\New Atlanta Communications\\ServletExec ISAPI";
		
		// Find SE5 service
		if(WinRegistry.keyExists(RegistryRoot.HKEY_LOCAL_MACHINE, regSE5ISAPI)) {
			String seHome = (String)WinRegistry.getValue(RegistryRoot.HKEY_LOCAL_MACHINE, regSE5ISAPI, "Home");
			if(seHome != null) {
				ServerInfo serverInfo = new ServerInfo(ServerInfo.ID_SERVLETEXEC, seHome);
                serverInfo.setWindowsServiceName("w3svc");
    			if(!servers.contains(serverInfo)) {
                	servers.add(serverInfo);
                }
            }
		}
	}

	/**
	 * Unquotes an expand string
	 * @param expString
	 * @return
	 */
	private String normalize(WinRegistry.ExpandString expString) {
		// Strips every leading and every trailing double quote, e.g. "C:\Srv\bin\svc.exe" becomes
		// C:\Srv\bin\svc.exe; quotes elsewhere and any text after them stay.
		String s = expString.getValue();
		while(s.startsWith("\""))
			s = s.substring(1);
		while(s.endsWith("\""))
			s = s.substring(0, s.length() - 1);
		return s;
	}
}
