/*
 * Handles the jmxtrack command, which starts or stops tracking one MBean attribute or removes all
 * available or all unavailable beans, and writes the outcome as a JSON ResponsePage. doCommand
 * reads the name, attribute and tracking parameters and checks the bulk sentinels before requiring
 * an attribute. The static helpers take the BeanTracker as an argument, so BeanOverviewPage reuses
 * them with its own tracker.
 */
package com.valbevan.fusionreactor.plugins.beanviewer.internal.pages;

import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;
import com.valbevan.fusionreactor.plugins.beanviewer.internal.holders.BeanTracker;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.osgi.service.component.ComponentContext;

@Component(policy = ConfigurationPolicy.IGNORE)
public class BeanTrackingPage extends PageContributorImpl {
	/**
	 * These parameter keys differ from BeanOverviewPage's, which uses "beanName" and
	 * "beanAttribute".
	 */
	static final String BEAN_NAME = "name";
	static final String BEAN_ATTRIBUTE = "attribute";
	static final String BEAN_TRACKING = "tracking";
	/**
	 * Values of the name parameter that select bulk removal instead of naming a bean.
	 */
	static final String REMOVE_VALID = "valid";
	static final String REMOVE_INVALID = "invalid";
	static final String PAGE_NAME = "jmxtrack";

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY) protected BeanTracker trackedBeans;

	@Override
	@Activate
	public void activate(ComponentContext component) {
		super.activate(component);
	}

	/**
	 * Adds or removes one attribute and reports what happened. Tracking an unknown bean creates it
	 * with that attribute, and tracking an already tracked attribute changes nothing. Stopping
	 * first checks that both the bean and the attribute are tracked.
	 */
	public static ResponsePage changeBeanTracking(String beanName, String beanAttribute, boolean tracking,
												  BeanTracker trackedBeans) {
		if(beanName == null || beanAttribute == null) {
			return new ResponsePage("No MBean Action Taken", "Invalid parameters passed",
				ResponsePage.ResponseType.Error);
		}

		boolean beanFound = trackedBeans.containsBean(beanName);
		if(tracking) {
			if(!beanFound) {
				trackedBeans.addAttribute(beanName, beanAttribute);
				return new ResponsePage("MBean Tracked", "\"" + beanAttribute + '"' + " is now tracked",
					ResponsePage.ResponseType.Success);
			}

			if(trackedBeans.containsAttribute(beanName, beanAttribute)) {
				return new ResponsePage("MBean Tracked", "\"" + beanAttribute + '"' + " was already tracked",
					ResponsePage.ResponseType.Success);
			}

			trackedBeans.addAttribute(beanName, beanAttribute);
			return new ResponsePage("MBean Tracked", "\"" + beanAttribute + '"' + " is now tracked",
				ResponsePage.ResponseType.Success);
		}

		if(!beanFound) {
			return new ResponsePage("MBean Not Found", "\"" + beanAttribute + '"' + " could not be found",
				ResponsePage.ResponseType.Success);
		}

		// Reached only when stopping tracking on a known bean that does not have this attribute.
		if(!trackedBeans.containsAttribute(beanName, beanAttribute)) {
			return new ResponsePage("MBean Was Not Tracked", "\"" + beanAttribute + '"' + " was not tracked",
				ResponsePage.ResponseType.Success);
		}

		trackedBeans.removeAttribute(beanName, beanAttribute);
		return new ResponsePage("MBean Tracking Stopped", "\"" + beanAttribute + '"' + " is not tracked anymore",
			ResponsePage.ResponseType.Success);
	}

	/**
	 * Removes every bean whose stale flag equals removeStale and counts their attributes. For
	 * example, two stale beans with 3 and 1 attributes give "Removed 4 attributes".
	 */
	static ResponsePage removeSelection(boolean removeStale, BeanTracker trackedBeans)
	{
		int count = 0;
		for(String names : trackedBeans.getBeanNames()) {
			boolean stale = trackedBeans.isStale(names);
			if(removeStale == stale) {
				count += trackedBeans.getBeanAttributes(names).size();
				trackedBeans.removeBean(names);
			}
		}
		return new ResponsePage((removeStale ? "Unavailable" : "Available") + " MBeans Removed",
			"Removed " + count + " attributes", ResponsePage.ResponseType.Success);
	}

	@Override
	protected void doCommand() {
		String beanName = parameters.get(BEAN_NAME);
		String beanAttribute = parameters.get(BEAN_ATTRIBUTE);
		// parseBoolean yields false for a missing value or anything other than "true", so a
		// request without the flag stops tracking.
		boolean tracking = Boolean.parseBoolean(parameters.get(BEAN_TRACKING));

		// The name is checked before the sentinels, and the sentinels before the attribute, so
		// bulk removal needs no attribute.
		if(beanName == null) {
			setPageString(new ResponsePage("No MBean Action Taken", "No Bean Name Given",
				ResponsePage.ResponseType.Error).toJSONString());
		}else if(beanName.equals(REMOVE_VALID)) {
			setPageString(removeSelection(false, trackedBeans).toJSONString());
		}else if(beanName.equals(REMOVE_INVALID)) {
			setPageString(removeSelection(true, trackedBeans).toJSONString());
		}else if(beanAttribute == null) {
			setPageString(new ResponsePage("No MBean Action Taken", "No Bean Attribute Given",
				ResponsePage.ResponseType.Error).toJSONString());
		}
		else {
			setPageString(changeBeanTracking(beanName, beanAttribute, tracking, trackedBeans).toJSONString());
		}
	}

	/**
	 * This method gets the ID that this page will be called by.
	 * @return the ID used to call this URL.
	 */
	@Override
	protected String getPageUrlId() {
		return PAGE_NAME;
	}

	@Override
	protected String getRequiredLicenceLevel() {
		return "enterprise_edition";
	}

	@Override
	protected boolean isUserSufficient(UserLevel userLevel) {
		return super.isUserSufficient(UserLevel.manager);
	}

	protected void bindTrackedBeans(BeanTracker tracker) {
		trackedBeans = tracker;
	}

	/**
	 * Clears the field only if the departing instance is the bound one.
	 */
	protected void unbindTrackedBeans(BeanTracker tracker) {
		if(trackedBeans == tracker) {
			trackedBeans = null;
		}
	}
}
