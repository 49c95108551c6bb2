package com.valbevan.fusionreactor.plugin.transitrenderers.context;

import com.valbevan.apm.transit.api.IContextRenderer;

import java.util.Dictionary;

import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;

/**
 * The base of a context renderer: an OSGi component that, once activated, registers itself as an
 * {@link IContextRenderer} with the service properties of {@link #getDictionary()}, and withdraws
 * itself when deactivated.
 * <p>
 * A subclass renders one kind of transaction context ({@link IContextRenderer#getTabPage}) and
 * says which in its dictionary: the property "__transit_service_filter" holds a
 * {@link org.osgi.framework.Filter} on the transaction property "__transit_txn_flavor", for example
 * <code>(__transit_txn_flavor=my.ContextClass)</code>, so that only contexts of that flavor are
 * handed to it. The component context is set before {@link #getDictionary()} is called, so the
 * subclass may build the filter with {@link #getComponentContext()}.
 */
public abstract class BaseContextRenderer implements IContextRenderer {

    private ComponentContext componentContext;

    private ServiceRegistration registration;

    /**
     * @return the service properties this renderer is registered with
     */
    protected abstract Dictionary<String, Object> getDictionary();

    /**
     * @return the component context, set while the component is active; null otherwise
     */
    protected ComponentContext getComponentContext() {
        return componentContext;
    }

    /**
     * Registers the renderer as an {@link IContextRenderer}.
     */
    protected void activate(ComponentContext context) {
        this.componentContext = context;
        registration = context.getBundleContext().registerService(IContextRenderer.class.getName(), this, getDictionary());
    }

    /**
     * Withdraws the renderer.
     */
    protected void deactivate(ComponentContext context) {
        ServiceRegistration reg = registration;
        registration = null;
        if (reg != null) {
            try {
                reg.unregister();
            } catch (IllegalStateException e) {
                // already unregistered with the bundle
            }
        }
        this.componentContext = null;
    }
}
