package com.valbevan.fusionreactor.plugin.toolkit.jmx;

import java.util.Collection;
import java.util.Map;

import javax.management.MBeanInfo;
import javax.management.MalformedObjectNameException;
import javax.management.QueryExp;

/**
 * Access to the MBeans of the JVM, an OSGi service of the core. Object names may be patterns
 * (for example "kafka.consumer:type=app-info,id=*"), which select every matching MBean.
 */
public interface IJMXService {

    /**
     * Reads attributes of the MBeans that match the name and query.
     *
     * @param objectName the object name or pattern
     * @param query      a further filter, or null
     * @param attributes the attributes to read; none or null for all readable ones
     * @return one result per matching MBean; empty if none match. An attribute whose getter fails
     * is left out of the result.
     */
    public Collection<JMXResult> queryJMX(String objectName, QueryExp query, String... attributes)
            throws MalformedObjectNameException;

    /**
     * @return the descriptions of the MBeans that match the name and query
     */
    public Collection<MBeanInfo> getMetaData(String objectName, QueryExp query) throws MalformedObjectNameException;

    /**
     * Sets one attribute of an MBean.
     *
     * @param objectName the object name of the MBean
     * @param attribute  the attribute
     * @param type       the attribute's type, as in its MBeanAttributeInfo (for example "int",
     *                   "java.lang.Long", "boolean", "java.lang.String")
     * @param value      the new value, as text
     * @return true if it was set; false if the value does not convert or setting failed
     */
    public boolean setAttribute(String objectName, String attribute, String type, String value);

    /**
     * Builds the tree of all MBeans: the top level holds a category per domain; under a category,
     * each key property of the object names (in the order the name gives them) makes a further
     * category level, and the last one names the MBean. A category maps to the map of its children,
     * an MBean to an empty map. Both levels are sorted by key.
     */
    public Map<BeanTreeNode, Object> getBeanTree();
}
