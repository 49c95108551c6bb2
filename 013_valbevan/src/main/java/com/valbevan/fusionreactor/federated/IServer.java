package com.valbevan.fusionreactor.federated;

/**
 * A monitored instance as the Enterprise Dashboard stores it: configuration entry
 * "remoting.server.N" holds "id,name,url,online,password", with the optional entries
 * "remoting.server.N.fruid" and "remoting.server.N.script".
 */
public interface IServer {

	/**
	 * @return the position N of the server's configuration entry
	 */
	int getCount();

	/**
	 * @return the server's id, which stays the same when the list is renumbered
	 */
	int getId();

	String getName();

	/**
	 * @return the base URL of the instance's web interface, ending in "/"
	 */
	String getUrl();

	/**
	 * @return the password the instance is fetched with, as stored
	 */
	String getPassword();

	/**
	 * @return the script run on the instance's state changes, or ""
	 */
	String getScript();

	/**
	 * @return the unique id of the instance, or "" when not known
	 */
	String getFruid();

	/**
	 * @return whether the instance is being monitored
	 */
	boolean isOnline();

	/**
	 * @param online
	 *            whether the instance is to be monitored
	 */
	void setOnlineStatus(boolean online);

	/**
	 * @return the value of the "remoting.server.N" entry, "id,name,url,online,password"
	 */
	String saveString();
}
