/*
 * Holds the settings of one installed reactor instance and ties them to its on-disk configuration.
 * Most values live in a Properties set wrapped by a PropertiesFacade. A few values (folder, names,
 * address, server info) are plain fields. Conf paths are built as
 * home/instanceFolder/reactorInstanceName/conf from the current values, so set these before
 * updateConfiguration, isCorrupt or the web server getters read files. Passwords are stored per
 * role in user.N entries that end in an upper-case MD5 hex digest.
 */
package com.valbevan.fusionreactor.install;

import com.valbevan.config.ConfigurationFactory;
import com.valbevan.config.IConfiguration;
import com.valbevan.config.util.PropertiesFacade;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.security.MessageDigest;
import java.util.Properties;

public class FusionReactorInstance
			implements Serializable {
	private static final long	serialVersionUID	= -6150816970124376320L;
	/**
	 * Used only while no install_location property exists.
	 */
	private File				frHome				= new File("");
	private String				instanceFolder		= "instance";
	private String				instanceName		= "";
	/**
	 * Backing store for the facade; all reads and writes in this class go through
	 * facadeProperties.
	 */
	private Properties			properties			= new Properties();
	@SuppressWarnings("unused")
	private IConfiguration		config;
	private PropertiesFacade	facadeProperties	= null;
	private String				reactorInstanceName	= "";
	private ServerInfo			serverInfo			= new ServerInfo();
	/**
	 * Default value that the constructor immediately replaces with the detected address.
	 */
	private String				ipAddress			= "127.0.0.1";

	/**
	 * Creates a new FusionReactorInstance object.
	 */
	public FusionReactorInstance() {
		ipAddress = new HostAddrUtility().getIPAddress();
		facadeProperties = new PropertiesFacade(properties);
	}

	/**
	 * @return Returns the fusionReactorHome.
	 */
	public File getFusionReactorHome() {
		// An install_location property, written by setFusionReactorHome or merged in with other
		// properties, takes precedence over the frHome field.
		String install = facadeProperties.getProperty("install_location");
		if (install != null) {
			return new File(install);
		} else {
			return frHome;
		}
	}

	/**
	 * @return Returns the instanceFolder.
	 */
	public String getInstanceFolder() {
		return instanceFolder;
	}

	/**
	 * @return Returns the instanceName.
	 */
	public String getInstanceName() {
		return instanceName;
	}

	/**
	 * @return Returns the ipAddress.
	 */
	public String getIpAddress() {
		return ipAddress;
	}

	public String getPassword() {
		return getPassword(0);
	}

	/**
	 * Maps a role name, ignoring case, to its user slot: administrator is 0, instanceadministrator
	 * is 1, observer is 2. Any other role yields null, and a null role throws
	 * NullPointerException.
	 */
	public String getPassword(String role) {
		if (role.equalsIgnoreCase("administrator")) {
			return getPassword(0);
		} else if (role.equalsIgnoreCase("instanceadministrator")) {
			return getPassword(1);
		} else if (role.equalsIgnoreCase("observer")) {
			return getPassword(2);
		} else {
			return null;
		}
	}

	/**
	 * Returns the facade field itself, so changes a caller makes through it are seen by later
	 * getters here.
	 */
	public Properties getProperties() {
		return facadeProperties;
	}

	/**
	 * @return Returns the reactorInstanceName.
	 */
	public String getReactorInstanceName() {
		return reactorInstanceName;
	}

	public ServerInfo getServerInfo() {
		return serverInfo;
	}

	public String getWebServerPort() {
		try {
			// Reads the port from the instance's conf/fram.conf. If that lookup throws
			// IOException, the port stored in the properties is used instead, which may be null.
			File framFile = new File(getFusionReactorHome(), instanceFolder + "/" + reactorInstanceName + "/conf/fram.conf");
			IConfiguration framConfig = ConfigurationFactory.instance().getConfiguration(framFile, false);
			return framConfig.get("webserver.port");
		} catch (IOException ioEx) {
			return facadeProperties.getProperty("webserver.port");
		}
	}
	
	public String getWebServerAddress() {
		try {
			File framFile = new File(getFusionReactorHome(), instanceFolder + "/" + reactorInstanceName + "/conf/fram.conf");
			IConfiguration framConfig = ConfigurationFactory.instance().getConfiguration(framFile, false);
			return framConfig.get("webserver.address", "127.0.0.1");
		} catch (IOException ioEx) {
			return facadeProperties.getProperty("webserver.address", "127.0.0.1");
		}
	}

	public String getFusionReactorVersion() {
		String property;
		// Reads under the static sem lock so the read cannot interleave with a setProperties
		// merge.
		synchronized (sem) {
			property = facadeProperties.getProperty("fr.version");
		}
		return property;
	}

	/**
	 * @param frHome
	 *            The fusionReactorHome to set.
	 */
	public void setFusionReactorHome(File frHome) {
		this.frHome = frHome;
		// Also records the home as install_location, so getFusionReactorHome and the stored
		// properties agree.
		facadeProperties.setProperty("install_location", frHome.toString());
	}

	/**
	 * @param instanceFolder
	 *            The instanceFolder to set.
	 */
	public void setInstanceFolder(String instanceFolder) {
		// Trimming keeps stray spaces out of the conf paths built from this value; a null argument
		// throws NullPointerException.
		this.instanceFolder = instanceFolder.trim();
	}

	/**
	 * @param instanceName
	 *            The instanceName to set.
	 */
	public void setInstanceName(String instanceName) {
		this.instanceName = instanceName.trim();
	}

	/**
	 * @param ipAddress
	 *            The ipAddress to set.
	 */
	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	/**
	 * Stores display name, role and digest separated by commas, so the administrator entry becomes
	 * "Administrator,Administrator," followed by 32 upper-case hex digits. An unknown role is
	 * ignored without error; a null role raises InstanceManagerException.
	 */
	public void setPassword(String role, String password) throws InstanceManagerException {
		if (role == null) {
			throw new InstanceManagerException("No Role specified");
		} else if (role.equalsIgnoreCase("administrator")) {
			facadeProperties.setProperty("user.0", "Administrator,Administrator," + encrypt(password));

		} else if (role.equalsIgnoreCase("instanceadministrator")) {
			facadeProperties.setProperty("user.1", "Manager,InstanceAdministrator," + encrypt(password));
		} else if (role.equalsIgnoreCase("observer")) {
			facadeProperties.setProperty("user.2", "Observer,Observer," + encrypt(password));
		}
	}

	public void setPassword(String password) throws InstanceManagerException {
		setPassword("administrator", password);
	}

	/**
	 * Static, so one lock is shared by every instance; it guards only setProperties and
	 * getFusionReactorVersion.
	 */
	private static Object	sem	= new Object();

	public void setProperties(Properties props) {
		synchronized (sem) {
			facadeProperties.putAll(props);
		}
	}

	/**
	 * @param reactorInstanceName
	 *            The reactorInstanceName to set.
	 */
	public void setReactorInstanceName(String reactorInstanceName) {
		this.reactorInstanceName = reactorInstanceName.trim();
		facadeProperties.setProperty("name", reactorInstanceName);
	}

	/**
	 * @param serverInfo
	 *            The serverInfo to set.
	 */
	public void setServerInfo(ServerInfo serverInfo) {
		this.serverInfo = serverInfo;
	}

	public void setWebServerPort(int port) {
		// Stored only in the properties; getWebServerPort still prefers fram.conf whenever it can
		// be read.
		facadeProperties.setProperty("webserver.port", String.valueOf(port));
	}

	public void setWebServerPort(String port) {
		facadeProperties.setProperty("webserver.port", port.trim());
	}

	public void updateConfiguration() {
		// Loads this instance's conf/reactor.conf and passes it to the facade. A read failure is
		// printed, and the facade still receives whatever was loaded, possibly nothing.
		File confFolder = new File(getFusionReactorHome() + "/" + instanceFolder + "/" + reactorInstanceName + "/conf");
		File file = new File(confFolder, "reactor.conf");
		try {
			Properties newProps = new Properties();
			FileInputStream fis = null;

			try {
				fis = new FileInputStream(file);
				newProps.load(fis);
			} catch (IOException ioe) {
				ioe.printStackTrace();
			} finally {
				if (fis != null) {
					// Closing can throw IOException, which the outer catch prints.
					fis.close();
				}
			}
			facadeProperties.setProperties(newProps);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reports corruption in four cases: reactor.conf is missing or empty; no fr.version is known;
	 * version 4.0.0 or later lacks a non-empty fram.conf; or an earlier version has no web server
	 * port.
	 */
	public boolean isCorrupt() {
		String confPath = getFusionReactorHome() + "/" + instanceFolder + "/" + reactorInstanceName + "/conf";

		File reactorFile = new File(confPath, "reactor.conf");
		File framFile = new File(confPath, "fram.conf");

		if (!reactorFile.exists() || reactorFile.length() < 1) {
			// the reactor file doesn't exist or is empty
			return true;
		} else {
			// Versions are compared as strings, character by character: "4.1.2" compares above
			// "4.0.0" and takes the fram.conf branch, while "3.5" does not.
			if (getFusionReactorVersion() == null) {
				// we dont know the version
				return true;
			} else if (getFusionReactorVersion().compareTo("4.0.0") >= 0) {
				// check for the fram file for 4
				if (!framFile.exists() || framFile.length() < 1) {
					return true;
				}
			} else if (getWebServerPort() == null) {
				// For earlier versions getWebServerPort still tries fram.conf first and falls back
				// to the stored property only on IOException.
				return true;
			}
		}

		return false;
	}

	public String toString() {
		ByteArrayOutputStream baOut = null;

		StringBuffer buf = new StringBuffer();
		buf.append("reactorInstanceName=");
		buf.append(reactorInstanceName);
		buf.append(", instanceName=");
		buf.append(instanceName);
		buf.append(", ipaddress=");
		buf.append(ipAddress);
		buf.append(", serverInfo=");
		buf.append(serverInfo);
		buf.append(", properties=");

		try {
			baOut = new ByteArrayOutputStream();
			// Properties.store writes a timestamp comment line before the escaped key=value lines,
			// so this text changes from call to call.
			facadeProperties.store(baOut, null);
			buf.append(baOut.toString());
		} catch (IOException ioEx) {
			buf.append(ioEx.getMessage());
		} finally {
			if (baOut != null) {
				try {
					baOut.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return buf.toString();
	}

	// Hashes the password as an upper-case hex MD5 digest.
	private String encrypt(String password) throws InstanceManagerException {

		try {

			if (password == null) {
				// A null password is hashed as the empty string rather than failing.
				password = "";
			}

			MessageDigest md5 = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset, so non-ASCII characters are hashed in
			// that charset's encoding.
			md5.update(password.getBytes());
			byte[] hash = md5.digest();
			StringBuffer hexString = new StringBuffer();

			for (int i = 0; i < hash.length; i++) {
				// Bytes below 0x10 get a leading zero so each byte gives exactly two hex digits:
				// 0x0a becomes "0a" while 0xc3 stays "c3". The 16-byte digest therefore yields 32
				// characters, upper-cased at the end.
				if ((0xff & hash[i]) < 0x10) {
					hexString.append("0" + Integer.toHexString((0xFF & hash[i])));
				} else {
					hexString.append(Integer.toHexString(0xFF & hash[i]));
				}
			}

			return hexString.toString().toUpperCase();
		} catch (Exception ex) {
			// Any failure, including an unavailable MD5 algorithm, is wrapped for callers of
			// setPassword.
			throw new InstanceManagerException(ex);
		}
	}

	// Returns the password part after the last comma of the "user.<id>" entry.
	private String getPassword(int id) {
		// Returns the text after the last comma, trimmed: "Observer,Observer, ABC" gives "ABC". An
		// entry without commas is returned whole, and a missing entry gives null. After
		// setPassword the result is the stored digest, not the plain password.
		String pwd = facadeProperties.getProperty("user." + id);

		if (pwd != null) {
			int n = pwd.lastIndexOf(',');

			if (n != -1) {
				return pwd.substring(n + 1).trim();
			}

			return pwd;
		}

		return pwd;
	}
}
