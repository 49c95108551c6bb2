package com.valbevan.fusionreactor.txnserializers.jdbc;

import com.valbevan.fusionreactor.jdbc.JDBCMetricHolder;

import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Renders a transaction's query explanation tables as one string and keeps a running byte total
 * across calls, so later transactions get no explanation once the limit is reached.
 */
public class ExplanationContextToStringMapper {

  private final long limit;
  private AtomicLong explanationSize;

  public static final String TXN_KEY_EXPLANATION_OMITTED = "explanation_removed";

  public ExplanationContextToStringMapper( long limit, AtomicLong explanationSize ) {
    this.limit = limit;
    this.explanationSize = explanationSize;
  }

  /**
   * Returns null and marks the transaction with TXN_KEY_EXPLANATION_OMITTED once the shared total
   * reaches limit; the check runs before mapping, so the call that crosses the limit still returns
   * its full string.
   */
  public Object map( JDBCMetricHolder txn ) {
    if( explanationSize.get() >= limit ) {
      txn.setInternalProperty( TXN_KEY_EXPLANATION_OMITTED, "true" );
      return null;
    }

    Map<Object, Object> explanation = txn.getExplanation();
    String expln = map( explanation );
    // The get and set are separate steps, not one atomic add, so concurrent callers sharing the
    // counter can lose an increment.
    explanationSize.set( explanationSize.get() + expln.getBytes( Charset.forName("UTF-8") ).length );

    return expln;
  }

  /**
   * Reads entries "table0", "table1", ... until the first missing index; an empty table is skipped
   * but does not end the scan. A null map gives "".
   */
  public String map(Map<Object, Object> explanation) {
    StringBuffer buf = new StringBuffer();
    if( explanation != null ) {
      int i = 0;
      while(true) {
        // list of headers followed by list of lists (rows) of data cells
        List<List<Object>> table = (List<List<Object>>)explanation.get("table"+i);
        if( table == null ) {
          break;
        } else if( table.size() > 0 ) {
          buf.append("{");
          // get the first row
          List<Object> possibleHeaderRow = table.get(0);

          // perhaps it is just all data in a single column?  if so, there is no header row
          if( possibleHeaderRow.size() == 1 ) {
            // Single-column tables have no header row, so every row, including the first, is
            // written as data, e.g. [[a]],[[b]].
            for (List<Object> row : table) {
              buf.append("[");
              for( Object cell : row ) {
                buf.append( "["+cell.toString() + "]," );
              }
              buf.deleteCharAt( buf.length()-1 );
              buf.append( "]," );
            }
            buf.deleteCharAt( buf.length()-1 );
          } else {
            // multiple columns means the first row holds the headers, so each cell is written as header='value'
            String[] headers = possibleHeaderRow.toArray(new String[possibleHeaderRow.size()]);

            // Row 0 held the headers, so data starts at index 1; a data row shorter than the
            // header row throws IndexOutOfBoundsException.
            for (int dataRowIndex = 1; dataRowIndex < table.size(); dataRowIndex++) {
              List<Object> row = table.get(dataRowIndex);

              buf.append( "[");
              for( int columnIndex = 0; columnIndex < headers.length; columnIndex++ ) {
                buf.append( String.format( "%s='%s'," , headers[columnIndex], row.get(columnIndex)));
              }

              // remove final comma
              buf.deleteCharAt( buf.length()-1 );
              buf.append( "]" );
            }
          }

          buf.append("}");
        }
        i++;
      }
    }

    return buf.toString();
  }
}
