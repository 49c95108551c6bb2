/*
 * Serializes transactions of the six CF tag flavors listed in the component property. It takes the
 * base serializer's map and adds the transaction's property map under "props", with no extractor
 * or secure filtering step.
 */
package com.valbevan.fusionreactor.txnserializers.tags;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.plugin.toolkit.json.serializers.DefaultTransactionSerializer;
import com.valbevan.fusionreactor.plugin.toolkit.json.serializers.ITransactionSerializer;
import com.valbevan.fusionreactor.plugin.toolkit.json.serializers.SerializerException;

import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.BundleContext;

@Component
@Service
@Property(name="flavor", value={"CFLDAP", "CFFTP", "CFHTTP", "CFIMAP", "CFPOP", "CFMAIL"})
public class CFTagRequestTransactionSerializer extends DefaultTransactionSerializer implements ITransactionSerializer {

  @Override
  public Map<String, Object> serialize(BaseTransaction txn, Map<String, Object> options, BundleContext bundleContext) throws SerializerException {
    Map<String, Object> txnDetail = super.serialize(txn, options, bundleContext);
    // The options do not affect which properties are added, so the same props are written whether
    // or not a secure option is present.
    Map<?, ?> properties = txn.getProperties();
    txnDetail.put("props", properties);
    return txnDetail;
  }
}
