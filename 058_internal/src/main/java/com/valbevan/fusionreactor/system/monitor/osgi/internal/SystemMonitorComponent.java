/*
 * Publishes the system monitor as an OSGi plugin and adds its "System Resources" navigation
 * section. Declarative Services injects the log, metric, event, configuration and Sigar services.
 * When all of them are bound, activate builds a SystemMonitorPlugin from the configuration,
 * records the bundle's symbolic name and registers an IPluginService that hands out that plugin.
 * Deactivate removes the registration. getTocContributions builds the navigation tree, and the
 * settings link in that tree embeds the symbolic name that activate stored.
 */
package com.valbevan.fusionreactor.system.monitor.osgi.internal;

import com.valbevan.apm.metro.api.osgi.IMetroService;
import com.valbevan.fusionreactor.capi.ux.toc.IVisibilityAuthority;
import com.valbevan.fusionreactor.capi.ux.toc.TOCElement;
import com.valbevan.fusionreactor.capi.ux.toc.TOCItem;
import com.valbevan.fusionreactor.capi.ux.toc.TOCSection;
import com.valbevan.fusionreactor.osgi.pluginservice.IPluginService;
import com.valbevan.fusionreactor.plugin.IPlugin;
import com.valbevan.fusionreactor.plugin.caps.IUxTocContributor;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.service.sigar.SigarServiceManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Modified;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.hyperic.sigar.Sigar;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.log.LogService;

/**
 * Immediate, so it activates as soon as its references are satisfied rather than on first use.
 * With ConfigurationPolicy.IGNORE, configuration admin data never reaches this component.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service
public class SystemMonitorComponent implements IUxTocContributor {
    /**
     * Every reference is mandatory and unary, so the component is not activated until one instance
     * of each service is bound. That is why activate can call logService and use config without
     * null checks.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY, policy = ReferencePolicy.STATIC)
    private LogService logService = null;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IMetroService metroService;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private EventAdmin eventAdmin;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private ISMConfig config;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private Sigar sigar;

    public static final String CONFIG_PID = "com/valbevan/fusionreactor/system/monitor/osgi/internal/SystemMonitorComponent";
    private SystemMonitorPlugin systemMonitor;
    private ServiceRegistration serviceRegistration;
    private String symbolicName;

    protected void bindLogService(final LogService logService) {
        this.logService = logService;
    }

    /**
     * Clears the field only when the service being unbound is the one currently held, so a late
     * unbind of a replaced instance leaves a newer binding intact. The other unbind methods follow
     * the same rule.
     */
    protected void unbindLogService(final LogService service) {
        if (this.logService == service) {
            this.logService = null;
        }
    }

    protected void bindMetroService(final IMetroService metroService) {
        this.metroService = metroService;
    }

    protected void unbindMetroService(final IMetroService service) {
        if (this.metroService == service) {
            this.metroService = null;
        }
    }

    protected void bindEventAdmin(final EventAdmin eventAdmin) {
        this.eventAdmin = eventAdmin;
    }

    protected void unbindEventAdmin(final EventAdmin admin) {
        if (eventAdmin == admin) {
            eventAdmin = null;
        }
    }

    protected void bindConfig(ISMConfig config) {
        this.config = config;
    }

    protected void unbindConfig(ISMConfig config) {
        if (this.config == config) {
            this.config = null;
        }
    }

    protected void bindSigar(Sigar sigar) {
        this.sigar = sigar;
    }

    protected void unbindSigar(Sigar sigar) {
        if (this.sigar == sigar) {
            this.sigar = null;
        }
    }

    /**
     * Level 3 is the OSGi LogService info level and level 1 is the error level. A missing Sigar is
     * logged but does not stop startup.
     */
    @SuppressWarnings({"unused", "unchecked"})
    @Activate
    protected void activate(final ComponentContext componentContext) throws Throwable {
        if (!SigarServiceManager.sigarAvailable()) {
            logService.log(3, "Sigar unavailable - System Monitor starting without Sigar");
        }

        try {
            // The plugin is created before the service is registered, so getPlugin never returns
            // null once a caller can reach the registration.
            this.systemMonitor = new SystemMonitorPlugin(config);

            // Stored for getTocContributions, which adds it to the settings link. Until activate
            // has run, that link would contain "null".
            this.symbolicName = componentContext.getBundleContext().getBundle().getSymbolicName();

            // Registered with no service properties. The anonymous service reads the systemMonitor
            // field on each call rather than capturing a copy.
            this.serviceRegistration = componentContext.getBundleContext().registerService(IPluginService.class.getName(), new IPluginService() {

                @Override
                public IPlugin getPlugin() {
                    return systemMonitor;
                }
            }, null);

            logService.log(3, "System Monitor started");
        } catch (Throwable e) {
            logService.log(1, "Error while starting System Monitor", e);
            throw e;
        }
    }

    // Configuration is ignored by this component, so this is not actually called.
    @Modified
    protected void modified(final ComponentContext component) {
    }

    /**
     * Only the registration is removed. The systemMonitor and symbolicName fields keep their
     * values after deactivation.
     */
    @Deactivate
    protected void deactivate(final ComponentContext componentContext) {
        // Unregistering throws IllegalStateException if the registration is already invalid.
        try {
            if (this.serviceRegistration != null) {
                this.serviceRegistration.unregister();
            }
        } catch (final IllegalStateException e) {
            // The registration may already be gone while the bundle is stopping, so ignore it.
        }
    }

    /**
     * Returns a list with one element: the root section, which holds nine pages in the order they
     * are added below. Processes, Device Log and Settings carry an administrator-role minimum, so
     * they are hidden from users below that role, and the other six pages carry no visibility
     * rule.
     */
    @Override
    public List<TOCElement> getTocContributions() {
        final List<TOCElement> elementList = new ArrayList<TOCElement>();
        final TOCSection root = new TOCSection("System Resources", Constants.TOC_SECTION_ID);
        root.setIcon(Constants.TOC_SECTION_ID);
        elementList.add(root);

        final TOCItem serverInfo = new TOCItem("Server Info", "serverInfo", false, Link.reactorTocCommand("serverInfo", Constants.TOC_SECTION_ID), false);

        final TOCItem sysOver = new TOCItem("System Metrics", Constants.OVERVIEW_TOC_ID, false, Link.reactorTocCommand(Constants.OVERVIEW_TOC_ID, Constants.TOC_SECTION_ID), false);
        final TOCItem processes = new TOCItem("Processes", Constants.PROCESS_TOC_ID, false, Link.reactorTocCommand(Constants.PROCESS_TOC_ID, Constants.TOC_SECTION_ID), false);
        processes.setVisibilityAuthority(new IVisibilityAuthority.InstanceAdministratorRoleMinimum());
        final TOCItem cpu = new TOCItem("CPU", Constants.CPU_TOC_ID, false, Link.reactorTocCommand(Constants.CPU_TOC_ID, Constants.TOC_SECTION_ID), false);
        final TOCItem memPage = new TOCItem("System Memory", Constants.MEM_TOC_ID, false, Link.reactorTocCommand(Constants.MEM_TOC_ID, Constants.TOC_SECTION_ID), false);
        final TOCItem netPage = new TOCItem("Network Usage", Constants.NET_TOC_ID, false, Link.reactorTocCommand(Constants.NET_TOC_ID, Constants.TOC_SECTION_ID), false);
        final TOCItem disk = new TOCItem("Disk", Constants.DISK_TOC_ID, false, Link.reactorTocCommand(Constants.DISK_TOC_ID, Constants.TOC_SECTION_ID), false);
        final TOCItem deviceLog = new TOCItem("Device Log", Constants.DEVICE_LOG_TOC_ID, false, Link.reactorTocCommand(Constants.DEVICE_LOG_TOC_ID, Constants.TOC_SECTION_ID), false);
        deviceLog.setVisibilityAuthority(new IVisibilityAuthority.InstanceAdministratorRoleMinimum());

        // Unlike the other links, this one passes an extra "&id=" argument with this bundle's
        // symbolic name, so the settings page can tell which plugin to configure.
        final TOCItem settingsPage = new TOCItem("Settings", Constants.SETTINGS_TOC_ID, false, Link.reactorTocCommand(Constants.SETTINGS_TOC_ID, "&id=" + symbolicName, Constants.TOC_SECTION_ID), false);
        settingsPage.setVisibilityAuthority(new IVisibilityAuthority.InstanceAdministratorRoleMinimum());

        root.add(serverInfo);
        root.add(sysOver);
        root.add(processes);
        root.add(cpu);
        root.add(memPage);
        root.add(netPage);
        root.add(disk);
        root.add(deviceLog);
        root.add(settingsPage);
        // Sets the section's placement among other contributors' sections, using an ordinal of 1
        // and the position name "logging".
        root.setPositionOrdinal(1);
        root.setPositionName("logging");

        return elementList;
    }

}
