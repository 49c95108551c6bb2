package com.valbevan.fusionreactor.plugin.profile.sampler.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valbevan.fusionreactor.plugin.profile.sampler.MethodCall;
import com.valbevan.fusionreactor.plugin.profile.sampler.ProfileSampleNode;
import com.valbevan.fusionreactor.plugin.profile.sampler.ProfileSamplerContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The profile tree as the page shows it: nodes of filtered classes are hidden and their callees
 * (and their own self time) shown in their place, level by level.
 */
public class ProfileTreeTableTest {

    private static StackTraceElement frame(String classname, String method) {
        return new StackTraceElement(classname, method, "X.java", 1);
    }

    @Test
    public void filteredClassesAreHiddenAndTheirCalleesLifted() {
        ProfileSamplerContext profile = new ProfileSamplerContext(Thread.currentThread(), null, null);
        // innermost frame first
        profile.merge(10, new StackTraceElement[] {frame("app.Dao", "query"), frame("proxy.Handler", "invoke"),
                frame("proxy.Chain", "next"), frame("app.Web", "run")}, null);
        profile.merge(4, new StackTraceElement[] {frame("app.View", "render"), frame("proxy.Chain", "next"),
                frame("app.Web", "run")}, null);
        profile.merge(2, new StackTraceElement[] {frame("proxy.Chain", "next"), frame("app.Web", "run")}, null);
        String[] filters = "proxy.,".split(",");

        ProfileSampleNode root = profile.getRoot();
        // the hidden method's own time stays, as a row of its own
        assertEquals("[Self Time 2, app.Dao.query 10, app.View.render 4]", names(ProfileTreeTable.getFilteredChildren(root, filters)));
        assertTrue(ProfileTreeTable.filter(filters, new MethodCall("proxy.Chain", "next", "X.java", false)));
        assertFalse(ProfileTreeTable.filter(filters, new MethodCall("app.Dao", "query", "X.java", false)));
        assertFalse("a source that is not a method is never hidden", ProfileTreeTable.filter(filters, ProfileSamplerContext.SELF_TIME));
        assertEquals("nothing is hidden without filters", "[proxy.Chain.next 16]",
                names(ProfileTreeTable.getFilteredChildren(root, new String[] {""})));
    }

    private static String names(Collection<ProfileSampleNode> nodes) {
        List<String> names = new ArrayList<String>();
        for (ProfileSampleNode node : nodes) {
            Object source = node.getSource();
            String name = source instanceof MethodCall
                    ? ((MethodCall) source).getClassname() + "." + ((MethodCall) source).getMethodName() : String.valueOf(source);
            names.add(name + " " + node.getDuration());
        }
        Collections.sort(names);
        return names.toString();
    }
}
