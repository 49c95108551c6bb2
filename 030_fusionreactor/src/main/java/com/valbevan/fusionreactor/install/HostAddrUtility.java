package com.valbevan.fusionreactor.install;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

// A utility class that provides the Host FQ name, just name and
// IP address.  It uses Java for the Windows platform and shell commands
// for some other platforms.
public class HostAddrUtility {

	/* IP address pattern trimmed to match start and end of word boundaries. */
	private final static String	VALID_IPADDRESS		= "\\b(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\b";

	/**
	 * The Linux check matches anywhere in the lower-cased os.name; the Mac and Windows checks
	 * match only its start.
	 */
	private static boolean		isLinux				= System.getProperty("os.name", "").toLowerCase().indexOf("linux") != -1;
	private static boolean		isMacOS				= System.getProperty("os.name", "").toLowerCase().startsWith("mac");
	private static boolean		isMacOSLeopard		= System.getProperty("os.name", "").toLowerCase().startsWith("mac") && System.getProperty("os.version").equals("10.5");
	private static boolean		isMacOSTiger		= System.getProperty("os.name", "").toLowerCase().startsWith("mac") && System.getProperty("os.version").equals("10.4");
	private static boolean		isSunOS				= System.getProperty("os.name", "").toLowerCase().indexOf("sunos") != -1;
	private static boolean		isWindows			= System.getProperty("os.name", "").toLowerCase().startsWith("win");

	/**
	 * Pipeline that keeps the second line of ifconfig output and cuts the text after its first
	 * colon, up to the next space. Pipes need a shell, so it is run through executeAsShellScript.
	 */
	private final static String	LINUX_IFCONFIG_ETH	= "/sbin/ifconfig|head -2|tail -1|cut -f2 -d:|cut -f1 -d' '";

	/**
	 * Creates a new HostAddrUtility object.
	 */
	public HostAddrUtility() {

	}

	/**
	 * Windows asks java.net for the canonical name of the first non-loopback IPv4 address. Linux
	 * and Mac return the first output line of the hostname command, which is null if the command
	 * prints nothing. SunOS returns the IP address instead of a name.
	 */
	public String getFQHostName() {

		try {

			if (isWindows) {
				return getFQHostnameFromJava();
			} else if (isLinux) {
				return execute("hostname -f");
			} else if (isMacOS) {
				return execute("hostname");
			} else if (isSunOS) {
				return getIPAddress(); // SunOS falls back to the IP address
			} else {
				return "localhost";
			}
		} catch (Exception ex) {
			return "localhost";
		}
	}

	public String getHostName() {

		String hostname = "";

		try {

			if (isWindows || isLinux || isSunOS) {
				hostname = execute("hostname");
			} else if (isMacOS) {
				hostname = execute("hostname -s");
			}

			// Keeps only the part before the first dot, so "alpha.beta.gamma" becomes "alpha". On
			// systems not matched above the result is the empty string. A null command output
			// throws here and yields "localhost".
			int i = hostname.indexOf('.');

			if (i != -1) {
				hostname = hostname.substring(0, i);
			}

			return hostname;
		} catch (Exception ex) {
			return "localhost";
		}
	}

	public String getIPAddress() {

		try {

			if (isWindows) {
				return getIPAddressFromJava();
			} else if (isLinux) {
				String ipAddr = getIPAddressFromJava();

				// A loopback answer from java.net triggers the ifconfig fallback, whose result is
				// null unless the script prints exactly one non-empty line.
				if (ipAddr.startsWith("127.0.0.")) {
					ipAddr = executeAsShellScript(LINUX_IFCONFIG_ETH);
				}

				return ipAddr;
			} else if (isMacOS) {
				return getIPAddressFromJava();
			} else if (isSunOS) {
				return getIPAddressFromJava();
			} else {
				return "127.0.0.1";
			}
		} catch (Exception ex) {
			return "127.0.0.1";
		}
	}

	/**
	 * Counts IPv4 addresses across all interfaces, not the interfaces themselves. A null result
	 * from enumeration throws NullPointerException here and gives 0.
	 */
	public int getInterfaceCount() {
		try {
			return getInetAddress().length;
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Convenience Method to execute "native" command
	 */
	private String execute(String command) throws Exception {
		// Runtime.exec(String) splits the command at whitespace and runs it without a shell, so
		// pipes are not interpreted. Only the first line of standard output is read, null is
		// returned if there is none, and the process is not waited for.
		Process child = Runtime.getRuntime().exec(command);
		BufferedReader br = new BufferedReader(new InputStreamReader(child.getInputStream()));
		String output = br.readLine();
		br.close();

		return output;
	}

	/**
	 * Convenience Method to execute "native" command
	 */
	private String[] execute(String[] command) throws Exception {
		List result = new ArrayList();

		Process child = Runtime.getRuntime().exec(command);
		BufferedReader br = new BufferedReader(new InputStreamReader(child.getInputStream()));
		String line;

		// Blank lines are dropped, so a script that prints one line plus trailing blank lines
		// still counts as a single line.
		while ((line = br.readLine()) != null) {
			if (line.length() > 0) {
				result.add(line);
			}
		}

		br.close();

		return (String[])result.toArray(new String[result.size()]);
	}

	private String executeAsShellScript(String command) throws Exception {
		String[] result = executeAsShellScript(new String[] { command });

		// Any output other than exactly one line, including no output, maps to null.
		if (result != null && result.length == 1) {
			return result[0];
		} else {
			return null;
		}
	}

	// Writes the commands to a temporary sh script, runs it and returns the non-empty output lines.
	private String[] executeAsShellScript(String[] command) throws Exception {
		// Writes a shebang and comment header, then the commands one per line. The file is run
		// with sh by its canonical path and deleted once its output has been read.
		File script = File.createTempFile("ft-", ".sh");
		PrintWriter pw = new PrintWriter(new FileWriter(script));
		pw.println("#!/bin/sh");
		pw.println("# created by FusionTools " + new Date());
		pw.println();

		for (int i = 0; i < command.length; i++) {
			pw.println(command[i]);
		}

		pw.println();
		pw.close();
		String[] result = execute(new String[] { "sh", script.getCanonicalPath() });
		script.delete();

		return result;
	}

	// Collects the IPv4 addresses of all network interfaces, sorted.
	private InetAddress[] getInetAddress() throws Exception {

		try {
			ArrayList ips = new ArrayList();
			// A SocketException while listing interfaces returns null instead of an array.
			// getIPAddresses handles that; the other callers throw and land in their own
			// fallbacks.
			Enumeration interfaces = NetworkInterface.getNetworkInterfaces();

			while (interfaces.hasMoreElements()) {
				NetworkInterface ni = (NetworkInterface)interfaces.nextElement();
				Enumeration ias = ni.getInetAddresses();

				while (ias.hasMoreElements()) {
					InetAddress ia = (InetAddress)ias.nextElement();
					ips.add(ia);
				}
			}

			// IPv6 addresses are removed before sorting.
			ips = (ArrayList)getIp4Only(ips);
			sortIps(ips);
			return (InetAddress[])ips.toArray(new InetAddress[ips.size()]);
		} catch (SocketException se) {
			return null;
		}
	}

	private List getIp4Only(List ipList) {
		ArrayList ip4List = new ArrayList();

		Iterator it = ipList.iterator();

		while (it.hasNext()) {
			InetAddress ia = (InetAddress)it.next();

			if (ia instanceof Inet4Address) {
				ip4List.add(ia);
			}
		}

		return ip4List;
	}

	private void sortIps(List ipList) {

		Collections.sort(ipList, new Comparator() {

			public int compare(Object o1, Object o2) {
				InetAddress ia1 = (InetAddress)o1;
				InetAddress ia2 = (InetAddress)o2;

				if ((ia1 instanceof Inet4Address) && (ia2 instanceof Inet6Address)) {
					return -1;
				} else if ((ia1 instanceof Inet6Address) && (ia2 instanceof Inet4Address)) {
					return 1;
				} else {
					return ia1.getHostAddress().compareTo(ia2.getHostAddress());
				}
			}
		});
	}

	private String getFQHostnameFromJava() throws Exception {
		InetAddress[] addr = getInetAddress();

		// Takes the first non-loopback address in sorted order. If all are loopback it uses the
		// first one, and an empty array throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < addr.length; i++) {
			if (!addr[i].isLoopbackAddress()) {
				return addr[i].getCanonicalHostName();
			}
		}

		return addr[0].getCanonicalHostName();
	}

	private String getIPAddressFromJava() throws Exception {
		InetAddress[] addr = getInetAddress();

		// Same choice as getFQHostnameFromJava, but returns the dotted address text.
		for (int i = 0; i < addr.length; i++) {
			if (!addr[i].isLoopbackAddress()) {
				return addr[i].getHostAddress();
			}
		}

		return addr[0].getHostAddress();
	}

	/**
	 * Get a list IP address for all found network interfaces
	 */
	public String[] getIPAddresses() throws Exception {
		List addrList = new ArrayList();
		InetAddress[] addr = getInetAddress();

		// A failed enumeration yields an empty array rather than null.
		if (addr != null) {
			for (int n = 0; n < addr.length; n++) {
				String ip = addr[n].getHostAddress();
				addrList.add(ip);
			}
		}

		return (String[])addrList.toArray(new String[addrList.size()]);
	}

	/**
	 * Prints every IPv4 address plus both host name forms, as a manual check.
	 */
	public static void main(String args[]) throws Exception {

		HostAddrUtility ha = new HostAddrUtility();
		System.out.println(Arrays.asList(ha.getIPAddresses()));
		System.out.println("fqHostname: " + ha.getFQHostName());
		System.out.println("Hostname: " + ha.getHostName());
	}
}
