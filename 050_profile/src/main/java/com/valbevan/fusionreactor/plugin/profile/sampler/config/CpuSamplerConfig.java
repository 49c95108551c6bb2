package com.valbevan.fusionreactor.plugin.profile.sampler.config;

import com.valbevan.fusionreactor.plugin.profile.sampler.event.MaxHistorySizeEvent;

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
@Service(value = { ICpuSamplerConfig.class })
public class CpuSamplerConfig implements ICpuSamplerConfig {

    public static final String                 PID = "com/valbevan/fusionreactor/plugin/profilesampler/CpuSamplerConfig";

    
    // Sample Filters
    public static final String SAMPLE_FILTERS = "sampler.filters";

     // The max. number of samples to hold in the history table
    public static final String MAX_SAMPLE_HISTORY="sampler.max.history";
    
     // The max rows to show in the UI table
    public static final String UI_ROW_LIMIT="sampler.ui.row.limit";

    // Default values
    
    // default for Sample filters
    public static final String DEFAULT_SAMPLE_FILTERS = "";
    
    // default for Max Sample History
    public static final int DEFAULT_MAX_SAMPLE_HISTORY = 50;
    
    // default for Max UI rows
    public static final int DEFAULT_UI_ROW_LIMIT = 200;
    

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private ConfigurationAdmin configurationAdmin;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private EventAdmin         eventAdmin;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private LogService         logService;

    protected ComponentContext componentContext;
    protected Configuration    config;

    private volatile String sampleFilters;

    private volatile int maxHistorySize;
    private volatile int uiRowLimit;

    @Activate
    protected void activate(ComponentContext componentContext) throws IOException {
        // Stored for later use; activation needs only the Configuration fetched below.
        this.componentContext = componentContext;
        // read the configuration and store it in the config object
        this.config = this.configurationAdmin.getConfiguration(PID, null);
        // ensure the config is properly initialised
        initConfiguration();
    }

    // Nothing to release: the fields only hold references to the injected services.
    @Deactivate
    protected void deactivate(ComponentContext componentContext) {
        // When a component is deactivated, OSGI will remove its registered services from the service registry
    }

    /**
     * Check that the config is initialised and load it.
     *
     * @throws IOException In case of an issue communicating with the configuration store
     */
    protected void initConfiguration() throws IOException {
        // A null or empty dictionary means nothing has been stored under PID yet, so defaults are
        // written first and load() then reads them back from the same Configuration.
        Dictionary configuration = this.config.getProperties();
        // check the config is initialised
        if (configuration == null || configuration.isEmpty()) {
            setupDefaults();
        }
        load();
    }

    // Writes a fresh Properties holding all three keys and replaces whatever the Configuration
    // held before, so any other key already stored under PID is dropped.
    protected void setupDefaults() throws IOException {
        Dictionary configuration = new Properties();
        configuration.put(SAMPLE_FILTERS, DEFAULT_SAMPLE_FILTERS);
        configuration.put(MAX_SAMPLE_HISTORY, DEFAULT_MAX_SAMPLE_HISTORY);        
        configuration.put(UI_ROW_LIMIT,DEFAULT_UI_ROW_LIMIT);        
        this.config.update(configuration);
    }

    
        
    
    // Reads every value through String.valueOf and parses it, so a stored Integer and a stored
    // numeric String both load the same way; for example "75" and 75 both give 75.
    private synchronized void load() {
        Dictionary configuration = this.config.getProperties();
        // sample filter
        String filters = String.valueOf(configuration.get(SAMPLE_FILTERS));
        if (filters != null) {
            this.sampleFilters = filters;
        }
        
        // Max Sample History
        Integer hist = Integer.valueOf(String.valueOf(configuration.get(MAX_SAMPLE_HISTORY)));
        if (hist != null) {
            this.maxHistorySize = hist;
        }
        
        // UI row limit
        Integer rowlim = Integer.valueOf(String.valueOf(configuration.get(UI_ROW_LIMIT)));
        if (rowlim != null) {
            this.uiRowLimit = rowlim;
        }
            
    }

    // Starts from the dictionary already stored, so any key other than these three is written back
    // unchanged. Runs under the same lock as load() so the two never interleave on the dictionary.
    private synchronized void save() {
        try {
            Dictionary configuration = this.config.getProperties();
            
            
            configuration.put(SAMPLE_FILTERS, this.sampleFilters);
            configuration.put(MAX_SAMPLE_HISTORY, this.maxHistorySize);
            configuration.put(UI_ROW_LIMIT, this.uiRowLimit);
            this.config.update(configuration);
        }
        catch (IOException e) {
            logService.log(LogService.LOG_ERROR, "Cannot save CpuSamplerConfig", e);
        }
    }

    /**
     * Get the Max history size for sample analysis
     */
    @Override
    public int getMaxHistorySize() {
        return this.maxHistorySize;
    }

    /**
     * set the MAx history size for sample analysis
     */
    @Override
    public void setMaxHistorySize(int maxHistorySize) {
        // Setting the current value again does nothing, so no write reaches the configuration
        // store and no event is sent.
        if (this.maxHistorySize == maxHistorySize) {
            return;
        }

        // The field is assigned before save() because save() copies the fields into the stored
        // dictionary.
        this.maxHistorySize  = maxHistorySize;
        save();
        // fire an event to notify listeners
        fireMaxHistorySizeEvent();
    }
    
    // Sent with sendEvent, so the setter does not return until every handler has run. The event
    // carries the field value as read at send time.
    private void fireMaxHistorySizeEvent() {
        Event event = MaxHistorySizeEvent.newMaxHistorySizeEvent(maxHistorySize);
        eventAdmin.sendEvent(event);
    }


    /**
     * Get the limit of rows to show in the UI
     */
    @Override
    public int getUIRowLimit() {
        return this.uiRowLimit;
    }

    /**
     * Set the limit of rows to show in the UI
     */
    @Override
    public void setUIRowLimit(int uiRowLimit) {
        // Unlike the history size, a change here is saved but sends no event, so listeners only
        // see it when they next call the getter.
        if (this.uiRowLimit == uiRowLimit) {
            return;
        }

        this.uiRowLimit  = uiRowLimit;
        save();
        
    }

    
    /**
     * get the sample filters
     */
    @Override
    public String getFilters(){
        return this.sampleFilters;
    }
    
    /**
     * set the sample filters
     */
    @Override
    public void setFilters(String sampleFilters){

        // The stored value is the receiver of equals, so a null argument counts as a change and is
        // kept and saved.
        if (this.sampleFilters.equals(sampleFilters)) {
            return;
        }
        this.sampleFilters = sampleFilters;
        save();
    }

    
    // mandatory unary dependency injection methods

    protected void bindConfigurationAdmin(ConfigurationAdmin configurationAdmin) {
        // Bind and unbind methods used by the component runtime for the mandatory references; each
        // unbind clears the field only when the service being removed is the one currently held.
        this.configurationAdmin = configurationAdmin;
    }

    protected void unbindConfigurationAdmin(ConfigurationAdmin admin) {
        if (this.configurationAdmin == admin) {
            this.configurationAdmin = null;
        }
    }

    protected void bindEventAdmin(EventAdmin eventAdmin) {
        this.eventAdmin = eventAdmin;
    }

    protected void unbindEventAdmin(EventAdmin admin) {
        if (this.eventAdmin == admin) {
            this.eventAdmin = null;
        }
    }

    protected void bindLogService(LogService logService) {
        this.logService = logService;
    }

    protected void unbindLogService(LogService service) {
        if (this.logService == service) {
            this.logService = null;
        }
    }

}
