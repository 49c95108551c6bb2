/*
 * Callback pair: pageStarted gets the request; pageFinished gets it with its response.
 */
package com.valbevan.fusionreactor.plugin.ux;

import com.valbevan.fusionreactor.capi.filter.IRequest;

public interface IPageListener {

	public void pageStarted(IRequest req);

	public void pageFinished(IRequest req, IPageResponse resp);
}
