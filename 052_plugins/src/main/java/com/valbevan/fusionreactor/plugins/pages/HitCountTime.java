/*
 * Page contributor registered under the page id "_hc_time" that holds a mandatory hit count
 * service reference, which is set and cleared through the bind and unbind methods.
 */
package com.valbevan.fusionreactor.plugins.pages;

import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;
import com.valbevan.fusionreactor.plugins.metrics.api.IHitCountService;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;

/**
 *
 * Hit counts by time
 *
 */

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class HitCountTime extends PageContributorImpl {

	/**
	 * Mandatory reference, filled by bindHitCountService when the component is wired.
	 */
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IHitCountService hitCountService;
	
	@Override
	protected void doCommand() throws Exception {
	}

	@Override
	protected String getPageUrlId() {
		return "_hc_time";
	}

	@SuppressWarnings("unused")
	protected void bindHitCountService(IHitCountService hitCountService) {
		this.hitCountService = hitCountService;
	}

	@SuppressWarnings("unused")
	protected void unbindHitCountService(IHitCountService hitCountService) {
		// The field is cleared only if the unbound service is the instance currently held, so
		// unbinding an older instance does not drop a newer one.
		if (this.hitCountService == hitCountService)
			this.hitCountService = null;
	}

}
