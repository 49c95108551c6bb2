package com.valbevan.fusionreactor.plugin.toolkit.jmx;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.JMException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ReflectionException;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Service;

/**
 * The core's {@link IJMXService}, over the platform MBean server.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(IJMXService.class)
public class JMXService implements IJMXService {

    private MBeanServer server() {
        return ManagementFactory.getPlatformMBeanServer();
    }

    public Collection<JMXResult> queryJMX(String objectName, QueryExp query, String... attributes)
            throws MalformedObjectNameException {
        MBeanServer server = server();
        Set<ObjectName> names = server.queryNames(new ObjectName(objectName), query);
        List<JMXResult> results = new ArrayList<JMXResult>(names.size());
        for (ObjectName name : names) {
            MBeanInfo info;
            try {
                info = server.getMBeanInfo(name);
            } catch (InstanceNotFoundException e) {
                // unregistered meanwhile
                continue;
            } catch (IntrospectionException e) {
                info = null;
            } catch (ReflectionException e) {
                info = null;
            }
            String[] wanted = attributes;
            if (wanted == null || wanted.length == 0) {
                wanted = readableAttributes(info);
            }
            Map<String, Object> values = new LinkedHashMap<String, Object>();
            try {
                AttributeList list = server.getAttributes(name, wanted);
                for (Attribute attribute : list.asList()) {
                    values.put(attribute.getName(), attribute.getValue());
                }
            } catch (InstanceNotFoundException e) {
                continue;
            } catch (ReflectionException e) {
                // no values could be read
            }
            results.add(new JMXResult(name.getCanonicalName(), info, values));
        }
        return results;
    }

    private static String[] readableAttributes(MBeanInfo info) {
        if (info == null) {
            return new String[0];
        }
        List<String> names = new ArrayList<String>();
        for (MBeanAttributeInfo attribute : info.getAttributes()) {
            if (attribute.isReadable()) {
                names.add(attribute.getName());
            }
        }
        return names.toArray(new String[names.size()]);
    }

    public Collection<MBeanInfo> getMetaData(String objectName, QueryExp query) throws MalformedObjectNameException {
        MBeanServer server = server();
        Set<ObjectName> names = server.queryNames(new ObjectName(objectName), query);
        List<MBeanInfo> infos = new ArrayList<MBeanInfo>(names.size());
        for (ObjectName name : names) {
            try {
                infos.add(server.getMBeanInfo(name));
            } catch (JMException e) {
                // unregistered meanwhile, or its description cannot be read
            }
        }
        return infos;
    }

    public boolean setAttribute(String objectName, String attribute, String type, String value) {
        try {
            Object converted = convert(type, value);
            server().setAttribute(new ObjectName(objectName), new Attribute(attribute, converted));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Converts the text to the attribute type: the primitive types and their wrappers, String,
     * and any type with a public constructor taking one String.
     */
    private static Object convert(String type, String value) throws Exception {
        if (type.equals("java.lang.String")) {
            return value;
        }
        if (type.equals("int") || type.equals("java.lang.Integer")) {
            return Integer.valueOf(value.trim());
        }
        if (type.equals("long") || type.equals("java.lang.Long")) {
            return Long.valueOf(value.trim());
        }
        if (type.equals("boolean") || type.equals("java.lang.Boolean")) {
            return Boolean.valueOf(value.trim());
        }
        if (type.equals("double") || type.equals("java.lang.Double")) {
            return Double.valueOf(value.trim());
        }
        if (type.equals("float") || type.equals("java.lang.Float")) {
            return Float.valueOf(value.trim());
        }
        if (type.equals("short") || type.equals("java.lang.Short")) {
            return Short.valueOf(value.trim());
        }
        if (type.equals("byte") || type.equals("java.lang.Byte")) {
            return Byte.valueOf(value.trim());
        }
        if (type.equals("char") || type.equals("java.lang.Character")) {
            if (value.length() != 1) {
                throw new IllegalArgumentException("Not a single character: " + value);
            }
            return Character.valueOf(value.charAt(0));
        }
        return Class.forName(type).getConstructor(String.class).newInstance(value);
    }

    public Map<BeanTreeNode, Object> getBeanTree() {
        Map<BeanTreeNode, Object> tree = new TreeMap<BeanTreeNode, Object>();
        for (ObjectName name : server().queryNames(null, null)) {
            Map<BeanTreeNode, Object> level = child(tree, new BeanTreeNode(name.getDomain(), null));
            List<String> properties = splitProperties(name.getKeyPropertyListString());
            for (int i = 0; i < properties.size(); i++) {
                String property = properties.get(i);
                int eq = property.indexOf('=');
                String key = eq < 0 ? property : property.substring(eq + 1);
                if (i == properties.size() - 1) {
                    level.put(new BeanTreeNode(key, name.getCanonicalName()), new TreeMap<BeanTreeNode, Object>());
                } else {
                    level = child(level, new BeanTreeNode(key, null));
                }
            }
        }
        return tree;
    }

    /**
     * Splits a key property list ("type=A,name=B") at the commas that are not inside a quoted
     * value.
     */
    private static List<String> splitProperties(String list) {
        List<String> properties = new ArrayList<String>();
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < list.length(); i++) {
            char c = list.charAt(i);
            if (quoted && c == '\\' && i + 1 < list.length()) {
                current.append(c).append(list.charAt(++i));
                continue;
            }
            if (c == '"') {
                quoted = !quoted;
            } else if (c == ',' && !quoted) {
                properties.add(current.toString());
                current.setLength(0);
                continue;
            }
            current.append(c);
        }
        properties.add(current.toString());
        return properties;
    }

    @SuppressWarnings("unchecked")
    private static Map<BeanTreeNode, Object> child(Map<BeanTreeNode, Object> level, BeanTreeNode node) {
        Map<BeanTreeNode, Object> children = (Map<BeanTreeNode, Object>) level.get(node);
        if (children == null) {
            children = new TreeMap<BeanTreeNode, Object>();
            level.put(node, children);
        }
        return children;
    }
}
