package com.valbevan.fusionreactor.plugin.security;

/**
 * A user of the web interface: name, role, home page and password data, as the user manager
 * provides it.
 */
public interface IUser {

    public String getUserName();

    /**
     * @return the page the user starts on after login, or null for the default.
     */
    public String getHomeUrl();

    public void setHomeUrl(String homeUrl);

    public Role getRole();

    public boolean isDisabled();

    public String getPasswordHash();

    /**
     * @return the stored password as kept in the configuration, including its hash marker.
     */
    public String getFullPassword();

    /**
     * @return true when the stored password is an MD5 hash.
     */
    public boolean hasMD5Password();
}
