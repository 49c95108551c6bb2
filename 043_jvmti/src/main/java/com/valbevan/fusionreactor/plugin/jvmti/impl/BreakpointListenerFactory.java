package com.valbevan.fusionreactor.plugin.jvmti.impl;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.valbevan.fusionreactor.plugin.jvmti.IActivatable;
import com.valbevan.fusionreactor.plugin.jvmti.IBreakpointListener;
import com.valbevan.fusionreactor.plugin.jvmti.IBreakpointListenerFactory;
import com.valbevan.fusionreactor.plugin.jvmti.IBreakpointRegistration;
import com.valbevan.fusionreactor.plugin.jvmti.IController;
import com.valbevan.fusionreactor.plugin.jvmti.ITrigger;
import com.valbevan.fusionreactor.plugin.jvmti.OSGIConstants;
import com.valbevan.fusionreactor.plugin.jvmti.conf.FileGsonSerializer;
import com.valbevan.fusionreactor.plugin.jvmti.log.Log;
import com.valbevan.fusionreactor.plugin.jvmti.trigger.CFFunctionEntryTrigger;
import com.valbevan.fusionreactor.plugin.jvmti.trigger.ExceptionTrigger;
import com.valbevan.fusionreactor.plugin.jvmti.trigger.FieldTrigger;
import com.valbevan.fusionreactor.plugin.jvmti.trigger.LineTrigger;
import com.valbevan.fusionreactor.plugin.jvmti.trigger.MethodEntryTrigger;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.ComponentContext;

/**
 * Creates the breakpoints the pages ask for: hands each trigger and listener to the
 * {@link IController}, publishes the registration as an {@link IBreakpointRegistration} service
 * (the pages find breakpoints by its properties: trigger class, enabled, filename, linenumber,
 * classname, fieldname, methodname) and keeps the list of breakpoints, with their enabled state,
 * in ConfigurationAdmin under PID so that they are set again after a restart. Triggers and
 * listeners are stored with Gson, by their {@code @Expose} fields and their class names.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(IBreakpointListenerFactory.class)
public class BreakpointListenerFactory implements IBreakpointListenerFactory, PropertyChangeListener {

    public static final String PID = "com/valbevan/fusionreactor/plugin/jvmti/Breakpoints";
    public static final String CFG_BREAKPOINTS_KEY = "breakpoints";

    private static final String CLASS = "class";
    private static final String DATA = "data";

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected IController controller;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected ConfigurationAdmin configurationAdmin;

    protected ComponentContext context;
    protected Configuration config;

    /**
     * The registrations made here, in the order they were made.
     */
    private final List<BreakpointRegistration> registrations = new CopyOnWriteArrayList<BreakpointRegistration>();

    /**
     * True while the stored breakpoints are set again, so that this does not store them anew.
     */
    private volatile boolean loading;

    @Activate
    protected void activate(ComponentContext componentContext) throws IOException {
        this.context = componentContext;
        this.config = configurationAdmin.getConfiguration(PID, null);
        load();
    }

    @Deactivate
    protected void deactivate(ComponentContext componentContext) {
        // The breakpoints are taken out of the controller but stay stored, so they come back on
        // the next activation.
        for (BreakpointRegistration registration : registrations) {
            unregister(registration, false);
        }
        registrations.clear();
        this.context = null;
    }

    @Override
    public IBreakpointRegistration register(ITrigger trigger, IBreakpointListener listener, boolean enabled) {
        if (trigger == null) {
            throw new IllegalArgumentException("trigger is null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        BreakpointRegistration registration = (BreakpointRegistration) controller.setBreakpoint(trigger, listener,
                enabled);
        if (enabled && listener instanceof IActivatable && context != null) {
            ((IActivatable) listener).activate(context);
        }
        ComponentContext ctx = context;
        if (ctx != null) {
            Dictionary<String, Object> props = serviceProperties(trigger, registration.isEnabled());
            ServiceRegistration serviceRegistration = ctx.getBundleContext().registerService(
                    IBreakpointRegistration.class.getName(), registration, props);
            registration.setRegistration(serviceRegistration, props);
        }
        registration.addPropertyChangeListener(this);
        registrations.add(registration);
        save();
        return registration;
    }

    @Override
    public void remove(IBreakpointRegistration iBreakpointRegistration) {
        if (!(iBreakpointRegistration instanceof BreakpointRegistration)) {
            return;
        }
        BreakpointRegistration registration = (BreakpointRegistration) iBreakpointRegistration;
        if (registrations.remove(registration)) {
            unregister(registration, true);
            save();
        }
    }

    /**
     * Takes a registration out of the controller and withdraws its service; on removal the
     * listener is also uninstalled.
     */
    private void unregister(BreakpointRegistration registration, boolean uninstall) {
        registration.removePropertyChangeListener(this);
        IBreakpointListener listener = registration.getListener();
        if (listener instanceof IActivatable && context != null) {
            if (registration.isEnabled()) {
                ((IActivatable) listener).deactivate(context);
            }
            if (uninstall) {
                ((IActivatable) listener).uninstall(context);
            }
        }
        controller.removeBreakpoint(registration);
        ServiceRegistration serviceRegistration = registration.getServiceRegistration();
        registration.setRegistration(null, null);
        if (serviceRegistration != null) {
            try {
                serviceRegistration.unregister();
            } catch (IllegalStateException e) {
                // already gone with the bundle
            }
        }
    }

    /**
     * The service properties the pages filter breakpoints on.
     */
    protected Dictionary<String, Object> serviceProperties(ITrigger trigger, boolean enabled) {
        Dictionary<String, Object> props = new Hashtable<String, Object>();
        props.put(OSGIConstants.TRIGGER, trigger.getClass().getName());
        props.put(OSGIConstants.ENABLED, enabled);
        if (trigger instanceof LineTrigger) {
            LineTrigger line = (LineTrigger) trigger;
            props.put(OSGIConstants.FILENAME, line.getFilename());
            props.put(OSGIConstants.LINE_NUMBER, line.getLineNumber());
        } else if (trigger instanceof ExceptionTrigger) {
            props.put(OSGIConstants.CLASS_NAME, ((ExceptionTrigger) trigger).getClassname());
        } else if (trigger instanceof FieldTrigger) {
            FieldTrigger field = (FieldTrigger) trigger;
            props.put(OSGIConstants.CLASS_NAME, field.getClassname());
            props.put(OSGIConstants.FIELD_NAME, field.getFieldName());
        } else if (trigger instanceof MethodEntryTrigger) {
            MethodEntryTrigger method = (MethodEntryTrigger) trigger;
            props.put(OSGIConstants.CLASS_NAME, method.getClassname());
            props.put(OSGIConstants.METHOD_NAME, method.getMethodName());
        } else if (trigger instanceof CFFunctionEntryTrigger) {
            CFFunctionEntryTrigger function = (CFFunctionEntryTrigger) trigger;
            props.put(OSGIConstants.FILENAME, function.getFilename());
            props.put(OSGIConstants.METHOD_NAME, function.getFunctionName());
        }
        return props;
    }

    /**
     * A breakpoint was switched on or off: its state is stored.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if ("enabled".equals(evt.getPropertyName())) {
            save();
        }
    }

    /**
     * Sets the stored breakpoints again; one that cannot be read is logged and left out.
     */
    protected void load() {
        if (config == null) {
            return;
        }
        Dictionary configuration = config.getProperties();
        if (configuration == null) {
            return;
        }
        String json = (String) configuration.get(CFG_BREAKPOINTS_KEY);
        if (json == null || json.isEmpty()) {
            return;
        }
        Gson gson = createGson(getClass().getClassLoader());
        loading = true;
        try {
            JsonArray stored = new JsonParser().parse(json).getAsJsonArray();
            for (JsonElement element : stored) {
                try {
                    JsonObject entry = element.getAsJsonObject();
                    ITrigger trigger = gson.fromJson(entry.get("trigger"), ITrigger.class);
                    IBreakpointListener listener = gson.fromJson(entry.get("listener"), IBreakpointListener.class);
                    boolean enabled = entry.get("enabled").getAsBoolean();
                    register(trigger, listener, enabled);
                } catch (RuntimeException e) {
                    Log.logError("Cannot restore breakpoint " + element, e);
                }
            }
        } catch (RuntimeException e) {
            Log.logError("Cannot read the stored breakpoints", e);
        } finally {
            loading = false;
        }
    }

    /**
     * Stores the breakpoints and their enabled state.
     */
    @SuppressWarnings("unchecked")
    protected synchronized void save() {
        if (config == null || loading) {
            return;
        }
        Gson gson = createGson(getClass().getClassLoader());
        JsonArray stored = new JsonArray();
        for (BreakpointRegistration registration : new ArrayList<BreakpointRegistration>(registrations)) {
            JsonObject entry = new JsonObject();
            entry.add("trigger", gson.toJsonTree(registration.getTrigger(), ITrigger.class));
            entry.add("listener", gson.toJsonTree(registration.getListener(), IBreakpointListener.class));
            entry.addProperty("enabled", registration.isEnabled());
            stored.add(entry);
        }
        Dictionary configuration = config.getProperties();
        if (configuration == null) {
            configuration = new Properties();
        }
        configuration.put(CFG_BREAKPOINTS_KEY, gson.toJson(stored));
        try {
            config.update(configuration);
        } catch (IOException e) {
            Log.logError("Failed to store the breakpoints", e);
        }
    }

    /**
     * Gson for triggers and listeners: only {@code @Expose} fields, and fields declared as
     * {@link ITrigger} or {@link IBreakpointListener} (a wrapped listener, for example) written
     * with their class name so that they can be read back.
     */
    public static Gson createGson(ClassLoader loader) {
        GsonBuilder builder = new GsonBuilder();
        builder.excludeFieldsWithoutExposeAnnotation();
        builder.registerTypeAdapter(File.class, new FileGsonSerializer());
        builder.registerTypeAdapter(ITrigger.class, new ClassNameAdapter(loader));
        builder.registerTypeAdapter(IBreakpointListener.class, new ClassNameAdapter(loader));
        return builder.create();
    }

    /**
     * Writes an object as {"class": name, "data": fields} and reads it back as that class.
     */
    private static class ClassNameAdapter implements JsonSerializer<Object>, JsonDeserializer<Object> {

        private final ClassLoader loader;

        ClassNameAdapter(ClassLoader loader) {
            this.loader = loader;
        }

        @Override
        public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext ctx) {
            JsonObject object = new JsonObject();
            object.addProperty(CLASS, src.getClass().getName());
            object.add(DATA, ctx.serialize(src, src.getClass()));
            return object;
        }

        @Override
        public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext ctx)
                throws JsonParseException {
            JsonObject object = json.getAsJsonObject();
            String className = object.get(CLASS).getAsString();
            try {
                Class<?> clazz = Class.forName(className, true, loader);
                return ctx.deserialize(object.get(DATA), clazz);
            } catch (ClassNotFoundException e) {
                throw new JsonParseException("Unknown class " + className, e);
            }
        }
    }

    protected void bindController(IController controller) {
        this.controller = controller;
    }

    protected void unbindController(IController controller) {
        if (this.controller == controller) {
            this.controller = null;
        }
    }

    protected void bindConfigurationAdmin(ConfigurationAdmin configurationAdmin) {
        this.configurationAdmin = configurationAdmin;
    }

    protected void unbindConfigurationAdmin(ConfigurationAdmin configurationAdmin) {
        if (this.configurationAdmin == configurationAdmin) {
            this.configurationAdmin = null;
        }
    }
}
