package com.valbevan.fusionreactor.core.transit;

import com.valbevan.apm.transit.api.Context;
import com.valbevan.apm.transit.api.IContextRenderer;
import com.valbevan.apm.transit.api.IGlobalPropertyKeys;
import com.valbevan.apm.transit.api.ITransactionClosedListener;
import com.valbevan.apm.transit.api.ITransactionErrorListener;
import com.valbevan.apm.transit.api.ITransactionLifecycleListener;
import com.valbevan.apm.transit.api.ITransactionRenderer;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.api.gate.ITransactionGate;
import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.api.osgi.ITransitService;
import com.valbevan.apm.transit.impl.ApplicationNamingService;
import com.valbevan.apm.transit.impl.TransactionNamingService;
import com.valbevan.apm.transit.impl.Transit;
import com.valbevan.fusionreactor.config.Configuration;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.plugin.caps.interposer.ITransactionStreamInterposerFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Hashtable;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.References;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;

/**
 * The transaction engine ({@link Transit}) as the core's OSGi component: it is registered as {@link ITransit} and
 * {@link ITransitService}, and on activation handed to the agent side through
 * {@link AgentImplementationHook#setTransit(ITransit)}, so the instrumented code and the plugins use the same engine.
 *
 * <p>
 * The whiteboard services reach the engine here: the {@link ITransactionLifecycleListener},
 * {@link ITransactionClosedListener} and {@link ITransactionErrorListener} services, the {@link ITransactionGate}s and
 * the {@link ITransactionStreamInterposerFactory}s. A renderer is looked up when asked for: the
 * {@link ITransactionRenderer} or {@link IContextRenderer} service whose "__transit_service_filter" (a
 * {@link Filter}, or its text) matches the property "__transit_txn_flavor" set to the flavor (or the context id), or
 * else whose own "__transit_txn_flavor" property is that flavor; the highest ranked wins.
 * </p>
 *
 * <p>
 * The naming takes its defaults from the core configuration: "application.name" and "application.auto_naming",
 * "transaction.name" and "transaction.auto_naming" (automatic naming is on unless set to false).
 * </p>
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service({ITransit.class, ITransitService.class})
@References({
    @Reference(name = "lifecycleListener", referenceInterface = ITransactionLifecycleListener.class,
               cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE, policy = ReferencePolicy.DYNAMIC,
               bind = "bindLifecycleListener", unbind = "unbindLifecycleListener"),
    @Reference(name = "closedListener", referenceInterface = ITransactionClosedListener.class,
               cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE, policy = ReferencePolicy.DYNAMIC,
               bind = "bindClosedListener", unbind = "unbindClosedListener"),
    @Reference(name = "errorListener", referenceInterface = ITransactionErrorListener.class,
               cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE, policy = ReferencePolicy.DYNAMIC,
               bind = "bindErrorListener", unbind = "unbindErrorListener"),
    @Reference(name = "gate", referenceInterface = ITransactionGate.class,
               cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE, policy = ReferencePolicy.DYNAMIC,
               bind = "bindGate", unbind = "unbindGate"),
    @Reference(name = "interposerFactory", referenceInterface = ITransactionStreamInterposerFactory.class,
               cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE, policy = ReferencePolicy.DYNAMIC,
               bind = "bindInterposerFactory", unbind = "unbindInterposerFactory")
})
public class TransitComponent extends Transit implements ITransitService {

    private volatile BundleContext bundleContext;

    public TransitComponent() {
        setApplicationNamingService(new ApplicationNamingService(this) {
            protected String getDefaultName() {
                String name = setting("application.name");
                return name == null || name.trim().length() == 0 ? super.getDefaultName() : name;
            }

            public boolean isAutoNamingEnabled() {
                return !"false".equalsIgnoreCase(setting("application.auto_naming"));
            }
        });
        setTransactionNamingService(new TransactionNamingService(this) {
            protected String getDefaultName() {
                String name = setting("transaction.name");
                return name == null || name.trim().length() == 0 ? super.getDefaultName() : name;
            }

            public boolean isAutoNamingEnabled() {
                return !"false".equalsIgnoreCase(setting("transaction.auto_naming"));
            }
        });
    }

    /**
     * @return the value of the key in the core configuration, or null while there is none
     */
    private static String setting(String key) {
        Configuration configuration = FusionReactor.configuration;
        return configuration == null ? null : configuration.getStringValue(key);
    }

    @Activate
    protected void activate(ComponentContext context) {
        bundleContext = context.getBundleContext();
        AgentImplementationHook.setTransit(this);
    }

    @Deactivate
    protected void deactivate(ComponentContext context) {
        if (AgentImplementationHook.getTransit() == this) {
            AgentImplementationHook.setTransit(null);
        }
        bundleContext = null;
    }

    public ITransit service() {
        return this;
    }

    @Override
    public ITransactionRenderer getRenderer(String flavour) {
        return findRenderer(ITransactionRenderer.class, flavour);
    }

    @Override
    public IContextRenderer getRenderer(Context c) {
        if (c == null) {
            return null;
        }
        IContextRenderer renderer = findRenderer(IContextRenderer.class, c.getId());
        return renderer != null ? renderer : findRenderer(IContextRenderer.class, c.getClass().getName());
    }

    /**
     * @return the highest ranked service of the type that renders the flavor, or null
     */
    private <T> T findRenderer(Class<T> type, String flavor) {
        BundleContext context = bundleContext;
        if (context == null || flavor == null) {
            return null;
        }
        ServiceReference[] references;
        try {
            references = context.getServiceReferences(type.getName(), null);
        } catch (InvalidSyntaxException e) {
            return null;
        } catch (IllegalStateException e) {
            // the core is stopping
            return null;
        }
        if (references == null) {
            return null;
        }
        // ServiceReference orders by ranking, the highest last
        Arrays.sort(references, Collections.reverseOrder());
        Dictionary<String, Object> properties = new Hashtable<String, Object>();
        properties.put(IGlobalPropertyKeys.PK_TXN_FLAVOR, flavor);
        for (ServiceReference reference : references) {
            if (!renders(context, reference, properties, flavor)) {
                continue;
            }
            Object service = context.getService(reference);
            if (service == null) {
                continue;
            }
            context.ungetService(reference);
            if (type.isInstance(service)) {
                return type.cast(service);
            }
        }
        return null;
    }

    private static boolean renders(BundleContext context, ServiceReference reference, Dictionary<String, Object> properties,
                                   String flavor) {
        Object filter = reference.getProperty(IGlobalPropertyKeys.PK_SVC_FILTER);
        if (filter instanceof Filter) {
            return ((Filter) filter).match(properties);
        }
        if (filter instanceof String) {
            try {
                return context.createFilter((String) filter).match(properties);
            } catch (InvalidSyntaxException e) {
                return false;
            }
        }
        return flavor.equals(reference.getProperty(IGlobalPropertyKeys.PK_TXN_FLAVOR));
    }

    protected void bindLifecycleListener(ITransactionLifecycleListener listener) {
        addLifecycleListener(listener);
    }

    protected void unbindLifecycleListener(ITransactionLifecycleListener listener) {
        removeLifecycleListener(listener);
    }

    protected void bindClosedListener(ITransactionClosedListener listener) {
        addClosedListener(listener);
    }

    protected void unbindClosedListener(ITransactionClosedListener listener) {
        removeClosedListener(listener);
    }

    protected void bindErrorListener(ITransactionErrorListener listener) {
        addErrorListener(listener);
    }

    protected void unbindErrorListener(ITransactionErrorListener listener) {
        removeErrorListener(listener);
    }

    protected void bindGate(ITransactionGate gate) {
        addGate(gate);
    }

    protected void unbindGate(ITransactionGate gate) {
        removeGate(gate);
    }

    protected void bindInterposerFactory(ITransactionStreamInterposerFactory factory) {
        addInterposerFactory(factory);
    }

    protected void unbindInterposerFactory(ITransactionStreamInterposerFactory factory) {
        removeInterposerFactory(factory);
    }
}
