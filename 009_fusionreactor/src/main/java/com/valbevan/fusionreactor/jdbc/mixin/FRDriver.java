/*
 * Driver-side factory that builds one FRConnectionMetaData and shares it with every statement it
 * creates, so all statements on a connection see the same settings. The wrapper-aware constructor
 * copies the resolved settings of an outer wrapper's metadata into prefixed properties, lets the
 * caller's properties override them, and then parses the result as a normal, non-wrapper
 * connection.
 */
package com.valbevan.fusionreactor.jdbc.mixin;

import java.mixins.fusionreactor.api.jdbc.IFRCallableStatement;
import java.mixins.fusionreactor.api.jdbc.IFRDriver;
import java.mixins.fusionreactor.api.jdbc.IFRPreparedStatement;
import java.mixins.fusionreactor.api.jdbc.IFRStatement;
import java.sql.Connection;
import java.util.Properties;

public class FRDriver implements IFRDriver {
  private final FRConnectionMetaData metadata;

  public FRDriver(String connectionString, Properties properties, Connection connection) {
    metadata = new FRConnectionMetaData(connectionString, properties, connection);
  }

  public FRDriver(String connectionString, Properties properties, Connection connection,
      FRConnectionMetaData wrapperMetaData) {
    // Without an outer wrapper, settings come only from the URL and the caller's properties.
    if (wrapperMetaData == null) {
      metadata = new FRConnectionMetaData(connectionString, properties, connection);
    } else {
      // copy in the original props - then override with user defined props
      Properties newProps = new Properties();
      newProps.put("__fusionreactor_name", wrapperMetaData.getName());
      newProps.put("__fusionreactor_rowlimit", wrapperMetaData.getRowlimit());
      newProps.put("__fusionreactor_remindafter", wrapperMetaData.getRemindAfter());
      newProps.put("__fusionreactor_notifyafter", wrapperMetaData.getNotifyAfter());
      newProps.put("__fusionreactor_inhibitreformat", wrapperMetaData.isInhibitReformat());
      newProps.put("__fusionreactor_logtofusionreactor", wrapperMetaData.isLogMetricToFusionReactor());
      newProps.put("__fusionreactor_interpretobjects", wrapperMetaData.isInterpretObjectBindings());
      newProps.put("__fusionreactor_autocommit", wrapperMetaData.isAutoCommit());
      newProps.put("__fusionreactor_explainEnabled", wrapperMetaData.isExplainEnabled());
      // A null template is skipped because Properties, a Hashtable, throws NullPointerException on
      // a null value. getName() never returns null, so it needs no such check.
      String explainTemplate = wrapperMetaData.getExplainTemplate();
      if(explainTemplate != null){
        newProps.put("__fusionreactor_explainTemplate", explainTemplate);
      }
      newProps.put("__fusionreactor_explainThreshold", wrapperMetaData.getExplainThreshold());
      newProps.put("__fusionreactor_explainSavepoint", wrapperMetaData.isExplainSavePoint());
      newProps.put("__fusionreactor_name", wrapperMetaData.getName());
      newProps.put("__fusionreactor_exclude", wrapperMetaData.isExcluded());
      // add user defined props
      newProps.putAll(properties);

      // Uses the non-wrapper constructor, so lookups use the "__fusionreactor_" keys written
      // above.
      metadata = new FRConnectionMetaData(connectionString, newProps, connection);
    }
  }

  @Override
  public IFRStatement createJdbcStatement(String sql) {
    return new FRStatement(sql, metadata);
  }

  @Override
  public IFRCallableStatement createJdbcCallableStatement(String sql) {
    return new FRCallableStatement(sql, metadata);
  }

  @Override
  public IFRPreparedStatement createJdbcPreparedStatement(String sql) {
    return new FRPreparedStatement(sql, metadata);
  }

  public boolean isExcluded() {
    return metadata.isExcluded();
  }
}
