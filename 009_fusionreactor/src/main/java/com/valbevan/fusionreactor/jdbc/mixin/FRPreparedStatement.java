package com.valbevan.fusionreactor.jdbc.mixin;

import java.mixins.fusionreactor.api.jdbc.IFRPreparedStatement;

public class FRPreparedStatement extends FRStatement implements IFRPreparedStatement {

  public FRPreparedStatement(String sql, FRConnectionMetaData metaData) {
    super(sql, metaData);
  }

  @Override
  public void setBindArgumentValue(int parameterIndex, String x) {
    this.setBindArgument(parameterIndex, x);
  }

  @Override
  public void setBindArgumentValue(int parameterIndex, Object x) {
    // Byte arrays take the bounded byte rendering rather than toString, which would only show an
    // identity hash.
    if (x instanceof byte[]) {
      this.setBindArgumentValue(parameterIndex, (byte[]) x);
    } else {
      this.interpretAndSetBindArgumentValue(parameterIndex, x);
    }
  }

  private void interpretAndSetBindArgumentValue(int parameterIndex, Object x) {
    if (this.metaData.isInterpretObjectBindings()) {
      // Null renders as "{NULL}" whether or not object interpretation is on.
      if (x == null) {
        // we should try and replicate the output of the real jdbc driver.
        this.setBindArgumentValue(parameterIndex, "{NULL}");
      } else {
        // we can be more intelligent based on the object type.
        if (x instanceof String || x instanceof StringBuffer) {
          // Strings are quoted, so a value of abc is recorded as 'abc'; quotes inside the value
          // are not escaped.
          this.setBindArgumentValue(parameterIndex, "'" + x.toString() + "'");
        } else {
          // other types are rendered with their toString
          this.setBindArgumentValue(parameterIndex, x.toString());
        }
      }
    } else {
      if (x == null) {
        // we should try and replicate the output of the real jdbc driver.
        this.setBindArgumentValue(parameterIndex, "{NULL}");
      } else {
        // we can't know what the output will be like - safe to assume we should wrap this object with {OBJECT class, object.
        // toString}
        this.setBindArgumentValue(parameterIndex, "{OBJECT " + x.getClass().getName() + ", " + x.toString() + "}");
      }
    }
  }


  @Override
  public void setBindArgumentValue(int parameterIndex, byte[] x) {
    final String val;

    if (x == null) {
      val = null;
    } else {
      StringBuilder sb = new StringBuilder(2048);
      sb.append("{");

      // Only the first 256 bytes are rendered, and " ...}" marks the cut; three bytes 1, 2, 3 give
      // "{1, 2, 3}".
      int maxSubscript = Math.min(256, x.length);

      for (int i = 0; i < maxSubscript; i++) {
        sb.append(String.valueOf(x[i]));

        if (i < (maxSubscript - 1)) {
          sb.append(", ");
        }
      }

      if (maxSubscript < x.length) {
        sb.append(" ...}");
      } else {
        sb.append("}");
      }

      val = sb.toString();
    }

    setBindArgument(parameterIndex, val);
  }

  // Stores the rendered value of the bind argument at the given parameter position
  void setBindArgument(int parameterIndex, String value) {
    // if value is null, it should get converted to {NULL}
    bindArgumentValues.put(parameterIndex, value == null ? "{NULL}" : value);
  }

  public Object getBindArgument(int parameterIndex) {
    return bindArgumentValues.get(parameterIndex);
  }
}
