/*
 * Keeps a registry of JMX MBean attributes, keyed by bean name, and, on each sampler cycle, reads
 * their current values and posts them to a metric store. Adding an attribute builds a numeric
 * series with a description looked up over JMX. If the CloudWatch service is bound and the
 * attribute is flagged, its metric id is also handed to that service. Adding or removing beans or
 * attributes writes the registry as JSON under the "trackedBeans" config key. Activation replays
 * that JSON through the same add methods, with saving held off until the replay ends. Sampling
 * marks a bean stale when its query fails or a value is missing, and fresh when a value is posted.
 */
package com.valbevan.fusionreactor.plugins.beanviewer.internal.holders;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valbevan.apm.metro.api.IMetro;
import com.valbevan.apm.metro.api.NumericSeries;
import com.valbevan.apm.metro.api.osgi.IMetroService;
import com.valbevan.fusionreactor.plugin.probi.ISampler;
import com.valbevan.fusionreactor.plugin.toolkit.jmx.IJMXService;
import com.valbevan.fusionreactor.plugin.toolkit.jmx.JMXResult;
import com.valbevan.fusionreactor.plugins.beanviewer.IBeanLogger;
import com.valbevan.fusionreactor.plugins.beanviewer.IBeanViewConfig;
import com.valbevan.fusionreactor.plugins.cloudwatch.api.ICloudWatchService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import javax.management.JMRuntimeException;
import javax.management.MBeanAttributeInfo;
import javax.management.MalformedObjectNameException;
import javax.management.RuntimeErrorException;
import javax.management.RuntimeMBeanException;
import javax.management.RuntimeOperationsException;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;

/**
 * Published as a component under its own class with configuration ignored; activate separately
 * registers the same instance as an ISampler.
 */
@Service(BeanTracker.class)
@Component(policy = ConfigurationPolicy.IGNORE)
public class BeanTracker implements ISampler {

  /**
   * Source tag passed with every log call from this class.
   */
  protected static final String LOGGER_SOURCE = "BeanTracker";

  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  protected IBeanViewConfig   conf;

  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  protected IJMXService       ijmxService;

  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  protected IBeanLogger       logger;

  /**
   * Optional and dynamic, so it can appear or vanish at any time; startCloudTracking and
   * stopCloudTracking read it once into a local before the null check.
   */
  @Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC)
  protected volatile ICloudWatchService cloudwatch;

  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  protected IMetroService     metroService;

  /**
   * Taken from metroService in activate; used only to look up a series when setting CloudWatch
   * dimensions.
   */
  private IMetro              metro;

  private ServiceRegistration serviceRegistry;

  /**
   * Bean name to tracked bean; a concurrent map lets sample iterate while beans are added or
   * removed from other calls.
   */
  private Map<String, BeanAttributeTrackingObject> trackedBeans = new ConcurrentHashMap<>( 16,
      0.75F, 1 );

  /**
   * Value -1 means isTime has not been called yet.
   */
  private long                lastSamplerUpdateTime             = -1;

  private ObjectMapper json = new ObjectMapper();

  /**
   * Starts true so save does nothing while load replays stored state; cleared in activate when
   * nothing is stored, or in load's finally block.
   */
  private boolean delaySaving = true;

  @Activate
  public void activate(ComponentContext context) {
    // Stored state is replayed before anything else, so the map is populated before the sampler is
    // registered.
    if ( conf.contains( "trackedBeans" ) ) {
      load();
    } else {
      delaySaving = false;
    }

    if ( metroService != null ) {
      metro = metroService.service();
    }

    // Without a context, activation stops after loading and the ISampler registration is skipped.
    if ( context == null ) {
      return;
    }

    if( cloudwatch == null ) {
      logger.log( Level.INFO, LOGGER_SOURCE, "CloudWatch not available at startup" );
    }

    // The registration is kept so deactivate can withdraw it.
    serviceRegistry = context.getBundleContext().registerService( ISampler.class.getName(), this,
        null );
  }

  @Deactivate
  public void deactivate(ComponentContext component) {
    // Unregistering a service that is already gone throws IllegalStateException; that case is
    // ignored.
    try {
      if ( serviceRegistry != null ) {
        serviceRegistry.unregister();
      }
    } catch( IllegalStateException ex ) {
      // service is already unregistered
    }
  }

  /**
   * For a new bean name, the given object itself is stored, and each of its attributes gets a
   * series and, if flagged, cloud tracking. For a known name, only attributes the stored bean
   * lacks are copied in, keeping the settings of existing ones. Both paths end in save.
   */
  public void addBean(BeanAttributeTrackingObject newBean) {
    if ( newBean == null ) {
      return;
    }

    if ( !trackedBeans.containsKey( newBean.getBeanName() ) ) {
      trackedBeans.put( newBean.getBeanName(), newBean );
      for ( Map.Entry<String, AttributeProperties> attribute : newBean.getAttributeData().entrySet() ) {
        createSeriesDescriptor( newBean.getBeanName(), attribute.getKey() );
        if ( attribute.getValue().isCloudTracked() ) {
          startCloudTracking( newBean.getMetricID( attribute.getKey() ) );
        }
      }
    } else {
      BeanAttributeTrackingObject bean = trackedBeans.get( newBean.getBeanName() );
      if ( bean != null ) {
        for ( Map.Entry<String, AttributeProperties> attribute : newBean.getAttributeData().entrySet() ) {
          if ( !bean.containsAttribute( attribute.getKey() ) ) {
            bean.addAttribute( attribute.getKey(), attribute.getValue().isCloudTracked() );
            createSeriesDescriptor( newBean.getBeanName(), attribute.getKey() );
            if ( attribute.getValue().isCloudTracked() ) {
              startCloudTracking( bean.getMetricID( attribute.getKey() ) );
            } else {
              // A newly merged attribute that is not cloud-tracked has any CloudWatch series
              // already registered under its metric id removed.
              stopCloudTracking( bean.getMetricID( attribute.getKey() ) );
            }
          }
        }
      }
    }
    save();
  }

  /**
   * Uses the configured default for the cloud-tracking flag.
   */
  public void addAttribute(String beanName, String attributeName) {
    addAttribute( beanName, attributeName, IBeanViewConfig.cloudWatch_DEFAULT );
  }

  /**
   * Null names are ignored. An unknown bean is created holding just this attribute. A known bean
   * has the attribute added and a series built. Either way the state is saved.
   */
  public void addAttribute(String beanName, String attributeName, boolean cloudTracking) {
    if ( beanName == null || attributeName == null ) {
      return;
    }

    if ( trackedBeans.containsKey( beanName ) ) {
      BeanAttributeTrackingObject bean = trackedBeans.get( beanName );
      if ( bean != null ) {
        bean.addAttribute( attributeName, cloudTracking );
        createSeriesDescriptor( beanName, attributeName );
        if ( cloudTracking ) {
          startCloudTracking( bean.getMetricID( attributeName ) );
        }
      }
    } else {
      BeanAttributeTrackingObject bean = new BeanAttributeTrackingObject( beanName, attributeName, cloudTracking );
      trackedBeans.put( beanName, bean );
      createSeriesDescriptor( beanName, attributeName );
      if ( cloudTracking ) {
        startCloudTracking( bean.getMetricID( attributeName ) );
      }
    }
    save();
  }

  /**
   * Pushes only when the service does not already track the id, so repeated calls register it
   * once.
   */
  private void startCloudTracking(String metricID) {
    ICloudWatchService cloud = cloudwatch;
    if ( cloud != null && !cloud.isSeriesTracked( metricID ) ) {
      cloud.pushToCloudWatch( metricID );
    }
  }

  private void stopCloudTracking(String metricID) {
    ICloudWatchService cloud = cloudwatch;
    if ( cloud != null && cloud.isSeriesTracked( metricID ) ) {
      cloud.removeSeries( metricID );
    }
  }

  /**
   * Used by load: each saved attribute is re-added by its string with the default cloud flag, and
   * each inner save is a no-op while delaySaving is set.
   */
  void addAttribute(String beanName, List<AttributeProperties> attributeNames) {
    if ( beanName == null || attributeNames == null ) {
      return;
    }
    for ( AttributeProperties name : attributeNames ) {
      addAttribute( beanName, name.getString() );
    }
  }

  /**
   * Untracked pairs still get an id from the static builder, so callers always receive one.
   */
  public String getMetricID(String beanName, String attribute) {
    if ( containsAttribute( beanName, attribute ) ) {
      return getBean( beanName ).getMetricID( attribute );
    }
    return BeanAttributeTrackingObject.buildMetricID( beanName, attribute );
  }

  /**
   * Returns without a series when the bean is untracked or the JMX query yields null. Any other
   * query failure or missing attribute info leaves the default description, and the series is
   * still built.
   */
  protected void createSeriesDescriptor(String beanName, String beanAttribute) {
    BeanAttributeTrackingObject bean = trackedBeans.get( beanName );
    if ( bean == null ) {
      return;
    }
    String description = "No description found";
    try {
      // let's get some info about the bean
      Collection<JMXResult> results = ijmxService.queryJMX( bean.getBeanName(), null, new String[]{ beanAttribute } );
      if ( results == null ) {
        return;
      }
      // with several results, use the one whose object name matches the bean
      if ( results.size() != 1 ) {
        for ( JMXResult test : results ) {
          if ( test.getObjectName().equals( bean.getBeanName() ) ) {
            MBeanAttributeInfo info = test.getAttributeInfo( beanAttribute );
            if ( info != null ) {
              description = info.getDescription();
            }
            break;
          }
        }
      } else {
        MBeanAttributeInfo info = results.iterator().next().getAttributeInfo( beanAttribute );
        if ( info != null ) {
          description = info.getDescription();
        }
      }
    } catch( UnsupportedOperationException e ) {
      logger.log( Level.WARNING, LOGGER_SOURCE, beanName + " has thrown " + e.getClass() + " while getting a description" );
    } catch ( RuntimeMBeanException e ) {
      logger.log( Level.WARNING, LOGGER_SOURCE, beanName + " has thrown " + e.getClass() + " while getting a description" );
    } catch ( RuntimeOperationsException e ) {
      logger.log( Level.WARNING, LOGGER_SOURCE, beanName + " has thrown " + e.getClass() + " while getting a description" );
    } catch ( RuntimeErrorException e ) {
      logger.log( Level.WARNING, LOGGER_SOURCE, beanName + " has thrown " + e.getClass() + " while getting a description" );
    } catch ( MalformedObjectNameException e ) {
      logger.log( Level.WARNING, LOGGER_SOURCE, beanName + " has thrown " + e.getClass() + " while getting a description" );
    } catch (NullPointerException npe) {
      logger.log( Level.WARNING, LOGGER_SOURCE, beanName + " has thrown " + npe.getClass() + " while getting a description" );
    }

    String id = bean.getMetricID( beanAttribute );

    // The label is the id with its first "/com/valbevan/fusionreactor/jmx/".length() characters
    // cut off. So the id must be at least that long, or substring throws.
    NumericSeries	series = new NumericSeries( id,
        "MBean - " + id.substring( "/com/valbevan/fusionreactor/jmx/".length(), id.length() ),
        convertCamelCase( beanAttribute ),
        description,
        "");

    // The AWS name is the readable attribute name, for example "HeapMemoryUsage" becomes "Heap
    // Memory Usage".
    series.setAWSSeriesName( convertCamelCase( beanAttribute ) );
    series.enableNumericAggregators();
  }

  /**
   * Upper-cases the first character and puts a space before every later upper-case one, so
   * "usedSize" gives "Used Size" and "CPUTime" gives "C P U Time". An empty string throws from
   * charAt(0).
   */
  private String convertCamelCase(String camel){
    StringBuilder niceName = new StringBuilder( camel.length() + 5 );
    niceName.append( camel.toUpperCase().charAt( 0 ) );
    for(int i = 1; i < camel.length(); i++){
      if(Character.isUpperCase(camel.charAt( i ))) {
        niceName.append( ' ' ).append( camel.charAt( i ) );
      } else {
        niceName.append( camel.charAt( i ) );
      }
    }
    return niceName.toString();
  }

  public void removeBean(String beanName) {
    BeanAttributeTrackingObject bean = trackedBeans.get( beanName );
    // Stops the CloudWatch series of every attribute before the bean is dropped; an unknown name
    // just leads to a save.
    if ( cloudwatch != null && bean != null && bean.getAttributeCount() > 0 ) {
      // stop cloud watch tracking
      for ( String attribute : bean.getAttributeNames() ) {
        stopCloudTracking( bean.getMetricID( attribute ) );
      }
    }
    trackedBeans.remove( beanName );
    save();
  }

  public void removeAttribute(String beanName, String attribute) {
    BeanAttributeTrackingObject bean = trackedBeans.get( beanName );
    if ( bean == null ) {
      return;
    }
    // Removing the last attribute removes the whole bean, and removeBean then saves; otherwise the
    // remaining state is saved here.
    if ( bean.containsAttribute( attribute ) ) {
      stopCloudTracking( bean.getMetricID( attribute ) );
      bean.removeAttribute( attribute );
      if ( bean.getAttributeCount() == 0 ) {
        removeBean( beanName );
      } else {
        save();
      }
    }
  }

  /**
   * Same removal as removeAttribute, but any CloudWatch series for the attribute is left
   * registered.
   */
  public void forceStaleBean(String beanName, String attribute) {
    BeanAttributeTrackingObject bean = trackedBeans.get( beanName );
    if ( bean == null ) {
      return;
    }
    if ( bean.containsAttribute( attribute ) ) {
      bean.removeAttribute( attribute );
      if ( bean.getAttributeCount() == 0 ) {
        removeBean( beanName );
      } else {
        save();
      }
    }
  }

  /**
   * Returns null for an unknown bean.
   */
  BeanAttributeTrackingObject getBean(String bean) {
    if ( trackedBeans.containsKey( bean ) ) {
      return trackedBeans.get( bean );
    }
    return null;
  }

  public boolean containsAttribute(String beanName, String attribute) {
    if ( !containsBean( beanName ) ) {
      return false;
    }
    BeanAttributeTrackingObject bean = trackedBeans.get( beanName );
    return bean.containsAttribute( attribute );
  }

  /**
   * Live key view of the map, so it reflects later additions and removals.
   */
  public Set<String> getBeanNames() {
    return trackedBeans.keySet();
  }

  /**
   * Null for an unknown bean, so it is distinct from a bean with no attributes.
   */
  public List<String> getBeanAttributes(String bean) {
    if ( !trackedBeans.containsKey( bean ) ) {
      return null;
    }

    return trackedBeans.get( bean ).getAttributeNames();
  }

  public boolean containsBean(String beanName) {
    return trackedBeans.containsKey( beanName );
  }

  /**
   * True as soon as any tracked bean is stale.
   */
  public boolean hasStaleAttributes() {
    for ( BeanAttributeTrackingObject bean : trackedBeans.values() ) {
      if ( bean.isStale() ) {
        return true;
      }
    }
    return false;
  }

  public boolean isStale(String beanName) {
    if ( trackedBeans.containsKey( beanName ) ) {
      return trackedBeans.get( beanName ).isStale();
    }
    return false;
  }

  /**
   * Acts only on tracked attributes. A dimension is applied only when enabling, through the metro
   * series with the attribute's metric id.
   */
  public void setAttributeCloudWatch(String beanName, String attribute, boolean trackState, String dimension) {
    if ( containsAttribute( beanName, attribute ) ) {
      BeanAttributeTrackingObject bean = trackedBeans.get( beanName );
      if ( trackState ) {
        startCloudTracking( bean.getMetricID( attribute ) );
        if ( dimension != null ) {
          metro.getSeries( bean.getMetricID( attribute ) ).setAWSDimensions(dimension);
        }
      } else {
        stopCloudTracking( bean.getMetricID( attribute ) );
      }
      // The flag is recorded on the bean but not saved here; it reaches the config on the next
      // save call.
      bean.setAttributeTrack( attribute, trackState );
    }
  }

  public boolean isAttributeCloudWatchTracked(String beanName, String attribute) {
    if ( containsAttribute( beanName, attribute ) ) {
      return trackedBeans.get( beanName ).isAttributeTracked( attribute );
    }
    return false;
  }

  Map<String, BeanAttributeTrackingObject> getTrackedBeans() {
    return trackedBeans;
  }

  /**
   * Writes one SaveAttributeHolder per bean. If serialisation fails, the empty string is stored,
   * which load treats as no saved state.
   */
  public void save(){
    if(delaySaving) return;
    String jsonString = "";
    List<SaveAttributeHolder> holders = new ArrayList<>( );
    for(BeanAttributeTrackingObject bean: trackedBeans.values()) {
      holders.add(new SaveAttributeHolder(bean));
    }
    try {
      jsonString = serialise(holders);
    } catch (IOException e) {
     logger.log(Level.SEVERE, LOGGER_SOURCE, "Settings unable to save!", e);
    }
    conf.put( "trackedBeans", jsonString );
  }

  protected String serialise(List<SaveAttributeHolder> holders) throws IOException {
    return json.writeValueAsString( holders );
  }

  /**
   * An empty stored value means nothing to replay.
   */
  protected void load(){
    String configuration = conf.getString( "trackedBeans", "" );
    try {
      if(configuration.equals( "" ) ) return;
      SaveAttributeHolder[] attributes = deserialize(configuration);
      for(SaveAttributeHolder item : attributes) {
        addAttribute( item.getBeanName(), item.getAttributes() );
      }
    } catch (IOException e) {
      logger.log( Level.SEVERE, LOGGER_SOURCE, "Unable to deserialize saved state!", e );
    } finally {
      // Runs even when deserialisation fails, so later changes are saved either way.
      delaySaving = false;
    }
  }

  protected SaveAttributeHolder[] deserialize(String serialized) throws IOException {
    return json.readValue( serialized, SaveAttributeHolder[].class );
  }

  /**
   * Each bean is queried once for all of its attribute names; a failed or null query marks it
   * stale and moves on to the next bean.
   */
  @Override
  public void sample(IMetricStore store, ILogger sampleLogger) {
    // sample the  tracked beans
    for ( BeanAttributeTrackingObject bean : trackedBeans.values() ) {
      Collection<JMXResult> result = null;
      try {
        List<String> attributeNames = bean.getAttributeNames();
        result = ijmxService.queryJMX( bean.getBeanName(), null, attributeNames.toArray( new String[ attributeNames.size() ] ) );
      } catch (UnsupportedOperationException e) {
        logger.log( Level.FINER, LOGGER_SOURCE, bean.getBeanName() + " has thrown " + e.getClass() + " while retrieving attribute samples" );
        makeBeanStale( bean );
        continue;
      } catch ( JMRuntimeException e ) {
        logger.log( Level.FINER, LOGGER_SOURCE, bean.getBeanName() + " has thrown " + e.getClass() + " while retrieving attribute samples" );
        makeBeanStale( bean );
        continue;
      } catch ( MalformedObjectNameException e ) {
        logger.log( Level.FINER, LOGGER_SOURCE, bean.getBeanName() + " has thrown " + e.getClass() + " while retrieving attribute samples" );
        makeBeanStale( bean );
        continue;
      }

      if ( result == null ) {
        makeBeanStale( bean );
        continue;
      }

      JMXResult beanResult = null;
      // with several results, use the one whose object name matches the bean
      if ( result.size() != 1 ) {
        for ( JMXResult test : result ) {
          if ( test.getObjectName().equals( bean.getBeanName() ) ) {
            beanResult = test;
            break;
          }
        }
        if ( beanResult == null ) {
          makeBeanStale( bean );
          continue;
        }
      } else {
        beanResult = result.iterator().next();
      }

      // Each value is cast to Number and posted under the attribute property's string.
      for ( Map.Entry<String, AttributeProperties> attribute : bean.getTrackedAttributeSet() ) {
        Number value = (Number) beanResult.getAttribute( attribute.getKey() );

        // A missing value marks the bean stale, but a later attribute with a value marks it fresh
        // again. For attributes A (null) then B (5), the bean ends fresh.
        if ( value == null ) {
          makeBeanStale( bean );
          continue;
        }

        store.post( attribute.getValue().getString(), value );

        makeBeanFresh( bean );
      }
    }
  }

  /**
   * Writes only when the state changes.
   */
  private void makeBeanStale(BeanAttributeTrackingObject bean) {
    if ( !bean.isStale() ) {
      bean.setStale( true );
    }
  }

  /**
   * Writes only when the state changes.
   */
  protected void makeBeanFresh(BeanAttributeTrackingObject bean) {
    if ( bean.isStale() ) {
      bean.setStale( false );
    }
  }

  /**
   * The first call records now and returns true. lastSamplerUpdateTime is not updated afterwards,
   * so a first call at 1000 gives false at 1500 and true at 1800 and every later time.
   */
  public boolean isTime(long now) {
    if ( lastSamplerUpdateTime == -1 ) {
      lastSamplerUpdateTime = now;
      return true;
    }

    long delta = now - lastSamplerUpdateTime;
    return delta >= 800;
  }

  /**
   * Left empty; the registration is withdrawn in deactivate.
   */
  @Override
  public void unregisterService() {
  }

  protected void bindConf(IBeanViewConfig conf) {
    this.conf = conf;
  }

  /**
   * Clears only when the departing instance is the current one, so a replacement bound first is
   * kept.
   */
  protected void unbindConf(IBeanViewConfig config) {
    if ( conf == config ) {
      conf = null;
    }
  }

  protected void bindIjmxService(IJMXService ijmxService) {
    this.ijmxService = ijmxService;
  }

  /**
   * Clears only when the departing instance is the current one.
   */
  protected void unbindIjmxService(IJMXService service) {
    if ( ijmxService == service ) {
      ijmxService = null;
    }
  }

  protected void bindLogger(IBeanLogger logger) {
    this.logger = logger;
  }

  /**
   * Clears only when the departing instance is the current one.
   */
  protected void unbindLogger(IBeanLogger logger) {
    if ( this.logger == logger ) {
      this.logger = null;
    }
  }

  protected void bindCloudwatch(ICloudWatchService cloudwatch) {
    this.cloudwatch = cloudwatch;
  }

  /**
   * Clears only when the departing instance is the current one; the cloud helpers then skip all
   * CloudWatch calls.
   */
  protected void unbindCloudwatch(ICloudWatchService service) {
    if ( cloudwatch == service ) {
      cloudwatch = null;
    }
  }

  protected void bindMetroService(IMetroService metroService) {
    this.metroService = metroService;
  }

  /**
   * Clears only when the departing instance is the current one.
   */
  protected void unbindMetroService(IMetroService service) {
    if ( metroService == service ) {
      metroService = null;
    }
  }

}
