/*
 * Renders a Context as a single ITransactionPage through getTabPage.
 */
package com.valbevan.apm.transit.api;

public interface IContextRenderer {
  ITransactionRenderer.ITransactionPage getTabPage( Context context );
}
