package com.valbevan.fusionreactor.plugin.toolkit.jmx;

import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;

/**
 * The attribute values read from one MBean by {@link IJMXService#queryJMX}, with the MBean's
 * object name and description.
 */
public class JMXResult {

    private final String objectName;
    private final MBeanInfo info;
    private final Map<String, Object> attributes;

    /**
     * @param objectName the MBean's object name
     * @param info       the MBean's description, or null if it could not be read
     * @param attributes the values read, by attribute name
     */
    public JMXResult(String objectName, MBeanInfo info, Map<String, Object> attributes) {
        this.objectName = objectName;
        this.info = info;
        this.attributes = Collections.unmodifiableMap(attributes);
    }

    /**
     * @return the MBean's object name, in canonical form
     */
    public String getObjectName() {
        return objectName;
    }

    /**
     * @return the value read for the attribute, or null if it was not read (not asked for, not
     * readable, or its getter failed)
     */
    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    /**
     * Same as {@link #getAttribute(String)}.
     */
    public Object getAttributeObject(String name) {
        return getAttribute(name);
    }

    /**
     * @return the description of the MBean's attribute, or null if the MBean has none of that
     * name
     */
    public MBeanAttributeInfo getAttributeInfo(String name) {
        if (info == null) {
            return null;
        }
        for (MBeanAttributeInfo attribute : info.getAttributes()) {
            if (attribute.getName().equals(name)) {
                return attribute;
            }
        }
        return null;
    }

    /**
     * Matches the object name against the pattern and returns the first group; for example the
     * pattern "kafka\\.consumer:type=app-info,id=(.*)" gives the id.
     *
     * @return the first group, or null if the object name does not match
     */
    public String cutObjectName(Pattern pattern) {
        Matcher m = pattern.matcher(objectName);
        if (m.matches() && m.groupCount() >= 1) {
            return m.group(1);
        }
        return null;
    }

    public String toString() {
        return objectName + " " + attributes;
    }
}
