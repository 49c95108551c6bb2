/*
 * Builds a graph page that plots JMX bean attribute series held by the metro service. The selector
 * lists every series whose id matches the jmx pattern, ordered by id. The "name" request parameter
 * picks one series; without it the title and descriptors fall back to the first selector entry.
 * Each of these steps calls getNoneSpecificDescriptor, which queries metro again through
 * getSelectorValues. Metro is fetched lazily from the bound metro service, so that service must be
 * bound before the first query.
 */
package com.valbevan.fusionreactor.plugins.beanviewer.internal.pages;

import com.valbevan.apm.metro.api.IMetro;
import com.valbevan.apm.metro.api.Series;
import com.valbevan.apm.metro.api.osgi.IMetroService;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.sections.graph.GraphSeries;
import com.valbevan.fusionreactor.plugin.ui.extendables.graphPage.GraphPageImpl;
import com.valbevan.fusionreactor.plugin.ui.extendables.graphPage.SeriesDescriptor;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;

/**
 * A class to render the graph for all Bean series
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class BeanGraphPage extends GraphPageImpl {

   public static final String PAGE_NAME = "jmxGraph";
   /**
    * Key of the request parameter that names one series id; when present, the title and
    * descriptors use it instead of the first selector entry.
    */
   final static String SERIES_URL_NAME = "name";
   static String NO_DESCRIPTOR_NAME = "No name found";

   /**
    * Regex passed to getSeries; its text minus the trailing ".*" also gives the prefix length that
    * getGraphTitle cuts off.
    */
   private static final String SERIES = "/com/valbevan/fusionreactor/jmx/.*";

   @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
   protected IConfiguration configuration;

   @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
   private com.valbevan.fusionreactor.osgi.configuration.IConfiguration config;

   @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
   protected IMetroService metroService;
   /**
    * Cached result of metroService.service(), filled on the first getMetro call.
    */
   private IMetro metro;

   public BeanGraphPage() {

   }

   @Override
   public String getPageId() {
      return PAGE_NAME;
   }

   @Override
   public boolean showSelector() {
      return true;
   }

   @Override
   public Map getSelectorValues() {
      final Map<String, String> values = new LinkedHashMap<String, String>();
      List<Series<?>> series = getMetro().getSeries( Pattern.compile( SERIES ) );
      // Sorting by id makes the LinkedHashMap keep id order, so the fallback "first" series is the
      // same for a given set of series.
      Collections.sort( series, new seriesCompare() );
      for ( Series seriesItem : series ) {
         // A repeated id replaces the stored name but keeps the place of its first insertion.
         values.put( seriesItem.getId(), seriesItem.getName() );
      }
      return values;
   }

   @Override
   public String getGraphTitle() {

      // SERIES.length() - 2 strips the trailing ".*" to get the prefix length
      if ( parameters.containsKey( SERIES_URL_NAME ) ) {
         String rawName = parameters.get( SERIES_URL_NAME );
         // Cuts the fixed series prefix (the pattern minus its trailing ".*") and the last path
         // segment, so "/com/valbevan/fusionreactor/jmx/Bean/attr" gives "Bean". Throws if the
         // name is shorter than the prefix or has no "/" after it.
         return "MBean - " + rawName.substring( SERIES.length() - 2, rawName.lastIndexOf( "/" ) );
      } else {
         // The key is null only for the placeholder added when no series matched.
         Map.Entry<String, String> bean = getNoneSpecificDescriptor();
         if ( bean.getKey() == null ) {
            return "MBean Graph";
         }
         return "MBean - " + bean.getKey().substring( SERIES.length() - 2, bean.getKey().lastIndexOf( "/" ) );
      }
   }

   @Override
   public String getMetroSeriesPattern() {
      // Returns the literal "none" instead of the jmx pattern when no series matched.
      if ( getNoneSpecificDescriptor().getKey() == null ) {
         return "none";
      }

      return SERIES;
   }

   @Override
   public List<SeriesDescriptor> getDescriptors() {
      List<SeriesDescriptor> descriptors = new ArrayList<SeriesDescriptor>();
      if ( parameters.containsKey( SERIES_URL_NAME ) ) {
         final String seriesByName = parameters.get( SERIES_URL_NAME );
         // Takes the text after the last '/', e.g. ".../jmx/Bean/attr" gives "attr"; with no '/',
         // lastIndexOf gives -1 and the whole id is kept, and an id ending in '/' gives "" and is
         // replaced below.
         String name = seriesByName.substring( seriesByName.lastIndexOf( '/' ) + 1, seriesByName.length() );
         if ( name.isEmpty() ) {
            name = NO_DESCRIPTOR_NAME;
         }
         Color[] c = SeriesDescriptor.color();
         descriptors.add( new SeriesDescriptor( c[ 0 ], c[ 1 ], seriesByName, name, "Bean Attribute", GraphSeries.Type.line ) );
      } else {
         Color[] c = SeriesDescriptor.color();
         Map.Entry<String, String> bean = getNoneSpecificDescriptor();
         // Only the placeholder has both parts null, so an empty list is returned when no series
         // exist.
         if ( bean.getKey() == null && bean.getValue() == null ) {
            return descriptors;
         }
         // The fallback labels the series with its full id, unlike the named path, which labels it
         // with the last segment.
         String name = bean.getKey();
         String id = bean.getKey();
         descriptors.add( new SeriesDescriptor( c[ 0 ], c[ 1 ], id, name, "Bean Attribute", GraphSeries.Type.line ) );
      }

      return descriptors;
   }

   private Map.Entry<String, String> getNoneSpecificDescriptor() {
      Map<String, String> selector = getSelectorValues();
      // A non-empty selector is returned as is, so its first entry is a real series.
      if ( selector.size() <= 0 ) {
         // placeholder entry so callers can check for a null key
         selector.put( null, null );
      }

      // Yields the first series in id order, or the null placeholder.
      return selector.entrySet().iterator().next();
   }

   @Override
   public String getNoSelectorValuesMessage() {
      return "No valid/available MBean series has been found!<br/>"
            + " To start adding series go to the " + Link
            .reactorCommandHref( "jmxbeans", "", "JMX MBean page", "frNavigate" ) + ".";
   }

   public IConfiguration getConfiguration() {
      return configuration;
   }

   public com.valbevan.fusionreactor.osgi.configuration.IConfiguration getConfig() {
      return config;
   }

   public IMetro getMetro() {
      // Needs metroService to be bound for the first call; once metro is cached, a later
      // unbindMetroService does not clear it.
      if ( metro == null ) {
         metro = metroService.service();
      }
      return metro;
   }

   protected void bindConfiguration( IConfiguration configuration ) {
      this.configuration = configuration;
   }

   protected void unbindConfiguration( IConfiguration configuration ) {
      // Clears the field only if the same instance is being unbound, so a late unbind of an old
      // service keeps a newer binding.
      if ( this.configuration == configuration ) {
         this.configuration = null;
      }
   }

   protected void bindConfig( com.valbevan.fusionreactor.osgi.configuration.IConfiguration config ) {
      this.config = config;
   }

   protected void unbindConfig( com.valbevan.fusionreactor.osgi.configuration.IConfiguration configuration ) {
      if ( config == configuration ) {
         config = null;
      }
   }

   protected void bindMetroService( IMetroService metroService ) {
      this.metroService = metroService;
   }

   protected void unbindMetroService( IMetroService service ) {
      if ( metroService == service ) {
         metroService = null;
      }
   }

   /**
    * Orders series by the natural order of their ids, so the selector and the fallback choice
    * follow id order.
    */
   private class seriesCompare implements Comparator<Series<?>> {

      @Override
      public int compare( Series<?> o1, Series<?> o2 ) {
         return o1.getId().compareTo( o2.getId() );
      }
   }
}
