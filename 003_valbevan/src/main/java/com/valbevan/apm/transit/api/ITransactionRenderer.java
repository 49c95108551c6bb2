/*
 * Renders a transaction in two ways: as one list entry that holds a row and a detailed row, or as
 * a list of pages. Both take a raw options Map. Headers and widths come through IColumns, selected
 * by whether the target is the transaction list.
 */
package com.valbevan.apm.transit.api;

import com.valbevan.apm.transit.txn.BaseTransaction;

import java.util.List;
import java.util.Map;

public interface ITransactionRenderer {
  ITransactionListEntry asList( BaseTransaction txn, Map rendererOptions );

  List<ITransactionPage> asPages( BaseTransaction txn, Map rendererOptions );

  IColumns getRowColumns( boolean isTransactionList );

  IColumns getDetailedRowColumns( boolean isTransactionList );

  public static interface IColumns {
    String[] getHeaders();

    double[] getWidths();
  }

  public static interface ITransactionListEntry {
    Object getRow();

    Object getDetailedRow();
  }

  public static interface ITransactionPage {
    Object getPage();
  }
}
