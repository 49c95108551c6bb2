/*
 * Sets and saves a new password for a named user once admin access is confirmed. It first refuses
 * three cases: an empty Administrator password, an empty password for the name equal to the
 * caller's access level, and an Administrator change by a caller without ROOT_ACCESS. Every
 * outcome (refusal, save failure or success) goes to a fresh AdminPageDispatcher. That dispatcher
 * gets mode and ignore_mode set to password and is passed either an Exception or a message string,
 * and its output is written before returning.
 */
package com.valbevan.fusionreactor.instancemanager;

import com.valbevan.fusionreactor.core.Configuration;
import com.valbevan.fusionreactor.core.security.InsufficientPrivilegeException;
import com.valbevan.fusionreactor.core.security.AccessLevel;
import com.valbevan.fusionreactor.core.security.SecurityContext;
import com.valbevan.fusionreactor.filter.FusionReactorFilter;
import com.valbevan.fusionreactor.dashboard.AdminPageDispatcher;
import com.valbevan.fusionreactor.licensing.LicenseException;

/**
 * Stores a new password for the user given by the username parameter.
 *
 */
public class StorePassword extends AbstractPage {

  public void execute(Object[] args) throws InsufficientPrivilegeException, LicenseException {
    requireAccess(AccessLevel.ADMIN_ACCESS, "Store New Password");

    String newPassword;
    String username;

    username = (String) params.get("username");
    newPassword = (String) params.get("password");

    // The checks run in order, so a ROOT_ACCESS caller who sends username "administrator" and an
    // empty password still gets this first refusal. The name match ignores case.
    if (username.equalsIgnoreCase("Administrator") && newPassword.equals("")) {
      AdminPageDispatcher dispatcher = new AdminPageDispatcher();

      params.put("ignore_mode", "password");
      params.put("mode", "password");
      dispatcher.init(Configuration.currentSettings, template, params, getSecurityContext());
      dispatcher.execute(new Object[] {new Exception("You cannot disable the Administrator login (Empty Password).")});

      write(dispatcher.getOutput());
      return;
    } else if (username.equalsIgnoreCase(getSecurityContext().getAccessLevel().toString()) && newPassword.equals("")) {
      AdminPageDispatcher dispatcher = new AdminPageDispatcher();

      params.put("ignore_mode", "password");
      params.put("mode", "password");
      dispatcher.init(Configuration.currentSettings, template, params, getSecurityContext());
      dispatcher.execute(new Object[] {new Exception("You cannot disable your own login (Empty Password).")});

      write(dispatcher.getOutput());
      return;
    } else if (username.equalsIgnoreCase("administrator")
        && !getSecurityContext().getAccessLevel().equals(AccessLevel.ROOT_ACCESS)) {
      AdminPageDispatcher dispatcher = new AdminPageDispatcher();

      params.put("ignore_mode", "password");
      params.put("mode", "password");
      dispatcher.init(Configuration.currentSettings, template, params, getSecurityContext());
      dispatcher.execute(new Object[] {new Exception("Only Administrators may change the Administrator password.")});

      write(dispatcher.getOutput());
      return;
    }

    // The user is looked up by the submitted name, and the password is changed in that context and
    // then saved. Any exception from either step is logged and shown on the page instead of the
    // success message.
    SecurityContext sc = Configuration.securityManager.getSecurityContext(username);
    try {
      sc.setPassword(newPassword);
      sc.save();
    } catch (Exception ex) {
      FusionReactorFilter.log(ex);
      logMessage("FConfigurePassword: exception: " + ex.toString());
      AdminPageDispatcher dispatcher = new AdminPageDispatcher();

      params.put("ignore_mode", "password");
      params.put("mode", "password");
      dispatcher.init(Configuration.currentSettings, template, params, getSecurityContext());
      dispatcher.execute(new Object[] {ex});

      write(dispatcher.getOutput());
      return;
    }

    AdminPageDispatcher dispatcher = new AdminPageDispatcher();

    params.put("ignore_mode", "password");
    params.put("mode", "password");
    dispatcher.init(Configuration.currentSettings, template, params, getSecurityContext());
    dispatcher.execute(new Object[] {"Settings Stored."});

    write(dispatcher.getOutput());
  }
}
