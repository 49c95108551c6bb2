/*
 * Callable-statement variant that keeps the prepared-statement bind tracking as it is and passes
 * the procedure text through as its SQL.
 */
package com.valbevan.fusionreactor.jdbc.mixin;

import java.mixins.fusionreactor.api.jdbc.IFRCallableStatement;

public class FRCallableStatement extends FRPreparedStatement implements IFRCallableStatement {

  public FRCallableStatement(String procedure, FRConnectionMetaData metaData) {
    super(procedure, metaData);
  }
}
