/*
 * Builds and walks a tree view over a captured local variable or scope. Each VariablePath is a
 * chain of VariablePathNode from a root to the current element, and getChildPaths extends it by
 * one node per field, map or scope entry, or collection or array element. Large maps, scopes,
 * collections and arrays are split into group nodes that carry only a start offset;
 * getCollectionGroup expands one group by reading the previous node's value again. STATIC and
 * INHERITED marker nodes stand for a parent's static and superclass fields, so several methods
 * check the last node's kind and look one node back for the real object. getByPath rebuilds a path
 * from the slash form that toString produces, and set writes through the last node into its owner.
 */
package com.valbevan.fusionreactor.plugin.jvmti.impl;

import com.valbevan.fusionreactor.plugin.jvmti.LocalVariable;
import com.valbevan.fusionreactor.plugin.jvmti.cf.CFUtils;
import com.valbevan.fusionreactor.plugin.jvmti.cf.IScope;
import com.valbevan.fusionreactor.plugin.jvmti.cf.ReflectUtils;
import com.valbevan.fusionreactor.toolkit.AlphanumComparator;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class VariablePath {
    /**
     * Number of entries in each group node, and also the step between group offsets: with 250
     * entries and the default of 100, groups start at 0, 100 and 200. A non-integer property value
     * makes class initialization fail with NumberFormatException.
     */
    public static final int COLLECTION_GROUP_SIZE = Integer.parseInt(System.getProperty("fr.jvmti.show.collection.group.size", "100"));
    /**
     * When true, a grouped scope's keys are sorted with AlphanumComparator before
     * getCollectionGroup skips to a group's offset, so each group covers a range in sorted key
     * order rather than in the scope's own iteration order.
     */
    private static final boolean SORT_SCOPE_MAP = Boolean.parseBoolean(System.getProperty("fr.jvmti.sort.scopes", "true"));
    //Group collections and arrays should only be created for groups where the number of entries reaches this minimum
    private static final int COLLECTION_GROUP_MIN = Integer.parseInt(System.getProperty("fr.jvmti.show.collection.group.min", "101"));
    //Maximum number of collection groups to create (and the total size of collections to show will be the group size multiplied by this value)
    private static final int COLLECTION_GROUPS_LIMIT = Integer.parseInt(System.getProperty("fr.jvmti.show.collection.group.limit", "25"));
    /**
     * These two flags only matter for paths whose first node is a scope root; paths rooted at an
     * ordinary local get the INHERITED and STATIC markers whenever matching fields exist.
     */
    private static final boolean SHOW_INHERITED_FOR_SCOPES = Boolean.parseBoolean(System.getProperty("fr.jvmti.show.inherited.for.scopes", "true"));
    private static final boolean SHOW_STATIC_FOR_SCOPES = Boolean.parseBoolean(System.getProperty("fr.jvmti.show.static.for.scopes", "true"));

    /**
     * Root first, current element last; getLastNode and the look-back logic in the field and group
     * methods depend on this order.
     */
    private final LinkedList<VariablePathNode> nodes = new LinkedList<>();

    /**
     * Create a path with a single node
     *
     * @param name - the name to use for the root level local
     * @param root - the local variable to store at the root level
     */
    protected VariablePath(String name, LocalVariable root) {
        this.nodes.add(new VariablePathNode(name, root));
    }

    /**
     * Create a path with a single node
     *
     * @param name - the name to use for the root level local
     * @param root - the local variable to store at the root level
     */
    protected VariablePath(String name, LocalVariable root, boolean isScopeRoot) {
        this.nodes.add(new VariablePathNode(name, root, isScopeRoot));
    }

    /**
     * The node list is copied, so appending the child leaves the parent path unchanged, while the
     * node objects themselves are shared between both paths.
     */
    protected VariablePath(VariablePath parentPath, VariablePathNode childNode) {
        this.nodes.addAll(parentPath.nodes);
        this.nodes.add(childNode);
    }

    public VariablePathNode getLastNode() {
        return this.nodes.getLast();
    }

    public int length() {
        return this.nodes.size();
    }

    /**
     * Marker and group nodes are dispatched first, because their children come from the node
     * before them rather than from their own value. For any other node the runtime type of its
     * value picks the branch. Results go into a TreeSet ordered by VariablePathNodeComparator, so
     * children come back sorted by name whatever order the source yields them in.
     */
    protected Collection<VariablePathNode> getChildren() {
        VariablePathNode node = this.nodes.getLast();
        if (node.isStaticNode()) return this.getStaticFields();
        if (node.isInheritedNode()) return this.getInheritedFields();
        if (node.isCollectionGroupNode()) return this.getCollectionGroup();

        Collection<VariablePathNode> children = new TreeSet<>(new VariablePathNodeComparator());
        LocalVariable var = node.getVariable();
        Object value = var.getValue();
        // A null value produces an empty child set.
        if (value != null) {
            if (value instanceof IScope) {
                IScope scope = (IScope) value;
                //if scope map is too large, break up into sections
                try {
                    int length = scope.size();
                    // Below COLLECTION_GROUP_MIN every key becomes its own child; at or above it
                    // only group nodes are returned, so with the defaults 100 keys are listed
                    // directly and 101 keys become two groups at offsets 0 and 100.
                    if (length < COLLECTION_GROUP_MIN) {
                        Iterator it = scope.getKeys();
                        while (it.hasNext()) {
                            Object key = it.next();
                            Object v = scope.getValue(key);
                            // A child's declared type is the runtime class of its value; a null
                            // entry gets a node with no variable at all.
                            if (v != null) {
                                LocalVariable lv = new LocalVariable(v.getClass(), v);
                                children.add(new VariablePathNode(CFUtils.valueOf(key), lv));
                            } else {
                                children.add(new VariablePathNode(CFUtils.valueOf(key), null));
                            }
                        }
                    } else {
                        children.addAll(VariablePath.createGroupChildren(COLLECTION_GROUP_SIZE, length, COLLECTION_GROUPS_LIMIT));
                    }
                } catch (Throwable e) {
                    //errors while reading the scope are ignored
                }
            } else if (value instanceof Map) {
                Map map = (Map) value;
                int length = map.size();
                if (length < COLLECTION_GROUP_MIN) {
                    Set<Map.Entry> entries = ((Map) value).entrySet();
                    for (Map.Entry entry : entries) {
                        Object v = entry.getValue();
                        if (v != null) {
                            LocalVariable lv = new LocalVariable(v.getClass(), v);
                            children.add(new VariablePathNode(String.valueOf(entry.getKey()), lv));
                        } else {
                            children.add(new VariablePathNode(String.valueOf(entry.getKey()), null));
                        }
                    }
                } else {
                    children.addAll(VariablePath.createGroupChildren(COLLECTION_GROUP_SIZE, length, COLLECTION_GROUPS_LIMIT));
                }
            } else if (value instanceof Collection) {
                Collection collection = (Collection) value;
                int length = collection.size();
                if (length < COLLECTION_GROUP_MIN) {
                    // Collection children are named by their iteration position, not by any index
                    // the collection itself may define.
                    int i = 0;
                    for (Object obj : (Collection) value) {
                        if (obj != null) {
                            LocalVariable lv = new LocalVariable(obj.getClass(), obj);
                            children.add(new VariablePathNode(String.valueOf(i), lv));
                        } else {
                            children.add(new VariablePathNode(String.valueOf(i), null));
                        }
                        i++;
                    }
                } else {
                    children.addAll(VariablePath.createGroupChildren(COLLECTION_GROUP_SIZE, length, COLLECTION_GROUPS_LIMIT));
                }
            } else if (value.getClass().isArray()) {
                Class arrayType = value.getClass().getComponentType();
                if (arrayType != null) {
                    int length = Array.getLength(value);
                    if (length < COLLECTION_GROUP_MIN) {
                        for (int i = 0; i < length; i++) {
                            Object obj = Array.get(value, i);
                            // Array elements keep the array's component type as their declared
                            // type, so primitive elements and null elements still get a typed
                            // variable.
                            LocalVariable lv = new LocalVariable(arrayType, obj);
                            children.add(new VariablePathNode(String.valueOf(i), lv));
                        }
                    } else {
                        children.addAll(VariablePath.createGroupChildren(COLLECTION_GROUP_SIZE, length, COLLECTION_GROUPS_LIMIT));
                    }
                }
            } else {//variable is of a class
                // Only non-static fields declared on the runtime class itself are listed here;
                // superclass fields appear under the INHERITED marker and static fields under
                // STATIC. A field that cannot be read is printed and skipped, and the remaining
                // fields are still listed.
                Class clazz = value.getClass();
                Field[] fields = clazz.getDeclaredFields();
                for (Field field : fields) {
                    if (!field.isSynthetic() && !Modifier.isStatic(field.getModifiers())) {
                        try {
                            field.setAccessible(true);
                            Object childValue = field.get(value);
                            LocalVariable childVariable = new LocalVariable(field.getType(), childValue);
                            children.add(new VariablePathNode(field.getName(), childVariable));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        return children;
    }

    /**
     * Wraps each sorted child in a path one level deeper, then appends the INHERITED and STATIC
     * markers after them, in that order, when the current value has such fields. The scope-root
     * test looks at the first node of the whole path, so every path beneath a scope root follows
     * the two scope flags.
     */
    public Collection<VariablePath> getChildPaths() {
        Collection<VariablePathNode> children = this.getChildren();
        List<VariablePath> childPaths = new ArrayList<>(children.size());
        for (VariablePathNode childVariable : children) {
            childPaths.add(new VariablePath(this, childVariable));
        }

        VariablePathNode root = this.nodes.getFirst();
        if (((VariablePath.SHOW_INHERITED_FOR_SCOPES && root.isScopeRoot()) || (!root.isScopeRoot()))
                && this.hasInheritedFields()) {
            childPaths.add(new VariablePath(this, VariablePathNode.INHERITED));
        }

        if (((VariablePath.SHOW_STATIC_FOR_SCOPES && root.isScopeRoot()) || (!root.isScopeRoot()))
                && this.hasStaticFields()) {
            childPaths.add(new VariablePath(this, VariablePathNode.STATIC));
        }

        return childPaths;
    }

    /**
     * Applies the same field filter as getInheritedFields without reading any values, and returns
     * at the first match. Marker and group nodes return false, so a marker never gets its own
     * INHERITED child.
     */
    protected boolean hasInheritedFields() {
        VariablePathNode node = this.nodes.getLast();
        if (node.isInheritedNode() || node.isStaticNode() || node.isCollectionGroupNode()) {
            return false;
        }

        LocalVariable var = node.getVariable();
        Object value = var.getValue();
        if (value != null) {
            Class clazz = value.getClass();
            // getSuperclass is called before the check, so the value's own class is skipped,
            // Object is excluded, and the loop ends once the chain returns null.
            while (clazz != null) {
                clazz = clazz.getSuperclass();
                if (clazz != null && clazz != Object.class) {
                    Field[] fields = clazz.getDeclaredFields();
                    for (Field field : fields) {
                        if (!field.isSynthetic() && !Modifier.isStatic(field.getModifiers())) {
                            return true;
                        }
                    }
                }

            }
        }

        return false;
    }

    /**
     * Only yields children when the last node is the INHERITED marker; the object whose superclass
     * fields are read is the node just before it. Fields from every superclass below Object are
     * gathered into one sorted set, and unreadable fields are printed and skipped.
     */
    protected Collection<VariablePathNode> getInheritedFields() {
        Collection<VariablePathNode> children = new TreeSet<>(new VariablePathNodeComparator());

        Iterator<VariablePathNode> it = this.nodes.descendingIterator();
        VariablePathNode checkNode = it.next();
        if (checkNode.isInheritedNode()) {
            VariablePathNode node = it.next();
            LocalVariable var = node.getVariable();
            Object value = var.getValue();
            if (value != null) {
                Class clazz = value.getClass();
                while (clazz != null) {
                    clazz = clazz.getSuperclass();
                    if (clazz != null && clazz != Object.class) {
                        Field[] fields = clazz.getDeclaredFields();
                        for (Field field : fields) {
                            if (!field.isSynthetic() && !Modifier.isStatic(field.getModifiers())) {
                                try {
                                    field.setAccessible(true);
                                    Object childValue = field.get(value);
                                    LocalVariable childVariable = new LocalVariable(field.getType(), childValue);
                                    children.add(new VariablePathNode(field.getName(), childVariable));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                    }
                }
            }
        }

        return children;
    }

    /**
     * Unlike the inherited walk, this loop handles the current class before moving up, so static
     * fields of the value's own class and of each superclass below Object are gathered. Static
     * fields are read through the instance argument, which reflection ignores for statics.
     */
    protected Collection<VariablePathNode> getStaticFields() {
        Collection<VariablePathNode> children = new TreeSet<>(new VariablePathNodeComparator());

        Iterator<VariablePathNode> it = this.nodes.descendingIterator();
        VariablePathNode checkNode = it.next();
        if (checkNode.isStaticNode()) {
            VariablePathNode node = it.next();
            LocalVariable var = node.getVariable();
            Object value = var.getValue();
            if (value != null) {
                Class clazz = value.getClass();
                while (clazz != null) {
                    if (clazz != Object.class) {
                        Field[] fields = clazz.getDeclaredFields();
                        for (Field field : fields) {
                            if (!field.isSynthetic() && Modifier.isStatic(field.getModifiers())) {
                                try {
                                    field.setAccessible(true);
                                    Object childValue = field.get(value);
                                    LocalVariable childVariable = new LocalVariable(field.getType(), childValue);
                                    children.add(new VariablePathNode(field.getName(), childVariable));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    clazz = clazz.getSuperclass();
                }
            }
        }

        return children;
    }

    /**
     * Uses the same class walk and filter as getStaticFields, but returns true at the first
     * static, non-synthetic field and reads no values.
     */
    protected boolean hasStaticFields() {
        VariablePathNode node = this.nodes.getLast();
        if (node.isInheritedNode() || node.isStaticNode() || node.isCollectionGroupNode()) {
            return false;
        } else {
            LocalVariable var = node.getVariable();
            Object value = var.getValue();
            if (value != null) {
                Class clazz = value.getClass();
                while (clazz != null) {
                    if (clazz != Object.class) {
                        Field[] fields = clazz.getDeclaredFields();
                        for (Field field : fields) {
                            if (!field.isSynthetic() && Modifier.isStatic(field.getModifiers())) {
                                return true;
                            }
                        }
                    }
                    clazz = clazz.getSuperclass();
                }
            }
        }

        return false;
    }

    /**
     * Produces the form "/root/child/...", with a leading slash, which getByPath splits on.
     */
    public String toString() {
        StringBuilder str = new StringBuilder();
        for (VariablePathNode node : this.nodes) {
            str.append("/");
            str.append(node.getName());
        }

        return str.toString();
    }

    /**
     * Resolves a slash path from the root downward, for example
     * "/this/items/__frjvmtiGroup100/150" reaches element 150 of a grouped list. The root name is
     * looked up among the locals first and only then among the scopes. Because the scope loop does
     * not stop, the last scope with that name wins. Every later segment is matched against the
     * names from getChildPaths, so marker and group names are valid segments. An unknown root
     * throws IllegalStateException.
     */
    public static VariablePath getByPath(Collection<IScope> scopes, Map<String, LocalVariable> variables, String fullPath) {
        String[] pathSplit = fullPath.split("/");
        Collection<String> paths = new ArrayList<>(pathSplit.length);
        Collections.addAll(paths, pathSplit);
        VariablePath context;
        Iterator<String> iterator = paths.iterator();
        iterator.next(); //first item will be "" so can be ignored
        // The path must name a root after the leading slash, otherwise this next() throws
        // NoSuchElementException.
        String rootName = iterator.next();
        LocalVariable rootVar = variables.get(rootName);
        if (rootVar == null) {
            context = null;
            if (scopes != null) {
                for (IScope scope : scopes) {
                    if (scope.getName().equals(rootName)) {
                        context = new VariablePath(scope.getName(), new LocalVariable(scope.getClass(), scope), true);
                    }
                }
            }
        } else {
            context = new VariablePath(rootName, rootVar);
        }

        if (context == null) {
            throw new IllegalStateException(rootName + " not found");
        } else {
            while (iterator.hasNext()) {
                String pathString = iterator.next();
                // Each step recomputes the current context's children, so resolving a deep path
                // re-reads every value along the way.
                for (VariablePath childPath : context.getChildPaths()) {
                    if (childPath.getLastNode().getName().equals(pathString)) {
                        context = childPath;
                        break;
                    }
                }
            }
        }

        return context;
    }

    /**
     * Builds the top level of the tree: each scope becomes a scope-root node and each local a
     * plain node, merged into one set sorted by VariablePathNodeComparator, so "this", "VARIABLES"
     * and "LOCAL" come first.
     */
    public static Collection<VariablePathNode> getRoots(Collection<IScope> scopes, Map<String,LocalVariable> variables) {
        Collection<VariablePathNode> children = new TreeSet<>(new VariablePathNodeComparator());

        if (scopes != null) {
            for (IScope scope : scopes) {
                String name = scope.getName();
                children.add(new VariablePathNode(name, new LocalVariable(scope.getClass(), scope), true));
            }
        }

        for (Map.Entry<String, LocalVariable> entry : variables.entrySet()) {
            String name = entry.getKey();
            LocalVariable lv = entry.getValue();
            children.add(new VariablePathNode(name, lv));
        }

        return children;
    }

    /**
     * Expands one group node. The group's int value is its start offset, and the scope, array,
     * collection or map is the value of the node before it. Children are named by absolute
     * position or by key: the group at offset 200 of a 250-element list yields "200" to "249",
     * because end is clamped to the size.
     */
    protected Collection<VariablePathNode> getCollectionGroup() {
        Collection<VariablePathNode> children = new TreeSet<>(new VariablePathNodeComparator());
        Iterator<VariablePathNode> it = this.nodes.descendingIterator();
        VariablePathNode collectionGroupNode = it.next();
        if (collectionGroupNode.isCollectionGroupNode()) {
            LocalVariable collectionGroupVar = collectionGroupNode.getVariable();
            Integer offset = (Integer) collectionGroupVar.getValue();
            VariablePathNode parentCollectionOrArray = it.next();
            LocalVariable var = parentCollectionOrArray.getVariable();
            Object collectionGroupParent = var.getValue();
            if (collectionGroupParent instanceof IScope) {
                IScope scope = (IScope) collectionGroupParent;
                try {
                    Iterator scopeIterator = scope.getKeys();
                    // With sorting on, the iterator is replaced by the sorted string forms of the
                    // keys, and those strings are what getValue receives below.
                    if (VariablePath.SORT_SCOPE_MAP) {
                        TreeSet<String> sorting = new TreeSet<>(new AlphanumComparator());
                        while (scopeIterator.hasNext()) {
                            Object key = scopeIterator.next();
                            sorting.add(CFUtils.valueOf(key));
                        }

                        scopeIterator = sorting.iterator();
                    }

                    // Skips the keys of the earlier groups; offset is the id that
                    // createGroupChildren stored in the group node.
                    for (int i = 0; i < offset; i++) {
                        scopeIterator.next();
                    }

                    // Unlike the other branches, this loop is not clamped to the scope's size.
                    for (int c = offset; c < (offset + VariablePath.COLLECTION_GROUP_SIZE); c++) {
                        Object key = scopeIterator.next();
                        Object v = scope.getValue(key);
                        if (v != null) {
                            LocalVariable lv = new LocalVariable(v.getClass(), v);
                            children.add(new VariablePathNode(CFUtils.valueOf(key), lv));
                        } else {
                            children.add(new VariablePathNode(CFUtils.valueOf(key), null));
                        }
                    }
                } catch (Throwable e) {
                    //errors while reading the scope, including running past its end, are ignored
                }
            } else if (collectionGroupParent.getClass().isArray()) {
                Class arrayType = collectionGroupParent.getClass().getComponentType();
                if (arrayType != null) {
                    int length = Array.getLength(collectionGroupParent);
                    int end = Math.min((offset + VariablePath.COLLECTION_GROUP_SIZE), length);
                    for (int i = offset; i < end; i++) {
                        Object obj = Array.get(collectionGroupParent, i);
                        LocalVariable lv = new LocalVariable(arrayType, obj);
                        children.add(new VariablePathNode(String.valueOf(i), lv));
                    }
                }
            } else if (collectionGroupParent instanceof Collection) {
                Collection collection = (Collection) collectionGroupParent;
                int end = Math.min(offset + VariablePath.COLLECTION_GROUP_SIZE, collection.size());
                Iterator collectionIt = collection.iterator();
                for (int i = 0; i < offset; i++) {
                    collectionIt.next();
                }

                for (int c = offset; c < end; c++) {
                    Object obj = collectionIt.next();
                    if (obj != null) {
                        LocalVariable localVar = new LocalVariable(obj.getClass(), obj);
                        children.add(new VariablePathNode(String.valueOf(c), localVar));
                    } else {
                        children.add(new VariablePathNode(String.valueOf(c), null));
                    }
                }
            } else if (collectionGroupParent instanceof Map) {
                Map map = (Map) collectionGroupParent;
                int end = Math.min(offset + VariablePath.COLLECTION_GROUP_SIZE, map.size());
                // Map groups follow keySet iteration order, so a group's range depends on that
                // order between the listing and the expansion.
                Iterator collectionIt = map.keySet().iterator();
                for (int i = 0; i < offset; i++) {
                    collectionIt.next();
                }

                for (int c = offset; c < end; c++) {
                    Object key = collectionIt.next();
                    Object value = map.get(key);
                    if (value != null) {
                        LocalVariable localVar = new LocalVariable(value.getClass(), value);
                        children.add(new VariablePathNode(String.valueOf(key), localVar));
                    } else {
                        children.add(new VariablePathNode(String.valueOf(key), null));
                    }
                }
            }
        }
        return children;

    }

    /**
     * Writes value into whatever holds the last node: the previous node's object, or the node
     * before that when the previous one is a STATIC, INHERITED or group marker. The path therefore
     * needs at least two nodes, or three through a marker, and the owner's value must be non-null.
     * An ArrayList owner takes the name through Integer.parseInt, so a non-numeric name throws
     * NumberFormatException.
     */
    public void set(Object value) throws IllegalArgumentException, IllegalAccessException {
        Iterator<VariablePathNode> it = this.nodes.descendingIterator();
        VariablePathNode last = it.next();
        VariablePathNode parentNode = it.next();
        // Recorded before parentNode is moved past the marker, because after that step the
        // marker's kind can no longer be seen.
        boolean fieldParent = parentNode.isStaticNode() || parentNode.isInheritedNode();
        if (parentNode.isStaticNode() || parentNode.isInheritedNode() || parentNode.isCollectionGroupNode()) {
            parentNode = it.next();
        }
        String fieldName = last.getName();
        LocalVariable parentLv = parentNode.getVariable();
        Class clazz = parentLv.getValue().getClass();
        // A scope or map reached other than through a static or inherited marker takes the name as
        // an entry key. Otherwise a declared field is tried first, and only when none is found is
        // the name treated as a scope key, a map key or an ArrayList index.
        Object owner = parentLv.getValue();
        boolean entryParent = !fieldParent && (owner instanceof IScope || owner instanceof Map<?, ?>);
        Field field = entryParent ? null : ReflectUtils.getField(clazz, fieldName);
        if (field != null) {
            field.setAccessible(true);
            // For a static field, reflection ignores the instance argument.
            field.set(parentLv.getValue(), value);
        } else {
            Object parent = parentLv.getValue();
            if (parent instanceof IScope) {
                IScope scope = (IScope) parent;
                // Scope and map keys are always written as the node name String, whatever type the
                // original key had.
                scope.put(fieldName, value);
            } else if (parent instanceof Map<?, ?>) {
                Map m = (Map) parent;
                m.put(fieldName, value);
            } else if (parent instanceof ArrayList<?>) {
                ArrayList arrayList = (ArrayList) parent;
                arrayList.set(Integer.parseInt(fieldName), value);
            } else {
                //other collections and arrays are not supported
                throw new IllegalStateException("Cannot set " + last.getName() + " to " + value);
            }
        }
    }

    /**
     * Builds one group node per groupSize entries, at most maxEntries of them, plus a MORE node
     * when that cap is reached. Offsets are zero-padded to the digit count of entryCount so that
     * names sort in numeric order: 250 entries with size 100 give __frjvmtiGroup000,
     * __frjvmtiGroup100 and __frjvmtiGroup200. Each group's int value is its offset, which
     * getCollectionGroup reads back.
     */
    public static Collection<VariablePathNode> createGroupChildren(int groupSize, int entryCount, int maxEntries) {
        ArrayList<VariablePathNode> nodes = new ArrayList<>(groupSize / entryCount);
        int maxNumberLength = String.valueOf(entryCount).length();
        int groupNodes = entryCount / groupSize;
        // Ceiling division: 250 / 100 is 2 with remainder 50, which makes 3 groups.
        int remainder = entryCount - (groupNodes * groupSize);
        if (remainder != 0) {
            groupNodes = groupNodes + 1;
        }
        for (int i = 0; i < groupNodes; i++) {
            int id = i * groupSize;
            String idString = String.valueOf(id);
            int n = maxNumberLength - idString.length();
            StringBuilder str = new StringBuilder("");
            for (int c = 0; c < n; c++) {
                str.append('0');
            }
            str.append(idString);
            nodes.add(new VariablePathNode(VariablePathNode.GROUP_NAME + str.toString(), new LocalVariable(int.class, id)));

            //once the group limit is reached, add a marker node for the remaining entries
            if (nodes.size() >= maxEntries) {
                // The argument is evaluated before the MORE node is added, so nodes.size() equals
                // maxEntries here: 3000 entries, size 100 and limit 25 leave 3000 - 2500 = 500.
                nodes.add(new VariablePathNode(VariablePathNode.MORE_NAME, new LocalVariable(int.class, entryCount - nodes.size() * groupSize)));
                break;
            }
        }

        return nodes;
    }
}
