package com.valbevan.fusionreactor.plugin.toolkit.jmx;

/**
 * A node of the MBean tree built by {@link IJMXService#getBeanTree()}: a category (a domain, or a
 * key property value shared by several MBeans) or an MBean. The key is the text the node is shown
 * with; an MBean node also carries its full object name, a category none.
 * <p>
 * Nodes sort by key, categories before MBeans of the same key; two nodes are equal when key and
 * object name are.
 */
public class BeanTreeNode implements Comparable<BeanTreeNode> {

    private final String key;
    private final String objectName;

    /**
     * @param key        the text the node is shown with
     * @param objectName the object name of the MBean, or null for a category
     */
    public BeanTreeNode(String key, String objectName) {
        this.key = key;
        this.objectName = objectName;
    }

    public String getKey() {
        return key;
    }

    /**
     * @return the MBean's object name, or null for a category.
     */
    public String getObjectName() {
        return objectName;
    }

    public int compareTo(BeanTreeNode o) {
        int c = key.compareToIgnoreCase(o.key);
        if (c == 0) {
            c = key.compareTo(o.key);
        }
        if (c != 0) {
            return c;
        }
        if (objectName == null) {
            return o.objectName == null ? 0 : -1;
        }
        return o.objectName == null ? 1 : objectName.compareTo(o.objectName);
    }

    public boolean equals(Object o) {
        if (!(o instanceof BeanTreeNode)) {
            return false;
        }
        BeanTreeNode other = (BeanTreeNode) o;
        return key.equals(other.key)
                && (objectName == null ? other.objectName == null : objectName.equals(other.objectName));
    }

    public int hashCode() {
        return key.hashCode() * 31 + (objectName == null ? 0 : objectName.hashCode());
    }

    /**
     * @return the key.
     */
    public String toString() {
        return key;
    }
}
