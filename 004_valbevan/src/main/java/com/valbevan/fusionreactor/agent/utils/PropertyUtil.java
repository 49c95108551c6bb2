package com.valbevan.fusionreactor.agent.utils;

import com.valbevan.apm.transit.txn.BaseTransaction;

import java.util.Map;

public class PropertyUtil {
  public static Map<String, Object> addPropIfNotNull(Map<String, Object> map, String key, Object val) {
    if (val != null) {
      map.put(key, val);
    }

    return map;
  }

  public static void addTransactionPropIfNotNull(BaseTransaction transaction, String key, Object val) {
    if (val != null ) {
      transaction.setPropertyUnsafe(key, val);
    }
  }


  /**
   * Keys are lower-cased both for the properties and for the summary. Null values are not set as
   * properties but still appear as "=null" in the summary. For example, {A=1, B=x} gives "a=1,
   * b=x".
   */
  public static void addTxnExtras(BaseTransaction transaction, Map<String, Object> props) {
    StringBuilder params = new StringBuilder();
    for (String key : props.keySet()) {
      if (params.length() > 0) {
        params.append(", ");
      }

      Object value = props.get(key);
      addTransactionPropIfNotNull(transaction, key.toLowerCase(), value);
      params.append(key.toLowerCase()).append("=").append(value);
    }

    // Keep a "__txn_extra" internal property that has all these params concat'ed together,
    // in addition to the normal props set above. All property names are lower-cased.
    if (params.length() > 0) {
      transaction.setInternalProperty("__txn_extra", params.toString());
    }
  }
}
