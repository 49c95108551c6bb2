/*
 * Declares a supplier of table-of-contents elements for the UI.
 */
package com.valbevan.fusionreactor.plugin.caps;

import com.valbevan.fusionreactor.capi.ux.toc.TOCElement;

import java.util.List;

public interface IUxTocContributor {

	List<TOCElement> getTocContributions();
	
}
