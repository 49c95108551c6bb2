package com.valbevan.fusionreactor.flex.dao;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.junit.Test;

public class DebugServiceTest {

    private static Map cfc(long start, long end) {
        Map m = new HashMap();
        m.put("EventType", "TEMPLATE");
        m.put("Template", "CFC[ a.cfc | f() ]");
        m.put("StartTime", Long.valueOf(start));
        m.put("EndTime", Long.valueOf(end));
        return m;
    }

    @Test
    public void groupingLeavesUngroupedCfcTimingsAlone() throws Exception {
        Vector v = new Vector();
        v.add(cfc(0, 10));
        v.add(cfc(0, 20));
        DebugService ds = new DebugService().processDebugData(v);
        assertEquals(10, ((Cfc) ds.getCFCS().get(0)).getTotaltime());
        assertEquals(30, ((Cfc) ds.getCFCSGROUPED().iterator().next()).getTotaltime());
    }
}
