package com.valbevan.fusionreactor.plugin.jvmti.impl;

import static org.junit.Assert.assertEquals;

import com.valbevan.fusionreactor.plugin.jvmti.LocalVariable;

import java.util.HashMap;

import org.junit.Test;

/**
 * A debugger variable path that sets a value: a map's entry is set as an entry, even where the
 * map's class has a field of the same name.
 */
public class VariablePathTest {

    /** A map whose class declares a field named like one of its keys. */
    static final class NamedMap extends HashMap<String, Object> {
        Object name = "field";
    }

    @Test
    public void aMapEntryNamedLikeAFieldOfTheMapIsSetAsTheEntry() throws Exception {
        NamedMap map = new NamedMap();
        map.put("name", "old");
        VariablePath entry = null;
        for (VariablePath child : new VariablePath("map", new LocalVariable(NamedMap.class, map)).getChildPaths()) {
            if (child.getLastNode().getName().equals("name")) {
                entry = child;
            }
        }
        entry.set("new");
        assertEquals("new", map.get("name"));
        assertEquals("field", map.name);
    }
}
