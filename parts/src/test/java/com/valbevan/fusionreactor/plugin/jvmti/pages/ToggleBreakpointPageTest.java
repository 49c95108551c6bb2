package com.valbevan.fusionreactor.plugin.jvmti.pages;

import static org.junit.Assert.assertEquals;

import com.valbevan.fusionreactor.plugin.jvmti.IBreakpointListenerFactory;
import com.valbevan.fusionreactor.plugin.jvmti.IBreakpointRegistration;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageHarness;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * The source viewer's breakpoint page removing the breakpoint of a line: the registration goes and
 * the answer says that it no longer exists.
 */
public class ToggleBreakpointPageTest {

    @Test
    public void removedBreakpointNoLongerExists() throws Exception {
        final IBreakpointRegistration registration = PageHarness.proxy(IBreakpointRegistration.class, new PageHarness.Handler());
        final List<Object> removed = new ArrayList<Object>();
        ToggleBreakpointPage toggle = new ToggleBreakpointPage() {
            @Override
            protected IBreakpointRegistration getRegistration(String filename, int line) {
                return "Sample.java".equals(filename) && line == 12 ? registration : null;
            }
        };
        toggle.bindFactory(PageHarness.proxy(IBreakpointListenerFactory.class, new PageHarness.Handler() {
            @Override
            protected Object call(String name, Object[] args) {
                if ("remove".equals(name)) {
                    removed.add(args[0]);
                }
                return null;
            }
        }));
        Map<?, ?> answer = (Map<?, ?>) SerializeJson.deSerializeJson(new PageHarness(toggle)
                .get("admin", null, "op", "remove", "filename", "Sample.java", "lineNo", "12").body);
        assertEquals(Arrays.<Object>asList(registration), removed);
        assertEquals(Boolean.FALSE, answer.get("exists"));
    }
}
