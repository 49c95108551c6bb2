/*
 * Holds one step of a VariablePath: a display name, the captured variable (null for markers and
 * for null entries) and whether the node is the root of a scope. STATIC and INHERITED are shared
 * singletons recognised by identity, while any name beginning with GROUP_NAME counts as a group
 * node.
 */
package com.valbevan.fusionreactor.plugin.jvmti.impl;

import com.valbevan.fusionreactor.plugin.jvmti.LocalVariable;

public class VariablePathNode {
    private static final String INHERITED_NAME = "__frjvmtiInherited";
    private static final String STATIC_NAME = "__frjvmtiStatic";
    public static final String GROUP_NAME = "__frjvmtiGroup";
    public static final String MORE_NAME = "__frjvmtiMore";
    public static final VariablePathNode STATIC = new VariablePathNode(STATIC_NAME, null);
    public static final VariablePathNode INHERITED = new VariablePathNode(INHERITED_NAME, null);

    private final String name;
    private final LocalVariable variable;
    private final boolean isScopeRoot;

    protected VariablePathNode(String name, LocalVariable variable) {
        this(name, variable, false);
    }

    protected VariablePathNode(String name, LocalVariable variable, boolean isScopeRoot) {
        this.name = name;
        this.variable = variable;
        this.isScopeRoot = isScopeRoot;
    }

    public LocalVariable getVariable() {
        return this.variable;
    }

    public String getName() {
        return name;
    }

    public boolean isStaticNode() {
        return this == STATIC;
    }

    public boolean isInheritedNode() {
        return this == INHERITED;
    }

    public boolean isCollectionGroupNode() {
        return this.name.startsWith(GROUP_NAME);
    }

    public boolean isMoreNode() {
        return this.name == MORE_NAME;
    }

    /**
     * True for nodes that stand for a position in the tree rather than for a value of their own.
     */
    public boolean isReadOnly() {
        return this.isInheritedNode() || this.isStaticNode() || this.isCollectionGroupNode() || this.isMoreNode();
    }

    public boolean isScopeRoot() {
        return isScopeRoot;
    }

    @Override
    public String toString() {
        return "VariablePathNode:" + this.name + "=(" + this.variable + ")";
    }
}
