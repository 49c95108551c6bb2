/*
 * Defines accessors for a user's name, home URL, role, disabled state and password values,
 * including an MD5 check.
 */
package com.valbevan.fusionreactor.security;

import com.valbevan.fusionreactor.plugin.security.Role;

public interface IUser {
	public String getUserName();
	
	public String getHomeUrl();
	
	public Role getRole();

	public boolean isDisabled();
	
	public String getPasswordHash();
	
	public String getFullPassword();
	
	public boolean hasMD5Password();
}
