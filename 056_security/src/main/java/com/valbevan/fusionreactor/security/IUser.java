package com.valbevan.fusionreactor.security;

import com.valbevan.fusionreactor.plugin.security.Role;

public interface IUser {
    /**
     * @return the userName
     */
    public String getUserName();

    /**
     * @return user home URL
     */
    public String getHomeUrl();

    /**
     * @return the role
     */
    public Role getRole();

    /**
     * @return Return if the user is disabled
     */
    public boolean isDisabled();

    /**
     * Returns the stored hash that entered passwords are compared against after hashing, not the
     * plain password.
     */
    public String getPasswordHash();
}
