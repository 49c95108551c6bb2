/*
 * Orders sibling nodes for the TreeSets in VariablePath. STATIC sorts last and INHERITED just
 * before it; all other nodes are ordered by name, with "this", "VARIABLES" and "LOCAL" ahead of
 * the rest, which AlphanumComparator then orders.
 */
package com.valbevan.fusionreactor.plugin.jvmti.impl;

import com.valbevan.fusionreactor.toolkit.AlphanumComparator;

import java.util.Comparator;

public class VariablePathNodeComparator implements Comparator<VariablePathNode> {
    private static final AlphanumComparator CMP = new AlphanumComparator();

    @Override
    public int compare(VariablePathNode l, VariablePathNode r) {
        if (l == r) {
            return 0;
        }
        if (l.isStaticNode() && r.isStaticNode()) {
            return 0;
        }
        if (l.isInheritedNode() && r.isInheritedNode()) {
            return 0;
        }
        if (l.isStaticNode()) {
            return 1;
        }
        if (r.isStaticNode()) {
            return -1;
        }
        if (l.isInheritedNode()) {
            return 1;
        }
        if (r.isInheritedNode()) {
            return -1;
        }

        return compareNames(l.getName(), r.getName());
    }

    /**
     * The checks run in this order, so "this" precedes "VARIABLES", which precedes "LOCAL",
     * whichever side each name is on.
     */
    public int compareNames(String lName, String rName) {
        if (lName.equals("this")) {
            return -1;
        }
        if (rName.equals("this")) {
            return 1;
        }

        if (lName.equals("VARIABLES")) {
            return -1;
        }
        if (rName.equals("VARIABLES")) {
            return 1;
        }

        if (lName.equals("LOCAL")) {
            return -1;
        }
        if (rName.equals("LOCAL")) {
            return 1;
        }
        return CMP.compare(lName, rName);
    }
}
