/*
 * Provides a page for changing role passwords and disabling role logins. augmentForm builds the
 * form: a role drop-down filled by buildUserList, old, new and confirm password fields, and
 * disable buttons that depend on the current user's role. doCommand refreshes the current user and
 * sends any disable request to doDisableUser. updateConfiguration checks the submitted values,
 * calls updateUserPassword, may start an enterprise re-register thread, then polls until the
 * target user reads as enabled or CHANGE_WAIT_TIME runs out. The user field is shared state: set
 * in the constructor, replaced by doCommand, and read by the other methods for role checks.
 */
package com.valbevan.fusionreactor.fim.legacy;

import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.config.Validation.ConfigurationInvalidException;
import com.valbevan.fusionreactor.plugin.api.IODLicenseService;
import com.valbevan.fusionreactor.plugin.security.Role;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.FormSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.PasswordField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.SelectField;
import com.valbevan.fusionreactor.plugin.toolkit.osgi.log.LogTools;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;
import com.valbevan.fusionreactor.rest.EnterpriseAutoRegister;
import com.valbevan.fusionreactor.plugin.security.IUser;
import com.valbevan.fusionreactor.security.IUserManager;
import com.valbevan.fusionreactor.security.PrivilegeException;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.osgi.framework.BundleContext;

public class ChangePassword extends PageContributorImpl {

    /**
     * Milliseconds updateConfiguration waits for the change to show; with 200 ms sleeps that is
     * about 25 checks at most.
     */
    public static final int CHANGE_WAIT_TIME = 5000;
    private IUserManager userManager;
    private IODLicenseService odl;
    private static final String ENTERPRISE_DESCRIPTION = "<b>NOTE:</b> If this server is being monitored by an " +
            "Enterprise Dashboard using the <a href='" + Link.reactorCommand("servers") + "'>Manage Servers</a> page, then " +
            "you must also change its password there.  If this server is being " +
            "monitored by an Enterprise Dashboard using the <b>Ephemeral Data Service</b>, it will be automatically updated.";
    private static final String RE_ENABLE_DESCRIPTION = "You can re-enable a login at any time by setting a new password above.";
    private static final String USER_NAME_INFO = "Select which user password you wish to change.";
    private static final String OLD_PASSWORD_INFO = "Enter the old password.";
    private static final String NEW_PASSWORD_INFO = "Enter the new password.";
    private static final String CONFIRM_PASSWORD_INFO = "Confirm the new password.";
    private static final String DISABLE_OBSERVER_INFO = "Click this button to disable the observer account.";
    private static final String DISABLE_MANAGER_INFO = "Click this button to disable the manager account.";
    /**
     * Role checks across the page read this user, so its value decides which fields, buttons and
     * actions are allowed.
     */
    private IUser user;
    private final BundleContext bundleContext;
    public static final String PREFIX = "identity";
    private final IFusionLoggerService logger;


    public ChangePassword(final IUserManager userManager, final IODLicenseService odl, final IUser currentUser, final BundleContext bundleContext, final IFusionLoggerService rawLogger) {
        this.userManager = userManager;
        this.odl = odl;
        this.user = currentUser;
        this.bundleContext = bundleContext;
        // Entries from this page carry the prefix added here, and each log call also passes
        // PREFIX.
        this.logger = LogTools.prefix("RoleFIM:ChangePassword", rawLogger);
    }

    @Override protected String getRequiredUserLevel() {
        return "manager";
    }

    @Override protected String getPageUrlId() { return "changePassword"; }

    @Override
    public void doCommand() throws Exception {
        // Re-read on every command, so role checks use the user manager's current state rather
        // than the value given to the constructor.
        user = userManager.getUser(getCurrentUser());
        String disable = parameters.get("disable");
        // Submit wins: when both submit and disable are present, the disable request is ignored.
        if (parameters.containsKey("submit")) {
            setPageString(doSubmit());
            return;
        }

        if (disable != null) {
            doDisableUser(disable);
        }
    }

    private String doSubmit() {
        return null;
    }


    /**
     * Checks run in a fixed order and the first failure is returned. For example, username
     * "Administrator" with an empty password gets the empty-password error even when the caller is
     * not an Administrator.
     */
    public ResponsePage updateConfiguration(final Map params) {
        String oldPass = "";
        String username = (String) params.get("username");
        logger.log(PREFIX, Level.INFO, String.format("Changing password for %s (current role %s)", params.get("username"), user.getUserName()));
        // The old password is read only for an enabled target; for a disabled login oldPass stays
        // empty, so re-enabling it needs just the new password.
        if (!userManager.getUser(username).isDisabled()) {
            oldPass = (String) params.get("old_password");
        }
        String pass = (String) params.get("password");
        // ignore_password is the confirm field added by augmentForm.
        String confirmPass = (String) params.get("ignore_password");

        //validate new password
        if (username.equalsIgnoreCase("Administrator") && pass.equals("")) {
            return ResponsePage.errorResponse("Invalid Administrator Password", "The Administrator Password can't be set to nothing");
        }
        // Compares the target with the caller's own role name, so a caller cannot blank the
        // password of its own role.
        if (username.equalsIgnoreCase(user.getRole().toString()) && pass.equals("")) {
            return ResponsePage.errorResponse("Invalid Password", "You cannot disable your own login (Empty Password).");
        }
        if (username.equalsIgnoreCase("Administrator")) {
            if (!user.getRole().equals(Role.Administrator))
                return ResponsePage.errorResponse("Invalid Password", "Only Administrators may change the Administrator password.");
        }
        if (!pass.equals(confirmPass)) {
            return ResponsePage.errorResponse("Passwords do not match", "Both new passwords must be the same.");
        } else {
            try {
                // Either exception becomes an error page before any waiting starts.
                userManager.updateUserPassword(username, oldPass, pass);
                // Re-registration is started only for an Administrator password change on an
                // enterprise licence.
                if (username.equalsIgnoreCase("Administrator")) {
                    if (odl.isEnterprise()) {
                        runRegisterTracker();
                    }
                }
            } catch (PrivilegeException pe) {
                return ResponsePage.errorResponse(pe.getMessage());
            } catch (ConfigurationInvalidException cie) {
                return ResponsePage.errorResponse(cie.getMessage());
            }

            // Should wait for the config to change (max 5 seconds)
            long latestWait = System.currentTimeMillis() + CHANGE_WAIT_TIME;
            while (System.currentTimeMillis() < latestWait) {
                // Polls while the target still reads as disabled; an already enabled user breaks
                // out on the first check.
                if (userManager.getUser(username).isDisabled()) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                      e.printStackTrace();
                    }
                } else {
                    logger.log(PREFIX, Level.FINE, String.format("Role %s enabled.", username));
                    break; }
            }
            // Logs only when the deadline passed without a break; a success page is returned in
            // both cases.
            if (System.currentTimeMillis() > latestWait) logger.log(PREFIX, Level.WARNING, String.format("Passwword change was committed to configuration, but the user manager did not reflect it within %dms", CHANGE_WAIT_TIME));

            return ResponsePage.successResponse("Password changed.");
        }
    }


    /**
     * Runs only when the system property frregisterwith is set. The thread is a daemon, so it does
     * not keep the JVM running, and this method returns without waiting for it.
     */
    private void runRegisterTracker() {
        if (System.getProperty("frregisterwith") != null) {
            Thread registerUpdate = new Thread(new EnterpriseAutoRegister(userManager, true), "Enterprise Register Update Thread");
            registerUpdate.setDaemon(true);
            registerUpdate.start();
        }
    }

    /**
     * Fills userList with name-to-name entries and skips the Administrator entry for callers who
     * are not Administrators. It returns the default selection: Administrator if present,
     * otherwise Manager, otherwise Observer.
     */
    private String buildUserList(Map<String, String> userList) {
        String[] users = userManager.getAllUsernames();
        for (String name : users) {
            if (name.equals(Role.Administrator.toString()) && !this.user.getRole().equals(Role.Administrator))
                continue;
            // The map key is the name the user object reports, which the default checks below
            // compare with fixed role names.
            String user = userManager.getUser(name).getUserName();
            userList.put(user, user);
        }
        if (userList.get("Administrator") == null) {
            if (userList.get("Manager") == null) {
                return "Observer";
            } else {
                return "Manager";
            }
        } else {
            return "Administrator";
        }
    }


    /**
     * Administrators may disable any login, and InstanceAdministrators any but "manager".
     * Observers get an error. For any other role, no page string is set.
     */
    private void doDisableUser(String disable) {
        if (user.getRole().equals(Role.Administrator)) {
            if (disableUser(disable))
                setPageString(ResponsePage.successResponse(disable + " is now disabled").toJSONString());
        } else if (user.getRole().equals(Role.InstanceAdministrator)) {
            if (disable.equalsIgnoreCase("manager")) {
                setPageString(ResponsePage.errorResponse("Cannot disable own account").toJSONString());
            } else {
                if (disableUser(disable))
                    setPageString(ResponsePage.successResponse(disable + " is now disabled").toJSONString());
            }
        } else if (user.getRole().equals(Role.Observer)) {
            setPageString(ResponsePage.errorResponse("Insufficient Privileges").toJSONString());
        }
    }

    /**
     * On failure the error page is set here and false is returned, so callers do not overwrite it
     * with a success message.
     */
    private boolean disableUser(String disable) {
        try {
            userManager.disableUser(disable);
        } catch (ConfigurationInvalidException cie) {
            setPageString(ResponsePage.errorResponse(cie.getMessage()).toJSONString());
            return false;
        } catch (PrivilegeException pe) {
            setPageString(ResponsePage.errorResponse(pe.getMessage()).toJSONString());
            return false;
        }
        return true;
    }

    /**
     * Sets the page's script and load function, then adds the form fields in display order.
     */
    public void augmentForm(final FormSectionBuilder fsb, final PageBuilder pageBuilder) {
        // The loaded fim.js script supplies the _fim_ functions named for the load event, the
        // select event and the buttons.
        pageBuilder.addJsSource("func://" + PageContributorImpl.readPartial(bundleContext, "partials/fim.js"));
        pageBuilder.setOnLoadFunction("_fim_updateStates");
        fsb.setShowHeader(false);
        Map<String, String> userList = new HashMap<>();
        // buildUserList fills the map and returns the role the drop-down starts on.
        String first = buildUserList(userList);
        SelectField field = fsb.addDropDownSelector("username", "Role", USER_NAME_INFO, userList, first);
        field.setEventFunction("_fim_updateStates");
        PasswordField old_password = fsb.addPasswordTextField("old_password", "Old password", OLD_PASSWORD_INFO);
        // Each password field starts blank.
        old_password.setValue("");
        PasswordField password = fsb.addPasswordTextField("password", "New password", NEW_PASSWORD_INFO);
        password.setValue("");
        PasswordField ignore_password = fsb.addPasswordTextField("ignore_password", "Confirm new password", CONFIRM_PASSWORD_INFO);
        ignore_password.setValue("");
        // The enterprise note is shown only on enterprise or ultimate licences.
        if (odl.isEnterprise() || odl.isUltimate()) fsb.addDescriptionField(ENTERPRISE_DESCRIPTION);
        // Only Administrators get the Disable Manager button; the Disable Observer button is added
        // for every caller.
        if (user.getRole().equals(Role.Administrator))
            fsb.addButtonField("disable_manager", "Disable Manager", DISABLE_MANAGER_INFO, "_fim_disableManager");
        fsb.addButtonField("disable_observer", "Disable Observer", DISABLE_OBSERVER_INFO, "_fim_disableObserver");
        if (fsb != null) fsb.addDescriptionField(RE_ENABLE_DESCRIPTION);
    }


}
