package com.valbevan.fusionreactor.plugins.beanviewer.internal.holders;

import com.valbevan.fusionreactor.plugins.beanviewer.IBeanViewConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-bean set of tracked attributes, keyed by attribute name, each mapped to its Metro metric ID
 * and CloudWatch flag.
 */
class BeanAttributeTrackingObject{

	static final String separator = "/";
	private String beanName;
	private volatile boolean stale = false;

	/**
	 * Concurrency level 1 sizes the map for a single writer, while readers such as the sampler may
	 * iterate it concurrently.
	 */
	private Map<String, AttributeProperties> trackedAttributes = new ConcurrentHashMap<String, AttributeProperties>(16, 0.75f, 1);

	public BeanAttributeTrackingObject(String beanName, String attributeName) {
		this.beanName = beanName;
		trackedAttributes.put(attributeName, new AttributeProperties(buildMetricID(attributeName),
				IBeanViewConfig.cloudWatch_DEFAULT));
	}

	BeanAttributeTrackingObject(String beanName, String attributeName, boolean attributeTracked) {
		this.beanName = beanName;
		trackedAttributes.put(attributeName, new AttributeProperties(buildMetricID(attributeName),
				attributeTracked));
	}

	/**
	 * Build the Metro metric ID for a given bean name and attribute
	 */
	public static String buildMetricID(String beanName, String attribute) {
		//deal with simple names
		if (!beanName.contains(":")) {
			// Example: bean "Memory" with attribute "Used" gives
			// "/com/valbevan/fusionreactor/jmx/Memory/Used".
			return "/com/valbevan/fusionreactor/jmx/" + beanName + "/" + attribute;
		}

		StringBuilder newID = new StringBuilder("/com/valbevan/fusionreactor/jmx/");
		int collon = beanName.indexOf(":");

		// Only the domain part becomes path segments: dots turn into slashes and quotes are
		// dropped.
		newID.append(beanName.substring(0, collon).replace(".", "/").replace("\"", ""));

		if (!newID.toString().endsWith("/")) {
			newID.append("/");
		}

		// Key names are discarded and only each property value is kept, in the order written, so
		// "a.b:type=X,name=\"Y\"" with attribute "Z" gives
		// "/com/valbevan/fusionreactor/jmx/a/b/X/Y/Z".
		int index = beanName.indexOf("=", collon) + 1;
		int endIndex = beanName.indexOf(",", index);
		newID.append(endIndex < 0 ? beanName.substring(index).replace("\"", "") : beanName.substring(index, endIndex).replace("\"", ""));

		// Each further "=" after the current position adds one more value segment; a value
		// containing a comma is cut at that comma.
		if (beanName.indexOf("=", index) > 0) {
			do {
				newID.append("/");
				index = beanName.indexOf("=", index) + 1;
				endIndex = beanName.indexOf(",", index);
				newID.append(endIndex < 0 ? beanName.substring(index).replace("\"", "") : beanName.substring(index, endIndex).replace("\"", ""));
			} while (beanName.indexOf("=", index) > 0);
		}
		return newID.append("/").append(attribute).toString();
	}

	/**
	 * build the metric ID for a given attribute
	 */
	private String buildMetricID(String attribute) {
		return buildMetricID(getBeanName(), attribute);
	}

    /**
     * Get the bean name, this is the full bean name
     */
    public String getBeanName() {
        return beanName;
    }

    public boolean isStale() {
        return stale;
    }

    /**
     * Boxed parameter, so passing null throws on unboxing.
     */
    public void setStale(Boolean stale) {
        this.stale = stale;
    }

	/**
	 * Throws NullPointerException if the attribute is not tracked; callers check containsAttribute
	 * first.
	 */
	public void setAttributeTrack(String attribute, boolean newState) {
		trackedAttributes.get(attribute)
						 .setCloudTracked(newState);
	}

	public boolean isAttributeTracked(String attribute) {
		if (trackedAttributes.containsKey(attribute)) {
			return trackedAttributes.get(attribute)
									.isCloudTracked();
		}
		return false;
	}

	/**
	 * Get a list of attribute names for this bean
	 */
	public List<String> getAttributeNames() {
		return new ArrayList<String>(trackedAttributes.keySet());
	}

	/**
	 * Get a list of metrics names for this bean
	 */
    public List<String> getAttributeMetricIds () {
        ArrayList< String > list = new ArrayList<String>();
		for (AttributeProperties name : trackedAttributes.values()) {
			list.add(name.getString());
		}
		return list;
    }

	/**
	 * Live view of the map, so removals made through it affect this bean.
	 */
	public Set<Map.Entry<String, AttributeProperties>> getTrackedAttributeSet() {
		return trackedAttributes.entrySet();
	}

    /**
     * Add a new attribute to this bean tracker
     */
	public void addAttribute(String attribute) {
		addAttribute(attribute, IBeanViewConfig.cloudWatch_DEFAULT);
	}

	/**
	 * An existing attribute keeps its current CloudWatch flag; duplicates are ignored rather than
	 * overwritten.
	 */
	public void addAttribute(String attribute, boolean cloudTrack) {
		if (trackedAttributes.containsKey(attribute)) {
			return;
		}
		trackedAttributes.put(attribute, new AttributeProperties(buildMetricID(attribute), cloudTrack));
	}

    /**
     * Return the number of attributes
     */
    public int getAttributeCount () {
    	return trackedAttributes.size();
    }

    /**
     * Return the internal metric id of a given attribute
     */
	public String getMetricID(String attribute) {
		// Throws NullPointerException for an attribute that is not tracked.
		return trackedAttributes.get(attribute).getString();
	}

    /**
     * Remove a tracked attribute from this bean tracker
     */
	public void removeAttribute(String attribute) {
		if(trackedAttributes.get(attribute) != null) {
			trackedAttributes.remove(attribute);
		}
	}

    /**
     * Returns true if the attribute name is tracked
     */
	public boolean containsAttribute(String attribute) {
		return trackedAttributes.get(attribute) != null;
	}

	/**
	 * Returns the live map itself; writes through it bypass addAttribute's duplicate check.
	 */
	Map<String, AttributeProperties> getAttributeData() {
		return trackedAttributes;
	}
}
