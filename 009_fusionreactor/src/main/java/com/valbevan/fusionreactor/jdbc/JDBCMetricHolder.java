package com.valbevan.fusionreactor.jdbc;

import com.valbevan.apm.transit.api.IDatabaseTransaction;
import com.valbevan.apm.transit.api.gate.GateException;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TrackedTransaction;
import com.valbevan.fusionreactor.jdbc.config.BaseConfiguration;
import com.valbevan.fusionreactor.jdbc.config.Configuration;
import com.valbevan.fusionreactor.toolkit.SQLObfuscation;
import com.valbevan.fusionreactor.toolkit.db.sql.SQLParseResult;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * This object contains the information about a JDBC Request.
 */
public class JDBCMetricHolder extends TrackedTransaction implements Serializable, IDatabaseTransaction {
  private String statement = "";
  private long startTime;
  private long endTime;

  private long queryExecutionElapsedTime;
  /**
   * -1 means no result-set close has been reported; the first update turns it into 0 before
   * adding.
   */
  private int rowHighWatermark = -1;
  private boolean isPreparedStatement = false;
  private boolean rowLimiterActivated = false;
  private boolean okToReformat = true;
  private boolean hasLogged = false;
  private boolean batch = false;
  private String unboundStatement = "";
  private long rsCloseTime = -1;
  private long rsTotalElapsedTime = 0;

  private String name;
  private String sqlCommand;
  private BaseConfiguration configuration;
  private SQLParseResult ssqlParseResult = null;
  /**
   * Until setQueryExecutionElapsedTime runs, the computed getter measures from the start time to
   * now.
   */
  private boolean queryExecutionElapsedTimeSet = false;

  /**
   * The configuration is read before the stack-trace threshold is taken from it, and start() runs
   * last, so timing begins at construction.
   */
  public JDBCMetricHolder(
	  String name
  ) throws GateException {
    super("JDBCRequest", false);
	this.setFlat(true);

	this.name = name;
    this.configuration = Configuration.getInstance().getConfiguration();
    setStackTraceRecordingThreshold(configuration.getStackTraceRecordingThreshold());
    this.start();
  }

  @Override
  public void recordStackTrace() {

	Vector<String> filters = getStackTraceFilters();
    StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();

    // skip the leading agent and thread frames
    int i = 0;
    for (StackTraceElement stackTraceElement : stackTrace) {
      String className = stackTraceElement.getClassName();

      if(className.startsWith("com.valbevan.fusionreactor.jdbc") || className.equals("java.lang.Thread")
        || className.startsWith("com.valbevan.apm")) {
        i++;
        }else {
          break;
        }

      }

    StackTraceElement[] rawStack = removeFirst(i, stackTrace);

    setStackTrace(filterStackTrace(rawStack, filters));
  }

  /**
   * remove counts leading frames, so it never exceeds the array length; the copy may be empty but
   * never has negative size.
   */
  private StackTraceElement[] removeFirst(int remove, StackTraceElement[] searchString){

    StackTraceElement[] outString = new StackTraceElement[searchString.length - remove];
    System.arraycopy(searchString, remove, outString, 0, outString.length);

    return outString;
  }

  public BaseConfiguration getConfiguration() {
    return configuration;
  }

  @Override
  public Object getProperty(String propertyName) throws BaseTransaction.PathException {

  	// Tries get plus the name, then is plus the name, as public methods, and falls back to the
  	// superclass only when neither exists. Example: TableName resolves to getTableName,
  	// PreparedStatement to isPreparedStatement. Reflection failures and exceptions from the getter
  	// are printed and give null.
  	try {

			@SuppressWarnings("rawtypes")
			final Class clazz = this.getClass();

			Method method;
			try {
				method = clazz.getMethod("get" + propertyName);
				return method.invoke(this);
			} catch (NoSuchMethodException nsme) {
				try {
					method = clazz.getMethod("is" + propertyName);
					return method.invoke(this);
				} catch (NoSuchMethodException nsme2) {
					return super.getProperty(propertyName);
				}
			}
		} catch (SecurityException e1) {
			e1.printStackTrace();
		} catch (IllegalArgumentException e1) {
			e1.printStackTrace();
		} catch (IllegalAccessException e1) {
			e1.printStackTrace();
		} catch (InvocationTargetException e1) {
			e1.printStackTrace();
		}
  	
  	return null;

  }


  public String getName() {
	return name;
  }
  public boolean isPreparedStatement() {
	return isPreparedStatement;
  }
  public long getExecutionElapsedTime() {
	return queryExecutionElapsedTime;
  }
  /**
   * Before an execution time is set, this grows with the wall clock from getStartTime; afterwards
   * it is the fixed stored value.
   */
  public long getExecutionElapsedTimeComputed() {
	if(!queryExecutionElapsedTimeSet) {
		return System.currentTimeMillis() - getStartTime();
	}
	
	return getExecutionElapsedTime();
  }
  public int getRowHighWatermark() {
	return rowHighWatermark;
  }
  public boolean isRowLimiterActivated() {
	return rowLimiterActivated;
  }
  public String getStatement() {
	return statement;
  }

  public long getResultSetCloseTime() {
	return rsCloseTime;
  }

  public boolean isOkToReformat() {
	return okToReformat;
  }

  public long getTotalResultSetElapsedTime() {
	return rsTotalElapsedTime;
  }

  private static final Pattern WHITE_SPACE = Pattern.compile("\\s+");
  private static final Pattern BRACKETS_OPEN = Pattern.compile("\\[\\[");
  private static final Pattern BRACKETS_CLOSE = Pattern.compile("\\]\\]");

  /**
   * Example with reformat on: SELECT   *   FROM [[t]] becomes SELECT * FROM t. The ]][[ test runs
   * on the raw sql, and when it is found the markers are kept so the bracketed parts stay
   * separable. sql must not be null.
   */
  public static String formatStatement(String sql, boolean reformat) {

		final String formatted;
    if (reformat) {
        // collapse runs of whitespace into single spaces
        formatted = WHITE_SPACE.matcher(sql).replaceAll(" ");

    } else {
        formatted = sql;
    }

    if (!sql.contains("]][[")) {
        // strip [[ and ]] if necessary
			final String withoutOpenBrackets = BRACKETS_OPEN.matcher(formatted).replaceAll("");
			return BRACKETS_CLOSE.matcher(withoutOpenBrackets).replaceAll("");
    }
		return formatted;
}

  void setRsTotalElapsedTime(long rsTotalElapsedTime) {
	this.rsTotalElapsedTime = rsTotalElapsedTime;
  }
  public String getPrintableStatement() {
	return getDescription();
  }

  /**
   * A limit of -1 logs every request; otherwise the total result-set time must reach the limit, so
   * with limit 500 a total of 620 qualifies and 480 does not. Any error gives false.
   */
  public boolean qualifiesForLog() {
	try {
	  int jdbcLogTimeBar = this.configuration.getLogMinimumLimit();
	  if (jdbcLogTimeBar == -1 || this.getTotalResultSetElapsedTime() >= jdbcLogTimeBar) {
		return true;
	  }
	} catch (Throwable e1) {
	}


	return false;
  }

  /**
   * Example with startTime 1000 and execution 50: a close at 1200 with 10 rows adds result time
   * 150 and first-result time 200, total 200. A close at 1300 with 5 rows adds result time 100,
   * total 300, watermark 15.
   */
  public void updateRowAggragateValues(long closeTimeMillies, long rowHighwaterMark) {

		if (this.rowHighWatermark == -1) {
			this.rowHighWatermark = 0;
		}
		this.rsCloseTime = closeTimeMillies;
		this.rowHighWatermark += rowHighwaterMark;

    this.addAggregate("jdbc.row.count",rowHighwaterMark);

    // The first close is recognised by the missing result-time aggregate; later closes subtract
    // the previous total, so each adds only the time since the prior close.
    if(getAggregate("jdbc.result.time") == null) {
      this.addAggregate("jdbc.result.time", closeTimeMillies - startTime - getExecutionElapsedTime());
      this.addAggregate("jdbc.firstresult.time", closeTimeMillies - startTime);
    } else {
      this.addAggregate("jdbc.result.time", closeTimeMillies - startTime - getTotalResultSetElapsedTime());
    }

		this.setRsTotalElapsedTime(closeTimeMillies - startTime);
	}

  /**
   * Total time runs from startTime to the given close time, and the stored execution time is added
   * as an aggregate.
   */
  public void updateExecutionAggragateValues(long closeTimeMillies) {
		this.rsCloseTime = closeTimeMillies;
		this.setRsTotalElapsedTime(this.rsCloseTime - this.startTime);

    this.addAggregate("jdbc.exec.time",getExecutionElapsedTime());

	}

	public boolean delayTransactionClose() {

		return configuration.delayTransactionClose();
	}

	public boolean hasLogged() {

		return this.hasLogged;
  }
  public void setHasLogged(boolean hasLogged) {

		this.hasLogged = hasLogged;
  }
  
  @Override
  public boolean requiresStackTrace() {
  	// A trace is wanted only when none is recorded yet, the recorder is enabled in configuration,
  	// and the superclass agrees.
  	return !this.hasStackTrace() && configuration.isStackRecorderActive() && super.requiresStackTrace();
  }

  @Override
	public Vector<String> getStackTraceFilters() {
		// A new Vector copy on each call, so callers can change it without touching the configured
		// patterns.
		return new Vector<String>(configuration.getJdbcPatterns());
	}
	
	public String getDescription() {
		return formatStatement(getStatement(), isOkToReformat());
	}
	
	public String getSqlCommand() {
		return sqlCommand;
	}
	
	public String getSecureDescription() {
		return obfuscateSqlString(getDescription());
	}

	public static String obfuscateSqlString(String sqlString) {
		return SQLObfuscation.obfuscateSqlString(sqlString);
	}

	public void setRowLimiterActivated(boolean rowLimiterActivated) {
		this.rowLimiterActivated = rowLimiterActivated;
	}

	public void setStatement(String sql) {

		this.statement = sql;
	}

	public void setUnboundStatement(String sql) {

		this.unboundStatement = sql;
	}
	
	public String getUnboundStatement() {
		return unboundStatement;
	}

	public String getStatementForQueryPlanner() {

		return this.queryPlannerStatement;
	}

	public void clearStatementForQueryPlanner() {

		this.queryPlannerStatement = null;
	}

	/**
	 * volatile so a write on one thread is visible to reads on other threads.
	 */
	private volatile String queryPlannerStatement;
	/**
	 * For batches the statement must start with [[ and contain ]], and only the first bracketed
	 * part is kept: [[INSERT A]][[INSERT B]] gives INSERT A. Null is stored as is.
	 */
	public void setStatementForQueryPlanner(String statement) {

		if((statement!=null) && this.isBatch()){
			this.queryPlannerStatement = statement.substring(2, statement.indexOf("]]"));
		}
		else{
			this.queryPlannerStatement=statement;
		}
	}

	public boolean isBatch() {

		return batch;
	}

	public void setBatch(boolean batch) {

		this.batch = batch;
	}

	public String getTableName() {

		if (ssqlParseResult == null) {
			return "unknown";
		} else {
			return ssqlParseResult.getTableName();
		}
	}

	/**
	 * Precedence is __txn_dsn, then __txn_cf_dsn, then protocol, host and database: jdbc:mysql,
	 * db1 and sales give jdbc:mysql@db1/sales, a database alone gives UnknownHost/sales.
	 */
	public String getSourceName() {

		final Object txnDsn = this.getInternalProperty("__txn_dsn");
		if (txnDsn != null) {
			return String.valueOf(txnDsn);
		}

		final Object txnCfDsn = this.getInternalProperty("__txn_cf_dsn");
		if (txnCfDsn != null) {
			return String.valueOf(txnCfDsn);
		}


		final Object txnHost = this.getInternalProperty("__txn_host");
		final Object txnProtocol = this.getInternalProperty("__txn_protocol");
		final Object txnDb = this.getInternalProperty("__txn_db");

		if (txnHost == null && txnProtocol == null && txnDb == null) {
			return "Unknown Database";
		} else {
			final StringBuilder sb = new StringBuilder();
			if (txnProtocol != null) {
				sb.append(txnProtocol).append("@");
			}
			if (txnHost != null) {
				sb.append(txnHost);
			} else {
				sb.append("UnknownHost");
			}

			if (txnDb != null) {
				sb.append("/").append(txnDb);
			}

			return sb.toString();
		}

	}

	public void setSQLParseResult(SQLParseResult result) {

		this.ssqlParseResult = result;
	}

	public void setSqlCommand(String sqlCommand) {
		this.sqlCommand = sqlCommand;
	}
	
	public void setStartTime(long startTimeMillies) {
		this.startTime = startTimeMillies;
	}
	
	public void setOkToReformat(boolean okToReformat) {
		this.okToReformat = okToReformat;
	}
	
	public void setEndTime(long endTimeMillis) {
		this.endTime = endTimeMillis;	
	}

	public long getJdbcStartTime() {
		return startTime;
	}
	public long getJdbcEndTime() {
		return endTime;
	}
	/**
	 * Also marks the time as set, switching getExecutionElapsedTimeComputed from live measurement
	 * to this value.
	 */
	public void setQueryExecutionElapsedTime(long queryExecutionElapsedTimeMillies) {
		this.queryExecutionElapsedTime = queryExecutionElapsedTimeMillies;
		queryExecutionElapsedTimeSet = true;
	}
	public void setPreparedStatement(boolean isPreparedStatement) {
		this.isPreparedStatement = isPreparedStatement;
	}
	
		
}
