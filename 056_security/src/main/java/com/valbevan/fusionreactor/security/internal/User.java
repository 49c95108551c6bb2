package com.valbevan.fusionreactor.security.internal;

import com.valbevan.fusionreactor.config.convention.Encoder;
import com.valbevan.fusionreactor.plugin.security.Role;
import com.valbevan.fusionreactor.security.IUser;

public class User implements IUser {
    private String userName;
    private Role role;
    private String password;
    private String homeUrl;


    /**
     * Stores the password value as given, without hashing, because it is read back from
     * configuration already hashed.
     */
    User(String userName, Role role, String password, String homeUrl) {

        this.userName = userName;
        this.role = role;
        this.password = password;
        this.homeUrl = homeUrl;
    }

    /**
     * @return the userName
     */
    public String getUserName() {
        return userName;
    }

    /**
     * @param userName the userName to set
     */
    void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * @return the role
     */
    public Role getRole() {
        return role;
    }

    /**
     * @param role the role to set
     */
    void setRole(Role role) {
        this.role = role;
    }

    /**
     * @return the password
     */
    public String getPassword() {
        return password;
    }

    /**
     * @param password the password to set
     */
    void setPassword(String password) {
        // The marker constant is kept as is so disableUser can store it directly; any other value
        // is MD5-hashed first.
        if (password.equals("D4E9C8094CB7F4A938E044D1DD0C1117"))
            this.password = password;
        else
            this.password = Encoder.md5(password);
    }

    /**
     * @return user home URL
     */
    public String getHomeUrl() {
        return homeUrl;
    }

    /**
     * @param homeUrl the homeUrl to set
     */
    public void setHomeUrl(String homeUrl) {
        this.homeUrl = homeUrl;
    }


    /**
     * Expects an already-hashed value; callers hash the entered password before calling this.
     */
    boolean validate(String incomingHash) {
        return incomingHash.equals(password);
    }

    public String asConfigString() {
        // Field order must match what buildUsers splits on. The home URL is left out when null or
        // empty, and a comma inside any field would shift the fields on reload.
        return userName + "," + role.getName() + "," + password
                + ((homeUrl != null && !homeUrl.equals("")) ? "," + homeUrl : "");

    }

    /*
     * (non-Javadoc)
     *
     * @see com.valbevan.fusionreactor.security.IUser#isDisabled()
     */
    @Override
    public boolean isDisabled() {
        //If password is null,empty or MD5 of empty then user is disabled
        return password == null || password.equals("") || password.equals("D4E9C8094CB7F4A938E044D1DD0C1117");
    }

    /*
     * (non-Javadoc)
     *
     * @see com.valbevan.fusionreactor.security.IUser#getPasswordHash()
     */
    @Override
    public String getPasswordHash() {
        return password;
    }


}
