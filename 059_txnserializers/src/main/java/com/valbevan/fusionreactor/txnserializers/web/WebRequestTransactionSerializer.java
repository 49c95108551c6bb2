/*
 * Serializes WebRequest transactions by adding a "props" entry, built by the nested extractor, to
 * the base serializer's map. The extractor adds stream data and, when child JDBC transactions were
 * recorded, min, max and average JDBC timing and row-count figures. Secure mode is set by the
 * presence of an option key and switches the stream data to the secure property accessor.
 */
package com.valbevan.fusionreactor.txnserializers.web;

import com.valbevan.apm.transit.api.Aggregate;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.plugin.toolkit.json.serializers.ATransactionPropertyExtractor;
import com.valbevan.fusionreactor.plugin.toolkit.json.serializers.DefaultTransactionSerializer;
import com.valbevan.fusionreactor.plugin.toolkit.json.serializers.ITransactionSerializer;
import com.valbevan.fusionreactor.plugin.toolkit.json.serializers.SerializerException;

import java.lang.reflect.Method;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.BundleContext;

@Component
@Service
@Property(name = "flavor", value = "WebRequest")
public class WebRequestTransactionSerializer extends DefaultTransactionSerializer implements ITransactionSerializer, ITransactionSerializer.ITestSupport {

  @Override
  public Map<String, Object> serialize(BaseTransaction txn, Map<String, Object> options, BundleContext bundleContext) throws SerializerException {
    Map<String, Object> txnDetail = super.serialize(txn, options, bundleContext);
    txnDetail.put("props", new WebRequestPropertyExtractor(txn, bundleContext).extract(options.containsKey("OPT_OBFUSCATE")));
    return txnDetail;
  }
  public String getFlavor() {
    return "WebRequest";
  }

  public static class WebRequestPropertyExtractor extends ATransactionPropertyExtractor {

    private static final String PROPS = "/txn_query__webrequest.props";

    public WebRequestPropertyExtractor(BaseTransaction txn, BundleContext bundleContext) {
      super(txn, bundleContext, PROPS);
    }

    @Override
    public Map<String, Object> extract(boolean secure) {
      Map<String, Object> map = super.extract(secure);
      Object streamData;
      if (secure) {
        // Secure mode reads StreamData through the secure accessor. Either accessor may yield
        // null, in which case no "strm" key is written.
        streamData = txn.getSecurePropertyUnsafe("StreamData");
      } else {
        streamData = txn.getPropertyUnsafe("StreamData");
      }
      if (streamData != null) {
        try {
          // The stream data's type is not known here, so toJsonMap is looked up by reflection as a
          // public no-argument method. Any failure, including a missing method, leaves "strm" out
          // and keeps the rest of the map.
          Method toJsonMapMethod = streamData.getClass().getMethod("toJsonMap", (Class<?>[]) null);
          Map<String, Object> sdMap = (Map<String, Object>) toJsonMapMethod.invoke(streamData, (Object[]) null);
          map.put("strm", sdMap);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

      // add jdbc timing and row count statistics when child jdbc txn's have occurred
      if( txn.hasChildren() && (txn.getAggregate( "jdbc.exec.time" ) != null || txn.getAggregate( "jdbc.row.count" ) != null) ) {
        // Reached only when the transaction has children and at least one of jdbc.exec.time or
        // jdbc.row.count exists; each group below still checks its own aggregates for null.
        Aggregate rowCount = txn.getAggregate("jdbc.row.count");
        Aggregate execTime = txn.getAggregate("jdbc.exec.time");
        Aggregate totalTime = txn.getAggregate("jdbc.total.time");

        if ( execTime != null && totalTime != null ) {
          double totalTimeCount = totalTime.getCount();
          double totalTimeSum = totalTime.getSum();
          map.put( "jttmin", totalTime.getMin() );
          map.put( "jttmax", totalTime.getMax() );
          // The total-time average is sum over count, e.g. sum 30.0 and count 4 give 7.5, while
          // the exec average comes from getMean. A zero count gives a floating-point NaN or
          // Infinity, not an exception.
          map.put( "jttavg", totalTimeSum/(float)totalTimeCount );
          map.put( "jetmin", execTime.getMin() );
          map.put( "jetmax", execTime.getMax() );
          map.put( "jetavg", execTime.getMean() );
        }

        if (rowCount != null) {
          map.put( "jrcmin", rowCount.getMin() );
          map.put( "jrcmax", rowCount.getMax() );
          map.put( "jrcavg", rowCount.getMean() );
        }
      }

      return map;
    }
  }
}
