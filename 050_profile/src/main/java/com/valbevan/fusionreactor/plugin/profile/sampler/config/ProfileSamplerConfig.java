/*
 * Holds the profiling sampler settings as an OSGi Declarative Services component whose values live
 * in ConfigurationAdmin under PID. On activation it fetches that Configuration, writes a full set
 * of defaults when the stored dictionary is null or empty, and then loads each key into a volatile
 * field. Getters read only those fields; each setter returns early when the value is unchanged,
 * otherwise stores the field, rewrites all seven keys through update(), and for every setting
 * except filters sends an EventAdmin event carrying the new value. The three mandatory references
 * are bound before activate runs, and activate, the setters and update rely on them.
 */
package com.valbevan.fusionreactor.plugin.profile.sampler.config;

import com.valbevan.fusionreactor.plugin.profile.sampler.event.MaxDurationForThreadConfigEvent;
import com.valbevan.fusionreactor.plugin.profile.sampler.event.MaxDurationForTxnConfigEvent;
import com.valbevan.fusionreactor.plugin.profile.sampler.event.MinSamplesEvent;
import com.valbevan.fusionreactor.plugin.profile.sampler.event.MinTxnDurationConfigEvent;
import com.valbevan.fusionreactor.plugin.profile.sampler.event.SampleRateConfigEvent;
import com.valbevan.fusionreactor.plugin.profile.sampler.event.SlowTransactionActivationEvent;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Properties;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.log.LogService;

/**
 * The class is used to manage sampler configuration options
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(value = { IProfileSamplerConfig.class })
public class ProfileSamplerConfig implements IProfileSamplerConfig {

    // Key under which ConfigurationAdmin stores these settings; activate passes it to
    // getConfiguration with a null location.
    public static final String                 PID                            = "com/valbevan/fusionreactor/plugin/profilesampler/ProfileSamplerConfig";

    /**
     * interval between samples
     */
    public static final String                 PROFILE_SAMPLE_RATE            = "profile.sampler.rate";

    /**
     * enabled flag for slow transaction profiling
     */
    public static final String                 SLOW_TXN_ENABLED               = "profile.sampler.slow.txn";

    /**
     * minimum transaction duration before it is recorded
     */
    public static final String                 PROFILE_MIN_DURATION           = "profile.sampler.txn.duration";

    /**
     * maximum duration for a profile before stopping and processing it
     */
    public static final String                 PROFILE_MAX_DURATION_FOR_THREAD  = "profile.sampler.max.duration.thread";
    
    // Transaction counterpart of the per-thread maximum; each has its own field, setter and event
    // type.
    public static final String                 PROFILE_MAX_DURATION_FOR_TXN   = "profile.sampler.max.duration.txn";

    // Profile Filters
    public static final String PROFILE_FILTERS = "profile.filters";

     
    /**
     * Minimum samples before applying filters
     */
    public static final String                 PROFILE_MIN_SAMPLES           = "profile.sampler.min.samples";

    
    
    // Injected through the bind and unbind methods at the end of the class; being mandatory and
    // unary, the component is only active while exactly one is bound.
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private ConfigurationAdmin configurationAdmin;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private EventAdmin         eventAdmin;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private LogService         logService;

    protected ComponentContext context;
    // Configuration object for PID, null until activate; load reads its properties and update
    // writes them back.
    protected Configuration    config;

    // These initial values only survive where load finds a key missing; a fresh configuration gets
    // the setupDefaults values instead, so the sample rate becomes 200 rather than 100.
    private volatile long      profileSampleRate = 100;
    private volatile boolean   profileSlowTxnEnabled = true;
    private volatile long      profileMinTxnDuration = 3000;
    private volatile long      profileMinSamples = -1;
    private volatile long      profileMaxDurationForThread = 60000;    
    private volatile long      profileMaxDurationForTxn = 60000;
    // Starts non-null because setFilters calls equals on the current value.
    private volatile String    profileFilters = "";

    @Activate
    protected void activate(ComponentContext componentContext) throws IOException {
        // Order matters: the configuration must be fetched before initConfiguration, which reads
        // and possibly updates it.
        this.context = componentContext;
        // read the configuration and store it in the config object
        this.config = this.configurationAdmin.getConfiguration(PID, null);
        // ensure the config is properly initialised
        initConfiguration();
    }

    @Deactivate
    protected void deactivate(ComponentContext context) {
        // When a component is deactivated, OSGI will remove its registered services from the service registry
    }

    /**
     * Check that the config is initialised and load it.
     *
     * @throws IOException In case of an issue communicating with the configuration store
     */
    protected void initConfiguration() throws IOException {
        // ConfigurationAdmin returns null properties for a configuration that has never been
        // updated, which is the first-run case.
        Dictionary configuration = this.config.getProperties();
        // check the config is initialised
        if (configuration == null || configuration.isEmpty()) {
            // Defaults are written only on first run or after the stored dictionary was emptied;
            // existing values are never overwritten here.
            setupDefaults();
        }
        // Runs in both cases, so after setupDefaults the fields come from the freshly written
        // defaults.
        load();
    }

    // Writes every key at once, with boxed Boolean, Long and String values of the types load casts
    // to; the L suffixes matter, since an Integer here would fail load's Long casts.
    protected void setupDefaults() throws IOException {
        // Properties is a Hashtable and therefore a Dictionary, which is what Configuration.update
        // accepts.
        Dictionary configuration = new Properties();
        configuration.put(SLOW_TXN_ENABLED, true);
        configuration.put(PROFILE_MIN_SAMPLES, -1L);
        configuration.put(PROFILE_MAX_DURATION_FOR_THREAD, 60000L);
        configuration.put(PROFILE_MAX_DURATION_FOR_TXN, 60000L);
        configuration.put(PROFILE_MIN_DURATION, 3000L);
        configuration.put(PROFILE_SAMPLE_RATE, 200L);
        configuration.put(PROFILE_FILTERS, "");
        this.config.update(configuration);
    }

    // Synchronized with update so a load cannot read the dictionary while a save is rewriting it.
    private synchronized void load() {
        Dictionary configuration = this.config.getProperties();
        // slow transaction enabled
        try {
            // A missing key yields null and leaves the field as it is.
            Boolean slowEnabled = (Boolean) configuration.get(SLOW_TXN_ENABLED);
            if (slowEnabled != null) {
                // If the stored value is another type, for example the string "false", the cast
                // fails and the catch sets the flag to true.
                this.profileSlowTxnEnabled = slowEnabled;
            }
        } catch( ClassCastException cce) {
            // if we cannot cast, assume true
            this.profileSlowTxnEnabled = true;
        }

        // minimum duration for a transaction
        Long minDuration = (Long) configuration.get(PROFILE_MIN_DURATION);
        // Each remaining key follows the same pattern: a null value keeps the current field, a
        // present value replaces it.
        if (minDuration != null) {
            this.profileMinTxnDuration = minDuration;
        }
        
        // the rate in ms between sampling intervals
        Long sampleRate = (Long) configuration.get(PROFILE_SAMPLE_RATE);
        if (sampleRate != null) {
            this.profileSampleRate = sampleRate;
        }
        
        // the maximum number in ms before a single thread profile is sent for analysis 
        Long maxDurationThread = (Long) configuration.get(PROFILE_MAX_DURATION_FOR_THREAD);
        if (maxDurationThread != null) {
            this.profileMaxDurationForThread = maxDurationThread;
        }
        
        // the maximum number in ms before a transaction is sent for analysis
        Long maxDurationTxn = (Long) configuration.get(PROFILE_MAX_DURATION_FOR_TXN);
        if (maxDurationTxn != null) {
            this.profileMaxDurationForTxn= maxDurationTxn;
        }
        
        // profile filter 
        String filters = (String) configuration.get(PROFILE_FILTERS);
        if (filters != null) {
            this.profileFilters= filters;
        }
        
        // min samples before applying filters
        Long minSamples = (Long) configuration.get(PROFILE_MIN_SAMPLES);
        if (minSamples != null) {
            this.profileMinSamples = minSamples;
        }
    }

    // Rewrites all seven keys from the current fields, not just the one that changed, so one
    // setter call persists every setting.
    private synchronized void update() {
        try {
            Dictionary configuration = this.config.getProperties();
            configuration.put(SLOW_TXN_ENABLED, this.profileSlowTxnEnabled);
            configuration.put(PROFILE_MIN_SAMPLES, this.profileMinSamples);
            configuration.put(PROFILE_MIN_DURATION, this.profileMinTxnDuration);
            configuration.put(PROFILE_SAMPLE_RATE, this.profileSampleRate);
            configuration.put(PROFILE_MAX_DURATION_FOR_THREAD, this.profileMaxDurationForThread);
            configuration.put(PROFILE_MAX_DURATION_FOR_TXN, this.profileMaxDurationForTxn);
            configuration.put(PROFILE_FILTERS, this.profileFilters);
            // On IOException the field keeps its new value in memory but the stored configuration
            // stays as it was; the error is only logged.
            this.config.update(configuration);
        }
        catch (IOException ioe) {
            logService.log(LogService.LOG_ERROR, "Cannot save ProfileSamplerConfig", ioe);
        }
    }

    @Override
    public void setProfileSlowTransactions(boolean enabled) {
        // Early return means an unchanged value causes neither a write to ConfigurationAdmin nor
        // an event.
        if (this.profileSlowTxnEnabled == enabled) {
            return;
        }

        this.profileSlowTxnEnabled = enabled;
        // Persisting happens before the event, so a listener that reads the stored configuration
        // on receipt sees the new value.
        update();
        // fire an event to notify listeners
        fireActivationEvent();
    }

    @Override
    public boolean isProfileSlowTransactions() {
        return profileSlowTxnEnabled;
    }

    // The event is built from the field at send time rather than from the setter's argument.
    private void fireActivationEvent() {
        Event event = SlowTransactionActivationEvent.newActivationEvent(profileSlowTxnEnabled);
        // sendEvent is synchronous, so the setter returns only after the event has been delivered
        // to the handlers.
        eventAdmin.sendEvent(event);
    }

    @Override
    public long getProfileSampleRate() {
        return this.profileSampleRate;
    }

    @Override
    public void setProfileMaxDurationForThread( long profileMaxDuration) {
        // Same pattern as the other setters: compare, store, persist, then notify with the new
        // per-thread maximum.
        if (this.profileMaxDurationForThread == profileMaxDuration) {
            return;
        }

        this.profileMaxDurationForThread = profileMaxDuration;
        update();
        // fire an event to notify listeners
        fireProfileMaxDurationForThreadEvent();
    }
    
    
    @Override
    public long getProfileMaxDurationForThread() {
        return this.profileMaxDurationForThread;
    }

    
    @Override
    public void setProfileSampleRate(long profileSampleRate) {
        // For example, changing the rate from 200 to 100 persists 100 and then sends a
        // SampleRateConfigEvent carrying 100; setting 100 again does nothing.
        if (this.profileSampleRate == profileSampleRate) {
            return;
        }

        this.profileSampleRate = profileSampleRate;
        update();
        // fire an event to notify listeners
        fireProfileSampleRateEvent();
    }

    @Override
    public long getProfileMinTxnDuration() {
        return this.profileMinTxnDuration;
    }

    @Override
    public void setProfileMinTxnDuration(long profileMinTxnDuration) {
        // Equal values return early; otherwise persist and send a MinTxnDurationConfigEvent.
        if (this.profileMinTxnDuration == profileMinTxnDuration) {
            return;
        }

        this.profileMinTxnDuration = profileMinTxnDuration;
        update();
        // fire an event to notify listeners
        fireProfileMinTxnDurationEvent();
    }

    @Override
    public void setProfileMaxDurationForTxn( long profileMaxDuration) {
        // Equal values return early; otherwise persist and send a MaxDurationForTxnConfigEvent.
        if (this.profileMaxDurationForTxn == profileMaxDuration) {
            return;
        }

        this.profileMaxDurationForTxn = profileMaxDuration;
        update();
        // fire an event to notify listeners
        fireProfileMaxDurationForTxnEvent();
    }
    
    @Override
    public long getProfileMaxDurationForTxn() {
        return this.profileMaxDurationForTxn;
    }

    private void fireProfileMinTxnDurationEvent() {
        Event event = MinTxnDurationConfigEvent.newMinTxnDurationConfigEvent(profileMinTxnDuration);
        eventAdmin.sendEvent(event);
    }

    private void fireProfileSampleRateEvent() {
        Event event = SampleRateConfigEvent.newProfileSampleRateConfigEvent(profileSampleRate);
        eventAdmin.sendEvent(event);
    }

    private void fireProfileMaxDurationForThreadEvent() {
        Event event = MaxDurationForThreadConfigEvent.newMaxDurationConfigEvent(profileMaxDurationForThread);
        eventAdmin.sendEvent(event);
    }

    private void fireProfileMaxDurationForTxnEvent() {
        Event event = MaxDurationForTxnConfigEvent.newMaxDurationConfigEvent(profileMaxDurationForTxn);
        eventAdmin.sendEvent(event);
    }

    @Override
    public String getFilters() {
        return this.profileFilters;
    }

    @Override
    public void setFilters(String filters) {
        // Filters are compared by content and only persisted; unlike the other setters, no event
        // is sent for a change.
        if (!profileFilters.equals(filters)) {
            profileFilters = filters;
            update();
        }
    }

    @Override
    public long getProfileMinSamples() {
        return this.profileMinSamples;
    }

    @Override
    public void setProfileMinSamples(long profileMinSamples) {
        // Equal values return early; otherwise persist and send a MinSamplesEvent.
        if (this.profileMinSamples == profileMinSamples) {
            return;
        }

        this.profileMinSamples= profileMinSamples;
        update();
        // fire an event to notify listeners
        fireMinSamplesEvent();
    }
    
    private void fireMinSamplesEvent() {
        Event event = MinSamplesEvent.newMinSamplesEvent(profileMinSamples);
        eventAdmin.sendEvent(event);
    }

    
    // mandatory unary dependency injection methods

    protected void bindConfigurationAdmin(ConfigurationAdmin configurationAdmin) {
        // Called by the DS runtime before activate, since the reference is mandatory.
        this.configurationAdmin = configurationAdmin;
    }

    protected void unbindConfigurationAdmin(ConfigurationAdmin admin) {
        // Clears the field only if the instance being removed is the one held, so a replacement
        // bound before the old one is unbound is kept.
        if (this.configurationAdmin == admin) {
            this.configurationAdmin = null;
        }
    }

    protected void bindEventAdmin(EventAdmin eventAdmin) {
        // Used by every fire method, which sends directly through this field.
        this.eventAdmin = eventAdmin;
    }

    protected void unbindEventAdmin(EventAdmin admin) {
        if (this.eventAdmin == admin) {
            this.eventAdmin = null;
        }
    }

    protected void bindLogService(LogService logService) {
        // Used by update to report failed saves.
        this.logService = logService;
    }

    protected void unbindLogService(LogService service) {
        if (this.logService == service) {
            this.logService = null;
        }
    }

}
