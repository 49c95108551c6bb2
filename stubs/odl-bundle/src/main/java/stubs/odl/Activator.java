/*
 * Stand-in for the licence server: a bundle (fusionreactor-odl-bundle) that ALWAYS refuses.
 * It registers the licence services the framework host, the core and the plugins look up, and
 * every one of them answers "unlicensed". It holds no key, contacts nothing, and never activates.
 */
package stubs.odl;

import com.valbevan.fusionreactor.capi.license.ILicense;
import com.valbevan.fusionreactor.capi.license.ISessionProvider;
import com.valbevan.fusionreactor.osgi.configuration.ILicenseAccess;
import com.valbevan.fusionreactor.osgi.fwh.IFrameworkLicenseService;
import com.valbevan.fusionreactor.plugin.api.IODLicenseService;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Registers one {@link RefusingLicenseService} when the bundle starts, so the services are in
 * place before FrameworkHost.startup looks for them at start level 2. The framework unregisters
 * them when the bundle stops.
 */
public class Activator implements BundleActivator {

    public void start(BundleContext context) {
        RefusingLicenseService service = new RefusingLicenseService();

        // FrameworkHost.startup wants exactly one IFrameworkLicenseService matching (ODL=true).
        Dictionary<String, Object> odl = new Hashtable<String, Object>();
        odl.put("ODL", "true");
        context.registerService(IFrameworkLicenseService.class.getName(), service, odl);

        context.registerService(new String[] {
            IODLicenseService.class.getName(),
            ILicense.class.getName(),
            ILicenseAccess.class.getName(),
            ISessionProvider.class.getName()
        }, service, null);
    }

    public void stop(BundleContext context) {
    }
}
