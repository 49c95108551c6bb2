/*
 * Packs a bean's name and its attributes into a form Jackson can serialise; one constructor copies
 * the data from a tracking object, and the other rebuilds the holder from JSON.
 */
package com.valbevan.fusionreactor.plugins.beanviewer.internal.holders;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Class that provides a JSON object which contains all relevant data for bean and attributes fetching.
 */
class SaveAttributeHolder {

	private String beanName;
	private List<AttributeProperties> attributes;

	public SaveAttributeHolder(@JsonProperty("beanName") String beanName, @JsonProperty("attributes") List<AttributeProperties> attributes) {
		this.beanName = beanName;
		this.attributes = attributes;
	}

	public SaveAttributeHolder(BeanAttributeTrackingObject bean){
		this.beanName = bean.getBeanName();
		attributes = new ArrayList<AttributeProperties>();
		Map<String, AttributeProperties> attributeData = bean.getAttributeData();
		for (Map.Entry<String, AttributeProperties> att : attributeData.entrySet()) {
			// Each copy takes the map key (the attribute name) as its "name" rather than the
			// stored metric ID, and keeps only the tracking flag.
			attributes.add(new AttributeProperties(att.getKey(), att.getValue().isCloudTracked()));
		}
	}

	public String getBeanName() {
		return beanName;
	}

	public List<AttributeProperties> getAttributes() {
		return attributes;
	}
}
