package com.valbevan.apm.transit.api;

import java.util.Map;

/**
 * Implemented by an external module that provides context-specific visualization logic.
 */
@SuppressWarnings("nls")
public interface IContextRenderer {
	
	/**
	 * Provides the page used to render the data of the given context.
	 * 
	 * @param context	The context whose data should be used to render the page.
	 * @param model	The currently open model collection
	 * @return	Page object to render the context with.
	 */
	ITransactionRenderer.ITransactionPage getTabPage(Context context, Map model);

}
