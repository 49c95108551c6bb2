package com.valbevan.fusionreactor.plugin.jvmti.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.plugin.jvmti.JvmtiChildJvm;
import com.valbevan.fusionreactor.plugin.jvmti.impl.BreakpointController;
import com.valbevan.fusionreactor.plugin.jvmti.impl.DefaultThreadFilter;
import com.valbevan.fusionreactor.plugin.jvmti.impl.FRUIPageTracker;
import com.valbevan.fusionreactor.plugin.jvmti.impl.InteractiveHandler;
import com.valbevan.fusionreactor.plugin.jvmti.pages.errors.InstallationChecker;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;
import com.valbevan.fusionreactor.plugin.toolkit.decompiler.DecompilerService;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageHarness;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * The loaded-class viewer and the line number page in a child JVM running the JVMTI stand-in: the
 * viewer's package tree leads to this class, loaded there, and the line number page shows the line
 * table of one of its methods.
 */
public class LoadedClassViewerPageTest {

    /** A method whose line table is a single line: the one it answers. */
    static int sample() {
        return new Throwable().getStackTrace()[0].getLineNumber();
    }

    @Test
    public void viewerListsThisClassAndItsLineTable() throws Exception {
        JvmtiChildJvm child = JvmtiChildJvm.run(LoadedClassViewerPageTest.class, 120);
        String out = child.output();
        assertTrue(out, child.get("lines") != null);
        String pkg = LoadedClassViewerPageTest.class.getPackage().getName();
        // the tree: top package, then the parent package lists this package, which lists this class
        assertTrue(out, names(rootsOf(child.get("viewer"))).contains("com"));
        List parent = (List) SerializeJson.deSerializeJson(child.get("parent"));
        assertEquals("reactor?p=debugLoadedClassViewer&classPath=" + pkg + "&refreshTree=true",
                ((Map) parent.get(names(parent).indexOf("pages"))).get("lazyUrl"));
        List classes = (List) SerializeJson.deSerializeJson(child.get("package"));
        String link = value((Map) classes.get(names(classes).indexOf("LoadedClassViewerPageTest")));
        assertTrue(link, link.contains("p=decompile&classname=" + LoadedClassViewerPageTest.class.getName() + "&"));

        // the line table of sample(): one line, at bytecode 0
        Map page = (Map) SerializeJson.deSerializeJson(child.get("lines"));
        Map methods = (Map) ((List) page.get("sections")).get(1);
        List rows = (List) ((Map) methods.get("data")).get("rows");
        String table = null;
        for (int i = 0; i < rows.size(); i++) {
            if (cell(rows.get(i), 0).endsWith(".sample()</b>")) {
                table = cell(rows.get(i), 1) + ":" + cell(rows.get(i), 2) + " next "
                        + (i + 1 < rows.size() ? cell(rows.get(i + 1), 0).isEmpty() : false);
            }
        }
        assertEquals(out, "0:" + child.get("sample") + " next false", table);
        assertTrue(out, child.get("unknown").contains("Class no.such.Clazz cannot be found."));
    }

    private static List rootsOf(String page) {
        Map columns = (Map) ((List) ((Map) SerializeJson.deSerializeJson(page)).get("sections")).get(0);
        Map tree = (Map) ((List) ((Map) columns.get("data")).get("left")).get(0);
        return (List) ((Map) tree.get("data")).get("roots");
    }

    /** The names the tree nodes show, without their markup. */
    private static List<String> names(List nodes) {
        List<String> names = new ArrayList<String>();
        for (Object node : nodes) {
            names.add(value((Map) node).replaceAll("<[^>]*>", ""));
        }
        return names;
    }

    private static String value(Map node) {
        return cell(node, 0);
    }

    private static String cell(Object row, int column) {
        return (String) ((Map) ((List) ((Map) row).get("cells")).get(column)).get("value");
    }

    public static void main(String[] args) throws Exception {
        BreakpointController controller = new BreakpointController();
        controller.bindInteractiveHandler(new InteractiveHandler());
        controller.bindThreadFilter(new DefaultThreadFilter());
        controller.bindFrUIRequests(new FRUIPageTracker());
        controller.activate(null);
        try {
            JvmtiChildJvm.report("sample", sample());
            LoadedClassViewerPage viewer = new LoadedClassViewerPage();
            viewer.bindDecompiler(new DecompilerService());
            viewer.bindChecker(new InstallationChecker() {
                {
                    bindReactorConfig(PageHarness.proxy(IConfiguration.class, new PageHarness.Handler()));
                }
            });
            PageHarness viewerPage = new PageHarness(viewer);
            JvmtiChildJvm.report("viewer", viewerPage.get("observer", null).body);
            String pkg = LoadedClassViewerPageTest.class.getPackage().getName();
            JvmtiChildJvm.report("parent", viewerPage.get("observer", null, "refreshTree", "true", "classPath",
                    pkg.substring(0, pkg.lastIndexOf('.'))).body);
            JvmtiChildJvm.report("package", viewerPage.get("observer", null, "refreshTree", "true", "classPath", pkg).body);
            PageHarness lines = new PageHarness(new LineNumberPage());
            JvmtiChildJvm.report("lines", lines.get("manager", null, "classname",
                    LoadedClassViewerPageTest.class.getName()).body);
            JvmtiChildJvm.report("unknown", lines.get("manager", null, "classname", "no.such.Clazz").body);
        } finally {
            controller.deactivate(null);
        }
        System.exit(0);
    }
}
