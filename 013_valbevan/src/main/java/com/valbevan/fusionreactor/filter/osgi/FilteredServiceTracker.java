package com.valbevan.fusionreactor.filter.osgi;

import com.valbevan.fusionreactor.osgi.fwh.common.IBundlePlatformTypes.EPlatformType;
import com.valbevan.fusionreactor.plugin.api.IODLicenseService;
import com.valbevan.fusionreactor.plugin.security.Role;
import com.valbevan.fusionreactor.plugin.ux.PageConstants;
import com.valbevan.fusionreactor.security.IUserManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Tracks the services of one type, such as the page contributors, and finds the one that answers a
 * request. A service is chosen by its properties: it must carry every property asked for (for a page,
 * its "__page_guid"), and the licence this instance holds must meet the service's "license"
 * requirement and its edition requirement. Among those, a service the user's role may use is
 * preferred; a service's "user" requirement is otherwise left to the service itself, which sends the
 * user to the login page. Of equal candidates the one of highest service ranking wins.
 * <p>
 * The tracker is open from construction until {@link #close()}.
 *
 * @param <T> the service type
 */
public class FilteredServiceTracker<T> extends ServiceTracker<T, T> {

    /**
     * The value of the edition requirement for pages of the Ultimate edition.
     */
    private static final String ULTIMATE_EDITION = "ultimate_edition";

    private final LogService logger;
    private final IODLicenseService licenseService;
    private final IUserManager userManager;

    /**
     * @param context        the context of the tracking bundle
     * @param logger         where failures are logged; may be null
     * @param type           the service interface to track
     * @param licenseService the licence of this instance; when null only services that need no licence
     *                       are found
     * @param userManager    the users, to look up a user's role; may be null
     */
    public FilteredServiceTracker(final BundleContext context, final LogService logger, final Class<T> type,
                                  final IODLicenseService licenseService, final IUserManager userManager) {
        super(context, type.getName(), null);
        this.logger = logger;
        this.licenseService = licenseService;
        this.userManager = userManager;
        open();
    }

    /**
     * Finds the service for a request.
     *
     * @param match    properties the service must carry with equal values
     * @param userName the logged in user, "" for none
     * @return the service, or null when no service matches or the licence allows none
     */
    public T find(final Dictionary<String, Object> match, final String userName) {
        final ServiceReference<T>[] references = getServiceReferences();
        if (references == null) {
            return null;
        }
        // ServiceReference orders by ranking, then by age; highest first.
        Arrays.sort(references, Collections.reverseOrder());

        ServiceReference<T> chosen = null;
        for (final ServiceReference<T> reference : references) {
            if (!matches(reference, match) || !licenceAllows(reference)) {
                continue;
            }
            if (userAllows(reference, userName)) {
                chosen = reference;
                break;
            }
            if (chosen == null) {
                chosen = reference;
            }
        }

        if (chosen == null) {
            return null;
        }
        final T service = getService(chosen);
        if (service == null && logger != null) {
            logger.log(LogService.LOG_WARNING, "The service " + chosen + " went away while a request was routed to it.");
        }
        return service;
    }

    private static boolean matches(final ServiceReference<?> reference, final Dictionary<String, Object> match) {
        for (final Enumeration<String> keys = match.keys(); keys.hasMoreElements(); ) {
            final String key = keys.nextElement();
            final Object wanted = match.get(key);
            final Object value = reference.getProperty(key);
            if (value == null || !String.valueOf(value).equals(String.valueOf(wanted))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether the licence meets the service's "license" requirement (none given counts as an active
     * licence) and its edition requirement.
     */
    private boolean licenceAllows(final ServiceReference<?> reference) {
        final Object required = reference.getProperty(PageConstants.LICENSE_REQUIRED_KEY);
        final boolean licensed = licenseService != null && licenseService.isLicensed();

        if (PageConstants.NO_LICENSE.equals(required)) {
            // pages such as the login page are served whatever the licence
            return true;
        }
        if (PageConstants.INSTALLED_LICENSE.equals(required)) {
            if (!licensed && (licenseService == null || licenseService.getPlatformType() == null
                || licenseService.getPlatformType() == EPlatformType.UnLicensed)) {
                return false;
            }
        } else if (!licensed) {
            return false;
        }

        final Object edition = reference.getProperty(PageConstants.EDITION_REQUIRED_KEY);
        if (PageConstants.ENTERPRISE_EDITION.equals(edition)) {
            return licenseService.isEnterprise();
        }
        if (ULTIMATE_EDITION.equals(edition)) {
            return licenseService.isUltimate();
        }
        return true;
    }

    /**
     * Whether the user's role meets the service's "user" requirement.
     */
    private boolean userAllows(final ServiceReference<?> reference, final String userName) {
        final Object required = reference.getProperty(PageConstants.REQUIRED_USER_KEY);
        if (required == null || PageConstants.NO_LOGIN.equals(required) || PageConstants.REST_LOGIN.equals(required)) {
            return true;
        }
        if (userName == null || userName.length() == 0 || userManager == null) {
            return false;
        }
        // The user type is left to the user manager, which has held it in more than one package.
        if (userManager.getUser(userName) == null || userManager.getUser(userName).isDisabled()) {
            return false;
        }
        final Role role = userManager.getUser(userName).getRole();
        if (role == null) {
            return false;
        }
        final Role needed;
        if (PageConstants.ADMINISTRATOR.equals(required)) {
            needed = Role.Administrator;
        } else if (PageConstants.MANAGER.equals(required)) {
            needed = Role.InstanceAdministrator;
        } else {
            needed = Role.Observer;
        }
        return role.sameOrBetterThan(needed);
    }
}
