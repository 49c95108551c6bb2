package com.valbevan.apm.transit.api;

import com.valbevan.apm.transit.txn.BaseTransaction;

import java.util.List;
import java.util.Map;

/**
 * Renders a transaction as list entries, pages and column definitions.
 *
 */
public interface ITransactionRenderer {

	/**
	 * Return a list entry object based on the settings/data provided
	 *
	 * @param transaction the transaction being rendered
	 * @param settings    A Map of settings for the dashboard
	 * @return a list entry of the transaction for the dashboard
	 */
	ITransactionRenderer.ITransactionListEntry asList(BaseTransaction transaction, Map settings);

	/**
	 * Return a List of page objects based on the settings/data provided.
	 *
	 * @param transaction the transaction being rendered
	 * @param settings    A Map of settings for the dashboard
	 * @return a List of pages of the transaction for the dashboard
	 */
	List<ITransactionRenderer.ITransactionPage> asPages(BaseTransaction transaction, Map settings);

	/**
	 * Returns the columns that are used for the status row of the transactions.
	 *
	 * @param table the table flag
	 * @return the {@link ITransactionRenderer.IColumns} object
	 */
	IColumns getRowColumns(boolean table);

	/**
	 * Returns the columns that are used for detailed the transaction row
	 *
	 * @param previewMode the preview flag
	 * @return the {@link IColumns} object
	 */
	IColumns getDetailedRowColumns(boolean previewMode);

	/**
	 * An entry object as a single list row and a single detailed row.
	 */
	public interface ITransactionListEntry {

		/**
		 * Return the object as a single transaction row
		 */
		Object getRow();

		/**
		 * Return the object as a detailed transaction row
		 */
		Object getDetailedRow();
	}

	/**
	 * A single page of rendered transaction data.
	 */
	public interface ITransactionPage {

		/**
		 * Get the page object.
		 */
		public Object getPage();
	}

	/**
	 * An object containing the columns that represent the transaction
	 */
	public interface IColumns {

		/**
		 * Get the headers for this column
		 */
		public String[] getHeaders();

		/**
		 * Get the widths for this column
		 */
		public double[] getWidths();
	}

}
