package com.valbevan.fusionreactor.capi.ux.toc;

import java.util.List;
import java.util.Map;

/**
 * loadPluginEntries and removeInvisibleEntries change the lists passed in rather than returning
 * new ones.
 */
public interface ITocService {

	/**
	 * Renders the TOC from the given side and top elements.
	 */
	public Map<String, Object> renderToc(List<TOCElement> sideElements, List<TOCElement> topElements);

	/**
	 * Returns the TOC elements displayed as the side menu.
	 */
	public List<TOCElement> getSideElements();

	/**
	 * Returns the TOC elements displayed as the top tabs.
	 */
	public List<TOCElement> getTopElements();

	/**
	 * Loads the TOC elements provided by plugins into the given lists.
	 */
	public void loadPluginEntries(List<TOCElement> sideElements, List<TOCElement> topElements);

	/**
	 * Removes the entries the given user has marked as invisible.
	 */
	public void removeInvisibleEntries(List<TOCElement> elements, String userName);
}
