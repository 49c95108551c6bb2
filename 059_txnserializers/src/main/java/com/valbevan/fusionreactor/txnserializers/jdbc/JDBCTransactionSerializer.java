/*
 * Builds the JSON-ready map for JDBCRequest transactions. It rejects any transaction that is not a
 * JDBCMetricHolder, starts from the base serializer's map, adds a rendered explanation string
 * under "expln" when one is present, and puts a "props" map built by the nested extractor. Four
 * OGNL-read values are then merged into that same props map, so their keys win over equal keys the
 * extractor set.
 */
package com.valbevan.fusionreactor.txnserializers.jdbc;

import com.valbevan.apm.transit.api.Aggregate;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.jdbc.JDBCMetricHolder;
import com.valbevan.fusionreactor.plugin.toolkit.json.serializers.ATransactionPropertyExtractor;
import com.valbevan.fusionreactor.plugin.toolkit.json.serializers.DefaultTransactionSerializer;
import com.valbevan.fusionreactor.plugin.toolkit.json.serializers.ITransactionSerializer;
import com.valbevan.fusionreactor.plugin.toolkit.json.serializers.SerializerException;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import ognl.OgnlException;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.BundleContext;

/**
 * Serializes {@link JDBCMetricHolder} transactions into a map ready for JSON output.
 *
 */
@Component
@Service
@Property(name="flavor", value = "JDBCRequest")
public class JDBCTransactionSerializer extends DefaultTransactionSerializer implements ITransactionSerializer, ITransactionSerializer.ITestSupport {

  @Override
  public Map<String, Object> serialize(BaseTransaction txn, Map<String, Object> options, BundleContext bundleContext)
      throws SerializerException {
    if( !(txn instanceof JDBCMetricHolder) )
      throw new SerializerException(
          "Serializer expected transaction of flavor JDBCRequest" + "to be of type " + JDBCMetricHolder.class.getName() + ", but was actually of type " + txn.getClass()
              .getName());

    JDBCMetricHolder jdbcTransaction = (JDBCMetricHolder) txn;
    Map<String, Object> txnDetail = super.serialize(jdbcTransaction, options, bundleContext);
    if( jdbcTransaction.getExplanation() != null && jdbcTransaction.getExplanation().size() > 0 )
      txnDetail.put("expln", new ExplanationContextToStringMapper(Long.MAX_VALUE, new AtomicLong(0)).map(jdbcTransaction));
    // Secure extraction is chosen by the mere presence of the option key; its value is never read.
    txnDetail.put("props", new JDBCTxnPropertyExtractor(txn, bundleContext).extract(options.containsKey("OPT_OBFUSCATE")));
    ((Map)txnDetail.get("props")).putAll(ognlFields(txn));  // add the OGNL-read fields to the props
    return txnDetail;
  }

  public String getFlavor() {
    return "JDBCRequest";
  }

  /**
   * Reads four values through OGNL in a fixed order into an insertion-ordered map. If one read
   * throws, the later keys are skipped and the partly filled map is still returned.
   */
  private static Map<String, Object> ognlFields(BaseTransaction txn) {
    Map<String, Object> map = new LinkedHashMap<String, Object>();
    try {
      map.put("total", ATransactionPropertyExtractor.ognl( "getDuration()",txn ));
      map.put("db", ATransactionPropertyExtractor.ognl( "getExecutionElapsedTime()",txn ));
      map.put("rc", ATransactionPropertyExtractor.ognl( "getRowHighWatermark()",txn ));
      map.put("src", ATransactionPropertyExtractor.ognl( "getSourceName()",txn ));
    } catch (OgnlException e) {
      e.printStackTrace();
    }
    return map;
  }


  public static class JDBCTxnPropertyExtractor extends ATransactionPropertyExtractor {

    private static final String PROPS = "/txn_query__jdbc.props";

    public JDBCTxnPropertyExtractor(BaseTransaction txn, BundleContext bundleContext) {
      super(txn, bundleContext, PROPS);
    }

    @Override
    public Map<String, Object> extract(boolean secure) {
      Map<String, Object> map = super.extract(secure);

      // When the transaction has no jdbc.total.time aggregate, total is reported as 0.0 instead of
      // being left out.
      Aggregate totalTimeAg = txn.getAggregate("jdbc.total.time");

      double totalTime = totalTimeAg == null ? 0.0d : totalTimeAg.getSum();
      map.put("total", totalTime);

      return map;
    }
  }
}
